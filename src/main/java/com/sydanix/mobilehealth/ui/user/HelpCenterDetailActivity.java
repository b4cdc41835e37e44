/*
 * Displays one help-center article. Its title and body come from the "title" and "content" intent
 * extras and are written into two TextViews, while the page is reported to Umeng analytics between
 * onResume and onPause.
 */
package com.sydanix.mobilehealth.ui.user;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

public class HelpCenterDetailActivity extends BaseActivity {

	private TextView tv_help_center_detail_title;
	private TextView tv_help_center_detail_article;
	private String title;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate and setContentView, since window features cannot be
		// added once content exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_center_detail);
		setTitle("帮助中心");
		// A missing extra yields null, and TextView shows null text as empty.
		this.title	=	getIntent().getStringExtra("title");
		this.content	=	getIntent().getStringExtra("content");
		init();
	}

	private void init() {
		tv_help_center_detail_title	=	(TextView) findViewById(R.id.tv_help_center_detail_title);
		tv_help_center_detail_title.setText(title);
		tv_help_center_detail_article	=	(TextView) findViewById(R.id.tv_help_center_detail_article);
		tv_help_center_detail_article.setText(content);
	}

	@Override
    protected void onResume(){
        super.onResume();
        // Must pair with onPageEnd using the same page name so the visit is timed.
        MobclickAgent.onPageStart("HelpCenterDetailActivity");
    }

	@Override
    protected void onPause(){
        super.onPause();
        MobclickAgent.onPageEnd("HelpCenterDetailActivity");
    }
}
