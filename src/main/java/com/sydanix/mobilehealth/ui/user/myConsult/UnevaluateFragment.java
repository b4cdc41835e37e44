/*
 * Lists the user's consultations that wait for an evaluation, one page at a time. onViewCreated
 * wires the XListView to this fragment and to a LoadingView as its empty view, then calls
 * onRefresh. onRefresh resets mStart to 0 and calls load(true); onLoadMore calls load(false) with
 * the current mStart. JsonResponseListener turns the rows into Consult objects and either replaces
 * or extends the adapter's list. It then sets mStart to the adapter's row count, so the next page
 * begins after the last row shown. mStart and the adapter's list are the state shared across these
 * calls.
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
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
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

/**
 * 待评价：咨询已结束、尚未评价的咨询列表（我的咨询第四个标签）。
 * <p/>
 * Built like its siblings: one list request (accessKey, start, limit) answered as
 * {total, rows[{topicId, doctorName, patientName, price, resPrice, illness, topicType}]};
 * a row opens ConsultDetailActivity with its topicId. A consultation lands here when
 * ConsultingFragment finishes it (URI_MY_UNEVALUATE_CHANGE_STATE_DONE).
 */
public class UnevaluateFragment extends Fragment implements XListView.IXListViewListener {
    /**
     * AppConfig has no constant for this list, so its address is built here from the same root.
     */
    public static final String URI_MY_UNEVALUATE_LIST = AppConfig.NetWork.BASE_URL + "my_unevaluate_list";

    private static final String PARAM_START = "start";
    private static final String PARAM_LIMIT = "limit";
    /**
     * The page size, sent as "limit".
     */
    private static final int DEFAULT_LIMIT = 20;
    private static final int DEFAULT_START = 0;

    private XListView mXListView;
    private LoadingView mLoadingView;
    private Adapter mAdapter;
    private UserInfo mUserInfo;
    private int mLimit = DEFAULT_LIMIT;
    /**
     * The offset of the next page. onRefresh resets it to 0, and each page that returns rows sets
     * it to the number of rows shown.
     */
    private int mStart = DEFAULT_START;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_myconsult, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mXListView = (XListView) view.findViewById(android.R.id.list);
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        // The list shows the LoadingView only while the adapter is empty, which is also where the
        // empty and failed states appear.
        mXListView.setEmptyView(mLoadingView);
        mAdapter = new Adapter(getActivity());
        mXListView.setXListViewListener(this);
        // Load-more is on and pull-to-refresh is off. A reload happens only on the first view
        // creation and through a tap on the failed state.
        mXListView.setPullLoadEnable(true);
        mXListView.setPullRefreshEnable(false);
        mXListView.setAdapter(mAdapter);
        mUserInfo = UserInfo.getUserInfo(getActivity());
        // A tap on the failed state reloads from the first page.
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
        // Resets the offset before loading, so a refresh always asks for rows from 0.
        mStart = DEFAULT_START;
        load(true);
    }

    @Override
    public void onLoadMore() {
        // Continues from the mStart left by the last page that returned rows.
        load(false);
    }

    /**
     * @param refresh true replaces the rows with the first page, false appends the next page
     */
    private void load(boolean refresh) {
        Map<String, Object> params = new HashMap<>();
        params.put("accessKey", mUserInfo.getAccessKey());
        // start and limit are sent as strings.
        params.put(PARAM_START, "" + mStart);
        params.put(PARAM_LIMIT, "" + mLimit);
        // The listener keeps the refresh flag, so the answer knows whether to replace the rows or
        // append to them.
        Netroid.addRequest(new JsonObjectPostRequest(URI_MY_UNEVALUATE_LIST, params, new JsonResponseListener(refresh)));
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("UnevaluateFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("UnevaluateFragment");
    }

    private class JsonResponseListener extends BasicResponseListener<JSONObject> {
        private final boolean mRefresh;

        public JsonResponseListener(boolean refresh) {
            super(refresh);
            mRefresh = refresh;
        }

        @Override
        public void onSuccess(JSONObject response) {
            // A detached fragment has no activity or usable views, so the answer is dropped.
            if (getActivity() == null) {
                return;
            }
            try {
                // total counts every row the server holds, not only the rows on this page.
                int total = response.getInt("total");
                if (total > 0) {
                    JSONArray jsonArray = response.getJSONArray("rows");
                    List<Consult> consults = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        Consult consult = new Consult();
                        consult.topicId = obj.getString("topicId");
                        consult.doctorName = obj.getString("doctorName");
                        consult.patientName = obj.getString("patientName");
                        consult.price = obj.getInt("price");
                        consult.resPrice = obj.getString("resPrice");
                        consult.illness = obj.getString("illness");
                        consult.topicType = obj.getInt("topicType");
                        consults.add(consult);
                    }
                    // Only a refresh clears the list; a load-more appends. All rows are parsed
                    // first, so a JSON error leaves the shown list as it was.
                    if (mRefresh) {
                        mAdapter.getItems().clear();
                    }
                    mAdapter.getItems().addAll(consults);
                    mAdapter.notifyDataSetChanged();
                    // For example, with total 45 the first page gives 20 rows, so mStart is 20 and
                    // load-more stays on. The second page brings mStart to 40. The third adds 5,
                    // and since 45 < 45 is false, load-more turns off.
                    mStart = mAdapter.getCount();
                    // Pull-to-load stays on while the server holds more rows than are shown.
                    mXListView.setPullLoadEnable(mStart < total);
                } else if (mRefresh) {
                    // A refresh that finds nothing empties the list and shows the empty state.
                    mAdapter.getItems().clear();
                    mAdapter.notifyDataSetChanged();
                    mLoadingView.setLoadingState(LoadingView.STATE_LOAD_EMPTY);
                } else {
                    // A load-more that finds nothing stops further load-more pulls.
                    mXListView.setPullLoadEnable(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The failed state shows only while the list is empty; rows already shown stay on
                // screen.
                mLoadingView.setLoadingState(LoadingView.STATE_LOAD_FAIL);
            } finally {
                // Stops the load-more indicator in every outcome, including a parse error.
                mXListView.stopLoadMore();
            }
        }

        @Override
        public void onError(NetroidError error) {
            if (getActivity() == null) {
                return;
            }
            // A timeout asks the user to check the network; other errors show a generic failure.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(getActivity(), R.string.warn_check_network);
            } else {
                ToastUtil.toast(getActivity(), R.string.warn_request_fail);
            }
            mXListView.stopLoadMore();
            mLoadingView.setLoadingState(LoadingView.STATE_LOAD_FAIL);
        }
    }

    /**
     * The listener changes the adapter's list directly through getItems and then calls
     * notifyDataSetChanged itself.
     */
    private class Adapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private List<Consult> mItems = new ArrayList<>();

        public Adapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        public List<Consult> getItems() {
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
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each newly inflated row gets one click listener. It reads the consultation id from
            // the tag, so a recycled row opens the consultation it shows at that moment.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_my_consult_unevaluate_list, parent, false);
                holder = new ViewHolder();
                holder.illnessTv = (TextView) convertView.findViewById(R.id.consult_illness_tv);
                holder.doctorTv = (TextView) convertView.findViewById(R.id.consult_doctor_tv);
                holder.patientTv = (TextView) convertView.findViewById(R.id.consult_patient_tv);
                holder.priceTv = (TextView) convertView.findViewById(R.id.consult_price_tv);
                holder.freeTv = (TextView) convertView.findViewById(R.id.no_need_pay_tv);
                holder.detailLl = (LinearLayout) convertView.findViewById(R.id.consult_detail_ll);
                holder.detailLl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 行的tag保存当前行的咨询ID
                        Intent intent = new Intent(v.getContext(), ConsultDetailActivity.class);
                        // The tag is set in getView on every bind.
                        intent.putExtra("topicId", (String) v.getTag());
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
            // 免费咨询（价格为0或免费类型）显示“免费”，否则显示价格
            boolean free = consult.price == 0 || consult.topicType == 0;
            // Either condition is enough, so a price of 0 with a paid topic type also shows as
            // free.
            holder.freeTv.setVisibility(free ? View.VISIBLE : View.GONE);
            holder.priceTv.setVisibility(free ? View.GONE : View.VISIBLE);
            // The shown price comes from the resPrice text, while the int price only decides
            // whether the row is free. The text is set even when its view is hidden.
            holder.priceTv.setText(getString(R.string.lab_consult_price, consult.resPrice));
            // Refreshed on every bind, because recycled rows keep the tag of the consultation they
            // showed before.
            holder.detailLl.setTag(consult.topicId);
            return convertView;
        }

        private class ViewHolder {
            private TextView illnessTv;
            private TextView doctorTv;
            private TextView patientTv;
            private TextView priceTv;
            private TextView freeTv;
            private LinearLayout detailLl;
        }
    }

    /**
     * One row of the list.
     */
    private static class Consult {
        /**
         * Each field is read from the row key of the same name. Any missing key throws
         * JSONException, and the whole page is then treated as a failed load.
         */
        private String topicId;
        private String doctorName;
        private String patientName;
        private int price;
        private String resPrice;
        private String illness;
        private int topicType;
    }
}
