/*
 * Lets the user rate a follow-up visit on three 1–5 scales, add a written opinion and submit the
 * evaluation. initView fills the header from intent extras and keeps planId. Each rating bar's
 * listener then stores its score in a field and shows a matching caption. The header's right text
 * button calls submit, which checks the three scores and the opinion in turn and posts them with
 * planId. mSubmitting is set before sending and cleared in onFinish, so presses are ignored while
 * a request is pending. On a successful reply the activity opens the visit tab screen and closes
 * itself.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.ratingbar.RatingBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DoctorVisitConsultActivity extends BaseActivity {

	private static final String STRING_NULL = "null";
	private static final String EVALUATE_CONTENT = "evaluateContent";
	private static final String COMPREHENSIVE_SCORE = "comprehensiveScore";
	private static final String ATTITUDE_SCORE = "attitudeScore";
	private static final String TREAT_SCORE = "treatScore";
	private static final String SIGN_REL_ID = "signRelId";
	private static final String CATEGORY = "category";
	private LoadingDialog mLoadingDialog;
	private DisplayImageOptions mDisplayImageOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();

	private TextView visitTitleTv;
	private TextView visitTypeTv;
	private TextView visitDateTv;

	private RatingBar treatRb;
	private TextView treatTv;

	private RatingBar attitudeRb;
	private TextView attitudeTv;

	private RatingBar comprehensiveRb;
	private TextView comprehensiveTv;

	private LinearLayout doctorTitleLL;
	private LinearLayout doctorWorkAgeLL;

	private ImageView mDoctorImageView;
	private EditText opinionEt;

	/**
	 * Zero means that bar has not been rated yet; submit refuses to send while any of the three
	 * scores is still zero.
	 */
	private int treatScore = 0;
	private int attitudeScore = 0;
	private int comprehensiveScore = 0;
	private UserInfo mUserInfo;
	private String signRelId;
	private String planId;
	/**
	 * True from the moment a request is queued until its listener's onFinish runs.
	 */
	private boolean mSubmitting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_visit_consult);
		setTitle(R.string.module_visit_evaluate);
		// Submission is wired to the header's right-hand text button rather than to a view in the
		// layout.
		setOnHeaderRightTextClickListener(R.string.submit_evaluation, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		initView();
	}

	private void initView() {
		Intent intent = getIntent();
		// getExtras returns null when the intent carries no extras, so callers must supply planId
		// and the display strings.
		Bundle data = intent.getExtras();
		String orgName = data.getString("orgName");
		String datetimeday = data.getString("datetimeday");
		String title = data.getString("planTitle");
		String doctorimg = data.getString("doctorImg");
		// planId is the only extra kept after this method; submit sends it to identify the plan
		// being evaluated.
		planId = data.getString("planId");
		visitTitleTv = (TextView) findViewById(R.id.visit_title_tv);
		visitTypeTv = (TextView) findViewById(R.id.visit_type_tv);
		visitDateTv = (TextView) findViewById(R.id.visit_date_tv);
		mDoctorImageView = (ImageView) findViewById(R.id.icon_iv);

		visitTitleTv.setText(title);
		visitTypeTv.setText(orgName);
		visitDateTv.setText(datetimeday);
		// Empty or failed image URLs show the launcher icon, and loaded images are drawn through
		// CircleDisplayer.
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheOnDisc().displayer(new CircleDisplayer()).build();
		mImageLoader.displayImage(doctorimg, mDoctorImageView, mDisplayImageOptions);

		mLoadingDialog = new LoadingDialog(this);
		treatRb = (RatingBar) findViewById(R.id.treat_rb);
		attitudeRb = (RatingBar) findViewById(R.id.attitude_rb);
		comprehensiveRb = (RatingBar) findViewById(R.id.comprehensive_rb);
		treatTv = (TextView) findViewById(R.id.treat_tv);
		attitudeTv = (TextView) findViewById(R.id.attitude_tv);
		comprehensiveTv = (TextView) findViewById(R.id.comprehensive_tv);

		opinionEt = (EditText) findViewById(R.id.opinion_et);

		doctorTitleLL = (LinearLayout) findViewById(R.id.doctor_title_ll);
		doctorWorkAgeLL = (LinearLayout) findViewById(R.id.doctor_workage_ll);

		// Each listener records the raw value as the score and maps values 1–5 to a caption. For a
		// value of 3, treatScore becomes 3 and treatTv shows treat_effect_3. Any other value
		// leaves resValue null.
		treatRb.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {

			@Override
			public void onRatingChange(int value) {
				treatScore = value;
				String resValue = null;
				switch (value) {
				case 1:
					resValue = getString(R.string.treat_effect_1);
					break;
				case 2:
					resValue = getString(R.string.treat_effect_2);
					break;
				case 3:
					resValue = getString(R.string.treat_effect_3);
					break;
				case 4:
					resValue = getString(R.string.treat_effect_4);
					break;
				case 5:
					resValue = getString(R.string.treat_effect_5);
					break;

				default:
					break;
				}
				// A null caption is passed straight to setText, which leaves the label empty.
				treatTv.setText(resValue);
			}
		});

		attitudeRb.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {

			@Override
			public void onRatingChange(int value) {
				attitudeScore = value;
				String resValue = null;
				switch (value) {
				case 1:
					resValue = getString(R.string.doctor_attitude_1);
					break;
				case 2:
					resValue = getString(R.string.doctor_attitude_2);
					break;
				case 3:
					resValue = getString(R.string.doctor_attitude_3);
					break;
				case 4:
					resValue = getString(R.string.doctor_attitude_4);
					break;
				case 5:
					resValue = getString(R.string.doctor_attitude_5);
					break;

				default:
					break;
				}
				// Unlike treatTv, this label receives a string concatenation, so setText is never
				// called with null.
				attitudeTv.setText("" + resValue);
			}
		});
		comprehensiveRb.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {

			@Override
			public void onRatingChange(int value) {
				comprehensiveScore = value;
				String resValue = null;
				switch (value) {
				case 1:
					resValue = getString(R.string.comprehensive_1);
					break;
				case 2:
					resValue = getString(R.string.comprehensive_2);
					break;
				case 3:
					resValue = getString(R.string.comprehensive_3);
					break;
				case 4:
					resValue = getString(R.string.comprehensive_4);
					break;
				case 5:
					resValue = getString(R.string.comprehensive_5);
					break;

				default:
					break;
				}
				comprehensiveTv.setText("" + resValue);
			}
		});
	}

	/**
	 * Returns early while a request is pending, so repeated taps send only one evaluation.
	 */
	private void submit() {
		if (mSubmitting) {
			return;
		}
		String opinion = opinionEt.getText().toString();
		// Checks run in order and only the first failure is reported, by shaking that view and
		// showing a toast. For example, treat 4, attitude 0 and comprehensive 5 shakes attitudeRb
		// and sends nothing.
		if (treatScore == 0) {
			ToastUtil.shakeAndToast(this, treatRb, "请为医生打分!");
		} else if (attitudeScore == 0) {
			ToastUtil.shakeAndToast(this, attitudeRb, "请为医生打分!");
		} else if (comprehensiveScore == 0) {
			ToastUtil.shakeAndToast(this, comprehensiveRb, "请为医生打分!");
		} else if (TextUtils.isEmpty(opinion)) {
			// Reached only for an empty opinion; text made only of spaces passes this check.
			ToastUtil.shakeAndToast(this, opinionEt, "请填写评价的内容");
		} else {
			// The body carries planId, the three scores and the opinion text under the server's
			// field names.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("planId", planId);
			params.put(TREAT_SCORE, treatScore);
			params.put(ATTITUDE_SCORE, attitudeScore);
			params.put(COMPREHENSIVE_SCORE, comprehensiveScore);
			params.put(EVALUATE_CONTENT, opinion);
			JsonObjectPostRequest jsonRequest = new JsonObjectPostRequest(AppConfig.NetWork.URI_SAVE_VISIT_EVALUATE, params, new SubmitResponseListener(
					false));
			// Set before queueing, so the guard at the top of submit is already active when the
			// request starts.
			mSubmitting = true;
			Netroid.addRequest(jsonRequest);
		}
	}

	private class SubmitResponseListener extends BasicResponseListener<JSONObject> {
		public SubmitResponseListener(Object cookie) {
			super(cookie);
		}

		/**
		 * No loading UI is shown for this request; only mSubmitting guards against repeat
		 * submissions.
		 */
		@Override
		public void onPreExecute() {

		}

		/**
		 * Clears the guard so the user can submit again, for example after the server rejected the
		 * evaluation.
		 */
		@Override
		public void onFinish() {
			mSubmitting = false;
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// When success is false, the server's msg is shown and the screen stays open for
				// another try. A missing key throws and shows the generic failure text instead.
				boolean relust = response.getBoolean("success");
				if (relust) {
					ToastUtil.toast(DoctorVisitConsultActivity.this, "评价成功");
					// On success the visit tab screen is started as a new activity and this screen
					// finishes.
					Intent intent = new Intent();
					intent.setClass(DoctorVisitConsultActivity.this, DoctorVisitTabActivity.class);
					startActivity(intent);
					finish();
				} else {
					String errorMsg = response.getString("msg");
					ToastUtil.toast(DoctorVisitConsultActivity.this, errorMsg);
				}
			} catch (JSONException e) {
				ToastUtil.toast(DoctorVisitConsultActivity.this, R.string.warn_request_fail);
				e.printStackTrace();
			}
			// This log line runs after the try block, so it also runs when parsing threw.
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Timeouts ask the user to check the network; server errors and every other error
			// share the generic request-failure text.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(DoctorVisitConsultActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(DoctorVisitConsultActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(DoctorVisitConsultActivity.this, R.string.warn_request_fail);
			}
		}
	}

	@Override
	protected void onResume() {
		// onPageStart and onPageEnd bracket the time this page is visible, reported to the
		// analytics SDK under the class name.
		super.onResume();
		MobclickAgent.onPageStart("DoctorVisitConsultActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorVisitConsultActivity");
	}

}
