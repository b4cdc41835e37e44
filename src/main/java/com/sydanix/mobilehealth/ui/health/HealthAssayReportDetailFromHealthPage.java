/*
 * Shows the detail of one assay report. The HospitalReportList passed in the launching intent
 * supplies its reportOpid, which is posted to the assay-report-detail endpoint, and the reply's
 * "data" object fills twenty-one text views. initView sends the request during onCreate, and the
 * inner JsonResponseListener later fills the views on success or shows a toast on error. Of the
 * report object, only its id is used here.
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

public class HealthAssayReportDetailFromHealthPage extends BaseActivity {
	/**
	 * Intent extra key under which a caller puts the serializable HospitalReportList to show.
	 */
	public static final String REPORT_VO = "reportVO";
	private HospitalReportList mReportVO;
	private LoadingDialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_report_detail_from_health_assay_page);
		initView();
	}

	private void initView() {
		setTitle(R.string.report_detail);
		mLoadingDialog = new LoadingDialog(this);
		// getSerializableExtra gives null when the extra is absent, so the intent must carry
		// REPORT_VO or the getReportOpid call below throws.
		mReportVO = (HospitalReportList) getIntent().getSerializableExtra(
				REPORT_VO);

		setOnHeaderRightTextClickListener(R.string.btn_delete,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

		// The request body holds a single entry, the report's reportOpid.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportOpid", mReportVO.getReportOpid());
		// The POST is queued rather than run inline, so the views keep their layout text until
		// JsonResponseListener gets the reply.
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_GET_CHECK_ASSAY_REPORT_DETAIL_FROM_LOCAL,
				params, new JsonResponseListener(true)));

	}

	/**
	 * As an inner class it reaches the activity's views and context to show the reply or a toast.
	 */
	private class JsonResponseListener extends
			BasicResponseListener<JSONObject> {

		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onSuccess(JSONObject response) {
			// Each id must exist in the content layout; a null view would fail at its setText
			// inside the try below and be caught there.
			TextView get_time = (TextView) findViewById(R.id.get_time);
			TextView item_name = (TextView) findViewById(R.id.item_name);
			TextView assay_msg = (TextView) findViewById(R.id.assay_msg);
			TextView assay_detail = (TextView) findViewById(R.id.assay_detail);
			TextView department = (TextView) findViewById(R.id.department);
			TextView apply_doctor = (TextView) findViewById(R.id.apply_doctor);
			TextView bed = (TextView) findViewById(R.id.bed);
			TextView results = (TextView) findViewById(R.id.results);
			TextView sample_type = (TextView) findViewById(R.id.sample_type);
			TextView checker = (TextView) findViewById(R.id.checker);
			TextView judge_doctor = (TextView) findViewById(R.id.judge_doctor);
			TextView report_value = (TextView) findViewById(R.id.report_value);
			TextView unit = (TextView) findViewById(R.id.unit);
			TextView ref_range = (TextView) findViewById(R.id.ref_range);
			TextView result_status = (TextView) findViewById(R.id.result_status);
			TextView method = (TextView) findViewById(R.id.method);
			TextView def_result = (TextView) findViewById(R.id.def_result);
			TextView grow_status = (TextView) findViewById(R.id.grow_status);
			TextView exception = (TextView) findViewById(R.id.exception);
			TextView ref_value = (TextView) findViewById(R.id.ref_value);
			TextView sensitivity = (TextView) findViewById(R.id.sensitivity);

			// getString throws when its key is missing, and the single catch then skips every
			// later assignment: a reply lacking "bed" fills get_time through apply_doctor and
			// leaves bed onward unchanged. A missing "data" object sets nothing.
			try {
				JSONObject data = response.getJSONObject("data");
				get_time.setText(data.getString("getTime"));
				item_name.setText(data.getString("itemName"));
				assay_msg.setText(data.getString("assayMsg"));
				assay_detail.setText(data.getString("assayDetail"));
				department.setText(data.getString("department"));
				apply_doctor.setText(data.getString("applyDoctor"));
				bed.setText(data.getString("bed"));
				results.setText(data.getString("results"));
				sample_type.setText(data.getString("sampleType"));
				checker.setText(data.getString("checker"));
				judge_doctor.setText(data.getString("judgeDoctor"));
				report_value.setText(data.getString("reportValue"));
				unit.setText(data.getString("unit"));
				ref_range.setText(data.getString("refRange"));
				result_status.setText(data.getString("resultStatus"));
				method.setText(data.getString("method"));
				def_result.setText(data.getString("defResult"));
				grow_status.setText(data.getString("growStatus"));
				exception.setText(data.getString("exception"));
				ref_value.setText(data.getString("refValue"));
				sensitivity.setText(data.getString("sensitivity"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Only timeouts get the check-network warning; server errors and every other
			// NetroidError show the same request-failed warning.
			logger.debug("error==" + error);
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthAssayReportDetailFromHealthPage.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthAssayReportDetailFromHealthPage.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthAssayReportDetailFromHealthPage.this,
						R.string.warn_request_fail);
			}
		}
	}
}
