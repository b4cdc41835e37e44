/*
 * Shows the evaluation screen for one signing relation: it loads any evaluation already stored on
 * the server, then lets the user give three 1–5 star ratings and a written opinion and post them.
 * onPreLoad reads the intent extras and user info, and getLoadConfig builds the load request from
 * them. onLoadFinish inflates the layout. initView then binds the views and rating listeners, and
 * initData fills mEvaluateVO from the response and locks every widget that already has a stored
 * value. submit refuses when mEvaluateVO holds a stored score. Otherwise it validates the live
 * score fields and posts through Netroid, and SubmitResponseListener drives the loading dialog and
 * closes the screen on success.
 */
package com.sydanix.mobilehealth.ui.user.signOrder;

import android.content.Intent;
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
 * 签约评价
 *
 */
public class SignEvaluateActivity extends LoadingBaseActivity {

    /**
     * These keys name both the intent extras (entity name, hospital name, icon) and the request
     * parameters. SIGN_REL_ID and ACCESS_KEY are used in both the load request and the submit
     * request.
     */
    private static final String SIGN_REL_ID = "signRelId";
    private static final String ENTITY_NAME = "entityName";
    private static final String HOSPITAL_NAME = "hospitalName";
    private static final String ENTITY_ICON = "entityIcon";
    private static final String TREAT_SCORE = "treatScore";
    private static final String ATTITUDE_SCORE = "attitudeScore";
    private static final String COMPREHENSIVE_SCORE = "comprehensiveScore";
    private static final String EVALUATE_CONTENT = "evaluateContent";
    private static final String ACCESS_KEY = "accessKey";
    /**
     * The literal text a JSON null becomes when read with getString; initData treats it as no
     * stored content.
     */
    private static final String STRING_NULL = "null";

    private String signRelId;
    private String entityName;
    private TextView entityNameTV;
    private String hospitalName;
    private TextView hospitalNameTV;
    private String entityIcon;
    private CircleImageView imageView;

    private RatingBar treatRb;
    /**
     * Each score field holds the rating the user has just picked, written only by that bar's
     * listener; 0 means not rated yet, and submit checks for it.
     */
    private int treatScore = 0;
    private RatingBar attitudeRb;
    private int attitudeScore = 0;
    private RatingBar comprehensiveRb;
    private int comprehensiveScore = 0;
    private TextView treatTv;
    private TextView attitudeTv;
    private TextView comprehensiveTv;
    private EditText opinionEt;

    private UserInfo mUserInfo;

    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    private LoadingDialog mLoadingDialog;
    /**
     * Holds the evaluation already on the server: created in initView and filled in initData. Any
     * score above 0 here marks the relation as already evaluated.
     */
    private EvaluateVO mEvaluateVO;

    @Override
    protected LoadConfig getLoadConfig() {
        // signRelId and mUserInfo are set only in onPreLoad, so this method must not run before
        // it, or mUserInfo is null.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(SIGN_REL_ID, signRelId);
        params.put(ACCESS_KEY, mUserInfo.getAccessKey());
        LoadConfig config = new LoadConfig(getString(R.string.module_sign_evaluate),
                AppConfig.NetWork.URI_GET_MY_SIGN_EVALUATE_INFO,
                params);
        return config;
    }

    @Override
    protected void onPreLoad(Bundle savedInstanceState) {
        super.onPreLoad(savedInstanceState);

        Intent intent = getIntent();
        signRelId = intent.getStringExtra(SIGN_REL_ID);
        entityName = intent.getStringExtra(ENTITY_NAME);
        hospitalName = intent.getStringExtra(HOSPITAL_NAME);
        entityIcon = intent.getStringExtra(ENTITY_ICON);

        mUserInfo = UserInfo.getUserInfo(this);

        // Uses the default doctor image when the icon URI is empty or fails to load, caches on
        // disc, and draws the result as a circle.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_default_doctor)
                .showImageOnFail(R.mipmap.ic_default_doctor)
                .cacheOnDisc()
                .displayer(new CircleDisplayer())
                .build();
    }

    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) {
        // The views only exist from this point, after loading completes. initView must run before
        // initData, because initData writes into the views and into the mEvaluateVO that initView
        // creates.
        setContentView(R.layout.activity_sign_evaluate);

        setTitle(R.string.module_sign_evaluate);
        setLeftIcon(R.mipmap.ic_close);
        setOnHeaderRightTextClickListener(R.string.submit_evaluation, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        initView();

        initData(jsonObject);
    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        mLoadingDialog = new LoadingDialog(this);
        mEvaluateVO = new EvaluateVO();

        imageView = (CircleImageView) findViewById(R.id.icon_iv);

        treatRb = (RatingBar) findViewById(R.id.treat_rb);
        attitudeRb = (RatingBar) findViewById(R.id.attitude_rb);
        comprehensiveRb = (RatingBar) findViewById(R.id.comprehensive_rb);
        treatTv = (TextView) findViewById(R.id.treat_tv);
        attitudeTv = (TextView) findViewById(R.id.attitude_tv);
        comprehensiveTv = (TextView) findViewById(R.id.comprehensive_tv);

        entityNameTV = (TextView) findViewById(R.id.entity_name_tv);
        hospitalNameTV = (TextView) findViewById(R.id.hospital_name_tv);
        opinionEt = (EditText) findViewById(R.id.opinion_et);

        // The listener stores the new count and maps counts 1–5 to a label. A count outside 1–5
        // matches no case and leaves resValue null.
        treatRb.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int ratingCount) {
                treatScore = ratingCount;
                String resValue = null;
                switch (ratingCount) {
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
                }
                treatTv.setText(resValue);
            }
        });

        // Same mapping as the treatment bar. Because of the appended "", a null resValue is shown
        // as the text "null" rather than as empty.
        attitudeRb.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int ratingCount) {
                attitudeScore = ratingCount;
                String resValue = null;
                switch (ratingCount) {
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
                }
                attitudeTv.setText(resValue + "");
            }
        });

        comprehensiveRb.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int ratingCount) {
                comprehensiveScore = ratingCount;
                String resValue = null;
                switch (ratingCount) {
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
                }
                comprehensiveTv.setText(resValue + "");
            }
        });
    }

    /**
     * 初始化数据
     *
     * @param jsonObject
     */
    private void initData(JSONObject jsonObject) {

        try {
            // A missing key throws JSONException, which shows the request-fail toast. That case
            // and a false success flag both leave mEvaluateVO at its zero defaults, so the form
            // stays editable.
            boolean result = jsonObject.getBoolean("success");
            if (result) {
                JSONObject obj = jsonObject.getJSONObject("data");
                mEvaluateVO.treatmentEffect = obj.getInt("treatmentEffect");
                mEvaluateVO.doctorAttitude = obj.getInt("doctorAttitude");
                mEvaluateVO.comprehensive = obj.getInt("comprehensive");
                // getString is called a second time only when the first result was not the null
                // text. An absent evaluateContent key throws and skips any later assignment.
                mEvaluateVO.evaluateContent = obj.getString("evaluateContent").equals(STRING_NULL) ? "" : obj.getString("evaluateContent");

            }
        } catch (JSONException e) {
            ToastUtil.toast(this, R.string.warn_request_fail);
            e.printStackTrace();
        }

        // The header info comes from the intent extras, so it is shown even when the load response
        // failed.
        entityNameTV.setText(entityName);
        hospitalNameTV.setText(hospitalName);
        mImageLoader.displayImage(entityIcon, imageView, mDisplayImageOptions);

        // Each stored score above 0 restores its bar and blocks further clicks. For example,
        // treatmentEffect 3 gives setStar(3.0f) and the treat_effect_3 label. treatScore itself is
        // not updated here, which is why submit checks mEvaluateVO first.
        if (mEvaluateVO.treatmentEffect > 0) {
            // The int is turned into a string and then parsed back: 3 becomes "3" and then 3.0f.
            treatRb.setStar(Float.parseFloat(""+String.valueOf(mEvaluateVO.treatmentEffect)));
            treatRb.setmClickable(false);
            String resValue = null;
            switch (mEvaluateVO.treatmentEffect) {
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
            }
            treatTv.setText(resValue);
        }

        if (mEvaluateVO.doctorAttitude > 0) {
            attitudeRb.setStar(Float.parseFloat(""+String.valueOf(mEvaluateVO.doctorAttitude)));
            attitudeRb.setmClickable(false);
            String resValue = null;
            switch (mEvaluateVO.doctorAttitude) {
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
            }
            attitudeTv.setText(resValue);
        }

        // Mirrors the two blocks above for the comprehensive score.
        if (mEvaluateVO.comprehensive > 0) {

            comprehensiveRb.setStar(Float.parseFloat(""+String.valueOf(mEvaluateVO.comprehensive)));
            comprehensiveRb.setmClickable(false);
            String resValue = null;
            switch (mEvaluateVO.comprehensive) {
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
            }
            comprehensiveTv.setText(resValue);
        }

        // Non-empty stored text fills the opinion box and disables it, matching the locked bars.
        if (!TextUtils.isEmpty(mEvaluateVO.evaluateContent)) {
            opinionEt.setText(mEvaluateVO.evaluateContent);
            opinionEt.setEnabled(false);
        }
    }

    /**
     * 提交评价信息
     */
    private void submit() {
        // A single stored score above 0 blocks resubmission, even if the other two stored scores
        // are 0.
        if (mEvaluateVO.treatmentEffect > 0 || mEvaluateVO.doctorAttitude > 0 || mEvaluateVO.comprehensive > 0) {
            ToastUtil.toast(SignEvaluateActivity.this, "您已经评价过了");
        } else {
            String opinion = opinionEt.getText().toString();
            // Checks run in screen order, and only the first missing item is shaken and reported.
            // For example, ratings 4, 0, 5 flag the attitude bar. Text made only of spaces passes
            // the isEmpty check.
            if (treatScore == 0) {
                ToastUtil.shakeAndToast(this, treatRb, "请为医生打分!");
            } else if (attitudeScore == 0) {
                ToastUtil.shakeAndToast(this, attitudeRb, "请为医生打分!");
            } else if (comprehensiveScore == 0) {
                ToastUtil.shakeAndToast(this, comprehensiveRb, "请为医生打分!");
            } else if (TextUtils.isEmpty(opinion)) {
                ToastUtil.shakeAndToast(this, opinionEt, "请填写评价的内容");
            } else {
                // The opinion is sent exactly as typed; scores are sent as ints from 1 to 5.
                Map<String, Object> params = new HashMap<String, Object>();
                params.put(SIGN_REL_ID, signRelId);
                params.put(ACCESS_KEY, mUserInfo.getAccessKey());
                params.put(TREAT_SCORE, treatScore);
                params.put(ATTITUDE_SCORE, attitudeScore);
                params.put(COMPREHENSIVE_SCORE, comprehensiveScore);
                params.put(EVALUATE_CONTENT, opinion);
                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SAVE_SIGN_EVALUATE,
                        params, new SubmitResponseListener(false)));
            }
        }
    }

    /**
     * Handles the submit response. onPreExecute shows the dialog and onFinish dismisses it, so the
     * dialog is paired with each request.
     */
    private class SubmitResponseListener extends BasicResponseListener<JSONObject> {

        public SubmitResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            mLoadingDialog.dismiss();
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean relust = response.getBoolean("success");
                // On success the screen finishes. On failure the server's msg is shown, and a
                // missing success or msg key gives the generic failure toast. The response is
                // logged in every case.
                if (relust) {
                    ToastUtil.toast(SignEvaluateActivity.this, "评价成功");
                    finish();
                } else {
                    String errorMsg = response.getString("msg");
                    ToastUtil.toast(SignEvaluateActivity.this, errorMsg);
                }
            } catch (JSONException e) {
                ToastUtil.toast(SignEvaluateActivity.this, R.string.warn_request_fail);
                e.printStackTrace();
            }
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Only a timeout gets the check-network hint. Server errors and every other error
            // share the generic request-fail message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SignEvaluateActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SignEvaluateActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SignEvaluateActivity.this, R.string.warn_request_fail);
            }
        }
    }
    /**
     * The stored evaluation. Its scores default to 0 so that "not evaluated" needs no null checks,
     * and the outer class reads and writes these private fields directly.
     */
    public class EvaluateVO{
        private Integer treatmentEffect = 0;

        private Integer doctorAttitude = 0;

        private Integer comprehensive = 0;

        private String evaluateContent;
    }
    /**
     * The page start in onResume and the page end in onPause form a pair for MobclickAgent page
     * timing under the class name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SignEvaluateActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SignEvaluateActivity");
    }
}
