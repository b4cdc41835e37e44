/*
 * Loads one consultation's detail from the server and shows it as patient info, illness and drug
 * photos, ratings with their wording, and the message history. The loading base class drives the
 * flow: onPreLoad reads the topic id and user, getLoadConfig turns them into the request, and
 * onLoadFinish receives the JSON. onLoadFinish sets the layout, looks up views with initView and
 * fills them with initData, which calls initMsgItemView once per message. Tapping any photo opens
 * a preview of that image.
 */
package com.sydanix.mobilehealth.ui.user.myConsult;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.sydanix.mobilehealth.ui.base.PicturePreviewActivity;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.widget.circleimageview.CircleImageView;
import com.sydanix.mobilehealth.widget.flowLayout.FlowLayout;
import com.sydanix.mobilehealth.widget.ratingbar.RatingBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询详情
 */
public class ConsultDetailActivity extends LoadingBaseActivity {
    /**
     * Current user, set in onPreLoad; its access key is sent with the detail request.
     */
    private UserInfo mUserInfo;
    /**
     * Consultation id from the launching Intent's "topicId" extra; it is null if the extra is
     * absent.
     */
    private String topicId;

    /**
     * Both image option sets are built in onPreLoad: the plain set for illness and drug photos,
     * the circular set for patient and doctor avatars.
     */
    private DisplayImageOptions mDisplayImageOptions;
    private DisplayImageOptions mDisplayCycleImageOptions;
    private LayoutInflater mLayoutInflater;

    private TextView patientNameTV;
    private TextView illnessTV;
    private TextView illnessDescTV;
    private TextView evaluateTimeTV;
    private TextView evaluateCustomerTV;
    private TextView evaluateContentTV;
    private TextView consultTimeTV;
    private RatingBar treatRB;
    private RatingBar attitudeRB;
    private RatingBar comprehensiveRB;
    private TextView treatTV;
    private TextView attitudeTV;
    private TextView comprehensiveTV;
    private CircleImageView patientIV;
    private CircleImageView patientIV2;

    // 咨询信息
    private LinearLayout msgBoxes;

    private FlowLayout mIllnessFlowLayout;
    private FlowLayout mDrugFlowLayout;

    // 用药情况
    private TextView mMedicationInfoTv;

    /**
     * Shared image loader singleton, fetched in the constructor so it exists before any lifecycle
     * callback displays an image.
     */
    private ImageLoader mImageLoader = null;

    public ConsultDetailActivity() {
        this.mImageLoader = ImageLoader.getInstance();
    }

    /**
     * Builds the detail request from the access key and topic id. It dereferences mUserInfo, so it
     * relies on onPreLoad having run first; with mUserInfo still null it would throw a
     * NullPointerException.
     */
    @Override
    protected LoadConfig getLoadConfig() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        params.put("topicId", topicId);
        LoadConfig config = new LoadConfig(getString(R.string.module_consult_detail), AppConfig.NetWork.URI_MY_CONSULT_DETAIL, params);
        return config;
    }

    /**
     * Gathers everything the request and the rendering need: the topic id, the user, the inflater
     * and both image option sets.
     */
    @Override
    protected void onPreLoad(Bundle savedInstanceState) {
        super.onPreLoad(savedInstanceState);
        topicId = getIntent().getStringExtra("topicId");
        mUserInfo = UserInfo.getUserInfo(this);
        mLayoutInflater = LayoutInflater.from(this);

        // Avatar options: a circular displayer, the default doctor image for an empty or failed
        // URI, and disk caching on.
        mDisplayCycleImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_default_doctor)
                .showImageOnFail(R.mipmap.ic_default_doctor).cacheOnDisk(true).displayer(new CircleDisplayer()).build();
        // Photo options: the empty-image placeholder for an empty or failed URI, disk caching on,
        // and the default rectangular display.
        mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_empty_img).showImageOnFail(R.mipmap.ic_empty_img)
                .cacheOnDisk(true).build();
    }

    /**
     * The layout is set only here, after the response arrives, so no view lookup may happen
     * earlier. initView must come before initData because initData writes to the fields that
     * initView fills.
     */
    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) {
        setContentView(R.layout.activity_my_consult_detail);
        setTitle(R.string.module_consult_detail);
        initView();
        initData(jsonObject);
    }

    /**
     * Looks up every view the data step writes. It must run after setContentView, or findViewById
     * returns null.
     */
    private void initView() {
        patientNameTV = (TextView)findViewById(R.id.patient_name_tv);
        consultTimeTV = (TextView)findViewById(R.id.consult_time_tv);

        illnessTV = (TextView)findViewById(R.id.illness_tv);
        illnessDescTV = (TextView)findViewById(R.id.illness_desc_tv);
        evaluateCustomerTV = (TextView)findViewById(R.id.evaluate_customer_tv);
        evaluateTimeTV = (TextView)findViewById(R.id.evaluate_time_tv);
        evaluateContentTV = (TextView)findViewById(R.id.evaluate_content_tv);
        treatRB = (RatingBar)findViewById(R.id.treat_rb);
        attitudeRB = (RatingBar)findViewById(R.id.attitude_rb);
        comprehensiveRB = (RatingBar)findViewById(R.id.comprehensive_rb);
        treatTV = (TextView)findViewById(R.id.treat_tv);
        attitudeTV = (TextView)findViewById(R.id.attitude_tv);
        comprehensiveTV = (TextView)findViewById(R.id.comprehensive_tv);
        patientIV = (CircleImageView)findViewById(R.id.patient_icon_iv);
        patientIV2 = (CircleImageView)findViewById(R.id.patient_icon_iv2);
        msgBoxes = (LinearLayout)findViewById(R.id.msg_his_ll);

        mIllnessFlowLayout = (FlowLayout)findViewById(R.id.illness_flowlayout);
        mDrugFlowLayout = (FlowLayout)findViewById(R.id.drug_flowlayout);

        mMedicationInfoTv = (TextView)findViewById(R.id.medication_info);
    }

    /**
     * Reads every field first, then builds the two photo grids, then sets the texts, ratings and
     * avatars, and last appends the messages. Each getString, getBoolean, getInt and getJSONArray
     * throws when its key is missing, including the reads whose values are discarded. The catch
     * then abandons everything after the failing read. A missing "doctorName" leaves every view at
     * its layout default, while a missing "consultMsgs" leaves all but the message history filled
     * in.
     */
    private void initData(JSONObject response) {
        try {
            // All fields sit under the response's "data" object.
            JSONObject obj = response.getJSONObject("data");

            String patientName = obj.getString("patientName");
            obj.getString("doctorName");
            String illness = obj.getString("illness");
            String illnessDesc = obj.getString("illnessDesc");
            Boolean medication = obj.getBoolean("medication");
            String medicationRecord = obj.getString("medicationRecord");

            String evaluateContent = obj.getString("evaluateContent");
            String askTime = obj.getString("askTime");
            String evaluateTime = obj.getString("evaluateTime");

            Integer treatEffect = obj.getInt("treatEffect");
            Integer doctorAttitude = obj.getInt("doctorAttitude");
            Integer comprehensive = obj.getInt("comprehensive");

            String patientIcon = obj.getString("resPatientIcon");
            String doctorIcon = obj.getString("resDoctorIcon");
            String hospitalName = obj.getString("hospitalName");

            JSONArray illnessImageUrlsArray = obj.getJSONArray("illnessImageUrls");
            JSONArray drugImageUrlsArray = obj.getJSONArray("drugImageUrls");

            logger.debug("illnessImageUrlsArray=" + illnessImageUrlsArray);
            // Clearing first means the grid holds only this response's photos.
            mIllnessFlowLayout.removeAllViews();// 移除所有图片view
            for (int i = 0; i < illnessImageUrlsArray.length(); i++) {
                View view = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, mIllnessFlowLayout, false);
                ImageView imageView = (ImageView)view.findViewById(R.id.image_iv);
                String imageUrl = illnessImageUrlsArray.getString(i);
                // The URL is kept on the view's tag so the shared click logic reads the tapped
                // image's own URL from the clicked view.
                imageView.setTag(imageUrl);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String imageUrl = (String)v.getTag();
                        Intent intent = new Intent(v.getContext(), PicturePreviewActivity.class);
                        intent.putExtra("imageUrl", imageUrl);
                        startActivity(intent);
                    }
                });
                // Starts the image load; the photo option set shows the placeholder for an empty
                // URL or a failed load.
                mImageLoader.displayImage(imageUrl, imageView, mDisplayImageOptions);
                mIllnessFlowLayout.addView(view);
                logger.debug("--->" + imageUrl);
            }
            mDrugFlowLayout.removeAllViews();// 移除所有图片view
            logger.debug("drugImageUrlsArray=" + drugImageUrlsArray);
            // Same steps as the illness loop, applied to the drug photos.
            for (int i = 0; i < drugImageUrlsArray.length(); i++) {
                View view = mLayoutInflater.inflate(R.layout.item_examine_report_image_view, mIllnessFlowLayout, false);
                ImageView imageView = (ImageView)view.findViewById(R.id.image_iv);
                String imageUrl = drugImageUrlsArray.getString(i);
                imageView.setTag(imageUrl);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String imageUrl = (String)v.getTag();
                        Intent intent = new Intent(v.getContext(), PicturePreviewActivity.class);
                        intent.putExtra("imageUrl", imageUrl);
                        startActivity(intent);
                    }
                });
                mImageLoader.displayImage(imageUrl, imageView, mDisplayImageOptions);
                mDrugFlowLayout.addView(view);
                logger.debug("--->" + imageUrl);
            }

            patientNameTV.setText(patientName);
            illnessTV.setText(illness);
            illnessDescTV.setText(illnessDesc);
            // When medication is false the record is not shown and the literal 无 appears instead,
            // even if medicationRecord holds text.
            if (medication) {
                mMedicationInfoTv.setText(medicationRecord);
            } else {
                mMedicationInfoTv.setText("无");
            }
            evaluateContentTV.setText(evaluateContent);
            // The time is substituted into a formatted label resource; the evaluation time below
            // works the same way.
            consultTimeTV.setText(getString(R.string.lab_consult_time, askTime));

            // The reviewer name shown is the patient's name.
            evaluateCustomerTV.setText(patientName);
            evaluateTimeTV.setText(getString(R.string.lab_evaluate_time, evaluateTime));
            // Each int score becomes a float by way of its decimal string, so a score of 4 becomes
            // "4" and then 4.0f stars.
            treatRB.setStar(Float.parseFloat(treatEffect + ""));
            attitudeRB.setStar(Float.parseFloat(doctorAttitude + ""));
            comprehensiveRB.setStar(Float.parseFloat(comprehensive + ""));

            // Maps a score of 1 to 5 to its wording; any other value matches no case, and the
            // label keeps its layout text. The next two switches follow the same rule for the
            // attitude and overall scores.
            switch (treatEffect) {
                case 1:
                    treatTV.setText(getString(R.string.treat_effect_1).toString());
                    break;
                case 2:
                    treatTV.setText(getString(R.string.treat_effect_2).toString());
                    break;
                case 3:
                    treatTV.setText(getString(R.string.treat_effect_3).toString());
                    break;
                case 4:
                    treatTV.setText(getString(R.string.treat_effect_4).toString());
                    break;
                case 5:
                    treatTV.setText(getString(R.string.treat_effect_5).toString());
                    break;
            }
            switch (doctorAttitude) {
                case 1:
                    attitudeTV.setText(getString(R.string.doctor_attitude_1).toString());
                    break;
                case 2:
                    attitudeTV.setText(getString(R.string.doctor_attitude_2).toString());
                    break;
                case 3:
                    attitudeTV.setText(getString(R.string.doctor_attitude_3).toString());
                    break;
                case 4:
                    attitudeTV.setText(getString(R.string.doctor_attitude_4).toString());
                    break;
                case 5:
                    attitudeTV.setText(getString(R.string.doctor_attitude_5).toString());
                    break;
            }
            switch (comprehensive) {
                case 1:
                    comprehensiveTV.setText(getString(R.string.comprehensive_1).toString());
                    break;
                case 2:
                    comprehensiveTV.setText(getString(R.string.comprehensive_2).toString());
                    break;
                case 3:
                    comprehensiveTV.setText(getString(R.string.comprehensive_3).toString());
                    break;
                case 4:
                    comprehensiveTV.setText(getString(R.string.comprehensive_4).toString());
                    break;
                case 5:
                    comprehensiveTV.setText(getString(R.string.comprehensive_5).toString());
                    break;
            }

            // The same patient icon fills both patient avatar views.
            mImageLoader.displayImage(patientIcon, patientIV, mDisplayCycleImageOptions);
            mImageLoader.displayImage(patientIcon, patientIV2, mDisplayCycleImageOptions);

            // Messages are appended in array order. Each item gets the hospital name and both
            // icons so it can pick the sender's.
            JSONArray ja = obj.getJSONArray("consultMsgs");

            for (int i = 0; i < ja.length(); i++) {
                JSONObject msgObj = ja.getJSONObject(i);
                initMsgItemView(msgObj, hospitalName, patientIcon, doctorIcon);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one history item and appends it to msgBoxes. orient picks the sender. 0 shows the
     * patient icon and the consult-time label and hides the hospital name. 1 shows the doctor
     * icon, the answer-time label and the hospital name. Any other value leaves the icon and time
     * unset and the hospital name visible with its layout text. msgTo, mediaPath, msgOrder and
     * msgType are read but unused, yet a missing one still throws and drops the item.
     */
    private void initMsgItemView(JSONObject msgObj, String hospitalName, String patientIcon, String doctorIcon) {
        try {
            String msgFrom = msgObj.getString("msgFrom");// 消息发起人
            msgObj.getString("msgTo");// 消息接收人
            String msgTime = msgObj.getString("msgTime");
            String msgText = msgObj.getString("msgText");// 消息

            msgObj.getString("mediaPath");
            msgObj.getInt("msgOrder");

            msgObj.getInt("msgType");

            Integer orient = msgObj.getInt("orient");// 消息流向【0：患者，1：医生】

            // Inflated against msgBoxes for its layout params but not attached; addView at the end
            // attaches it.
            View convertView = mLayoutInflater.inflate(R.layout.item_consult_msg_his, msgBoxes, false);
            TextView nameTV = (TextView)convertView.findViewById(R.id.name_tv);
            ImageView iconIV = (ImageView)convertView.findViewById(R.id.icon_iv);
            TextView timeTV = (TextView)convertView.findViewById(R.id.msg_time_tv);
            TextView msgContentTV = (TextView)convertView.findViewById(R.id.msg_content_tv);
            TextView hospitalNameTv = (TextView)convertView.findViewById(R.id.hospital_name_tv);

            if (orient == 0) {
                mImageLoader.displayImage(patientIcon, iconIV, mDisplayCycleImageOptions);
                timeTV.setText(getString(R.string.lab_consult_time, msgTime));
                hospitalNameTv.setVisibility(View.GONE);
            } else if (orient == 1) {
                mImageLoader.displayImage(doctorIcon, iconIV, mDisplayCycleImageOptions);
                timeTV.setText(getString(R.string.lab_answer_time, msgTime));
                hospitalNameTv.setText(hospitalName);
            }
            // The name shown is msgFrom in either direction.
            nameTV.setText(msgFrom);
            msgContentTV.setText(msgText);
            msgBoxes.addView(convertView);
        } catch (JSONException e) {
            // JSONException is caught per message, so one malformed message skips only its own
            // item, and the loop in initData goes on with the next.
            e.printStackTrace();
        }

    }

    /**
     * Umeng page statistics: onPageStart here pairs with onPageEnd in onPause under the same page
     * name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ConsultDetailActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ConsultDetailActivity");
    }
}
