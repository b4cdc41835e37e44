/*
 * Shows a contact's details through LoadingBaseActivity's load cycle. onPreLoad reads the
 * contact's im value from the intent, and getLoadConfig sends that value as the "address"
 * parameter. onLoadFinish picks a layout from the returned type, and for persons from the
 * category, then fills the icon and name views in whichever layout was set.
 */
package com.sydanix.mobilehealth.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.widget.circleimageview.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ImContactInfoActivity extends LoadingBaseActivity {

    public static final String EXTRA_IM = "im";
    public static final int CATEGORY_DOCTOR = 0;
    public static final int CATEGORY_PATIENT = 1;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private String mIm;
    private DisplayImageOptions mDisplayImageOptions;

    @Override
    protected LoadConfig getLoadConfig() {
        final Map<String, Object> param = new HashMap<String, Object>();
        // mIm is null here if the intent carried no EXTRA_IM.
        param.put("address", mIm);
        final LoadConfig loadConfig = new LoadConfig(getString(R.string.im_contact_info),
                AppConfig.NetWork.URI_GET_CONTACT_DETAIL_INFO, param);
        return loadConfig;
    }

    @Override
    protected void onPreLoad(Bundle savedInstanceState) {
        mIm = getIntent().getStringExtra(EXTRA_IM);
    }

    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject result) throws Exception {
        // getInt and getJSONObject throw when a key is missing; the method declares Exception, so
        // the error goes back to the caller.
        final int contactType = result.getInt("type");
        final JSONObject dataObj = result.getJSONObject("data");
        // contact types: -1 platform, 0 organization, 1 person, 2 service team
        if (contactType == -1) {
            setContentView(R.layout.activity_im_contact_info_platform);
        } else if (contactType == 0) {
            setContentView(R.layout.activity_im_contact_info_org);
        } else if (contactType == 1) {
            // A person's category picks the doctor or patient layout. Any other category value
            // sets no layout here.
            final int category = dataObj.getInt("category");
            if (category == CATEGORY_DOCTOR) {
                setContentView(R.layout.activity_im_contact_info_doctor);
            } else if (category == CATEGORY_PATIENT) {
                setContentView(R.layout.activity_im_contact_info_patient);
            }
        } else if (contactType == 2) {
            setContentView(R.layout.activity_im_contact_info_service_team);
        }
        // init has to come first because it builds the display options used to load the icon.
        // Every layout is then filled through the same icon and name_tv ids.
        init();
        initViewForDoctor(dataObj);
    }

    private void init() {
        // Empty or failed image URLs fall back to ic_empty_contact. Images are cached on disk and
        // drawn through CircleDisplayer.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_empty_contact).showImageOnFail(R.mipmap.ic_empty_contact)
                .cacheOnDisc().displayer(new CircleDisplayer()).build();
    }

    private void initViewForDoctor(JSONObject dataObj) {
        final CircleImageView icon = (CircleImageView) findViewById(R.id.icon);
        final TextView nameTv = (TextView) findViewById(R.id.name_tv);
        // optString gives an empty string for a missing key, so a missing iconUrl shows the
        // empty-contact image and a missing name leaves the text blank.
        mImageLoader.displayImage(dataObj.optString("iconUrl"), icon, mDisplayImageOptions);
        nameTv.setText(dataObj.optString("name"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("ImContactInfoActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ImContactInfoActivity");
    }


}
