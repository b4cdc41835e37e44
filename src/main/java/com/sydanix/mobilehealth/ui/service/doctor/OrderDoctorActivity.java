/*
 * Books one slot of a doctor's duty roster. onLoggedCreate reads the doctor and the slot, then
 * settles the booking date from the extra or computes it from the slot's week day. initView fills
 * the page and disables the confirm button for a slot that cannot be booked. submit posts the
 * booking. OrderResponseListener closes the page on success; on any failure it turns the button
 * back on so the user can retry. mConfirmBtn's enabled state is shared by initView, the listener
 * and the request lifecycle.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.DutyInfo;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预约医生：books one slot of a doctor's duty roster for the signed-in user. Extras: "doctor"
 * (Doctor), "duty_info" (DutyInfo: week day, half-day flag, numbers booked/offered) and "ymd"
 * (the day, "yyyy-MM-dd"; without it the next date falling on the slot's week day is booked).
 * Booking a roster number costs nothing here, so it is sent as it is.
 */
public class OrderDoctorActivity extends LoggedActivity {

	public static final String EXTRA_DOCTOR = "doctor";
	public static final String EXTRA_DUTY_INFO = "duty_info";
	public static final String EXTRA_YMD = "ymd";

	/** 预约出诊号：accessKey, doctorId, ymd, day, flag → success, msg */
	private static final String URI_DOCTOR_DUTY_ORDER = AppConfig.NetWork.BASE_URL + "doctor_duty_order";

	private Doctor mDoctor;
	private DutyInfo mDutyInfo;
	/**
	 * The booking date as "yyyy-MM-dd". It is sent with the request and shown on the page.
	 */
	private String mYmd;
	private UserInfo mUserInfo;
	private Button mConfirmBtn;
	private LoadingDialog mLoadingDialog;
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		mDoctor = (Doctor) getIntent().getSerializableExtra(EXTRA_DOCTOR);
		mDutyInfo = (DutyInfo) getIntent().getSerializableExtra(EXTRA_DUTY_INFO);
		// Both the doctor and the slot are required; without either there is nothing to book, so
		// the page closes.
		if (mDoctor == null || mDutyInfo == null) {
			finish();
			return;
		}
		mYmd = getIntent().getStringExtra(EXTRA_YMD);
		// A missing or empty extra falls back to a computed date. For example, if today is
		// Wednesday and the slot's day is 5 (Friday), the date two days ahead is used; if the
		// slot's day is 3, today is used.
		if (TextUtils.isEmpty(mYmd)) {
			mYmd = nextDateOfWeekDay(mDutyInfo.getDay());
		}
		setContentView(R.layout.activity_order_doctor);
		setTitle(R.string.title_order_doctor);
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		initView();
	}

	private void initView() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_empty_contact)
				.showImageOnFail(R.mipmap.ic_empty_contact).cacheOnDisk(true)
				.displayer(new CircleDisplayer()).build();
		// An empty URI or a failed load shows ic_empty_contact, drawn round and cached on disk.
		mImageLoader.displayImage(mDoctor.getIconUrl(), (ImageView) findViewById(R.id.icon_iv), options);
		((TextView) findViewById(R.id.name_tv)).setText(mDoctor.getName());
		((TextView) findViewById(R.id.dept_tv)).setText(mDoctor.getDeptName());
		((TextView) findViewById(R.id.technical_name_tv)).setText(mDoctor.getTechnicalName());

		// The slot's day and flag index these arrays directly. The date line then reads, for
		// example, the date, the week-day name and the half-day name.
		String[] weekDays = getResources().getStringArray(R.array.week_day);
		String[] dateFlags = getResources().getStringArray(R.array.date_flag);
		((TextView) findViewById(R.id.duty_date_tv)).setText(getString(R.string.order_duty_date, mYmd,
				weekDays[mDutyInfo.getDay()], dateFlags[mDutyInfo.getFlag()]));
		((TextView) findViewById(R.id.duty_count_tv)).setText(getString(R.string.order_duty_count,
				mDutyInfo.getNum() + "/" + mDutyInfo.getSize()));
		// Prefers the real name and falls back to the nickname when the real name is empty.
		String patient = TextUtils.isEmpty(mUserInfo.getRealName()) ? mUserInfo.getNickname()
				: mUserInfo.getRealName();
		((TextView) findViewById(R.id.patient_tv)).setText(patient);

		mConfirmBtn = (Button) findViewById(R.id.confirm_btn);
		// Only a slot that takes appointments and still has numbers can be booked.
		if (!mDutyInfo.isAppointment() || mDutyInfo.isFullOrder()) {
			mConfirmBtn.setEnabled(false);
			mConfirmBtn.setText(mDutyInfo.isAppointment() ? getString(R.string.full_order,
					mDutyInfo.getNum() + "/" + mDutyInfo.getSize()) : getString(R.string.no_supply));
		}
		// The listener is set even on a disabled button; a disabled button receives no clicks, so
		// submit runs only for a bookable slot.
		mConfirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * The server gets the date and also the slot's week day and half-day flag, so it can match the
	 * roster entry.
	 */
	private void submit() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("doctorId", mDoctor.getDoctorId());
		params.put("ymd", mYmd);
		params.put("day", mDutyInfo.getDay());
		params.put("flag", mDutyInfo.getFlag());
		Netroid.addRequest(new JsonObjectPostRequest(URI_DOCTOR_DUTY_ORDER, params, new OrderResponseListener()));
	}

	/**
	 * The first date from today on whose week day (0 Sunday ... 6 Saturday) is {@code day}.
	 */
	private static String nextDateOfWeekDay(int day) {
		// Starts at today, so a slot falling on today's week day books today.
		Calendar cal = GregorianCalendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting 1 gives the 0-based day of
		// the slot. For a day between 0 and 6, at most six days are added.
		while (cal.get(Calendar.DAY_OF_WEEK) - 1 != day) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return DateUtil.getDateStr(cal.getTime(), "yyyy-MM-dd");
	}

	private class OrderResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
			// Blocks a second booking while this one is pending. The button is turned back on only
			// on failure paths, not in onFinish, so after a success it stays off while the page
			// closes.
			mConfirmBtn.setEnabled(false);
		}

		@Override
		public void onFinish() {
			mLoadingDialog.dismiss();
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A missing key throws JSONException; the catch re-enables the button and shows a
				// generic failure. The server's msg is toasted for both success and refusal.
				boolean success = response.getBoolean("success");
				ToastUtil.toast(OrderDoctorActivity.this, response.getString("msg"));
				if (success) {
					finish();
				} else {
					mConfirmBtn.setEnabled(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mConfirmBtn.setEnabled(true);
				ToastUtil.toast(OrderDoctorActivity.this, R.string.warn_request_fail);
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Network errors leave the slot unbooked; re-enabling the button lets the user retry.
			mConfirmBtn.setEnabled(true);
			ToastUtil.toast(OrderDoctorActivity.this, R.string.warn_request_fail);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("OrderDoctorActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("OrderDoctorActivity");
	}
}
