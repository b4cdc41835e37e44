/*
 * Tests the sign-order list, the signing-process, detail, evaluate and complaint screens under
 * Robolectric against two orders made in logInAndSign. sign posts the service-sign request: a sum
 * of 0 gives an order that is signed at once, and 12000 fen gives one waiting for review. Rows
 * come newest first, so the paid order, made second, is row 0 and the free one is row 1; every
 * test depends on that order. orders builds MySignOrderActivity and waits for the row count. row
 * binds fresh views through the Flow.own adapter. testPath changes an order's state on the server
 * between loads.
 */
package com.sydanix.mobilehealth.ui.user;

import static com.sydanix.mobilehealth.ui.user.Screens.click;
import static com.sydanix.mobilehealth.ui.user.Screens.next;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.StandIns;
import com.sydanix.mobilehealth.ui.health.HealthScreens;
import com.sydanix.mobilehealth.ui.main.Flow;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.message.MessageActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.MySignOrderActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.SignComplainActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.SignDetailActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.SignEvaluateActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.SignProcessDescActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * My family-doctor sign orders and the signing process, a sign detail, evaluating and complaining.
 * Orders are made as SignUpActivity makes them: a free service signs at once, a paid one waits unpaid for review.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOrderTest {

	/**
	 * signRelId of the free order that is signed at once; the complaint test reads the stored
	 * complaint by this id.
	 */
	private String signed;
	/**
	 * signRelId of the paid order under review; one test rejects it through testPath.
	 */
	private String reviewing;

	@Before
	public void logInAndSign() throws Exception {
		AppPreference.init(RuntimeEnvironment.getApplication());
		StandIns.logIn();
		signed = sign("doc1", "s3", 0);
		reviewing = sign("doc2", "s1", 12000);
	}

	private static String sign(String doctor, String item, int sumInFen) throws Exception {
		// teamId reuses the doctor id, and sum is the price in fen sent as a string, so 12000 is
		// shown as ¥120.00. The relative name and opid are empty strings.
		return post(AppConfig.NetWork.URI_DOCTOR_SERVICE_SIGN, "doctorId", doctor, "teamId", doctor, "category", "0", "signYear", "1",
				"sum", "" + sumInFen, "signRelativeName", "", "signRelativeOpid", "", "customerCategory", "0", "address", "鼓楼区五一路1号",
				"chosedItemId", item).getJSONObject("data").getString("signRelId");
	}

	static ListView list(MySignOrderActivity orders) {
		return (ListView) orders.findViewById(android.R.id.list);
	}

	static Adapter rows(MySignOrderActivity orders) {
		return Flow.own(list(orders));
	}

	/** My sign orders, loaded; rows come newest first. */
	static MySignOrderActivity orders(int count) {
		// The list is rebuilt each time it is needed, so a new load reflects server changes made
		// by testPath.
		MySignOrderActivity orders = Robolectric.buildActivity(MySignOrderActivity.class).setup().get();
		waitFor(() -> rows(orders).getCount() == count);
		return orders;
	}

	static View row(MySignOrderActivity orders, int position) {
		// Each call binds a new row view, so one taken before a reload keeps the old data.
		return rows(orders).getView(position, null, list(orders));
	}

	/**
	 * Reads a TextView inside a row. Activities are read with Screens.text, written out in full
	 * where both are used.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void myOrdersShowTheirStateAndTheSigningProcess() throws Exception {
		MySignOrderActivity orders = orders(2);
		View paid = row(orders, 0);
		View free = row(orders, 1);
		assertEquals("李慧", text(paid, R.id.name_tv));
		// Both texts come from resources, so the status checks follow whatever wording R.string
		// holds.
		assertEquals(string(R.string.sign_status_examing), text(paid, R.id.sign_status_tv));
		assertEquals("签约金额：¥120.00", text(paid, R.id.sign_amonut_tv));
		// Only the order under review shows the signing-process button; the signed order hides it.
		assertEquals(View.VISIBLE, paid.findViewById(R.id.exam_process_btn).getVisibility());
		assertEquals(string(R.string.sign_status_success), text(free, R.id.sign_status_tv));
		assertEquals(View.GONE, free.findViewById(R.id.exam_process_btn).getVisibility());

		paid.findViewById(R.id.exam_process_btn).performClick();
		SignProcessDescActivity process = next(orders, SignProcessDescActivity.class);
		assertEquals(string(R.string.sign_status_ongoing), Screens.text(process, R.id.hospital_examine_status_tv));

		// Online consultation on the signed order opens MainTabActivity routed to MessageActivity,
		// with an address and a positive thread id.
		free.findViewById(R.id.online_consolt_btn).performClick();
		Intent chat = Screens.started(orders, MainTabActivity.class);
		assertEquals(MessageActivity.class.getName(), chat.getStringExtra("action"));
		assertEquals("10000101", chat.getStringExtra("address"));
		assertTrue(chat.getLongExtra("thread_id", -1) > 0);

		// Sets status 2 with a reject remark on the paid order. The list is then rebuilt, its row
		// shows the failed status and the process screen shows the remark.
		testPath("sign-status?signRelId=" + reviewing + "&signStatus=2&rejectRemark=" + java.net.URLEncoder.encode("资料不全", "UTF-8"));
		orders = orders(2);
		paid = row(orders, 0);
		assertEquals(string(R.string.sign_status_fail), text(paid, R.id.sign_status_tv));
		paid.findViewById(R.id.exam_process_btn).performClick();
		process = next(orders, SignProcessDescActivity.class);
		assertEquals("资料不全", Screens.text(process, R.id.sign_failure_desc_tv));
	}

	@Test
	public void aSignDetailShowsThePartiesThePeriodAndTheItems() throws Exception {
		MySignOrderActivity orders = orders(2);
		// The detail of row 0, the paid order, shows the address sent by sign and the price as
		// ￥120, with a different yen sign and no decimals.
		row(orders, 0).findViewById(R.id.my_sign_detail_ll).performClick();
		SignDetailActivity detail = next(orders, SignDetailActivity.class);
		waitFor(() -> detail.findViewById(R.id.sign_times_price_sum) != null);
		assertEquals("鼓楼区五一路1号", Screens.text(detail, R.id.sign_people_a_address_tv));
		assertEquals("榕城第一人民医院", Screens.text(detail, R.id.sign_hospital_name_tv));
		assertEquals("￥120", Screens.text(detail, R.id.sign_times_price_sum));
		assertEquals(3, ((ViewGroup) detail.findViewById(R.id.my_sign_items_ll)).getChildCount());
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.sign_service_doctor_member_ll)).getChildCount());
	}

	/** Clicks the n-th star of a rating bar. */
	static void rate(SignEvaluateActivity screen, int id, int stars) {
		((ViewGroup) screen.findViewById(id)).getChildAt(stars - 1).performClick();
	}

	/**
	 * The evaluate button is on row 1, the signed order. The screen's views are used only after
	 * treat_rb exists.
	 */
	static SignEvaluateActivity evaluate(MySignOrderActivity orders) {
		row(orders, 1).findViewById(R.id.evaluate_btn).performClick();
		SignEvaluateActivity evaluate = next(orders, SignEvaluateActivity.class);
		waitFor(() -> evaluate.findViewById(R.id.treat_rb) != null);
		return evaluate;
	}

	@Test
	public void evaluateTheSignedDoctorOnce() throws Exception {
		MySignOrderActivity orders = orders(2);
		SignEvaluateActivity evaluate = evaluate(orders);
		assertEquals("王建国", Screens.text(evaluate, R.id.entity_name_tv));
		assertEquals("榕城第一人民医院", Screens.text(evaluate, R.id.hospital_name_tv));
		// Submitting before any star is given is refused with a toast.
		click(evaluate, R.id.header_right_btn);
		assertEquals("请为医生打分!", toast());

		// Each rating clicks child stars - 1, so 4 stars clicks the fourth child, at index 3.
		rate(evaluate, R.id.treat_rb, 4);
		rate(evaluate, R.id.attitude_rb, 5);
		rate(evaluate, R.id.comprehensive_rb, 3);
		type(evaluate, R.id.opinion_et, "耐心细致");
		click(evaluate, R.id.header_right_btn);
		waitFor(evaluate::isFinishing);
		assertEquals("评价成功", toast());

		// Reopening shows the saved rating and opinion with the opinion field disabled, and a
		// second submit is refused.
		evaluate = evaluate(orders);
		assertEquals(string(R.string.treat_effect_4), Screens.text(evaluate, R.id.treat_tv));
		assertEquals("耐心细致", Screens.text(evaluate, R.id.opinion_et));
		assertFalse(evaluate.findViewById(R.id.opinion_et).isEnabled());
		click(evaluate, R.id.header_right_btn);
		assertEquals("您已经评价过了", toast());
	}

	/**
	 * Runs with Robolectric's native graphics so that the picked pictures are handled as real
	 * images.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aComplaintTakesUpToFourPicturesAndAReasonAndIsSent() throws Exception {
		MySignOrderActivity orders = orders(2);
		row(orders, 1).findViewById(R.id.complain_btn).performClick();
		SignComplainActivity complain = next(orders, SignComplainActivity.class);
		// Each picture comes back as an ACTION_PICK result carrying HealthScreens.photo(). After
		// four, a fifth click only shows the limit toast and the image row keeps four children.
		for (int i = 0; i < 4; i++) {
			click(complain, R.id.add_img_iv);
			ShadowActivity.IntentForResult gallery = Screens.forResult(complain);
			assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
			shadowOf(complain).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(HealthScreens.photo()));
		}
		click(complain, R.id.add_img_iv);
		assertEquals(4, ((ViewGroup) complain.findViewById(R.id.question_imgs_fl)).getChildCount());
		assertEquals("最多上传4张图片", toast());

		// The reasons open in a popup window; clicking a row sets the reason text and dismisses
		// the popup.
		click(complain, R.id.select_complain_reason_tv);
		PopupWindow reasons = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(reasons.isShowing());
		((ViewGroup) reasons.getContentView()).getChildAt(6).performClick();
		assertEquals("收费不合理", Screens.text(complain, R.id.select_complain_reason_tv));
		assertFalse(reasons.isShowing());

		// Sending finishes the screen at once. The success toast is waited for because it appears
		// after the request completes, and then the stored complaint is read back by the signed
		// order's id.
		click(complain, R.id.header_right_btn);
		assertTrue(complain.isFinishing());
		waitFor(() -> "评价成功".equals(toast()));
		JSONObject kept = testPath("complaint?signRelId=" + signed).getJSONObject("data");
		assertEquals("收费不合理", kept.getString("reason"));
		assertEquals(4, kept.getJSONArray("images").length());
	}
}
