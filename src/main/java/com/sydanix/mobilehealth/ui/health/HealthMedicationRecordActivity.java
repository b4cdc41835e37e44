/*
 * Shows the medication records of the logged-in user, or of a relative whose id arrives as the
 * "relativeId" intent extra. onLoggedCreate sets the layout, initView binds the views and makes
 * the LoadingView the list's empty view, and then onRefresh posts the customer id to the
 * medication-list endpoint. JsonResponseListener turns each entry of "data" into an NcdsRecord and
 * hands the list to MyAdapter, which shows the record time and a label taken from
 * Ncds.medicationArr. On failure it sets numbered states on the LoadingView, and tapping the
 * failed view calls onRefresh again.
 */
package com.sydanix.mobilehealth.ui.health;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Ncds;
import com.sydanix.mobilehealth.data.NcdsRecord;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 健康档案--用药记录页面
 */
public class HealthMedicationRecordActivity extends LoggedActivity {
    private ListView mListView;
    private LoadingView mLoadingView;

    /**
     * Id of the relative whose records are listed; when null or empty, onRefresh uses the
     * logged-in user's customer id instead.
     */
    private String relativeId;
    private UserInfo mUserInfo;
    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_health_medication_record);
        setTitle(R.string.title_medication_record);
        // initView must run before onRefresh, because onRefresh reads relativeId and mUserInfo,
        // which initView fills in.
        initView();
        onRefresh();
    }

    private void initView() {
        relativeId = getIntent().getStringExtra("relativeId");
        mUserInfo = UserInfo.getUserInfo(HealthMedicationRecordActivity.this);
        mListView = (ListView) findViewById(R.id.list);
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        // The ListView hides itself and shows mLoadingView whenever it has no adapter or an empty
        // one. The same view therefore covers the in-flight, empty and failed states.
        mListView.setEmptyView(mLoadingView);
        // A tap on the load-fail view sends the request again through onRefresh.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                onRefresh();
            }
        });
    }


    public void onRefresh() {
        logger.debug("onRefresh...");
        Map<String, Object> params = new HashMap<>();
        // TextUtils.isEmpty treats both null and "" as absent, so either value falls back to the
        // user's own customer id.
        params.put("refCusId", TextUtils.isEmpty(relativeId) ? mUserInfo.getCustomerId() : relativeId);
        // The request is queued and this method returns at once; the result arrives later in
        // JsonResponseListener.
        Netroid.addRequest(new JsonObjectPostRequest(
                AppConfig.NetWork.URI_NCDS_MEDICATION_LIST, params, new JsonResponseListener()));
    }


    /**
     * 解析列表数据
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // getBoolean throws JSONException when "success" is missing or not a boolean,
                // which leads to the catch below.
                boolean success = response.getBoolean("success");
                if (success) {
                    JSONArray jsonArray = response.getJSONArray("data");
                    List<NcdsRecord> items = new ArrayList<>();
                    // If any entry lacks "recordTime" or an int "medication", getString or getInt
                    // throws, the whole list is dropped, and the view goes to state 2.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject data = (JSONObject) jsonArray.get(i);
                        NcdsRecord ncdsRecord = new NcdsRecord();
                        ncdsRecord.setRecordTime(data.getString("recordTime"));
                        ncdsRecord.setMedication(data.getInt("medication"));
                        items.add(ncdsRecord);
                    }
                    // An empty data array gives an adapter with no items, so the loading view
                    // shows the no-data state.
                    MyAdapter adapter = new MyAdapter(HealthMedicationRecordActivity.this, items);
                    // Each successful response installs a new adapter, so a refresh replaces the
                    // list instead of appending to it.
                    mListView.setAdapter(adapter);
                    if (items.isEmpty()) {
                        mLoadingView.setLoadingState(LoadingView.STATE_LOAD_EMPTY);
                    }
                } else {
                    // A false success flag sets state 1, which keeps it apart from parse failure
                    // (2) and network error (3).
                    mLoadingView.setLoadingState(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
            }

        }

        @Override
        public void onError(NetroidError error) {
            // Transport-level failures all map to state 3; the error object is not inspected.
            mLoadingView.setLoadingState(3);
        }
    }

    private class MyAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private List<NcdsRecord> mItems;

        public MyAdapter(Context context, List<NcdsRecord> items) {
            mLayoutInflater = LayoutInflater.from(context);
            this.mItems = items;
        }

        /**
         * Returns the backing list, replacing a null list with a new empty one first.
         */
        public List<NcdsRecord> getItems() {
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
        public NcdsRecord getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they carry no stable identity across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled convertView already holds its ViewHolder under the R.id.holder tag, so
            // inflation and findViewById run only for new rows.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_medication_list, parent, false);
                holder = new ViewHolder();
                holder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
                holder.medicationTV = (TextView) convertView.findViewById(R.id.medication_tv);
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }
            NcdsRecord item = mItems.get(position);
            holder.dateTV.setText(item.getRecordTime());
            // The medication value is used directly as an index into Ncds.medicationArr, so it
            // must be at least 0 and less than that array's length.
            holder.medicationTV.setText(Ncds.medicationArr[item.getMedication()]);
            return convertView;
        }

        private class ViewHolder {
            private TextView dateTV;
            private TextView medicationTV;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start is reported here and page end in onPause, so the analytics page time covers
        // only the time the screen is in the foreground.
        MobclickAgent.onPageStart("HealthMedicationRecordActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthMedicationRecordActivity");
    }
}
