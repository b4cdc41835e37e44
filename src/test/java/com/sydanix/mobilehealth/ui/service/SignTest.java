/*
 * Drives the family-doctor signing screens end to end under Robolectric: finding a doctor or team,
 * reading its offer, ticking services, entering an address, confirming, paying, and rating a
 * signed doctor. The static helpers chain together: offer opens the detail page, signUp goes on
 * from it to the sign-up page, and tick, enterAddress and confirm act on that page in that order
 * before a test checks the dialog or the back end. Back-end state is read and set through
 * StandIns.post with the logged-in user's access key, so a test must log in before it calls
 * orders, signFree or key. Each test makes its own login, so order counts and row indexes start
 * from that user's empty history.
 */
package com.sydanix.mobilehealth.ui.service;

import static com.sydanix.mobilehealth.ui.main.Flow.ORG3;
import static com.sydanix.mobilehealth.ui.main.Flow.own;
import static com.sydanix.mobilehealth.ui.main.Flow.rows;
import static com.sydanix.mobilehealth.ui.service.Screens.next;
import static com.sydanix.mobilehealth.ui.service.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.DoctorService;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.main.MyDoctorActivity;
import com.sydanix.mobilehealth.ui.main.SignDoctorListActivity;
import com.sydanix.mobilehealth.ui.org.SignDoctorFragment;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorEvaluateActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.ui.service.doctor.HomeDoctorOrTeamDetailActivity;
import com.sydanix.mobilehealth.ui.service.sign.SignServiceAddressActivity;
import com.sydanix.mobilehealth.ui.service.sign.SignUpActivity;
import com.sydanix.mobilehealth.ui.service.sign.SignUpSuccess;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.MySignOrderActivity;
import com.sydanix.mobilehealth.ui.user.wallet.PayPwdConfirmActivity;
import com.sydanix.mobilehealth.widget.ratingbar.RatingBar;

import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A family doctor's or team's offer, signing up (and paying), my signed doctors, rating one. */
@RunWith(RobolectricTestRunner.class)
public class SignTest {

	@BeforeClass
	public static void standIns() {
		// Runs once before any test in the class, because every helper and test here reaches the
		// back end through StandIns.
		StandIns.start();
	}

	/** Home → family doctors: the list searched for {@code name}, its row's detail opened. */
	static HomeDoctorOrTeamDetailActivity offer(String name) {
		SignDoctorListActivity list = Robolectric.buildActivity(SignDoctorListActivity.class).setup().get();
		ListView entries = (ListView) list.findViewById(android.R.id.list);
		rows(entries);
		((EditText) list.findViewById(R.id.search_sign_doctor_or_team_et)).setText(name);
		// The trailing "|" makes the check match the whole first field, so a longer name that
		// begins with the searched one does not count as the single result.
		StandIns.waitFor(() -> rows(entries).size() == 1 && rows(entries).get(0).startsWith(name + "|"));
		// The row is built straight from the adapter with getView rather than taken from the
		// list's children, and its detail area is clicked.
		own(entries).getView(0, null, entries).findViewById(R.id.doctor_team_detail_ll).performClick();
		HomeDoctorOrTeamDetailActivity detail = next(list, HomeDoctorOrTeamDetailActivity.class);
		// The apply button is looked up again until it exists, because the detail page fills
		// itself after it opens.
		StandIns.waitFor(() -> detail.findViewById(R.id.btn_sign_apply_for) != null);
		return detail;
	}

	/** The offer's "apply" button: the sign-up page with the offer's doctor or team. */
	static SignUpActivity signUp(String name) {
		HomeDoctorOrTeamDetailActivity detail = offer(name);
		detail.findViewById(R.id.btn_sign_apply_for).performClick();
		SignUpActivity signUp = next(detail, SignUpActivity.class);
		// The adapter is checked for null first because the list may not have one yet, and
		// getCount on a missing adapter would throw.
		StandIns.waitFor(() -> own(list(signUp)) != null && own(list(signUp)).getCount() > 0);
		return signUp;
	}

	/**
	 * The sign-up page's service list, shared by signUp, tick and the waits on its adapter.
	 */
	static ListView list(SignUpActivity signUp) {
		return (ListView) signUp.findViewById(android.R.id.list);
	}

	/** Ticks the service named {@code name}. */
	static void tick(SignUpActivity signUp, String name) {
		ListView services = list(signUp);
		// Services are matched by name on the DoctorService behind each row, so the test does not
		// depend on row order.
		for (int i = 0; i < own(services).getCount(); i++) {
			if (name.equals(((DoctorService) own(services).getItem(i)).getName())) {
				((CheckBox) own(services).getView(i, null, services).findViewById(R.id.check_box)).performClick();
				return;
			}
		}
		// A missing service fails the test with its name instead of going on with nothing ticked.
		throw new AssertionError("no service " + name);
	}

	/** The service address page: the region the wheels offer first, and a street typed in. */
	static void enterAddress(SignUpActivity signUp, String street) {
		signUp.findViewById(R.id.rl_service_address).performClick();
		// The address page was only asked for, so the test takes its intent and builds the
		// activity itself.
		ShadowActivity.IntentForResult asked = shadowOf(signUp).getNextStartedActivityForResult();
		SignServiceAddressActivity address = Robolectric.buildActivity(SignServiceAddressActivity.class, asked.intent).setup().get();
		// Clicking the area field takes the region its picker offers first; the street is then
		// typed into the separate address field.
		address.findViewById(R.id.et_sign_service_area).performClick();
		((EditText) address.findViewById(R.id.et_sign_service_address)).setText(street);
		address.findViewById(R.id.header_right_btn).performClick();
		// The page must have finished before its result code and intent are read, or the result
		// would be empty.
		assertTrue(address.isFinishing());
		// Hands the address page's result back to the sign-up page, as the system would after a
		// started-for-result activity finishes.
		shadowOf(signUp).receiveResult(asked.intent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
	}

	/** The confirm button, and the bottom dialog it opens. */
	static Dialog confirm(SignUpActivity signUp) {
		signUp.findViewById(R.id.comfirm).performClick();
		// The bottom dialog is whatever Robolectric last recorded as shown, so this must run right
		// after the click.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Access key of the user now logged in, read from the stored UserInfo; it is empty of meaning
	 * until a login has happened.
	 */
	static String key() {
		return UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getAccessKey();
	}

	/** My sign orders, as the back end keeps them. */
	static JSONObject orders() {
		// Gives the raw JSON reply, whose "total" and "rows" the tests read directly.
		return StandIns.post(AppConfig.NetWork.URI_MY_SIGN_ORDER_LIST, "accessKey", key());
	}

	/** A team's offer: its members and its priced services; "apply" opens sign-up for that team. */
	@Test
	public void aTeamsOfferShowsItsMembersAndServices() {
		HomeDoctorOrTeamDetailActivity detail = offer("心血管健康管理团队");
		String shown = Flow.texts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("|心血管健康管理团队|"));
		assertTrue(shown, shown.contains("|王建国|心血管内科|") && shown.contains("|李慧|呼吸内科|"));
		assertTrue(shown, shown.contains("|慢病管理包|1. 血压血糖监测|120元|2. 用药指导|80元|"));
		assertTrue(shown, shown.contains("|免费基础服务|1. 健康咨询|免费|"));

		detail.findViewById(R.id.btn_sign_apply_for).performClick();
		// The extra handed to the sign-up page carries the team itself: its team id and category
		// 1, where signFree sends category 0 for a single doctor.
		Doctor team = (Doctor) started(detail, SignUpActivity.class).getSerializableExtra(SignUpActivity.PARAM_EXTRA_DOCTOR_SIGN_UP);
		assertEquals("team1", team.getTeamId());
		assertEquals(1, team.getCategory());
	}

	/** A free service with a team signs at once (no wallet step) and the order is under my sign orders. */
	@Test
	public void signingUpWithATeamForAFreeServiceMakesASignedOrder() throws Exception {
		StandIns.logIn();
		SignUpActivity signUp = signUp("社区家庭医生团队");
		tick(signUp, "社区签约基础包");
		enterAddress(signUp, "福新路8号3栋201");
		assertTrue(((TextView) signUp.findViewById(R.id.tv_service_address)).getText().toString().endsWith("福新路8号3栋201"));
		Dialog dialog = confirm(signUp);
		// A free package adds nothing, so the dialog total is 0元 and the confirm button goes
		// straight to the back end.
		assertEquals("0元", ((TextView) dialog.findViewById(R.id.orderMoney)).getText().toString());
		dialog.findViewById(R.id.orderConfirm).performClick();
		StandIns.waitFor(signUp::isFinishing);
		assertEquals("签约成功", ShadowToast.getTextOfLatestToast());

		// The success page finishes on its own without a click and then opens my sign orders, so
		// the test waits on isFinishing before taking the next activity.
		SignUpSuccess success = next(signUp, SignUpSuccess.class);
		StandIns.waitFor(success::isFinishing);
		MySignOrderActivity orders = next(success, MySignOrderActivity.class);
		List<String> shown = rows((ListView) orders.findViewById(android.R.id.list));
		// The user is fresh from logIn, so exactly one row means exactly this order.
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).contains("社区家庭医生团队|"));
		assertTrue(shown.get(0), shown.get(0).contains("|签约成功|"));

		// A second success page built from nothing checks that its own button also leads to my
		// sign orders.
		SignUpSuccess again = Robolectric.buildActivity(SignUpSuccess.class).setup().get();
		again.findViewById(R.id.toMySignDoctor).performClick();
		next(again, MySignOrderActivity.class);
	}

	/** The wallet starts empty: a paid service (200元 a year) can't be confirmed, and no order is made. */
	@Test
	public void aPaidServiceStaysUnpaidFromAnEmptyWallet() throws Exception {
		StandIns.logIn();
		SignUpActivity signUp = signUp("社区家庭医生团队");
		tick(signUp, "慢病管理包");
		enterAddress(signUp, "福新路8号3栋201");
		Dialog dialog = confirm(signUp);
		// 慢病管理包 at 200元 against a 0元 balance gives the disabled "余额不足" button checked below.
		assertEquals("200元", ((TextView) dialog.findViewById(R.id.orderMoney)).getText().toString());
		assertEquals("0元", ((TextView) dialog.findViewById(R.id.leftMoney)).getText().toString());
		TextView pay = (TextView) dialog.findViewById(R.id.orderConfirm);
		assertEquals("余额不足", pay.getText().toString());
		assertFalse(pay.isEnabled());
		// Nothing was sent, so the back end still holds no order for this user.
		assertEquals(0, orders().getInt("total"));
	}

	/**
	 * With money in the wallet (set by the test) a paid service goes through the pay-password step,
	 * but the order stays unpaid and the wallet keeps its money: nothing here marks anything paid.
	 */
	@Test
	public void aPaidServiceAfterThePayPasswordStaysUnpaid() throws Exception {
		String phone = StandIns.newPhone();
		StandIns.register(phone, "secret1");
		// A new account is given a balance of 50000 before it logs in; the dialog below shows this
		// as 500元, so the balance counts one hundredth of a yuan per unit.
		Screens.test("balance?account=" + phone + "&amount=50000");
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone_et)).setText(phone);
		((EditText) login.findViewById(R.id.password_et)).setText("secret1");
		login.findViewById(R.id.login_btn).performClick();
		StandIns.waitFor(login::isFinishing);
		// The pay password is set straight through the back end, and it must match the six digit
		// buttons pressed below, 1 to 6.
		StandIns.post(AppConfig.NetWork.URI_SET_PAY_PWD, "accessKey", key(), "pwd", "123456");

		SignUpActivity signUp = signUp("社区家庭医生团队");
		tick(signUp, "慢病管理包");
		enterAddress(signUp, "福新路8号3栋201");
		Dialog dialog = confirm(signUp);
		assertEquals("500元", ((TextView) dialog.findViewById(R.id.leftMoney)).getText().toString());
		dialog.findViewById(R.id.orderConfirm).performClick();
		// The pay-password page is started for a result, so it is built from the recorded intent
		// and its result is handed back by hand, as with the address page.
		ShadowActivity.IntentForResult asked = shadowOf(signUp).getNextStartedActivityForResult();
		PayPwdConfirmActivity pay = Robolectric.buildActivity(PayPwdConfirmActivity.class, asked.intent).setup().get();
		for (int digit : new int[] { R.id.num_1_btn, R.id.num_2_btn, R.id.num_3_btn, R.id.num_4_btn, R.id.num_5_btn, R.id.num_6_btn }) {
			pay.findViewById(digit).performClick();
		}
		pay.findViewById(R.id.next_step_btn).performClick();
		StandIns.waitFor(pay::isFinishing);
		shadowOf(signUp).receiveResult(asked.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		StandIns.waitFor(signUp::isFinishing);

		// The account is new, so row 0 is the order just made.
		JSONObject order = orders().getJSONArray("rows").getJSONObject(0);
		assertEquals("社区家庭医生团队", order.getString("entityName"));
		assertEquals(0, order.getInt("orderStatus"));
		assertEquals("¥200.00", order.getString("resSignAmount"));
		// The balance is still exactly the 50000 set above, so nothing was taken for the 200元
		// order.
		assertEquals(50000, StandIns.post(AppConfig.NetWork.URI_WALLET_AMOUNT, "accessKey", key()).getJSONObject("data").getLong("amount"));
	}

	/** Harmless mistakes: confirming with no service ticked, then with no service address, sends nothing. */
	@Test
	public void confirmingWithoutAServiceOrAnAddressIsRefused() throws Exception {
		StandIns.logIn();
		SignUpActivity signUp = signUp("社区家庭医生团队");
		// With nothing ticked, confirm refuses with a toast before checking the address.
		signUp.findViewById(R.id.comfirm).performClick();
		assertEquals("请先选择至少一项服务项目", ShadowToast.getTextOfLatestToast());
		tick(signUp, "社区签约基础包");
		signUp.findViewById(R.id.comfirm).performClick();
		// The missing address is reported in a dialog, not a toast, so its message view is read
		// instead.
		assertEquals("请输入签约地址", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals(0, orders().getInt("total"));
	}

	/** Signs the user up, through the app's sign call, for a free service of a doctor (category 0). */
	static void signFree(String doctorId, String orgId, String items) {
		// Arguments after the URI go in name and value pairs; the items string is sent as given,
		// trailing comma included.
		JSONObject reply = StandIns.post(AppConfig.NetWork.URI_DOCTOR_SERVICE_SIGN, "accessKey", key(), "doctorId", doctorId,
				"orgId", orgId, "signYear", 1, "sum", "0", "category", 0, "customerCategory", 0, "address", "福建省福州市晋安区福新路8号",
				"chosedItemId", items);
		assertTrue(reply.toString(), reply.optBoolean("success"));
	}

	/** Mine → my doctors: the signed-doctors tab. */
	static ListView mySignedDoctors(MyDoctorActivity mine) {
		((ViewPager) mine.findViewById(R.id.viewpager)).setCurrentItem(0);
		// The signed-doctors list lives in the SignDoctorFragment inside the pager, so it is found
		// through that fragment's view.
		return (ListView) DoctorTest.fragment(mine, SignDoctorFragment.class).getView().findViewById(android.R.id.list);
	}

	/** A doctor I signed with is under Mine → my doctors; his row opens his page. */
	@Test
	public void aSignedDoctorIsListedUnderMySignedDoctors() throws Exception {
		StandIns.logIn();
		// Signs through the back end rather than the screens, so the list below has one signed
		// doctor to show.
		signFree("doc6", ORG3, "s4,s4a,s4b,");
		MyDoctorActivity mine = Robolectric.buildActivity(MyDoctorActivity.class).setup().get();
		ListView doctors = mySignedDoctors(mine);
		List<String> shown = rows(doctors);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).startsWith("黄志强|医师|"));

		Flow.tapRow(doctors, 0);
		assertEquals("黄志强", ((TextView) next(mine, DoctorHomeActivity.class).findViewById(R.id.name_tv)).getText().toString());
	}

	/** Rating my signed doctor: three scores and an opinion; afterwards the rating is locked. */
	@Test
	public void mySignedDoctorIsRatedOnce() throws Exception {
		StandIns.logIn();
		signFree("doc6", ORG3, "s4,s4a,s4b,");
		MyDoctorActivity mine = Robolectric.buildActivity(MyDoctorActivity.class).setup().get();
		ListView doctors = mySignedDoctors(mine);
		rows(doctors);
		// The third button of the first row opens the rating page; that intent is kept and reused
		// below.
		own(doctors).getView(0, null, doctors).findViewById(R.id.list_btn3).performClick();
		Intent rate = started(mine, DoctorEvaluateActivity.class);
		DoctorEvaluateActivity evaluate = Robolectric.buildActivity(DoctorEvaluateActivity.class, rate).setup().get();
		StandIns.waitFor(() -> evaluate.findViewById(R.id.treat_rb) != null);
		assertEquals("黄志强", ((TextView) evaluate.findViewById(R.id.doctor_name_tv)).getText().toString());
		// Submitting before any score is set is refused with the toast below.
		evaluate.findViewById(R.id.header_right_btn).performClick();
		assertEquals("请为医生打分!", ShadowToast.getTextOfLatestToast());

		// Each bar's child at index 4, its fifth child view, is clicked to set a score.
		for (int bar : new int[] { R.id.treat_rb, R.id.attitude_rb, R.id.comprehensive_rb }) {
			((RatingBar) evaluate.findViewById(bar)).getChildAt(4).performClick();
		}
		((EditText) evaluate.findViewById(R.id.opinion_et)).setText("随访很及时");
		evaluate.findViewById(R.id.header_right_btn).performClick();
		StandIns.waitFor(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));

		// A second rating page built from the same intent reloads the same doctor and must find
		// the rating already saved, so its opinion field is disabled and a new submit is refused.
		DoctorEvaluateActivity again = Robolectric.buildActivity(DoctorEvaluateActivity.class, rate).setup().get();
		StandIns.waitFor(() -> again.findViewById(R.id.opinion_et) != null);
		assertFalse(again.findViewById(R.id.opinion_et).isEnabled());
		again.findViewById(R.id.header_right_btn).performClick();
		assertEquals("您已经评价过了", ShadowToast.getTextOfLatestToast());
	}
}
