package com.sydanix.mobilehealth.ui.org.ques;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 医院当前问卷：本机保存的该医院最新一份问卷（questionnaire 表，按 time 取最新）。
 * 
 * A row of the questionnaire table belongs to the hospital whose opId is its "key"; "title" is
 * shown as the heading, "time" (ms) as its date, and "sheet" is the questionnaire itself, either
 * the address of its page or its HTML. Without a row for this hospital the screen says there is
 * no questionnaire. Started from MedicalOrgHomeActivity with the hospital under the extra "org".
 */
public class QuestionnaireCurrentActivity extends BaseActivity {

	public static final String EXTRA_ORG = "org";

	/**
	 * The cursor is read by index below, so this order matters: title is column 1, sheet 2 and
	 * time 3.
	 */
	private static final String[] PROJECTION = { AppDatas.QuesColumn.ID,
			AppDatas.QuesColumn.TITLE, AppDatas.QuesColumn.SHEET,
			AppDatas.QuesColumn.TIME };

	private MedicalOrg mMedicalOrg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire_current);
		setTitle(R.string.title_questionnaire_current);
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(EXTRA_ORG);
		showCurrent();
	}

	private void showCurrent() {
		TextView orgNameTv = (TextView) findViewById(R.id.name_tv);
		TextView titleTv = (TextView) findViewById(R.id.title_tv);
		TextView timeTv = (TextView) findViewById(R.id.time_tv);
		WebView sheetWv = (WebView) findViewById(R.id.sheet_wv);
		TextView emptyTv = (TextView) findViewById(R.id.empty_tv);

		orgNameTv.setText(mMedicalOrg.getName());

		String title = null;
		String sheet = null;
		long time = 0;
		// "key" is an SQL keyword, so the column is quoted.
		Cursor cursor = getContentResolver().query(AppDatas.CONTENT_QUES_URI, PROJECTION,
				"\"" + AppDatas.QuesColumn.KEY + "\"=?", new String[] { mMedicalOrg.getOrgId() },
				AppDatas.QuesColumn.TIME + " desc");
		// A null cursor or no matching row leaves sheet null, which leads to the empty state.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				title = cursor.getString(1);
				sheet = cursor.getString(2);
				time = cursor.getLong(3);
			}
			cursor.close();
		}

		// A row with an empty sheet counts as no questionnaire, the same as no row at all.
		if (TextUtils.isEmpty(sheet)) {
			titleTv.setVisibility(View.GONE);
			timeTv.setVisibility(View.GONE);
			sheetWv.setVisibility(View.GONE);
			emptyTv.setVisibility(View.VISIBLE);
			return;
		}
		emptyTv.setVisibility(View.GONE);
		titleTv.setText(title);
		// time is in milliseconds since the epoch; only the date part is shown.
		timeTv.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time)));
		sheetWv.getSettings().setJavaScriptEnabled(true);
		// An http or https sheet is loaded as a page. Anything else is rendered as HTML text with
		// no base URL.
		if (URLUtil.isNetworkUrl(sheet)) {
			sheetWv.loadUrl(sheet);
		} else {
			sheetWv.loadDataWithBaseURL(null, sheet, "text/html", "utf-8", null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("QuestionnaireCurrentActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("QuestionnaireCurrentActivity");
	}
}
