/*
 * Shows one care-guide article as a web page: it reads the MedicalNews put under the "org" extra,
 * appends its opId to the guide base URL and loads the result in a ProgressWebView, reporting page
 * start and end to analytics.
 */
package com.sydanix.mobilehealth.ui.main;

import android.os.Bundle;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalNews;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.widget.web.ProgressWebView;
import com.umeng.analytics.MobclickAgent;

/**
 * 就诊指南详情网页
 */
public class HospitalGuideInfoWeb extends BaseActivity{

	private MedicalNews mMedicalNews;
	private ProgressWebView webView;
	public static final String PARAM_MEDICAL_ORG = "org";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_web);
		setTitle("就诊指南");
		initView();
	}
	private void initView() {
		mMedicalNews = (MedicalNews) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
		webView = (ProgressWebView) findViewById(R.id.webView);
		// With no extra, mMedicalNews is null and building this URL throws NullPointerException.
		String url = AppConfig.NetWork.URI_GUIDE_WEBSITE+mMedicalNews.getOpId();
		webView.loadUrl(url);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HospitalNewsInfoWeb");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitalNewsInfoWeb");
	}
	
}
