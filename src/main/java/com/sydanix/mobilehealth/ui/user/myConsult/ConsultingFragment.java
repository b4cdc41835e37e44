/*
 * Shows the signed-in user's in-progress consultations as a paged list, all fed by one POST
 * endpoint. onViewCreated wires the XListView, its empty-state LoadingView and the Adapter, then
 * calls onRefresh. onRefresh and onLoadMore send the same accessKey/start/limit parameters and
 * differ only in the boolean they hand to JsonResponseListener. That listener parses the rows into
 * Consult objects and either replaces or extends the adapter's list. Each row view carries its
 * topicId as a tag, so tapping the detail area opens ConsultDetailActivity, and tapping the finish
 * button posts a state change whose success calls onRefresh again.
 */
package com.sydanix.mobilehealth.ui.user.myConsult;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultingFragment extends Fragment implements XListView.IXListViewListener {
    private static final String PARAM_START = "start";
    private static final String PARAM_LIMIT = "limit";
    /**
     * Page size sent as the limit parameter; JsonResponseListener also compares the server total
     * against it to decide whether pull-to-load stays enabled.
     */
    private static final int DEFAULT_LIMIT = 20;
    private static final int DEFAULT_START = 0;

    private XListView mXListView;

    private LoadingView mLoadingView;

    /**
     * Its list is read and written directly through getItems by onLoadMore and
     * JsonResponseListener, so all of them share one list object.
     */
    private Adapter mAdapter;
    // 用户信息
    private UserInfo mUserInfo;
    // 加载对话框
    private LoadingDialog mLoadingDialog;
    // 默认每页显示20个
    private int mLimit = DEFAULT_LIMIT;
    // 请求起始页
    private int mStart = DEFAULT_START;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.frag_myconsult, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mXListView = (XListView) view.findViewById(android.R.id.list);
        // setEmptyView makes this LoadingView appear whenever the adapter is empty or null, which
        // is how the zero-total branch shows its state.
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        mXListView.setEmptyView(mLoadingView);
        mAdapter = new Adapter(getActivity());

        mXListView.setXListViewListener(this);
        mXListView.setPullLoadEnable(true);
        // With pull-to-refresh off, a reload happens only through the initial call below, the
        // failed-load tap, or a successful finish-consult request.
        mXListView.setPullRefreshEnable(false);
        mXListView.setAdapter(mAdapter);

        mLoadingDialog = new LoadingDialog(getActivity());
        // This must come before onRefresh below, because both request methods read the access key
        // from it.
        mUserInfo = UserInfo.getUserInfo(getActivity());

        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                onRefresh();
            }
        });
        onRefresh();
    }

    @Override
    public void onRefresh() {
        Map<String, Object> params = new HashMap<>();
        params.put("accessKey", mUserInfo.getAccessKey());
        // Both values go out as strings, e.g. start "0" and limit "20".
        params.put(PARAM_START, "" + mStart);
        params.put(PARAM_LIMIT, "" + mLimit);
        // The true cookie marks this reply as a refresh, so the listener clears the old rows
        // before adding new ones.
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_CONSULTING_LIST, params, new JsonResponseListener(
                true)));
    }

    /**
     * Sends the same parameters as onRefresh, with start moved past the rows already shown. The
     * cookie is false.
     */
    @Override
    public void onLoadMore() {
        Map<String, Object> params = new HashMap<>();
        params.put("accessKey", mUserInfo.getAccessKey());
        // With start 0 and 20 rows already shown, this sends start "20".
        params.put(PARAM_START, "" + (mStart + mAdapter.getItems().size()));
        params.put(PARAM_LIMIT, "" + mLimit);
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_CONSULTING_LIST, params, new JsonResponseListener(
                false)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so the analytics page span matches the time the
        // fragment is resumed.
        MobclickAgent.onPageStart("ConsultingFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ConsultingFragment");
    }

    /**
     * Handles the list response for both refresh and load-more. The boolean cookie is passed to
     * the base listener and also tells whether the rows replace or extend the list.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {
        private final boolean mRefresh;

        public JsonResponseListener(Object cookie) {
            super(cookie);
            // Boolean.TRUE.equals treats a null or non-Boolean cookie as load-more rather than
            // throwing.
            mRefresh = Boolean.TRUE.equals(cookie);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // A missing or non-numeric total throws JSONException, which sends control to the
                // catch block and puts the view into state 2.
                int total = response.getInt("total");

                if (total > 0) {
                    // This compares the server's overall count, not the rows received: a total of
                    // 15 disables load-more, while 45 enables it.
                    if (total <= DEFAULT_LIMIT) {
                        mXListView.setPullLoadEnable(false);
                    } else {
                        mXListView.setPullLoadEnable(true);
                    }
                    // 设置数据
                    JSONArray jsonArray = response.getJSONArray("rows");
                    // The whole page is parsed before the adapter is touched, so a bad row throws
                    // before any shown data changes.
                    List<Consult> consults = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        Consult consult = new Consult();
                        consult.topicId = obj.getString("topicId");
                        consult.doctorName = obj.getString("doctorName");
                        consult.patientName = obj.getString("patientName");
                        // price and topicType are read with getInt, so a row missing either one
                        // aborts the whole page.
                        consult.price = obj.getInt("price");
                        consult.resPrice = obj.getString("resPrice");
                        consult.illness = obj.getString("illness");
                        consult.topicType = obj.getInt("topicType");
                        consults.add(consult);
                    }
                    // Update list data
                    mAdapter.notifyDataSetInvalidated();
                    if (mRefresh) {
                        mAdapter.getItems().clear();
                    }
                    // Load-more appends after the existing rows; it does not filter out rows
                    // already present.
                    mAdapter.getItems().addAll(consults);
                    mAdapter.notifyDataSetChanged();

                    // A refresh hands mAdapter back to the list, since an empty result may have
                    // dropped it.
                    if (mRefresh) {
                        mXListView.setAdapter(mAdapter);
                    }
                }else {
                    // Detaching the adapter lets the empty view take over, and state 1 is used
                    // only for a zero total, whereas parse and network failures use state 2.
                    mXListView.setAdapter(null);
                    mLoadingView.setLoadingState(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
            } finally {
                // Runs in finally so the load-more footer stops whether or not parsing succeeds.
                mXListView.stopLoadMore();
            }
        }

        @Override
        public void onError(NetroidError error) {
            // Only a timeout gets the check-network message; every other error shows the same
            // request-failure text.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(getActivity(), R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(getActivity(), R.string.warn_request_fail);
            } else {
                ToastUtil.toast(getActivity(), R.string.warn_request_fail);
            }
            mLoadingView.setLoadingState(2);
            mXListView.stopLoadMore();
        }
    }
    private class Adapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        //咨询列表项内容
        private List<Consult> mItems;

        public Adapter(Context context) {
            this(context, new ArrayList<Consult>());
        }

        public Adapter(Context context, List<Consult> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }
        public List<Consult> getItems() {
            // getItems recreates the list if it is null, but getCount and getItem read mItems
            // directly.
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Consult getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The click listeners are attached once per inflated view and read topicId from the
            // view tags set on every bind below, so a recycled view always acts on the row it
            // currently shows.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_my_consult_consulting_list, parent, false);
                holder = new ViewHolder();
                holder.illnessTv = (TextView) convertView.findViewById(R.id.consult_illness_tv);
                holder.doctorTv = (TextView) convertView.findViewById(R.id.consult_doctor_tv);
                holder.patientTv = (TextView) convertView.findViewById(R.id.consult_patient_tv);
                holder.freeTv = (TextView) convertView.findViewById(R.id.no_need_pay_tv);
                holder.consultComplainBTN = (TextView) convertView.findViewById(R.id.consult_complain_btn);
                holder.finishConsultBTN = (TextView) convertView.findViewById(R.id.finish_consult_btn);
                holder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.consult_detail_ll);
                holder.consultComplainBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                holder.finishConsultBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, Object> params = new HashMap<>();
                        // 按钮的tag保存当前行的咨询ID
                        params.put("topicId", (String) v.getTag());
                        // Success reloads the list from the first page through
                        // changeResponseListener.
                        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_UNEVALUATE_CHANGE_STATE_DONE, params, new changeResponseListener()));
                    }
                });

                holder.mLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), ConsultDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("topicId", v.getTag().toString());
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Consult consult = getItem(position);
            holder.illnessTv.setText(consult.illness);
            holder.doctorTv.setText(getString(R.string.lab_consult_doctor, consult.doctorName));
            holder.patientTv.setText(getString(R.string.lab_consult_patient, consult.patientName));

            // The free label shows when either the price or the topic type is 0; otherwise it is
            // hidden, so a recycled view does not keep an old state.
            if (consult.price == 0 || consult.price == null || consult.topicType == 0){
                holder.freeTv.setVisibility(View.VISIBLE);
            }else {
                holder.freeTv.setVisibility(View.GONE);
            }
            // These tags are what the click listeners above read as the topicId.
            holder.mLinearLayout.setTag(consult.topicId);
            holder.finishConsultBTN.setTag(consult.topicId);
            return convertView;
        }

        private class ViewHolder {
            private TextView illnessTv;
            private TextView doctorTv;
            private TextView patientTv;
            private TextView freeTv;
            private TextView consultComplainBTN;
            private TextView finishConsultBTN;
            private LinearLayout mLinearLayout;
        }
    }
    /**
     * Holds one parsed row; status is declared but never filled in this file.
     */
    private class Consult {
        private String topicId;
        private Integer status;
        private String doctorName;
        private String patientName;
        private Integer price;
        private String resPrice;
        private String illness;
        private Integer topicType;
    }

    /**
     * Built without a cookie; success refreshes the list and then shows a toast saying the
     * consultation has ended.
     */
    private class changeResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onSuccess(JSONObject response) {
            onRefresh();
            ToastUtil.toast(getContext(), "咨询已结束");
        }

        @Override
        public void onError(NetroidError error) {
            if (error instanceof TimeoutError) {
                ToastUtil.toast(getContext(), R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(getContext(), R.string.warn_request_fail);
            } else {
                ToastUtil.toast(getContext(), R.string.warn_request_fail);
            }
        }
    }
}
