/*
 * Fetches one person's blood pressure readings from the server and draws them as two lines,
 * systolic and diastolic, on a multi-line chart. initView first reads the user, the optional
 * relative id and the chart. onRefresh then posts the request, with an empty relative id meaning
 * the logged-in user's own customer id. The inner listener shows a loading dialog while the
 * request runs and passes the reply's "data" array to initData. initData turns the array into
 * point values, x labels and per-point dot colours and hands them to the chart.
 */
package com.sydanix.mobilehealth.ui.health;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.mylinechart.Legend;
import com.sydanix.mobilehealth.widget.mylinechart.MultipleLineChartView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BloodPressureCurveFragment extends Fragment {

	private static final Log logger = LogFactory.getLog(HealthReportPageFragment.class);

	private MultipleLineChartView mChart;
	private LoadingDialog mLoadingDialog;
	
	private UserInfo mUserInfo;
	private String mRelativeId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_blood_pressure_curve_base, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Must run before onRefresh, which reads the mUserInfo and mRelativeId fields set here.
		initView(view);

		// 加入网络请求
		onRefresh();
	}

	private void initView(View view) {
		mUserInfo = UserInfo.getUserInfo(getActivity());
		// getArguments() is null if the fragment was created without a Bundle, so one must always
		// be supplied; a missing "relativeId" key just gives null, which onRefresh treats as the
		// user's own record.
		mRelativeId = getArguments().getString("relativeId");
		mLoadingDialog = new LoadingDialog(getActivity());

		mChart = (MultipleLineChartView) view.findViewById(R.id.chart);
	}

	private void onRefresh() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("refCusId", TextUtils.isEmpty(mRelativeId) ? mUserInfo.getCustomerId() : mRelativeId);
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_BLOOD_PRESSURE_CURVE, params, new JsonResponseListener()));
	}

	private void initData(JSONArray jsonArray) {
		int size = jsonArray.length();
		// One dot colour per reading for each line, filled at loop index i so the colours stay
		// aligned with the reversed points.
		int[] circleColors = new int[size];
		int[] circleColors2 = new int[size];

		List<String> xDatas = new ArrayList<String>();
		List<Double> yDatas = new ArrayList<Double>();
		List<Double> yDatas2 = new ArrayList<Double>();
		List<Legend> legends = new ArrayList<Legend>();
		List<int[]> circleList = new ArrayList<int[]>();
		List<List<Double>> yDataList = new ArrayList<List<Double>>();

		try {
			// Reads the array from last element to first: with size 3, i = 0 reads element 2 and i
			// = 2 reads element 0, so the server's last entry becomes the leftmost point.
			for (int i = 0; i < size; i++) {
				// 倒序读取数据
				JSONObject jo = jsonArray.getJSONObject(size - 1 - i);

				// A missing or non-numeric field throws JSONException; the catch sits outside the
				// loop, so the whole chart update is abandoned and setData is never reached.
				String recordTime = jo.getString("recordTime");
				int systolicPressure = jo.getInt("systolicPressure");
				int diastolicPressure = jo.getInt("diastolicPressure");
				int systolicPressureStatus = jo.getInt("systolicPressureStatus");
				int diastolicPressureStatus = jo.getInt("diastolicPressureStatus");

				xDatas.add(recordTime);
				yDatas.add((double) systolicPressure);
				yDatas2.add((double) diastolicPressure);

				// Status 0 keeps the line's own colour (orange here, green for diastolic), 1 and 2
				// use the colours the legend labels high and low, and 3 hides the dot; any other
				// value leaves the array's default 0 in that slot.
				switch (systolicPressureStatus) {
				case 0:
					circleColors[i] = R.color.color_orange;
					break;
				case 1:
					circleColors[i] = R.color.color_red;
					break;
				case 2:
					circleColors[i] = R.color.color_blue;
					break;
				case 3:
					circleColors[i] = R.color.transparent;
					break;
				}

				switch (diastolicPressureStatus) {
				case 0:
					circleColors2[i] = R.color.color_green;
					break;
				case 1:
					circleColors2[i] = R.color.color_red;
					break;
				case 2:
					circleColors2[i] = R.color.color_blue;
					break;
				case 3:
					circleColors2[i] = R.color.transparent;
					break;
				}
			}

			// The first two entries name the two lines; the last two name the high and low dot
			// colours chosen above.
			legends.add(new Legend(R.color.color_orange, "收缩压"));
			legends.add(new Legend(R.color.color_green, "舒张压"));
			legends.add(new Legend(R.color.color_red, "偏高"));
			legends.add(new Legend(R.color.color_blue, "偏低"));
			
			mChart.setLegends(legends);

			// Index 0 of circleList, the line colours and yDataList is systolic and index 1
			// diastolic, so all three must be filled in the same order.
			circleList.add(circleColors);
			circleList.add(circleColors2);
			mChart.setLineColors(new int[] { R.color.color_orange, R.color.color_green });

			yDataList.add(yDatas);
			yDataList.add(yDatas2);

			mChart.setCircleColors(circleList);
			mChart.setData(yDataList, xDatas, 200, 20);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("BloodPressureCurveFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BloodPressureCurveFragment");
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			// Checks isShowing so a dialog already closed is not dismissed a second time.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A reply without "success", or without a "data" array when success is true, lands
				// in the catch and changes nothing on screen; success false shows a failure toast
				// instead.
				boolean success = response.getBoolean("success");
				if (success) {
					JSONArray jsonArray = response.getJSONArray("data");
					initData(jsonArray);
				} else {
					ToastUtil.toast(getActivity(), R.string.fail_process);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Runs after parsing, so the raw reply is logged even when parsing failed.
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Only a timeout gets the check-network message; server and all other errors show the
			// same request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(getActivity(), R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			} else {
				ToastUtil.toast(getActivity(), R.string.warn_request_fail);
			}
		}
	}

}
