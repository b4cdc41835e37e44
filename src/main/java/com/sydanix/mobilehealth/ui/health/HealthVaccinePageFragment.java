/*
 * Shows a paged, pull-to-refresh list of vaccination records for the signed-in customer or for a
 * relative, fetched by POST from the vaccine report list endpoint. onViewCreated builds the list
 * with a header row that opens the add screen, then calls onRefresh. onRefresh resets the offset
 * to zero, while onLoadMore reuses the current offset; both send start, limit and refCusId. The
 * listener's Boolean cookie tells it which of the two sent the request. A refresh replaces the
 * adapter's items and a load-more appends to them, and both advance mStart and decide whether
 * pulling up to load more stays enabled. Coming back from the add or detail screen with RESULT_OK
 * triggers a fresh refresh.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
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
import com.sydanix.mobilehealth.data.Vaccine;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthVaccinePageFragment extends Fragment implements XListView.IXListViewListener {
    private static final Log logger = LogFactory.getLog(HealthVaccinePageFragment.class);

    /**
     * Request keys for the row offset and the page size; both values are sent as decimal strings.
     */
    protected static final String PARAM_START = "start";
    protected static final String PARAM_LIMIT = "limit";

    /**
     * Page size. On a refresh, onSuccess also uses it as the threshold for whether load-more is
     * worth enabling.
     */
    protected static final int DEFAULT_LIMIT = 20;
    protected static final int DEFAULT_START = 0;

    private XListView mXListView;
    private MyAdapter mAdapter;

    private LayoutInflater mLayoutInflater;

    protected int mLimit = DEFAULT_LIMIT;           // 每页条数
    /**
     * Offset of the next page to ask for. onRefresh resets it to DEFAULT_START, and each
     * successful response sets it to the number of rows now held, so onLoadMore asks for the rows
     * that follow them.
     */
    protected int mStart = 0;                       // 起始位置

    private UserInfo mUserInfo;


    /**
     * Intent extra key under which a row's Vaccine is passed to the detail screen.
     */
    public static final String VACCINE = "vaccine";

    /**
     * Shared by the add screen and the detail screen, so a RESULT_OK from either one reloads the
     * list.
     */
    public static final int REQUEST_CODE_REFRESH = 1;
    /**
     * Taken from the fragment arguments. When it is empty, the requests use the signed-in user's
     * customer id instead.
     */
    private String relativeId;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_health_page, container, false);
    }

    /**
     * The first load is started here, after initView has created the adapter and the list that the
     * response handler writes to.
     */
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);

        onRefresh();
    }

    private void initView(View view) {
        // The fragment must be created with arguments, because getArguments() is dereferenced
        // without a check.
        relativeId = getArguments().getString("relativeId");
        mUserInfo = UserInfo.getUserInfo(getActivity());
        mLayoutInflater = LayoutInflater.from(getActivity());
        mXListView = (XListView) view.findViewById(android.R.id.list);

        // Header row used as the entry point for adding a record. The adapter never holds it, and
        // it starts the add screen for the same relative.
        View addView = mLayoutInflater.inflate(R.layout.item_add_report, null);
        ((TextView)addView.findViewById(R.id.name_tv)).setText(R.string.health_add_vaccine_report);
        LinearLayout addLL = (LinearLayout)addView.findViewById(R.id.add_report_ll);
        addLL.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         Intent intent = new Intent(getActivity(), HealthAddVaccineActivity.class);
                                         intent.putExtra("relativeId",relativeId);
                                         startActivityForResult(intent, REQUEST_CODE_REFRESH);
                                     }
                                 }
        );
        // The header takes list position 0. Row clicks read the Vaccine stored in the view's tag,
        // so this offset does not affect which record is opened.
        mXListView.addHeaderView(addView);

        mAdapter = new MyAdapter(getActivity());

        mXListView.setXListViewListener(this);
        // Load-more starts off and is switched on only after a refresh reports more rows than one
        // page holds.
        mXListView.setPullLoadEnable(false);
        mXListView.setPullRefreshEnable(true);
        mXListView.setAdapter(mAdapter);

    }

    @Override
    public void onRefresh() {
        logger.debug("onRefresh...");
        Map<String, Object> params = new HashMap<String, Object>();
        // Restart from the first page. For example, after 40 rows have been loaded, a refresh asks
        // again for start=0, limit=20.
        mStart = DEFAULT_START;
        params.put(PARAM_START, "" + mStart);
        params.put(PARAM_LIMIT, "" + mLimit);
        params.put("refCusId", TextUtils.isEmpty(relativeId) ? mUserInfo.getCustomerId() : relativeId);
        // Cookie true marks this request as a refresh for JsonResponseListener.
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HEALTH_VACCINE_REPORT_LIST, params, new JsonResponseListener(true)));
    }

    @Override
    public void onLoadMore() {
        logger.debug("onLoadMore...");
        Map<String, Object> params = new HashMap<String, Object>();
        // Uses mStart as the previous response left it. For example, after a first page of 20 rows
        // this asks for start=20, limit=20.
        params.put(PARAM_START, "" + mStart);
        params.put(PARAM_LIMIT, "" + mLimit);
        params.put("refCusId", TextUtils.isEmpty(relativeId) ? mUserInfo.getCustomerId() : relativeId);
        // Cookie false marks this request as a load-more, so its rows are appended.
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HEALTH_VACCINE_REPORT_LIST, params, new JsonResponseListener(false)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REFRESH && resultCode == Activity.RESULT_OK) {
            onRefresh();
            // Redraws the current items at once; the list changes again when the refreshed page
            // arrives.
            mAdapter.notifyDataSetChanged();
        }
    }

    private Fragment getRootFragment() {
        Fragment fragment = getParentFragment();
        while (fragment.getParentFragment() != null) {
            fragment = fragment.getParentFragment();
        }
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking starts here and is closed by the matching onPageEnd in onPause.
        MobclickAgent.onPageStart("HealthVaccinePageFragment"); //统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthVaccinePageFragment");
    }

    /**
     * Turns the list response into Vaccine rows. The Boolean cookie given to the constructor is
     * true for a refresh and false for a load-more.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onFinish() {
            // Netroid calls this after success and after error alike, so the pull indicators never
            // stay spinning.
            mXListView.stopAll();
        }

        @Override
        public void onSuccess(JSONObject response) {
            boolean isRefresh = false;
            // With no cookie, the response is handled as a load-more.
            if (getCookie() != null) {
                isRefresh = (Boolean) getCookie();
            }
            try {
                // If total is missing, getInt throws JSONException. The handler below catches it,
                // and the list keeps its items.
                int total = response.getInt("total");
                if (total > 0) {
                    JSONArray jsonArray;
                    if (isRefresh) {
                        //总数不超过一页 则不要更多了
                        if(total<=DEFAULT_LIMIT) {
                            mXListView.setPullLoadEnable(false);
                        } else{
                            mXListView.setPullLoadEnable(true);
                        }
                        jsonArray = response.getJSONArray("rows");
                        // After a refresh, the offset equals the rows received, e.g. 20.
                        mStart = jsonArray.length();
                        List<Vaccine> vaccines = new ArrayList<Vaccine>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            Vaccine vaccine = new Vaccine();
                            vaccine.setVaccineId(obj.getString("vaccineId"));
                            vaccine.setCreateTime(obj.getString("createTime"));
                            vaccine.setFinishCount(obj.getInt("finishCount"));
                            vaccine.setVaccineCount(obj.getInt("vaccineCount"));
                            vaccine.setVaccineName(obj.getString("vaccineName"));
                            vaccines.add(vaccine);
                        }
                        // Every row is parsed before the adapter is touched. A row that fails to
                        // parse therefore leaves the old items on screen.
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.getItems().clear();
                        mAdapter.getItems().addAll(vaccines);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        jsonArray = response.getJSONArray("rows");
                        // Example: mStart=20, 15 more rows, total=35 gives mStart=35. The check
                        // below then turns load-more off, because all rows are loaded.
                        mStart = mStart + jsonArray.length();
                        if (mStart >= total) mXListView.setPullLoadEnable(false);
                        List<Vaccine> vaccines = new ArrayList<Vaccine>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            Vaccine vaccine = new Vaccine();
                            vaccine.setVaccineId(obj.getString("vaccineId"));
                            vaccine.setCreateTime(obj.getString("createTime"));
                            vaccine.setFinishCount(obj.getInt("finishCount"));
                            vaccine.setVaccineCount(obj.getInt("vaccineCount"));
                            vaccine.setVaccineName(obj.getString("vaccineName"));
                            vaccines.add(vaccine);
                        }
                        logger.debug("===" + vaccines.size());
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.getItems().addAll(vaccines);
                        mAdapter.notifyDataSetChanged();
                    }
                } else {
                    //刷新时没数据 则清空列表
                    if(isRefresh) {
                        mAdapter.getItems().clear();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs after parse errors too, ending the load-more indicator before onFinish
                // stops everything.
                mXListView.stopLoadMore();
            }
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // A timeout shows the network-check hint; every other error shows the generic
            // request-failed message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(getActivity(),R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(getActivity(),R.string.warn_request_fail);
            } else {
                ToastUtil.toast(getActivity(),R.string.warn_request_fail);
            }
        }
    }

    /**
     * Backing list for the rows. JsonResponseListener changes it directly through getItems, so
     * each change must be followed by a notify call.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<Vaccine> mItems;

        public MyAdapter(Context context) {
            this(context, new ArrayList<Vaccine>());
        }

        public MyAdapter(Context context, List<Vaccine> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Creates the list on first use if none was supplied, so callers always get a non-null
         * list.
         */
        public List<Vaccine> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<Vaccine>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Vaccine getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when the list is refreshed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new view is inflated only when no recycled one is offered. The holder is kept in
            // the view's tag to avoid repeated findViewById calls.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_health_vaccine, parent, false);
                holder = new ViewHolder();

                holder.nameTV = (TextView) convertView.findViewById(R.id.vaccine_name_tv);
                holder.createTimeTV = (TextView) convertView.findViewById(R.id.create_time_tv);
                holder.countTV = (TextView) convertView.findViewById(R.id.count_tv);
                // Set once for each inflated view. It reads the Vaccine from the tag at click
                // time, so a recycled view opens the row it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), HealthVaccineDetailActivity.class);
                        intent.putExtra(VACCINE, (Vaccine)v.getTag(R.id.data));
                        startActivityForResult(intent, REQUEST_CODE_REFRESH);
                    }
                });
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }
            Vaccine vaccine = mItems.get(position);

            holder.nameTV.setText(vaccine.getVaccineName());
            holder.createTimeTV.setText(vaccine.getCreateTime());
            // Shows completed doses against the total, e.g. finishCount=2 and vaccineCount=5 fill
            // the format's two arguments.
            holder.countTV.setText(getString(R.string.health_vaccine_count, vaccine.getFinishCount(), vaccine.getVaccineCount()));

            // Refreshed on every bind so that the click handler above sees this position's record.
            convertView.setTag(R.id.data, vaccine);

            return convertView;
        }

        private class ViewHolder {
            private TextView nameTV;
            private TextView createTimeTV;
            private TextView countTV;
        }

    }
}
