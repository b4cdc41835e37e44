/*
 * Shows a screen where the user rates a doctor on treatment effect, attitude and an overall score,
 * each 1 to 5, and writes an opinion. onPreLoad stores the doctor id and user info, and
 * getLoadConfig builds the request for any earlier evaluation from them. onLoadFinish receives
 * that request's JSON, builds the views with initView and then fills them with initData, in that
 * order, because initData writes into the DoctorInfoVO that initView creates. A saved score above
 * 0 is shown in its bar and blocks a second submission. Otherwise submit checks that every part is
 * filled and posts it; SubmitResponseListener shows a progress dialog and closes the screen on
 * success.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.circleimageview.CircleImageView;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.ratingbar.RatingBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价医生
 * 
 * @Class DoctorEvaluateActivity
 */
public class DoctorEvaluateActivity extends LoadingBaseActivity {

    private TextView treatTv;
    private TextView attitudeTv;
    private TextView comprehensiveTv;
    private RatingBar treatRb;
    private RatingBar attitudeRb;
    private RatingBar comprehensiveRb;
    private EditText opinionEt;
    private TextView doctorNameTv;
    private TextView technicalNameTv;
    private TextView teachNameTv;
    private TextView workAgeTv;
    /**
     * The three scores hold the latest value from each bar's listener; 0 means the user has not
     * tapped that bar, and submit refuses to send while any of them is 0.
     */
    private int treatScore = 0;
    private int attitudeScore = 0;
    private int comprehensiveScore = 0;
    /**
     * Used both as the intent extra key read in onPreLoad and as the request parameter name.
     */
    private static final String DOCTOR_ID = "doctorId";
    private static final String ACCESS_KEY = "accessKey";
    private static final String TREAT_SCORE = "treatScore";
    private static final String ATTITUDE_SCORE = "attitudeScore";
    private static final String COMPREHENSIVE_SCORE = "comprehensiveScore";
    private static final String EVALUATE_CONTENT = "evaluateContent";
    /**
     * The server may send the literal text null for a missing string; initData compares against
     * this and stores an empty string instead.
     */
    private static final String STRING_NULL = "null";
    private String doctorId;
    private UserInfo mUserInfo;
    /**
     * Created in initView and filled by initData; submit reads its three scores to decide whether
     * an evaluation already exists.
     */
    private DoctorInfoVO doctorInfoVO;
    private CircleImageView imageView;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mDisplayImageOptions;
    private LoadingDialog mLoadingDialog;

    /**
     * The scores and work age are boxed Integers and are filled only from a successful "data"
     * object. The scores start at 0, meaning not yet rated.
     */
    public class DoctorInfoVO {
        private String doctorName;
        private String doctorIcon;
        private String doctorTechnicalName;
        private String doctorTeachName;
        private Integer doctorWorkAge;
        private Integer treatmentEffect = 0;
        private Integer doctorAttitude = 0;
        private Integer comprehensive = 0;
        private String evaluateContent;
    }

    @Override
    protected LoadConfig getLoadConfig() {
        // Reads doctorId and mUserInfo, so onPreLoad must already have run; with mUserInfo still
        // null the getAccessKey call would throw.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(DOCTOR_ID, doctorId);
        params.put(ACCESS_KEY, mUserInfo.getAccessKey());
        LoadConfig config = new LoadConfig(getString(R.string.modult_doctor_evaluate),
                AppConfig.NetWork.URI_GET_MY_DOCTOR_EVALUATE_INFO, params);
        return config;
    }

    @Override
    protected void onPreLoad(Bundle savedInstanceState) {
        super.onPreLoad(savedInstanceState);
        doctorId = getIntent().getStringExtra(DOCTOR_ID);
        mUserInfo = UserInfo.getUserInfo(this);
        // An empty or failing icon URI shows ic_empty_contact, and CircleDisplayer draws the
        // loaded image as a circle.
        mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_empty_contact)
                .showImageOnFail(R.mipmap.ic_empty_contact).cacheOnDisc().displayer(new CircleDisplayer()).build();
    }

    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) {
        setContentView(R.layout.activity_doctor_evaluate);
        setTitle(R.string.modult_doctor_evaluate);
        setLeftIcon(R.mipmap.ic_close);
        // The header submit text is wired before initView, but submit only runs on a click, by
        // which time doctorInfoVO exists.
        setOnHeaderRightTextClickListener(R.string.submit_evaluation, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });
        initView();
        initData(jsonObject);
    }

    private void initView() {
        mLoadingDialog = new LoadingDialog(this);
        // Starts with all three scores at 0, so if initData cannot read "data" the screen behaves
        // as not yet rated and submission is allowed.
        doctorInfoVO = new DoctorInfoVO();
        imageView = (CircleImageView) findViewById(R.id.icon_iv);
        treatRb = (RatingBar) findViewById(R.id.treat_rb);
        attitudeRb = (RatingBar) findViewById(R.id.attitude_rb);
        comprehensiveRb = (RatingBar) findViewById(R.id.comprehensive_rb);
        treatTv = (TextView) findViewById(R.id.treat_tv);
        attitudeTv = (TextView) findViewById(R.id.attitude_tv);
        comprehensiveTv = (TextView) findViewById(R.id.comprehensive_tv);
        doctorNameTv = (TextView) findViewById(R.id.doctor_name_tv);
        technicalNameTv = (TextView) findViewById(R.id.technical_name_tv);
        teachNameTv = (TextView) findViewById(R.id.teach_name_tv);
        workAgeTv = (TextView) findViewById(R.id.work_age_tv);
        opinionEt = (EditText) findViewById(R.id.opinion_et);
        treatRb.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {

            @Override
            public void onRatingChange(int value) {
                // Stores the raw bar value; for example tapping the third star gives 3, and the
                // label becomes treat_effect_3.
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

                // For a value outside 1 to 5, resValue stays null and the label is cleared.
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

                // Unlike the treatment label, the concatenation turns a null resValue into the
                // four letters null, so a value outside 1 to 5 shows that text.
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

    private void initData(JSONObject jsonObject) {

        try {
            // getBoolean, getJSONObject, getString and getInt throw JSONException for a missing
            // key or a value of the wrong type; the catch shows a generic failure toast, and
            // fields set before the failure keep their new values.
            boolean result = jsonObject.getBoolean("success");
            if (result) {
                JSONObject obj = jsonObject.getJSONObject("data");
                // Each string field calls getString twice: once to compare with STRING_NULL and
                // once to store the value.
                doctorInfoVO.doctorName = obj.getString("doctorName").equals(STRING_NULL) ? "" : obj
                        .getString("doctorName");
                doctorInfoVO.doctorIcon = obj.getString("doctorIcon").equals(STRING_NULL) ? "" : obj
                        .getString("doctorIcon");
                doctorInfoVO.doctorTechnicalName = obj.getString("doctorTechnicalName").equals(STRING_NULL) ? ""
                        : obj.getString("doctorTechnicalName");
                doctorInfoVO.doctorTeachName = obj.getString("doctorTeachName").equals(STRING_NULL) ? "" : obj
                        .getString("doctorTeachName");
                // getInt also accepts a numeric string, so "3" and 3 both give 3.
                doctorInfoVO.doctorWorkAge = obj.getInt("doctorWorkAge");
                doctorInfoVO.treatmentEffect = obj.getInt("treatmentEffect");
                doctorInfoVO.doctorAttitude = obj.getInt("doctorAttitude");
                doctorInfoVO.comprehensive = obj.getInt("comprehensive");
                doctorInfoVO.evaluateContent = obj.getString("evaluateContent").equals(STRING_NULL) ? "" : obj
                        .getString("evaluateContent");

            }
        } catch (JSONException e) {
            ToastUtil.toast(this, R.string.warn_request_fail);
            e.printStackTrace();
        }

        // Runs whether or not parsing succeeded, so after a failure the views show whatever
        // DoctorInfoVO still holds.
        doctorNameTv.setText(doctorInfoVO.doctorName);
        mImageLoader.displayImage(doctorInfoVO.doctorIcon, imageView, mDisplayImageOptions);
        technicalNameTv.setText(doctorInfoVO.doctorTechnicalName);
        teachNameTv.setText(doctorInfoVO.doctorTeachName);
        // The work_age resource is a format string, and the boxed work age fills its placeholder.
        workAgeTv.setText(getString(R.string.work_age, doctorInfoVO.doctorWorkAge));

        String resValue;

        // Only a saved score above 0 fills the bar; a score of 0 leaves the bar as initView set it
        // up, with its listener.
        if (doctorInfoVO.treatmentEffect > 0) {
            // The value is turned into text and parsed back to a float; a saved 4 becomes "4" and
            // then 4.0f.
            treatRb.setStar(Float.parseFloat("" + String.valueOf(doctorInfoVO.treatmentEffect)));
            // setmClickable(false) is called only for a saved score above 0.
            treatRb.setmClickable(false);
            resValue = null;
            switch (doctorInfoVO.treatmentEffect) {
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
            treatTv.setText(resValue);

        }

        if (doctorInfoVO.doctorAttitude > 0) {
            attitudeRb.setStar(Float.parseFloat("" + String.valueOf(doctorInfoVO.doctorAttitude)));
            attitudeRb.setmClickable(false);
            resValue = null;
            switch (doctorInfoVO.doctorAttitude) {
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
            attitudeTv.setText(resValue);
        }

        if (doctorInfoVO.comprehensive > 0) {
            comprehensiveRb.setStar(Float.parseFloat("" + String.valueOf(doctorInfoVO.comprehensive)));
            comprehensiveRb.setmClickable(false);
            resValue = null;
            switch (doctorInfoVO.comprehensive) {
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
            comprehensiveTv.setText(resValue);
        }

        // A saved opinion is written into the field and the field is disabled; an empty or null
        // one leaves the field editable.
        if (!TextUtils.isEmpty(doctorInfoVO.evaluateContent)) {
            opinionEt.setText(doctorInfoVO.evaluateContent);
            opinionEt.setEnabled(false);
        }

    }

    private void submit() {
        // Any one saved score above 0 is enough to refuse, even if the other two are 0.
        if (doctorInfoVO.treatmentEffect > 0 || doctorInfoVO.doctorAttitude > 0 || doctorInfoVO.comprehensive > 0) {
            ToastUtil.toast(this, "您已经评价过了");
        } else {
            // TextUtils.isEmpty checks only for null or length 0, so an opinion of just spaces
            // passes and is sent as typed.
            String opinion = opinionEt.getText().toString();
            // Checks run in order and only the first missing item is reported; for example with
            // treatment 4 and attitude 0, only attitudeRb shakes.
            if (treatScore == 0) {
                ToastUtil.shakeAndToast(this, treatRb, "请为医生打分!");
            } else if (attitudeScore == 0) {
                ToastUtil.shakeAndToast(this, attitudeRb, "请为医生打分!");
            } else if (comprehensiveScore == 0) {
                ToastUtil.shakeAndToast(this, comprehensiveRb, "请为医生打分!");
            } else if (TextUtils.isEmpty(opinion)) {
                ToastUtil.shakeAndToast(this, opinionEt, "请填写评价的内容");
            } else {
                // Sends six parameters: the same doctor id and access key as the load request,
                // plus the three scores from the bar listeners and the opinion text.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put(DOCTOR_ID, doctorId);
                params.put(ACCESS_KEY, mUserInfo.getAccessKey());
                params.put(TREAT_SCORE, treatScore);
                params.put(ATTITUDE_SCORE, attitudeScore);
                params.put(COMPREHENSIVE_SCORE, comprehensiveScore);
                params.put(EVALUATE_CONTENT, opinion);
                JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_SAVE_DOCTOR_EVALUATE,
                        params, new SubmitResponseListener(false));
                Netroid.addRequest(request);
            }
        }

    }

    /**
     * Netroid calls these callbacks: onPreExecute shows the dialog, onFinish hides it, and
     * onSuccess or onError reports the result.
     */
    private class SubmitResponseListener extends BasicResponseListener<JSONObject> {

        public SubmitResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
            // Sets the processing text before showing, because the same dialog instance is reused
            // for each submission.
            mLoadingDialog.setLoadingText(DoctorEvaluateActivity.this.getString(R.string.loading_processing));
            mLoadingDialog.show();

        }

        @Override
        public void onFinish() {
            mLoadingDialog.dismiss();
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // When success is true, the screen shows a toast and closes. When it is false, the
                // server's msg text is shown instead. If either key is missing, the generic
                // failure toast is shown.
                boolean relust = response.getBoolean("success");
                if (relust) {
                    ToastUtil.toast(DoctorEvaluateActivity.this, "评价成功");
                    DoctorEvaluateActivity.this.finish();
                } else {
                    String errorMsg = response.getString("msg");
                    ToastUtil.toast(DoctorEvaluateActivity.this, errorMsg);
                }
            } catch (JSONException e) {
                ToastUtil.toast(DoctorEvaluateActivity.this, R.string.warn_request_fail);
                e.printStackTrace();
            }
            // Logged after the try block, so the raw response is recorded on both the success and
            // the failure path.
            DoctorEvaluateActivity.this.logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            DoctorEvaluateActivity.this.logger.debug("error==" + error);
            // A timeout asks the user to check the network; a ServerError and every other error
            // show the same generic failure message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(DoctorEvaluateActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(DoctorEvaluateActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(DoctorEvaluateActivity.this, R.string.warn_request_fail);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name must match the one passed to onPageEnd in onPause, so the page is counted
        // as one visit.
        MobclickAgent.onPageStart("DoctorEvaluateActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("DoctorEvaluateActivity");
    }
}
