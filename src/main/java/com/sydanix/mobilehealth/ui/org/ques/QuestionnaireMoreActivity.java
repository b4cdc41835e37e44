/*
 * Lists a hospital's locally saved questionnaires by title, newest first. Tapping one replaces the
 * list with a WebView showing it. The cursor from the query backs the list adapter for the
 * activity's whole life and is closed in onDestroy.
 */
package com.sydanix.mobilehealth.ui.org.ques;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * 医院的全部问卷：本机 questionnaire 表中该医院（key 为其 opId）的问卷，新的在前；点一份显示其内容。
 * Started from HospitalHomeFragment with the hospital under the extra "org".
 */
public class QuestionnaireMoreActivity extends BaseActivity {

	public static final String EXTRA_ORG = "org";

	private static final String[] PROJECTION = { AppDatas.QuesColumn.ID,
			AppDatas.QuesColumn.TITLE, AppDatas.QuesColumn.SHEET };

	/**
	 * Shared by the adapter and the click listener; it stays open until onDestroy.
	 */
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionnaire_more);
		setTitle(R.string.title_questionnaire_current);
		MedicalOrg org = (MedicalOrg) getIntent().getSerializableExtra(EXTRA_ORG);

		// "key" is an SQL keyword, so the column is quoted.
		mCursor = getContentResolver().query(AppDatas.CONTENT_QUES_URI, PROJECTION,
				"\"" + AppDatas.QuesColumn.KEY + "\"=?", new String[] { org.getOrgId() },
				AppDatas.QuesColumn.TIME + " desc");
		final ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(android.R.id.empty));
		// With flags 0, the adapter neither requeries nor watches the cursor, so rows saved while
		// the screen is open do not appear.
		listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mCursor,
				new String[] { AppDatas.QuesColumn.TITLE }, new int[] { android.R.id.text1 }, 0));
		final WebView sheetWv = (WebView) findViewById(R.id.sheet_wv);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no header, so the click position is the cursor row. Column 2 is
				// SHEET, by its place in PROJECTION.
				mCursor.moveToPosition(position);
				String sheet = mCursor.getString(2);
				listView.setVisibility(View.GONE);
				sheetWv.setVisibility(View.VISIBLE);
				sheetWv.getSettings().setJavaScriptEnabled(true);
				// A network address is loaded as a page; anything else is treated as HTML text.
				if (URLUtil.isNetworkUrl(sheet)) {
					sheetWv.loadUrl(sheet);
				} else {
					sheetWv.loadDataWithBaseURL(null, sheet, "text/html", "utf-8", null);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// ContentResolver.query may return null, so the cursor is checked before closing.
		if (mCursor != null) {
			mCursor.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("QuestionnaireMoreActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("QuestionnaireMoreActivity");
	}
}
