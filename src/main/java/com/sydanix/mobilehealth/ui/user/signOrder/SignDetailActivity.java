/*
 * Shows the details of one sign order through three overrides of LoadingBaseActivity: onPreLoad
 * keeps the order id and the user, getLoadConfig turns them into the detail request, and
 * onLoadFinish builds the screen from the returned JSON. The response's data object feeds a set of
 * header text fields, one row per team doctor and a list of service items whose prices are
 * totalled. getLoadConfig reads fields that onPreLoad sets, and initData writes to views that
 * initView looks up, so each pair depends on that order.
 */
package com.sydanix.mobilehealth.ui.user.signOrder;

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
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignDetailActivity extends LoadingBaseActivity {

    /**
     * Key of the order id both in the launching intent and in the request parameters.
     */
    private static final String SIGN_REL_ID = "signRelId";
    private LayoutInflater mLayoutInflater;
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader = ImageLoader.getInstance();

    private TextView mPeopleANameTV, mSignMembersNameTV, mPeopleAPhoneTV, mServiceAddressTV;
    private TextView mHospitalNameTV, mHospitalAddressTV, mServiceDoctorTV, mPeopleBPhoneTV;
    private TextView mServiceStartTimeTV, mServiceEndTimeTV;
    private LinearLayout mSignItemsLL;
    private TextView mSignItemsPriceSumTV;
    private LinearLayout mSignDoctorMemberLL;
    private String signRelId;
    private UserInfo mUserInfo;
    /**
     * org.json's getString returns the text "null" for a JSON null, so a field equal to this is
     * shown as empty text instead.
     */
    private static final String STRING_NULL = "null";

    /**
     * Keeps the order id and user for getLoadConfig and prepares the image options for the doctor
     * icons.
     */
    @Override
    protected void onPreLoad(Bundle savedInstanceState) {
        super.onPreLoad(savedInstanceState);
        signRelId = getIntent().getStringExtra(SIGN_REL_ID);
        mUserInfo = UserInfo.getUserInfo(this);
        // Doctor icons with an empty URI or a failed load show the default doctor icon; loaded
        // ones are cached on disc and drawn round by CircleDisplayer.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_default_doctor)
                .showImageOnFail(R.mipmap.ic_default_doctor)
                .cacheOnDisc()
                .displayer(new CircleDisplayer()).build();

    }

    /**
     * The layout is set only here, after the data arrives, so the view fields stay null until now;
     * initView must run before initData, which writes to them.
     */
    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) {
        setContentView(R.layout.activity_my_sign_detail);
        setTitle(R.string.sign_detail);
        setLeftIcon(R.mipmap.ic_close);
        initView();
        initData(jsonObject);
    }

    /**
     * Builds the detail request from the order id and the access key kept in onPreLoad.
     */
    @Override
    protected LoadConfig getLoadConfig() {
        Map<String, Object> params = new HashMap<>();
        params.put(SIGN_REL_ID, signRelId);
        params.put("accessKey", mUserInfo.getAccessKey());

        LoadConfig config = new LoadConfig(getString(R.string.sign_detail), AppConfig.NetWork.URI_MY_SIGN_SERVICE_DETAIL, params);
        return config;
    }

    private void initView() {
        mPeopleANameTV = (TextView) findViewById(R.id.sign_people_a_name_tv);
        mSignMembersNameTV = (TextView) findViewById(R.id.sign_member_name_tv);
        mPeopleAPhoneTV = (TextView) findViewById(R.id.sign_people_a_phone_tv);
        mServiceAddressTV = (TextView) findViewById(R.id.sign_people_a_address_tv);
        mHospitalNameTV = (TextView) findViewById(R.id.sign_hospital_name_tv);
        mHospitalAddressTV = (TextView) findViewById(R.id.sign_hospital_address_tv);
        mServiceDoctorTV = (TextView) findViewById(R.id.sign_service_doctor_tv);
        mPeopleBPhoneTV = (TextView) findViewById(R.id.sign_people_b_phone_tv);
        mServiceStartTimeTV = (TextView) findViewById(R.id.sign_service_time_begin_tv);
        mServiceEndTimeTV = (TextView) findViewById(R.id.sign_service_time_end_tv);
        mSignItemsPriceSumTV = (TextView) findViewById(R.id.sign_times_price_sum);
        mSignItemsLL = (LinearLayout) findViewById(R.id.my_sign_items_ll);
        mSignDoctorMemberLL = (LinearLayout) findViewById(R.id.sign_service_doctor_member_ll);

        mLayoutInflater = LayoutInflater.from(this);

        mUserInfo = UserInfo.getUserInfo(this);
    }

    /**
     * A missing key or a wrong type throws JSONException, which stops filling at that point with a
     * failure toast; views already set or added keep their content.
     */
    private void initData(JSONObject response) {
        try {
            JSONObject obj = response.getJSONObject("data");
            // Each field is read twice; a value of "null" becomes "", so a null customerName gives
            // the formatted name line with an empty name.
            String customerName = (obj.getString("customerName").equals(STRING_NULL)) ? "" : obj.getString("customerName");
            String familyMembers =  (obj.getString("familyMembers").equals(STRING_NULL)) ? "" : obj.getString("familyMembers");
            String customerPhone = (obj.getString("customerPhone").equals(STRING_NULL)) ? "" : obj.getString("customerPhone");
            String serviceAddress =  (obj.getString("serviceAddress").equals(STRING_NULL)) ? "" : obj.getString("serviceAddress");
            String hospitalName =  (obj.getString("hospitalName").equals(STRING_NULL)) ? "" : obj.getString("hospitalName");
            String hospitalAddress = (obj.getString("hospitalAddress").equals(STRING_NULL)) ? "" : obj.getString("hospitalAddress");
            String doctorPhone = (obj.getString("doctorPhone").equals(STRING_NULL)) ? "" : obj.getString("doctorPhone");
            String signBeginTime = (obj.getString("signBeginTime").equals(STRING_NULL)) ? "" : obj.getString("signBeginTime");
            String signEndTime =  (obj.getString("signEndTime").equals(STRING_NULL)) ? "" : obj.getString("signEndTime");
            mPeopleANameTV.setText(getString(R.string.sign_people_a_name,customerName));
            mSignMembersNameTV.setText(getString(R.string.sign_member_name,familyMembers));
            mPeopleAPhoneTV.setText(getString(R.string.sign_people_a_phone,customerPhone));
            mServiceAddressTV.setText(serviceAddress);
            mHospitalNameTV.setText(hospitalName);
            mHospitalAddressTV.setText(hospitalAddress);
            // This line takes no format argument; the doctors themselves are listed from
            // teamMembers below.
            mServiceDoctorTV.setText(getString(R.string.sign_service_doctor));
            mPeopleBPhoneTV.setText(getString(R.string.sign_people_b_phone,doctorPhone));
            mServiceStartTimeTV.setText(getString(R.string.sign_service_begin_time,signBeginTime));
            mServiceEndTimeTV.setText(getString(R.string.sign_service_end_time,signEndTime));
            // Adds one icon-and-name row per team member, in array order.
            JSONArray memberJA = obj.getJSONArray("teamMembers");
            for (int i = 0; i < memberJA.length(); i++) {
                JSONObject jo = memberJA.getJSONObject(i);
                View view = getMemberView(jo.getString("doctorIcon"),jo.getString("doctorName"));
                mSignDoctorMemberLL.addView(view);
            }

            // Items with children act as group headers: they get no number and no price text, and
            // their own price is not totalled; only leaf items and children count. Example: [A 100
            // with no children, B with b1 20 and b2 0, C 50] gives rows "1. A", "B", "1. b1", "2.
            // b2", "3. C" and a total of 170, since leaf numbers use the position in the whole
            // list.
            JSONArray ja = obj.getJSONArray("signItems");
            int priceSum = 0;
            for (int i = 0; i < ja.length(); i++) {
                View convertView;
                JSONObject jo = ja.getJSONObject(i);
                JSONArray childJA = jo.getJSONArray("children");
                if (childJA.length()>0){
                    convertView = getView(jo.getString("name"), jo.getInt("price"),null);
                }else {
                    convertView = getView(jo.getString("name"), jo.getInt("price"),i+1);
                    priceSum+=jo.getInt("price");
                }
                mSignItemsLL.addView(convertView);
                // Children are numbered from 1 within their parent, whatever the parent's own
                // position.
                for (int j = 0; j < childJA.length(); j++) {
                    JSONObject childJO = childJA.getJSONObject(j);
                    View childView = getView(childJO.getString("name"), childJO.getInt("price"),j+1);
                    // Indents child rows by 30 pixels, not dp, and sets the other three paddings
                    // to zero.
                    childView.setPadding(30,0,0,0);
                    mSignItemsLL.addView(childView);
                    priceSum+=childJO.getInt("price");
                }
            }
            // The total is a whole number shown after the currency unit string, with no decimal
            // formatting.
            mSignItemsPriceSumTV.setText(getString(R.string.rmb_unit)+priceSum);


        } catch (JSONException e) {
            ToastUtil.toast(this, R.string.warn_request_fail);
            e.printStackTrace();
        }


    }

    /**
     * A null itemIndex marks a group header: only the bare name is set, and the price field keeps
     * its layout default. Otherwise the name is prefixed with the number, and a price of 0 shows
     * the no-need-to-pay text instead of an amount.
     */
    private View getView(String itemName, Integer price,Integer itemIndex) {
        View convertView = mLayoutInflater.inflate(R.layout.item_my_sign_service_item,
                mSignItemsLL, false);
        TextView itemNameTV = (TextView) convertView.findViewById(R.id.my_sign_service_item_name_tv);
        if (itemIndex!=null){
            itemNameTV.setText(itemIndex+". "+itemName);
            TextView itemPriceTV = (TextView) convertView.findViewById(R.id.my_sign_service_item_price_tv);
            itemPriceTV.setText(price == 0 ? getString(R.string.no_need_pay) : getString(R.string.sign_serivce_price_unit, "" + price));
        }else {
            itemNameTV.setText(itemName);
        }

        return convertView;
    }

    /**
     * Builds one team row; the doctorIcon string is handed to ImageLoader as the image URI, with
     * the round, default-icon options from onPreLoad.
     */
    private View getMemberView(String iconRes, String doctorName) {
        View convertView = mLayoutInflater.inflate(R.layout.item_sign_detail_service_doctor,
                mSignDoctorMemberLL, false);
        ImageView iconIV = (ImageView) convertView.findViewById(R.id.icon_iv);
        TextView nameTV = (TextView) convertView.findViewById(R.id.doctor_name_tv);

        mImageLoader.displayImage(iconRes, iconIV, mDisplayImageOptions);
        nameTV.setText(doctorName);
        return convertView;
    }

    /**
     * Only the Umeng page timer is started here; onPause ends it under the same name.
     */
    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("SignDetailActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("SignDetailActivity");
    }
}
