/*
 * Books a hospital appointment by collecting five choices and posting them to the server. The
 * patient comes from a relative picker, and the date comes from a seven-day popup. Department,
 * doctor and number slot each come from their own picker screen, in that order. Each returned
 * choice sets a step flag and clears the flags of later steps that depended on the old value, so
 * stale picks must be made again. Confirm calls submit only when all five flags are set. submit
 * sends the collected fields through Netroid, and JsonResponseListener opens the success screen or
 * shows a toast.
 */
package com.sydanix.mobilehealth.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.user.relative.AppointmentSuccess;
import com.sydanix.mobilehealth.ui.user.relative.SelectNumberActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectOneDepartmentActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectOneDoctorActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectOneRelativeActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生预约挂号界面
 */
public class DoctorAppointmentActivity extends BaseActivity {

	public static DoctorAppointmentActivity _instance = null;

	/**
	 * Intent extra key under which the caller passes a serializable MedicalOrg; its id and name
	 * become hospitalId and hospitalName in submit.
	 */
	public static final String PARAM_MEDICAL_ORG = "org";

	/**
	 * Extra keys read from the relative picker's result (id card, phone, name, opid); the values
	 * go into the patient fields sent by submit.
	 */
	public static final String PARAM_EXTRA_IDCARD = "idCard";

	/**
	 * Request codes must be distinct so onActivityResult can tell the four picker results apart;
	 * the department picker uses 0.
	 */
	private static final int REQUEST_CODE_SELECT_INFO = 1;

	private static final int REQUEST_CODE_DOCTOR_INFO = 2;

	private static final int REQUEST_CODE_NUMBERS_INFO = 3;

	public static final String PARAM_EXTRA_PHONE = "phone";

	public static final String PARAM_EXTRA_SERVICE_ADDRESS = "ServiceAddress";

	public static final String PARAM_EXTRA_PATIEN = "patienName";

	public static final String PARAM_EXTRA_OPID = "opid";

	public static final String PARAM_EXTRA_DOCTOR_SIGN_UP = "doctorSignUp";

	/**
	 * Extra keys read from the number picker's result: slot code, sequence number and start time.
	 */
	public static final String PARAM_EXTRA_NUMBER_CODE = "sourceCode";

	public static final String PARAM_EXTRA_NUMBER_SQ = "sqNo";

	public static final String PARAM_EXTRA_NUMBER_TIME = "startTime";

	/**
	 * Extra keys read from the department picker's result.
	 */
	public static final String PARAM_EXTRA_NAME_CODE = "departmentCode";

	public static final String PARAM_EXTRA_NAME_DEPARTMENT = "departmentName";

	/**
	 * Extra keys read from the doctor picker's result.
	 */
	public static final String PARAM_EXTRA_NAME_DOCTOR_CODE = "doctorCode";

	public static final String PARAM_EXTRA_NAME_DOCTOR_NAME = "doctorName";

	private static final int REQUEST_CODE_DEPARTMENT_INFO = 0;

	private MedicalOrg mMedicalOrg;

	private UserInfo mUserInfo;

	private ImageButton mBack;

	private TextView mConfirm;

	private TextView mNameTv;

	private TextView mTimeTv;

	private View mNumbers;

	private TextView mNumberTv;

	private LoadingDialog mLoadingDialog;

	/**
	 * Values returned by the picker screens; each stays null until its step's result arrives, and
	 * submit sends them as they are.
	 */
	private String mDepartmentName;

	private String mDepartmentCode;

	private String mDoctorName;

	private String mDoctorCode;

	private String mNumberCode;

	private String mNumberSq;

	private String mNumberTime;

	private String mPatientId;

	private String mPatientName;

	private String mPatientIdCard;

	private String mPatientPhone;

	private Map<String, Boolean> existItems;

	private TextView mDepartmentTv;

	private TextView mDoctorTv;

	/**
	 * Seven yyyy-MM-dd strings, today first, refilled by getAppointmentDate each time the popup
	 * opens and used directly as the list adapter's data.
	 */
	private String[] mAppointmentDate = new String[7];

	private LayoutInflater mLayoutInflater;

	/**
	 * Step flags gate the pickers in the order date, department, doctor, number; the member flag
	 * is independent of that chain.
	 */
	private boolean mChooseMemberStep = false;

	private boolean mChooseTimeStep = false;

	private boolean mChooseDoctorStep = false;

	private boolean mChooseDepartmentStep = false;

	private boolean mChooseNumberStep = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_add_appointment);
		initView();
	}

	/**
	 * Prompt that is hidden once a number slot has been chosen.
	 */
	private TextView mTip;

	private void initView() {
		// Supplies the access key that submit sends with the booking.
		this.mUserInfo = UserInfo.getUserInfo(this);
		this.mLoadingDialog = new LoadingDialog(this);
		mLayoutInflater = LayoutInflater.from(this);

		this.existItems = new HashMap<String, Boolean>();
		this.mMedicalOrg = (MedicalOrg) getIntent()
				.getSerializableExtra(PARAM_MEDICAL_ORG);
		this.mTip = (TextView) findViewById(R.id.examine_part_et);
		this.mConfirm = (TextView) findViewById(R.id.confirm_tv);
		this.mBack = (ImageButton) findViewById(R.id.header_left_ib);
		this.mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoctorAppointmentActivity.this.finish();
			}
		});
		mNameTv = findViewById(R.id.name_tv);
		mNameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DoctorAppointmentActivity.this,
						SelectOneRelativeActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SELECT_INFO);
			}
		});

		mTimeTv = findViewById(R.id.choose_appointment_time);
		mTimeTv.setOnClickListener(new View.OnClickListener() {//选择预约时间
			@Override
			public void onClick(View arg0) {
				initPopWindow();
			}
		});

		mDepartmentTv = findViewById(R.id.choose_department);//科室选择
		mDepartmentTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The department list depends on the date, so the date text (yyyy-MM-dd) is passed
				// on and a date must be picked first.
				if (mChooseTimeStep) {
					Intent intent = new Intent(DoctorAppointmentActivity.this, SelectOneDepartmentActivity.class);
					intent.putExtra("date", mTimeTv.getText().toString());
					startActivityForResult(intent, REQUEST_CODE_DEPARTMENT_INFO);
				} else {
					Toast.makeText(DoctorAppointmentActivity.this, "请先选择时间", Toast.LENGTH_LONG).show();
				}

			}
		});
		mDoctorTv = findViewById(R.id.choose_doctor);//医生选择
		mDoctorTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The doctor list is queried by both date and department code, so both steps must
				// be done.
				if (mChooseTimeStep) {
					if (mChooseDepartmentStep) {
						Intent intent = new Intent(DoctorAppointmentActivity.this, SelectOneDoctorActivity.class);
						intent.putExtra("date", mTimeTv.getText().toString());
						intent.putExtra("deptCode", mDepartmentCode);
						startActivityForResult(intent, REQUEST_CODE_DOCTOR_INFO);
					} else {
						Toast.makeText(DoctorAppointmentActivity.this, "请先选择科室", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(DoctorAppointmentActivity.this, "请先选择预约时间", Toast.LENGTH_LONG).show();
				}

			}
		});

		mDoctorTv = findViewById(R.id.choose_doctor);
		mDoctorTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mChooseTimeStep) {
					if (mChooseDepartmentStep) {
						Intent intent = new Intent(DoctorAppointmentActivity.this, SelectOneDoctorActivity.class);
						intent.putExtra("date", mTimeTv.getText().toString());
						intent.putExtra("deptCode", mDepartmentCode);
						startActivityForResult(intent, REQUEST_CODE_DOCTOR_INFO);
					} else {
						Toast.makeText(DoctorAppointmentActivity.this, "请先选择科室", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(DoctorAppointmentActivity.this, "请先选择预约时间", Toast.LENGTH_LONG).show();
				}

			}
		});

		mNumberTv = findViewById(R.id.number_tv);
		mNumbers = findViewById(R.id.number_ll);
		mNumbers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Number slots are keyed by date, department and doctor, so all three earlier
				// steps are required.
				if (mChooseTimeStep) {
					if (mChooseDepartmentStep) {
						if (mChooseDoctorStep) {
							Intent intent = new Intent(DoctorAppointmentActivity.this, SelectNumberActivity.class);
							intent.putExtra("date", mTimeTv.getText().toString());
							intent.putExtra("deptCode", mDepartmentCode);
							intent.putExtra("doctorCode", mDoctorCode);
							startActivityForResult(intent, REQUEST_CODE_NUMBERS_INFO);
						} else {
							Toast.makeText(DoctorAppointmentActivity.this, "请先选择医生", Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(DoctorAppointmentActivity.this, "请先选择科室", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(DoctorAppointmentActivity.this, "请先选择预约时间", Toast.LENGTH_LONG).show();
				}
			}
		});

		this.mConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Because every earlier change clears the later flags, a set number flag means the
				// date, department and doctor shown are the ones the slot was picked for.
				if (mChooseTimeStep && mChooseDepartmentStep && mChooseDoctorStep && mChooseNumberStep && mChooseMemberStep) {
					submit();
				} else {
					Toast.makeText(DoctorAppointmentActivity.this, "请将信息完整填写", Toast.LENGTH_LONG).show();
				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (REQUEST_CODE_SELECT_INFO == requestCode && resultCode == RESULT_OK) {
			// The relative pick does not affect any other step, so nothing else is reset here.
			mPatientName = data.getStringExtra(PARAM_EXTRA_PATIEN);
			mPatientId = data.getStringExtra(PARAM_EXTRA_OPID);
			mPatientIdCard = data.getStringExtra(PARAM_EXTRA_IDCARD);
			mPatientPhone = data.getStringExtra(PARAM_EXTRA_PHONE);
			mNameTv.setText(mPatientName);
			mChooseMemberStep = true;
		}

        /*
         * 接收选择科室传递过来的数据
         */
		if (requestCode == REQUEST_CODE_DEPARTMENT_INFO && resultCode == Activity.RESULT_OK) {
			mDepartmentName = data.getStringExtra(PARAM_EXTRA_NAME_DEPARTMENT);
			mDepartmentCode = data.getStringExtra(PARAM_EXTRA_NAME_CODE);
			mDepartmentTv.setText(mDepartmentName);
			mChooseDepartmentStep = true;
			// A new department invalidates the doctor and slot chosen under the old one; their
			// labels switch to a re-select prompt so the user sees why confirm is refused.
			if (mChooseDoctorStep) {
				mChooseDoctorStep = false;
				mDoctorTv.setText("请重新选择医生");
			}
			if (mChooseNumberStep) {
				mChooseNumberStep = false;
				mNumberTv.setText("请重新选择号源");
			}


		}
        /*
         * 接收医生的数据
         */
		if (REQUEST_CODE_DOCTOR_INFO == requestCode && resultCode == Activity.RESULT_OK) {
			mDoctorName = data.getStringExtra(PARAM_EXTRA_NAME_DOCTOR_NAME);
			mDoctorCode = data.getStringExtra(PARAM_EXTRA_NAME_DOCTOR_CODE);
			mDoctorTv.setText(mDoctorName);
			mChooseDoctorStep = true;
			// A new doctor invalidates only the slot, because the department and date still hold.
			if (mChooseNumberStep) {
				mChooseNumberStep = false;
				mNumberTv.setText("请重新选择号源");
			}

		}

        /*
         * 号源选择页传回来的数据
         */
		if (REQUEST_CODE_NUMBERS_INFO == requestCode && resultCode == Activity.RESULT_OK) {

			// The slot code and sequence number go to the server, and the start time is both shown
			// and sent as dateTime.
			mNumberCode = data.getStringExtra(PARAM_EXTRA_NUMBER_CODE);
			mNumberSq = data.getStringExtra(PARAM_EXTRA_NUMBER_SQ);
			mNumberTime = data.getStringExtra(PARAM_EXTRA_NUMBER_TIME);
			mNumberTv.setText(mNumberTime);
			mTip.setVisibility(View.INVISIBLE);
			mChooseNumberStep = true;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 弹出窗口 显示选择时间段
	 */
	private void initPopWindow() {

		LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
		View contentView = mLayoutInflater.inflate(R.layout.frag_choose_appointment_date, null);
		contentView.setBackgroundColor(0xffffffff);
		// Fixed 400×700 pixel popup, shown below the time label further down.
		final PopupWindow popupWindow = new PopupWindow(findViewById(R.id.mainLayout),400,700);
		popupWindow.setContentView(contentView);
		popupWindow.setOutsideTouchable(true);
		// Recomputed on every open so the list always starts from the current day.
		getAppointmentDate();
		ListView listView = (ListView) contentView.findViewById(R.id.list);
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mAppointmentDate);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping the date already shown does nothing, and the popup stays open; a
				// different date resets department, doctor and number, since all three were picked
				// for the old date.
				if (!mTimeTv.getText().equals(mAppointmentDate[position])) {

					mTimeTv.setText(mAppointmentDate[position]);
					popupWindow.dismiss();
					mChooseTimeStep = true;
					if (mChooseDoctorStep) {
						mDoctorTv.setText("请重新选择医生");
						mChooseDoctorStep = false;
					}
					if (mChooseDepartmentStep) {
						mDepartmentTv.setText("请重新选择科室");
						mChooseDepartmentStep = false;
					}
					if (mChooseNumberStep) {
						mNumberTv.setText("请重新选择号源");
						mChooseNumberStep = false;
					}
				}
			}
		});
		// Focusable so the popup takes touches and can be dismissed by back or an outside tap.
		popupWindow.setFocusable(true);
		popupWindow.showAsDropDown(mTimeTv);
	}

	/**
	 * Fills mAppointmentDate with today and the next six days. j is the offset from dayOfYear; if
	 * setting DAY_OF_YEAR past year end rolls the calendar into the next year, the code resets to
	 * January 1 of that year and carries on from there. Example with 365 days: today is day 364
	 * (Dec 30). i=0 gives Dec 30, i=1 gives day 365 (Dec 31), and i=2 sets day 366, which rolls to
	 * the new year, so the calendar is set to Jan 1 with j=1. i=3 then gives Jan 2.
	 */
	private void getAppointmentDate() {

		// This format yields the strings shown in the list and later sent as the date parameter.
		SimpleDateFormat fomater = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		int year = calendar.get(Calendar.YEAR);
		int j = 0;
		for (int i = 0; i < 7; i++) {
			calendar.set(Calendar.DAY_OF_YEAR, dayOfYear + j);
			if (calendar.get(Calendar.YEAR) > year) {//如果年份大于前面
				year++;
				j = 1;
				calendar.set(year, 0, 1);
				dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			} else {
				j++;
			}
			String date = fomater.format(calendar.getTime());
			mAppointmentDate[i] = date;
		}

	}

	/**
	 * Runs only after confirm has checked all five flags. It sends the label text as the date, so
	 * the date sent is the one the later picks were made against. The request is asynchronous, and
	 * its outcome is handled entirely by JsonResponseListener.
	 */
	private void submit() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("deptCode", mDepartmentCode);
		params.put("doctorCode", mDoctorCode);
		params.put("cardNo", mPatientIdCard);
		params.put("patientId", mPatientId);
		params.put("linkPhone", mPatientPhone);
		params.put("patientName", mPatientName);
		params.put("sourceCode", mNumberCode);
		params.put("date", mTimeTv.getText());
		params.put("sqNo", mNumberSq);
		params.put("doctorName", mDoctorName);
		params.put("dateTime", mNumberTime);
		params.put("hospitalId", mMedicalOrg.getOrgId());
		params.put("hospitalName", mMedicalOrg.getName());

		// Posted as a JSON object request; the listener shows and hides the loading dialog around
		// it.
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_GET_APPOINTMENT_LOCKORDER, params,
				new JsonResponseListener()));
	}

	private class JsonResponseListener extends
			BasicResponseListener<JSONObject> {
		@Override
		public void onPreExecute() {
			// Shown before the request runs so the user cannot tell the request is still pending
			// only from the confirm button.
			mLoadingDialog
					.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			// The guard avoids dismissing a dialog that is not showing, since onFinish runs after
			// both success and error.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {

			try {
				// getInt throws if code is missing or not an integer; the catch below only prints
				// the trace, so the user sees no toast and stays on the form.
				int code = response.getInt("code");
				if (code == 100) {//锁定成功
					// Any code other than 100 falls to the generic failure toast, without showing
					// the server's reason.
					Intent i = new Intent(DoctorAppointmentActivity.this,
							AppointmentSuccess.class);
					startActivity(i);

					// Finishing here means back from the success screen does not return to the
					// submitted form.
					finish();
				} else {
					Toast.makeText(DoctorAppointmentActivity.this, "预约失败", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			logger.debug("response==" + response.toString());

		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);

			// Timeouts suggest checking the network; server errors and all other errors share the
			// generic request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(DoctorAppointmentActivity.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(DoctorAppointmentActivity.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(DoctorAppointmentActivity.this,
						R.string.warn_request_fail);
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking for analytics; onPageStart here pairs with onPageEnd in onPause so each
		// visit is measured.
		MobclickAgent.onPageStart("DoctorAppointmentActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorAppointmentActivity");
	}
}
