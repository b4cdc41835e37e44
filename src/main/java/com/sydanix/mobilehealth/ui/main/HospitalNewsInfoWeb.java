/*
 * Loads one announcement as a web page in a ProgressWebView, using the MedicalNews that
 * HospitalNewsActivity passes under "org" when a row is tapped. Page start and end are reported to
 * analytics on resume and pause.
 */
package com.sydanix.mobilehealth.ui.main;

import android.os.Bundle;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalNews;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.widget.web.ProgressWebView;
import com.umeng.analytics.MobclickAgent;

public class HospitalNewsInfoWeb extends BaseActivity {
	public static final String PARAM_MEDICAL_ORG="org";
	private MedicalNews mMedicalNews;
	private ProgressWebView webView;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_web);
        setTitle("院内公告");
        initView();
    }
    private void initView() {
    	mMedicalNews = (MedicalNews) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
    	webView = (ProgressWebView) findViewById(R.id.webView);
    	// The page URL is the news-site base followed by the item's opId, which comes from the
    	// list row's opId field. The opId is appended as-is, with no separator or encoding added
    	// here.
    	String url = AppConfig.NetWork.URI_NEWS_WEBSITE+mMedicalNews.getOpId();
    	webView.loadUrl(url);
    }
    @Override
    protected void onResume() {
			super.onResume();
			MobclickAgent.onPageStart("HospitalNewsInfoWeb"); //统计页面
    }
    @Override
    protected void onPause() {
			super.onPause();
			MobclickAgent.onPageEnd("HospitalNewsInfoWeb");
    }
    
}
