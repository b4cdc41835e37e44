/*
 * Drives the wallet screens under Robolectric against a logged-in account. Each test opens
 * UserWalletActivity through wallet(), follows the screens it starts with next, forResult, open
 * and giveBack, and checks the server side by posting to wallet URIs. logIn must run first,
 * because every test relies on its session and on the phone number it stores. setPayPassword holds
 * the two-entry keypad flow that the top-up and recovery tests share. The tests cover a top-up
 * order built in hundredths and left unpaid, card binding after the real-name form, and changing,
 * recovering and confirming the pay password.
 */
package com.sydanix.mobilehealth.ui.user;

import static com.sydanix.mobilehealth.ui.user.Screens.click;
import static com.sydanix.mobilehealth.ui.user.Screens.forResult;
import static com.sydanix.mobilehealth.ui.user.Screens.giveBack;
import static com.sydanix.mobilehealth.ui.user.Screens.keyIn;
import static com.sydanix.mobilehealth.ui.user.Screens.next;
import static com.sydanix.mobilehealth.ui.user.Screens.open;
import static com.sydanix.mobilehealth.ui.user.Screens.post;
import static com.sydanix.mobilehealth.ui.user.Screens.string;
import static com.sydanix.mobilehealth.ui.user.Screens.testPath;
import static com.sydanix.mobilehealth.ui.user.Screens.text;
import static com.sydanix.mobilehealth.ui.user.Screens.toast;
import static com.sydanix.mobilehealth.ui.user.Screens.type;
import static com.sydanix.mobilehealth.ui.user.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.data.OrderItem;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.user.wallet.BindBankCardActivity;
import com.sydanix.mobilehealth.ui.user.wallet.BindedBankCardActivity;
import com.sydanix.mobilehealth.ui.user.wallet.ChargeAmountActivity;
import com.sydanix.mobilehealth.ui.user.wallet.ChargeAmountInputActivity;
import com.sydanix.mobilehealth.ui.user.wallet.FindPayPwdActivity;
import com.sydanix.mobilehealth.ui.user.wallet.PayOrderActivity;
import com.sydanix.mobilehealth.ui.user.wallet.PayPwdAlterActivity;
import com.sydanix.mobilehealth.ui.user.wallet.PayPwdConfirmActivity;
import com.sydanix.mobilehealth.ui.user.wallet.PayPwdSettingActivity;
import com.sydanix.mobilehealth.ui.user.wallet.TradeRecordActivity;
import com.sydanix.mobilehealth.ui.user.wallet.UserWalletActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Wallet and trade records, top-up (stays unpaid), bank card, pay password, paying with it. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/**
	 * Phone number of the account logged in before each test. It seeds balance data, fills the
	 * login and card forms, and is checked against the masked number on the recovery screen.
	 */
	private String phone;

	@Before
	public void logIn() throws Exception {
		// Preferences are bound to the Robolectric application before the login that follows.
		AppPreference.init(RuntimeEnvironment.getApplication());
		// Logs in and keeps the returned phone, so every test starts with a fresh session.
		phone = StandIns.logIn();
	}

	/**
	 * Builds the wallet screen through its full lifecycle and blocks until the session's access
	 * key is non-empty and the balance field shows text. After that, callers can click it or read
	 * the amount straight away.
	 */
	static UserWalletActivity wallet() {
		UserWalletActivity wallet = Robolectric.buildActivity(UserWalletActivity.class).setup().get();
		waitFor(() -> !Screens.user().getAccessKey().isEmpty() && text(wallet, R.id.wallet_amount).length() > 0);
		return wallet;
	}

	/** Sets a new pay password on the keypad screen: entered twice. */
	static void setPayPassword(PayPwdSettingActivity screen, String pwd) {
		// The first entry switches the tip to the confirm prompt. The second entry must match; the
		// screen then finishes and shows the success toast.
		keyIn(screen, pwd);
		assertEquals(string(R.string.input_pay_pwd_confirm), text(screen, R.id.tip_tv));
		keyIn(screen, pwd);
		// The finish can come after the second entry returns, so it is awaited before the toast is
		// read.
		waitFor(screen::isFinishing);
		assertEquals(string(R.string.set_pwd_success), toast());
	}

	@Test
	public void theWalletShowsTheBalanceAndItsTradeRecords() throws Exception {
		// Seeds a balance of 1234 in hundredths for this phone. The wallet shows it as ￥12.34, and
		// the single trade record shows it as 12.34.
		testPath("balance?account=" + phone + "&amount=1234");
		UserWalletActivity wallet = wallet();
		waitFor(() -> text(wallet, R.id.wallet_amount).equals("￥12.34"));
		click(wallet, R.id.trade_record_ll);
		TradeRecordActivity records = next(wallet, TradeRecordActivity.class);
		ListView list = (ListView) records.findViewById(android.R.id.list);
		// The record list fills later than the screen, so the count is polled until the one seeded
		// record arrives before row 0 is rendered and read.
		waitFor(() -> Flow.own(list).getCount() == 1);
		android.view.View row = Flow.own(list).getView(0, null, list);
		assertEquals("12.34", ((android.widget.TextView) row.findViewById(R.id.amount_tv)).getText().toString());
		assertEquals("测试调整余额", ((android.widget.TextView) row.findViewById(R.id.name_tv)).getText().toString());
	}

	@Test
	public void aTopUpAsksForAPayPasswordOnceAndStaysUnpaid() throws Exception {
		// No pay password is set yet, so tapping top-up starts the setting screen for a result
		// instead of the amount input.
		UserWalletActivity wallet = wallet();
		click(wallet, R.id.charge_ll);
		ShadowActivity.IntentForResult toSetting = forResult(wallet);
		PayPwdSettingActivity setting = open(PayPwdSettingActivity.class, toSetting.intent);
		setPayPassword(setting, "123456");
		// Handing the setting screen's result back to the wallet is what makes it go on to start
		// the amount input.
		giveBack(wallet, toSetting, setting);

		ChargeAmountInputActivity input = next(wallet, ChargeAmountInputActivity.class);
		// Zero keeps confirm disabled. 50.555 is cut to two decimals as it is typed, giving 50.55,
		// and the order then carries 5055 hundredths with 0 taken from the wallet.
		type(input, R.id.amount_et, "0");
		assertFalse(input.findViewById(R.id.confirm_btn).isEnabled());
		type(input, R.id.amount_et, "50.555");
		assertEquals("50.55", text(input, R.id.amount_et));
		click(input, R.id.confirm_btn);
		Intent order = Screens.started(input, ChargeAmountActivity.class);
		OrderItem item = (OrderItem) order.getSerializableExtra("item");
		assertEquals(5055, item.getAmount());
		assertEquals(0, item.getWalletAmount());

		ChargeAmountActivity pay = open(ChargeAmountActivity.class, order);
		assertEquals("￥50.55", text(pay, R.id.order_amount_tv));
		// Paying goes through WeChat, which cannot complete here. The toast reports the order
		// unpaid, the screen stays open, and the server balance is still 0.
		click(pay, R.id.pay_btn);
		assertEquals("未能完成微信支付，订单未支付", toast());
		assertFalse(pay.isFinishing());
		assertEquals(0, post(AppConfig.NetWork.URI_WALLET).getJSONObject("data").getLong("amount"));

		// The same unpaid item opens the pay-order screen. Its confirm button offers a wallet
		// top-up, which leads back to the amount input.
		PayOrderActivity payOrder = Robolectric.buildActivity(PayOrderActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PayOrderActivity.class).putExtra("item", item)).setup().get();
		assertEquals(string(R.string.go_wallet_charge), text(payOrder, R.id.confirm_btn));
		click(payOrder, R.id.confirm_btn);
		Screens.started(payOrder, ChargeAmountInputActivity.class);

		// Logged in again, the app still knows the pay password is set.
		UserInfo.clearUserInfo();
		// A fresh login goes through the login screen with the account password. The charge tap
		// after it must start the amount input directly, not the setting screen.
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(login, R.id.phone_et, phone);
		type(login, R.id.password_et, "secret1");
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
		UserWalletActivity again = wallet();
		click(again, R.id.charge_ll);
		Screens.started(again, ChargeAmountInputActivity.class);
	}

	@Test
	public void bindABankCardAfterTheRealNameForm() throws Exception {
		UserWalletActivity wallet = wallet();
		click(wallet, R.id.bank_card_ll);
		BindedBankCardActivity cards = next(wallet, BindedBankCardActivity.class);
		// The card list is built after a load, so the add button is awaited before the no-card tip
		// is checked.
		waitFor(() -> cards.findViewById(R.id.add_btn) != null);
		assertEquals(string(R.string.unbind_bankcard_tip), text(cards, R.id.tip_tv));
		// With no real name on file, adding a card first opens the real-name form for a result,
		// which AccountTest.submitRealName fills and submits.
		click(cards, R.id.add_btn);
		ShadowActivity.IntentForResult toForm = forResult(cards);
		UserBasicSubmitActivity form = open(UserBasicSubmitActivity.class, toForm.intent);
		AccountTest.submitRealName(form, "350102198001011233", true);
		giveBack(cards, toForm, form);

		// After the form returns, the card list starts the bind screen, and the name field is
		// prefilled from the submitted form.
		ShadowActivity.IntentForResult toBind = forResult(cards);
		BindBankCardActivity bind = open(BindBankCardActivity.class, toBind.intent);
		assertEquals("王小红", text(bind, R.id.name_et));
		// The first number is refused with the invalid-card toast. The second differs only in its
		// last digit and binds. The list then shows the bank with the last four digits, 4566, and
		// the server keeps the full number.
		type(bind, R.id.bank_card_et, "6222020000001234567");
		type(bind, R.id.phone_et, phone);
		click(bind, R.id.bind_btn);
		assertEquals(string(R.string.warn_invalid_bank_card), toast());
		type(bind, R.id.bank_card_et, "6222020000001234566");
		click(bind, R.id.bind_btn);
		giveBack(cards, toBind, bind);
		assertEquals("工商银行(4566)", text(cards, R.id.tip_tv));
		assertEquals("6222020000001234566", post(AppConfig.NetWork.URI_WALLET_BINDED_BANK_CARD).getString("extra"));
	}

	@Test
	public void changeThePayPasswordThenRecoverItBySms() throws Exception {
		// The password is set on a bare setting screen first, so the wallet opens with one already
		// in place.
		setPayPassword(Robolectric.buildActivity(PayPwdSettingActivity.class).setup().get(), "123456");
		UserWalletActivity wallet = wallet();

		click(wallet, R.id.alter_pay_pwd_ll);
		PayPwdAlterActivity alter = next(wallet, PayPwdAlterActivity.class);
		// A wrong old password gives the error toast and keeps the old-password step. The right
		// one moves the tip to the new-password prompt.
		keyIn(alter, "111111");
		click(alter, R.id.next_step_btn);
		waitFor(() -> "支付密码错误".equals(toast()));
		keyIn(alter, "123456");
		click(alter, R.id.next_step_btn);
		waitFor(() -> text(alter, R.id.tip_tv).equals(string(R.string.input_new_pay_pwd)));
		// Two differing new entries raise the mismatch toast and leave the screen open. reset_btn
		// is tapped before the matching pair is keyed in.
		keyIn(alter, "654321");
		keyIn(alter, "654320");
		assertEquals(string(R.string.warn_password_unsame), toast());
		assertFalse(alter.isFinishing());
		click(alter, R.id.reset_btn);
		keyIn(alter, "654321");
		keyIn(alter, "654321");
		waitFor(alter::isFinishing);
		// The server check proves the new password is the one now stored.
		assertTrue(post(AppConfig.NetWork.URI_SET_PAY_PWD_CHECK, "pwd", "654321").getBoolean("success"));

		click(wallet, R.id.forget_pwd_ll);
		FindPayPwdActivity find = next(wallet, FindPayPwdActivity.class);
		// The mask keeps the first three digits and everything from index 7, with four stars
		// between. For an 11-digit phone that gives 3 shown, 4 masked and 4 shown.
		assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), text(find, R.id.phone_tv));
		click(find, R.id.retrieve_check_code_tv);
		// After the retrieve tap, Screens.issuedCode reads the code sent to this phone. A correct
		// code leads to a fresh setting screen.
		type(find, R.id.check_code_et, Screens.issuedCode(phone));
		click(find, R.id.next_step_btn);
		setPayPassword(next(find, PayPwdSettingActivity.class), "222222");
		assertTrue(post(AppConfig.NetWork.URI_SET_PAY_PWD_CHECK, "pwd", "222222").getBoolean("success"));
	}

	@Test
	public void confirmAPaymentWithThePayPassword() throws Exception {
		// The password is set straight on the server, skipping the screens, before the confirm
		// screen is built.
		assertTrue(post(AppConfig.NetWork.URI_SET_PAY_PWD, "pwd", "123456").getBoolean("success"));
		PayPwdConfirmActivity confirm = Robolectric.buildActivity(PayPwdConfirmActivity.class).setup().get();
		keyIn(confirm, "123450");
		click(confirm, R.id.next_step_btn);
		// A wrong entry shows the error toast and leaves the screen open for another try.
		waitFor(() -> "支付密码错误".equals(toast()));
		assertFalse(confirm.isFinishing());
		keyIn(confirm, "123456");
		click(confirm, R.id.next_step_btn);
		waitFor(confirm::isFinishing);
		// On success the screen finishes with RESULT_OK and hands the entered password back under
		// payPassword to its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		assertEquals("123456", shadowOf(confirm).getResultIntent().getStringExtra("payPassword"));
	}
}
