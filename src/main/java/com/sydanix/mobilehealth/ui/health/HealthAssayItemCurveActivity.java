/*
 * Fetches the history of one assay item for a given customer and draws it as a line chart with
 * colour-coded points. onCreate reads the ids and title from the intent and immediately calls
 * onRefresh(), which posts refCusId and itemId. On a successful reply the listener passes the data
 * array to initData(). initData() turns each element into an x label, a y value and a point
 * colour, then gives all three to the chart together with a fixed legend.
 */
package com.sydanix.mobilehealth.ui.health;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.mylinechart.Legend;
import com.sydanix.mobilehealth.widget.mylinechart.LineChartView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthAssayItemCurveActivity extends BaseActivity {
    private LineChartView mChart;
    private LoadingDialog mLoadingDialog;
    private TextView titleTV;
    private String refCusId;
    private String itemId;
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_assay_item_curve);
        setTitle(R.string.tab_curve);
        initView();
        // Runs after initView() because the request's callbacks use mLoadingDialog and mChart.
        onRefresh();
    }

    private void initView() {
        Intent inetent = getIntent();
        // Keys are case-sensitive, and the title is read from "Title". A missing extra yields
        // null.
        refCusId = inetent.getStringExtra("refCusId");
        itemId = inetent.getStringExtra("itemId");
        title = inetent.getStringExtra("Title");
        mLoadingDialog = new LoadingDialog(this);
        mChart = (LineChartView) findViewById(R.id.chart);
        titleTV = (TextView) findViewById(R.id.title_tv);
        titleTV.setText(title);

    }


    private void onRefresh() {
        Map<String, Object> params = new HashMap<>();
        params.put("refCusId", refCusId);
        params.put("itemId", itemId);
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HEALTH_GET_ASSAY_ITEM_CURVE, params, new JsonResponseListener()));
    }

    private void initData(JSONArray jsonArray) {
        int count;
        count = jsonArray.length();
        // One slot per point. The entries are colour resource ids, and a status outside 0..3
        // leaves its slot at Java's default 0.
        int[] circleColors = new int[count];
        List<String> xDatas = new ArrayList<>();
        List<Double> yDatas = new ArrayList<>();
        List<Legend> legends = new ArrayList<>();

        try {
            // Points keep server order: element i supplies x label i, y value i and circle colour
            // i, so the three sequences stay aligned.
            for (int i = 0; i < count; i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                String examineTime = jo.getString("examineTime");
                // An empty result is plotted as 0. A non-numeric string throws
                // NumberFormatException, which is caught together with JSONException below.
                double result = Double.parseDouble(TextUtils.isEmpty(jo.getString("result")) ? "0" : jo.getString("result"));
                // resultArrow picks the colour, matching the legend below: 0 green (normal), 1 red
                // (high), 2 blue (low), 3 transparent.
                int status = jo.getInt("resultArrow");
                xDatas.add(examineTime);
                yDatas.add(result);
                switch (status) {
                    case 0:
                        circleColors[i] = R.color.color_green;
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
            }
            // The legend lists only the three visible colours, so transparent status-3 points have
            // no entry.
            legends.add(new Legend(R.color.color_green, "正常"));
            legends.add(new Legend(R.color.color_red, "偏高"));
            legends.add(new Legend(R.color.color_blue, "偏低"));
            // The chart setters run only after the whole loop, so one bad element leaves the chart
            // without any data from this reply.
            mChart.setLegends(legends);
            mChart.setCircleColors(circleColors);
            mChart.setData(yDatas, xDatas, 10, 1);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }


    private class JsonResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onPreExecute() {
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    // A missing or non-array data field throws JSONException here; it is only
                    // printed and no chart data is set.
                    HealthAssayItemCurveActivity.this.initData(response.getJSONArray("data"));
                } else {
                    ToastUtil.toast(HealthAssayItemCurveActivity.this, R.string.fail_process);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Timeouts suggest checking the network; server errors and every other error show the
            // generic request-failure text.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HealthAssayItemCurveActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HealthAssayItemCurveActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HealthAssayItemCurveActivity.this, R.string.warn_request_fail);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The start and end calls around the visible period let Umeng analytics time this page.
        MobclickAgent.onPageStart("HealthAssayItemCurveActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthAssayItemCurveActivity");
    }
}
