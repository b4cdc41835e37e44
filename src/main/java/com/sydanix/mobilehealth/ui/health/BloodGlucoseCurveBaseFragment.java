/*
 * Shows one line chart of blood glucose readings for one query period. Once the view exists,
 * initView reads the period index and the optional relative id from the arguments and sets the
 * title. onRefresh then posts a request whose listener shows a loading dialog and hides it when
 * the request finishes. A successful reply hands its data array to initData, which fills the
 * chart; a reply whose success flag is false shows its msg in a toast, and network errors show a
 * warning toast. The y-axis maximum is kept in a field that lasts across loads.
 */
package com.sydanix.mobilehealth.ui.health;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Ncds;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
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

public class BloodGlucoseCurveBaseFragment extends Fragment {

    /* Log */
    private static final Log logger = LogFactory.getLog(HealthReportPageFragment.class);

    /**
     * Supplies the customer id that the request uses when no relative id was passed in.
     */
    private UserInfo mUserInfo;

    /* 关联 Id */
    private String mRelativeId;
    /* 查询周期 */
    private Integer mPeriod;

    private LoadingDialog mLoadingDialog;

    private LineChartView mChart;

    /**
     * Highest whole-number axis bound seen so far, derived in initData. It starts at 0 and is only
     * ever raised, so a later load with lower readings keeps the earlier, larger bound.
     */
    private int yMaxData=0;

    private TextView titleTV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_blood_glucose_curve_base, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
        onRefresh();
    }

    /**
     * Must run before onRefresh, because it fills mUserInfo, mPeriod and mRelativeId, which the
     * request reads. Arguments must be present. A missing period key reads as 0, and the period is
     * used as an index into Ncds.periodArr for the title.
     */
    private void initView(View view) {
        mUserInfo = UserInfo.getUserInfo(getActivity());
        Bundle bundle =  getArguments();
        mPeriod = bundle.getInt("period");
        mRelativeId = bundle.getString("relativeId");

        mLoadingDialog = new LoadingDialog(getActivity());

        mChart = (LineChartView) view.findViewById(R.id.chart);
        titleTV = (TextView) view.findViewById(R.id.title_tv);
        titleTV.setText(Ncds.periodArr[mPeriod]);

    }

    /**
     * Requests the curve for the relative when a relative id was given, otherwise for the
     * logged-in customer; an empty string counts as absent. The reply goes to
     * JsonResponseListener.
     */
    private void onRefresh() {
        Map<String, Object> params = new HashMap<>();
        params.put("refCusId", TextUtils.isEmpty(mRelativeId) ? mUserInfo.getCustomerId() : mRelativeId);
        params.put("period", mPeriod);
        Netroid.addRequest(new JsonObjectPostRequest(
                AppConfig.NetWork.URI_BLOOD_GLUCOSE_CURVE, params,
                new JsonResponseListener()));
    }

    /**
     * Walks the array backwards, so i=0 reads the last element: with three items the chart
     * receives elements 2, 1 and 0 in that order. Each point's axis bound is its value truncated
     * plus one, so 6.8 gives 7. circleColors holds color resource ids indexed like the points, and
     * a status outside 0 to 3 leaves its slot at 0. A JSONException part way through stops the
     * loop and skips every chart update below.
     */
    private void initData(JSONArray jsonArray) {
        int count = jsonArray.length();

        int[] circleColors = new int[count];
        List<String> xDatas = new ArrayList<>();
        List<Double> yDatas = new ArrayList<>();
        List<Legend> legends = new ArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                JSONObject jo = jsonArray.getJSONObject(count-1-i);
                String recordTime = jo.getString("recordTime");
                double bloodGlucose = jo.getDouble("bloodGlucose");
                int yMaxDataBack=(int)bloodGlucose+1;
                if(yMaxDataBack>yMaxData){
                    yMaxData=yMaxDataBack;
                }
                int status = jo.getInt("bloodGlucoseStatus");
                xDatas.add(recordTime);
                yDatas.add(bloodGlucose);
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

            // The legend lists three statuses only; status 3 points are drawn transparent and have
            // no legend entry.
            legends.add(new Legend(R.color.color_green, "正常"));
            legends.add(new Legend(R.color.color_red, "偏高"));
            legends.add(new Legend(R.color.color_blue, "偏低"));

            mChart.setLegends(legends);
            mChart.setCircleColors(circleColors);
            // Integer division sets the step, e.g. a maximum of 15 gives a step of 2; below 7 the
            // step is 1, since the chart divides by it.
            mChart.setData(yDatas, xDatas,yMaxData,Math.max(1, yMaxData/7));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Reports page start and page end to the analytics agent, so time spent on this page is
     * counted.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("BloodGlucoseCurveBaseFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BloodGlucoseCurveBaseFragment");
    }

    private class JsonResponseListener extends
            BasicResponseListener<JSONObject> {

        /**
         * Shows the dialog when the request starts; onFinish hides it again, checking isShowing
         * first.
         */
        @Override
        public void onPreExecute() {
            mLoadingDialog
                    .setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }

        /**
         * Data is parsed into the chart only when the success flag is true. A malformed reply is
         * printed as a stack trace, and the chart keeps whatever it showed before.
         */
        @Override
        public void onSuccess(JSONObject response) {
            try {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        initData(response.getJSONArray("data"));
                    } else {
                        ToastUtil.toast(getActivity(), response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } finally {
            }
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Timeouts get the check-network warning; every other error, server-side or not, gets
            // the request-failed message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(getActivity(),
                        R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(getActivity(),
                        R.string.warn_request_fail);
            } else {
                ToastUtil.toast(getActivity(),
                        R.string.warn_request_fail);
            }
        }
    }
}
