/*
 * Tests the account screens under Robolectric: logging in, registering, the gate that sends a
 * logged-out user to login and back, password recovery, real-name details and the help centre.
 * Screens reached for a result are built from the recorded intent with open, and their result is
 * handed back with giveBack, which stands in for the system's delivery of results. Each test makes
 * its own phone number with StandIns.newPhone, so accounts never clash across tests, and user()
 * reads the stored user to check what a login or registration left behind.
 */
package com.sydanix.mobilehealth.ui.user;

import static com.sydanix.mobilehealth.ui.user.Screens.click;
import static com.sydanix.mobilehealth.ui.user.Screens.forResult;
import static com.sydanix.mobilehealth.ui.user.Screens.giveBack;
import static com.sydanix.mobilehealth.ui.user.Screens.next;
import static com.sydanix.mobilehealth.ui.user.Screens.open;
import static com.sydanix.mobilehealth.ui.user.Screens.string;
import static com.sydanix.mobilehealth.ui.user.Screens.text;
import static com.sydanix.mobilehealth.ui.user.Screens.toast;
import static com.sydanix.mobilehealth.ui.user.Screens.type;
import static com.sydanix.mobilehealth.ui.user.Screens.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.ui.HelpCenterActivity;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.ui.index.MyJoinServiceTeamActivity;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.user.relative.RelativeListActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Log in (and the Logged* gate), register, recover the password, real-name info, help article. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@BeforeClass
	public static void standIns() {
		StandIns.start();
	}

	@Before
	public void preferences() {
		// Runs before every test, so each test's application has its preferences set up before any
		// screen reads them.
		AppPreference.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Types both fields and taps login on the given screen, and returns that screen so a test can
	 * go on checking it.
	 */
	private static UserLoginActivity logInOn(UserLoginActivity login, String phone, String password) {
		type(login, R.id.phone_et, phone);
		type(login, R.id.password_et, password);
		click(login, R.id.login_btn);
		return login;
	}

	@Test
	public void registerWithTheIssuedCodeThenLogInWithIt() throws Exception {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		click(login, R.id.new_user_tv);
		final UserRegisterActivity register = next(login, UserRegisterActivity.class);
		String phone = StandIns.newPhone();
		type(register, R.id.nickname_et, "小红");
		type(register, R.id.phone_et, phone);
		// Asking for a code makes the back end issue one, which Screens.issuedCode then reads back
		// for this phone.
		click(register, R.id.validate_btn);
		String code = Screens.issuedCode(phone);
		Screens.pickPhoto(register, register.findViewById(R.id.head_ib));
		type(register, R.id.validate_code_et, code);
		type(register, R.id.password_et, "secret1");
		// The confirm password is wrong on purpose, so the first register tap must be refused with
		// warn_password_unsame.
		type(register, R.id.confirm_password_et, "secret2");
		click(register, R.id.agree_cb);

		click(register, R.id.register_btn);
		assertEquals(string(R.string.warn_password_unsame), toast());

		type(register, R.id.confirm_password_et, "secret1");
		click(register, R.id.register_btn);
		Screens.started(register, MainTabActivity.class);
		assertEquals("小红", user().getNickname());
		// A non-empty icon URL shows the picked photo was uploaded with the registration.
		assertFalse(user().getIconUrl().isEmpty());

		final UserLoginActivity again = logInOn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), phone, "secret1");
		Screens.waitFor(again::isFinishing);
		// A successful login finishes with RESULT_OK, which the login gate relies on when it gets
		// the result back.
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals(phone, user().getAccount());
	}

	@Test
	public void aBadNumberIsRefusedOnTheScreenAndAWrongPasswordGetsTheServersMessage() throws Exception {
		String phone = StandIns.newPhone();
		StandIns.register(phone, "secret1");
		// "1380013" has only seven digits, so the screen refuses it itself and leaves the login
		// button enabled.
		UserLoginActivity login = logInOn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), "1380013", "secret1");
		assertEquals(string(R.string.warn_invalid_input_phone), toast());
		assertTrue(login.findViewById(R.id.login_btn).isEnabled());

		logInOn(login, phone, "secret2");
		Screens.waitFor(() -> "账号或密码错误".equals(toast()));
		assertFalse(login.isFinishing());
		// A failed login leaves no user nickname stored.
		assertTrue(user().getNickname() == null || user().getNickname().isEmpty());

		// The first three digits are swapped for 177, for example 13800138000 becomes 17700138000,
		// so a number with that prefix must also log in.
		String telecom = "177" + phone.substring(3);
		StandIns.register(telecom, "secret1");
		UserLoginActivity other = logInOn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), telecom, "secret1");
		Screens.waitFor(other::isFinishing);
		assertEquals(telecom, user().getAccount());
	}

	@Test
	public void theLoginGateSendsALoggedOutUserToLoginAndBack() throws Exception {
		String phone = StandIns.newPhone();
		StandIns.register(phone, "secret1");
		final RelativeListActivity relatives = Robolectric.buildActivity(RelativeListActivity.class).setup().get();
		// The logged-out screen asks for login with REQUEST_CODE_LOGIN, and the login result given
		// back lets it go on loading.
		ShadowActivity.IntentForResult toLogin = forResult(relatives);
		assertEquals(LoggedActivity.REQUEST_CODE_LOGIN, toLogin.requestCode);
		UserLoginActivity login = logInOn(open(UserLoginActivity.class, toLogin.intent), phone, "secret1");
		giveBack(relatives, toLogin, login);

		Screens.waitFor(() -> relatives.findViewById(R.id.relative_gv) != null);
		assertFalse(relatives.isFinishing());
		assertEquals(1, ((android.widget.GridView) relatives.findViewById(R.id.relative_gv)).getAdapter().getCount());
		// Logging in sends a broadcast with action "A.BROADCAST.DATA.USER.LOG".
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "A.BROADCAST.DATA.USER.LOG".equals(i.getAction())));
	}

	@Test
	public void aCancelledLoginClosesTheLoggedScreen() {
		MyJoinServiceTeamActivity teams = Robolectric.buildActivity(MyJoinServiceTeamActivity.class).setup().get();
		ShadowActivity.IntentForResult toLogin = forResult(teams);
		assertEquals(UserLoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		UserLoginActivity login = open(UserLoginActivity.class, toLogin.intent);
		// The back button leaves the login without success, and the screen behind the gate closes
		// once that result comes back.
		click(login, R.id.btn_back);
		giveBack(teams, toLogin, login);
		assertTrue(teams.isFinishing());
	}

	@Test
	public void recoverTheLoginPasswordInThreeSteps() throws Exception {
		// For example, if newPhone gave 13800138000, phone would be 1380013 followed by 0013, that
		// is 13800130013, and the masked text expected below is 138*****0013.
		String digits = StandIns.newPhone();
		// digits 4-7 come again at the end: only they may be masked
		String phone = digits.substring(0, 7) + digits.substring(3, 7);
		StandIns.register(phone, "secret1");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		click(login, R.id.forget_pwd_tv);
		RetrievePasswordActivity step1 = next(login, RetrievePasswordActivity.class);
		type(step1, R.id.user_name_et, phone);
		click(step1, R.id.next_step_btn);
		Screens.waitFor(step1::isFinishing);

		final SecurityCheckActivity step2 = next(step1, SecurityCheckActivity.class);
		assertEquals(phone.substring(0, 3) + "*****" + phone.substring(7), text(step2, R.id.phone_tv));
		// The code is typed only once the resend link shows; the code itself is read for this
		// phone with StandIns.code.
		Screens.waitFor(() -> step2.findViewById(R.id.resend_check_code_tv).getVisibility() == View.VISIBLE);
		type(step2, R.id.check_code_et, StandIns.code(phone));
		click(step2, R.id.next_step_btn);
		Screens.waitFor(step2::isFinishing);

		final ResetPasswordActivity step3 = next(step2, ResetPasswordActivity.class);
		type(step3, R.id.input_new_password_et, "newpass1");
		// Different new passwords are refused with warn_different_password before the matching
		// pair is tried.
		type(step3, R.id.confirm_new_password_et, "newpass2");
		click(step3, R.id.next_step_btn);
		assertEquals(string(R.string.warn_different_password), toast());
		type(step3, R.id.confirm_new_password_et, "newpass1");
		click(step3, R.id.next_step_btn);
		Screens.waitFor(step3::isFinishing);
		assertEquals(string(R.string.success_reset_password), toast());

		// Only the new password is used, so a successful login shows the reset took effect.
		UserLoginActivity again = logInOn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), phone, "newpass1");
		Screens.waitFor(again::isFinishing);
		assertEquals(phone, user().getAccount());
	}

	/** Fills the real-name form as a user does (sex and birthday through their dialogs) and submits it. */
	static void submitRealName(UserBasicSubmitActivity form, String idCard, boolean withBirthday) {
		type(form, R.id.name_et, "王小红");
		click(form, R.id.sex_et);
		AlertDialog sex = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the sex dialog is the choice shown as "女" after submitting.
		shadowOf(sex).clickOnItem(1);
		if (withBirthday) {
			click(form, R.id.birthday_date_et);
			DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
			// The month argument counts from 0, so 1980, 0, 1 is shown as 1980-01-01.
			birthday.updateDate(1980, 0, 1);
			birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Lets the main looper run what the date dialog's button queued, so the chosen date
			// reaches the form before the ID card is typed.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		type(form, R.id.id_card_et, idCard);
		click(form, R.id.header_right_btn);
	}

	@Test
	public void submitRealNameInformationFromTheProfile() throws Exception {
		StandIns.logIn();
		UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals("小明", text(profile, R.id.nickname_tv));
		click(profile, R.id.name_tv);
		ShadowActivity.IntentForResult started = forResult(profile);
		UserBasicSubmitActivity form = open(UserBasicSubmitActivity.class, started.intent);

		// The first submit leaves out the birthday, so it must be refused with warn_need_birthday
		// and the form stays open for the second try.
		submitRealName(form, "350102198001011233", false);
		assertEquals(string(R.string.warn_need_birthday), toast());

		submitRealName(form, "350102198001011233", true);
		giveBack(profile, started, form);
		assertEquals("王小红", text(profile, R.id.name_tv));
		assertEquals("女", text(profile, R.id.sex_tv));
		assertEquals("1980-01-01", text(profile, R.id.birthday_date_tv));
		// The 18-character ID card shows only its last four digits, after 14 masking stars.
		assertEquals("**************1233", text(profile, R.id.id_card_tv));

		click(profile, R.id.name_tv);
		// Once submitted, tapping the name no longer starts the form for a result.
		assertNull("submitted once, the form doesn't open again", shadowOf(profile).getNextStartedActivityForResult());
	}

	@Test
	public void readAHelpCentreArticle() throws Exception {
		final HelpCenterActivity help = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
		final ExpandableListView list = (ExpandableListView) help.findViewById(R.id.explv_help_center);
		Screens.waitFor(() -> list.getExpandableListAdapter() != null);
		// The expected article is the first question of the first group, read from the same
		// back-end reply the screen lists.
		org.json.JSONObject question = StandIns.post(com.sydanix.mobilehealth.AppConfig.NetWork.URI_GET_HELP_CENTER_INFO)
				.getJSONArray("data").getJSONObject(0).getJSONArray("quesList").getJSONObject(0);
		list.expandGroup(0);
		// Flat position 1 is the first child of group 0 once it is expanded, since position 0 is
		// the group's own header row.
		list.performItemClick(null, 1, 0);

		HelpCenterDetailActivity article = next(help, HelpCenterDetailActivity.class);
		assertEquals(question.getString("title"), text(article, R.id.tv_help_center_detail_title));
		assertEquals(question.getString("content"), text(article, R.id.tv_help_center_detail_article));
	}
}
