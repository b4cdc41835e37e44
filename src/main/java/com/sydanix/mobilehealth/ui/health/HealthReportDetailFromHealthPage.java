/*
 * Shows the detail of one hospital check report. The activity takes a HospitalReportList from the
 * intent under REPORT_VO and posts its reportOpid to the local check-report detail endpoint. On
 * success it fills ten TextViews from the "data" object of the response; on error it shows a
 * toast. The intent must carry the extra, because initView reads its id straight away.
 */
package com.sydanix.mobilehealth.ui.health;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.HospitalReportList;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HealthReportDetailFromHealthPage extends BaseActivity {
	/**
	 * Intent extra key; the caller must put a serializable HospitalReportList under it.
	 */
	public static final String REPORT_VO = "reportVO";

	private LoadingDialog mLoadingDialog;

	private HospitalReportList mReportVO;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_health_report_detail_from_health_page);
	    // initView sets the title again right after this, with R.string.report_detail.
	    setTitle("本院检查报告");

		initView();
    }

	private void initView() {
		setTitle(R.string.report_detail);
		mLoadingDialog = new LoadingDialog(this);
		// Must be non-null, because reportOpid is read from it without a check.
		mReportVO = (HospitalReportList) getIntent().getSerializableExtra(REPORT_VO);
		setOnHeaderRightTextClickListener(R.string.btn_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportOpid", mReportVO.getReportOpid());

		// Sent as soon as the activity is created; this listener's onSuccess does not read the
		// true flag.
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_GET_CHECK_REPORT_DETAIL_FROM_LOCAL, params, new JsonResponseListener(true)));
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		public JsonResponseListener(Object object) {
			super(object);
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onSuccess(JSONObject json) {

			// Views are looked up only when the response arrives.
			TextView reportTime = (TextView) findViewById(R.id.check_time_tv);
			TextView reportName = (TextView) findViewById(R.id.report_name_tv);
			TextView reportMsg = (TextView) findViewById(R.id.check_msg_tv);
			TextView reportAppearance = (TextView) findViewById(R.id.advice);
			TextView suggestion = (TextView) findViewById(R.id.advices);

			TextView doctorName = (TextView) findViewById(R.id.doctor_name);
			TextView checkName = (TextView) findViewById(R.id.check_method);
			TextView checkMethod = (TextView) findViewById(R.id.method);
			TextView checkSite = (TextView) findViewById(R.id.check_site);
			TextView allPrice = (TextView) findViewById(R.id.price);
			try {

				// Every field comes from the nested "data" object. getString throws on the first
				// missing key, so fields set before it keep the new text and later ones keep their
				// layout text.
				JSONObject jsonObject = json.getJSONObject("data");

				reportTime.setText(jsonObject.getString("reportTime"));
				reportName.setText(jsonObject.getString("reportName"));
				reportMsg.setText(jsonObject.getString("reportMsg"));
				reportAppearance.setText(jsonObject.getString("reportAppearance"));
				suggestion.setText(jsonObject.getString("suggestion"));
		
				doctorName.setText(jsonObject.getString("doctorName"));
				checkName.setText(jsonObject.getString("checkName"));
				checkMethod.setText(jsonObject.getString("checkMethod"));
				checkSite.setText(jsonObject.getString("checkSite"));
				allPrice.setText(jsonObject.getString("allPrice"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Timeouts ask the user to check the network; server errors and all other errors share
			// the generic failure message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthReportDetailFromHealthPage.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthReportDetailFromHealthPage.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthReportDetailFromHealthPage.this, R.string.warn_request_fail);
			}
		}
	}

}
