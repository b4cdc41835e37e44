/*
 * Shows one announcement's title and text as plain TextViews, taking the MedicalNews from the
 * "org" extra. Page start and end are reported to analytics on resume and pause.
 */
package com.sydanix.mobilehealth.ui.main;

import android.os.Bundle;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalNews;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class HospitalNewsInfoActivity extends BaseActivity {
	public static final String PARAM_MEDICAL_ORG="org";
	private MedicalNews mMedicalNews;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_info);
        setTitle("院内公告");
        initView();
    }
    private void initView() {
    	// The extra must be present, and its newsInfo holds the content field that
    	// HospitalNewsActivity copies from each response row.
    	mMedicalNews = (MedicalNews) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
    	TextView title = (TextView) findViewById(R.id.title);
    	TextView info = (TextView) findViewById(R.id.info);
    	info.setText(mMedicalNews.getNewsInfo());
    	title.setText(mMedicalNews.getNewsTitle());
    }
    @Override
    protected void onResume() {
			super.onResume();
			MobclickAgent.onPageStart("HospitalNewsInfoActivity"); //统计页面
    }
    @Override
    protected void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("HospitalNewsInfoActivity");
    }
    
}
