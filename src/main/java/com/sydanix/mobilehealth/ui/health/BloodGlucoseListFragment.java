/*
 * Lists daily blood glucose records, one row per day with seven readings from before breakfast to
 * before sleep. onRefresh posts a request for the relative id from the arguments, or for the
 * logged-in customer when none is given. The listener turns each data item into an NcdsRecord and
 * installs a new MyAdapter. A LoadingView acts as the list's empty view and shows the loading,
 * empty and failure states; tapping it calls onRefresh again. MyAdapter colors each reading blue
 * when it is low, red when it is high, and leaves non-positive readings at the layout's default
 * text.
 */
package com.sydanix.mobilehealth.ui.health;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.sydanix.mobilehealth.data.NcdsRecord;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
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

public class BloodGlucoseListFragment extends Fragment {

    /* Log */
    private static final Log logger = LogFactory.getLog(HealthReportPageFragment.class);

    /**
     * Re-read on every refresh, so a change of logged-in user is picked up by the next request.
     */
    private UserInfo mUserInfo;
    private String relativeId;

    private ListView mListView;
    /**
     * Shown by the ListView whenever its adapter is absent or empty; it is also the retry target
     * after a failure.
     */
    private LoadingView mLoadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_blood_glucose_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
        onRefresh();
    }

    /**
     * Must run before onRefresh, because it fills relativeId and mUserInfo. Registering the empty
     * view here keeps the loading view visible until the first adapter with rows arrives.
     */
    private void initView(View view) {
        relativeId = getArguments().getString("relativeId");
        mUserInfo = UserInfo.getUserInfo(getActivity());
        mListView = (ListView) view.findViewById(R.id.list);
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        mListView.setEmptyView(mLoadingView);
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener(){
            @Override
            public void onClick() {
                onRefresh();
            }
        });
    }

    /**
     * Public so it can be called again to reload. An empty or null relativeId falls back to the
     * logged-in customer's id.
     */
    public void onRefresh() {
        logger.debug("onRefresh...");
        mUserInfo = UserInfo.getUserInfo(getActivity());

        Map<String, Object> params = new HashMap<>();
        params.put("refCusId", TextUtils.isEmpty(relativeId) ? mUserInfo.getCustomerId() : relativeId);
        Netroid.addRequest(new JsonObjectPostRequest(
                AppConfig.NetWork.URI_NCDS_BLOOD_GLUCOSE_LIST, params,
                new JsonResponseListener()));
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("BloodGlucoseListFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("BloodGlucoseListFragment");
    }

    private class JsonResponseListener extends
            BasicResponseListener<JSONObject> {


        /**
         * Returns early when the fragment is no longer attached, because building the adapter and
         * reading colors both need the activity. Each data item must carry recordTime and all
         * seven readings. A single missing key throws JSONException, so no adapter is set and
         * state 2 is shown. A false success flag shows state 1.
         */
        @Override
        public void onSuccess(JSONObject response) {
            if (getActivity() == null) {
                return;
            }
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    JSONArray jsonArray = response.getJSONArray("data");
                    List<NcdsRecord> records = new ArrayList<>();
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject data = (JSONObject) jsonArray.get(i);
                        NcdsRecord record = new NcdsRecord();
                        record.setRecordTime(data.getString("recordTime"));
                        record.setBeforeBreakfast(data.getDouble("beforeBreakfast"));
                        record.setAfterBreakfast(data.getDouble("afterBreakfast"));
                        record.setBeforeLunch(data.getDouble("beforeLunch"));
                        record.setAfterLunch(data.getDouble("afterLunch"));
                        record.setBeforeDinner(data.getDouble("beforeDinner"));
                        record.setAfterDinner(data.getDouble("afterDinner"));
                        record.setBeforeSleep(data.getDouble("beforeSleep"));
                        records.add(record);
                    }

                    // A new adapter replaces the old one on every successful load; with an empty
                    // array the empty view shows the no-data state.
                    MyAdapter adapter = new MyAdapter(getActivity(), records);
                    mListView.setAdapter(adapter);
                    if (records.isEmpty()) {
                        mLoadingView.setLoadingState(LoadingView.STATE_LOAD_EMPTY);
                    }

                } else {
                    mLoadingView.setLoadingState(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
            }
        }

        @Override
        public void onError(NetroidError error) {
            // Every network error shows state 3, whatever its kind.
            mLoadingView.setLoadingState(3);
        }
    }

    /**
     * Builds the rows from mItems in list order; the list is the one parsed in onSuccess.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<NcdsRecord> mItems;

        public MyAdapter(Context context, List<NcdsRecord> items) {
            this.mLayoutInflater = LayoutInflater.from(context);
            this.mItems = items;
        }

        /**
         * Creates an empty list on the first call if none was given, so this getter always returns
         * a non-null list.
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
            // The row position serves as the item id.
            return position;
        }

        /**
         * Rows are recycled. A new row is inflated only when convertView is null, and its holder
         * is stored under the R.id.holder tag key so later reuse can fetch it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.item_blood_glucose_list, parent, false);

                holder = new ViewHolder();
                holder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
                holder.beforeBreakfastTV = (TextView) convertView.findViewById(R.id.before_breakfase_tv);
                holder.afterBreakfastTV = (TextView) convertView.findViewById(R.id.after_breakfase_tv);
                holder.beforeLunchTV = (TextView) convertView.findViewById(R.id.before_lunch_tv);
                holder.afterLunchTV = (TextView) convertView.findViewById(R.id.after_lunch_tv);
                holder.beforeDinnerTV = (TextView) convertView.findViewById(R.id.before_dinner_tv);
                holder.afterDinnerTV = (TextView) convertView.findViewById(R.id.after_dinner_tv);
                holder.beforeSleepTV = (TextView) convertView.findViewById(R.id.before_sleep_tv);
                // The default text and colors are captured from the freshly inflated
                // before-breakfast cell. resetCell applies them to all seven cells, so every cell
                // is assumed to share that layout default.
                holder.defaultText = holder.beforeBreakfastTV.getText();
                holder.defaultColors = holder.beforeBreakfastTV.getTextColors();

                convertView.setTag(R.id.holder, holder);

            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }

            NcdsRecord record = mItems.get(position);
            holder.dateTV.setText(record.getRecordTime());
            // Every reading cell is reset before it is filled, because a recycled row still
            // carries the previous row's value and color. Without the reset, a day with no
            // after-lunch reading could show another day's red value.
            resetCell(holder.beforeBreakfastTV, holder);
            resetCell(holder.afterBreakfastTV, holder);
            resetCell(holder.beforeLunchTV, holder);
            resetCell(holder.afterLunchTV, holder);
            resetCell(holder.beforeDinnerTV, holder);
            resetCell(holder.afterDinnerTV, holder);
            resetCell(holder.beforeSleepTV, holder);
            // All readings except before breakfast use the same bounds: below 4.4 is blue, above
            // 10.0 is red, and 4.4 through 10.0 inclusive keeps the default color. Before
            // breakfast uses 7.0 as its upper bound, so 8.0 is red there but default after lunch.
            Double beforeBreakfast = record.getBeforeBreakfast();
            Double afterBreakfast = record.getAfterBreakfast();
            Double beforeLunch = record.getBeforeLunch();
            Double afterLunch = record.getAfterLunch();
            Double beforeDinner = record.getBeforeDinner();
            Double afterDinner = record.getAfterDinner();
            Double beforeSleep = record.getBeforeSleep();

            if(beforeBreakfast>0){
                // Cells are reset above, so a skipped or in-range value shows the default text and
                // color.
                holder.beforeBreakfastTV.setText(beforeBreakfast.toString());
                if(beforeBreakfast<4.4){
                    holder.beforeBreakfastTV.setTextColor(getResources().getColor(R.color.color_blue));
                }else if(beforeBreakfast>7.0){
                    holder.beforeBreakfastTV.setTextColor(getResources().getColor(R.color.color_red));
                }
            }

            if(afterBreakfast>0){
                // The value is printed with Double.toString, so 6 shows as "6.0" and a long
                // fraction is printed in full.
                holder.afterBreakfastTV.setText(afterBreakfast.toString());
                if(afterBreakfast<4.4){
                    holder.afterBreakfastTV.setTextColor(getResources().getColor(R.color.color_blue));
                }else if(afterBreakfast>10.0){
                    holder.afterBreakfastTV.setTextColor(getResources().getColor(R.color.color_red));
                }
            }

            if(beforeLunch>0){
                holder.beforeLunchTV.setText(beforeLunch.toString());
                if(beforeLunch<4.4){
                    holder.beforeLunchTV.setTextColor(getResources().getColor(R.color.color_blue));
                }else if(beforeLunch>10.0){
                    holder.beforeLunchTV.setTextColor(getResources().getColor(R.color.color_red));
                }
            }

            if(afterLunch>0){
                holder.afterLunchTV.setText(afterLunch.toString());
                if(afterLunch<4.4){
                    holder.afterLunchTV.setTextColor(getResources().getColor(R.color.color_blue));
                }else if(afterLunch>10.0){
                    holder.afterLunchTV.setTextColor(getResources().getColor(R.color.color_red));
                }
            }

            if(beforeDinner>0){
                holder.beforeDinnerTV.setText(beforeDinner.toString());
                if(beforeDinner<4.4){
                    holder.beforeDinnerTV.setTextColor(getResources().getColor(R.color.color_blue));
                }else if(beforeDinner>10.0){
                    holder.beforeDinnerTV.setTextColor(getResources().getColor(R.color.color_red));
                }
            }

            if(afterDinner>0){
                holder.afterDinnerTV.setText(afterDinner.toString());
                if(afterDinner<4.4){
                    holder.afterDinnerTV.setTextColor(getResources().getColor(R.color.color_blue));
                }else if(afterDinner>10.0){
                    holder.afterDinnerTV.setTextColor(getResources().getColor(R.color.color_red));
                }
            }

            if(beforeSleep>0){
                holder.beforeSleepTV.setText(beforeSleep.toString());
                if(beforeSleep<4.4){
                    holder.beforeSleepTV.setTextColor(getResources().getColor(R.color.color_blue));
                }else if(beforeSleep>10.0){
                    holder.beforeSleepTV.setTextColor(getResources().getColor(R.color.color_red));
                }
            }

            return convertView;
        }

        /**
         * Restores the text and color list stored in the holder when the row was inflated.
         */
        private void resetCell(TextView tv, ViewHolder holder) {
            tv.setText(holder.defaultText);
            tv.setTextColor(holder.defaultColors);
        }

        /**
         * Caches the row's views so recycled rows skip findViewById. It also holds the layout's
         * default cell text and colors, which resetCell uses.
         */
        private class ViewHolder {
            private TextView dateTV;
            private TextView beforeBreakfastTV;
            private TextView afterBreakfastTV;
            private TextView beforeLunchTV;
            private TextView afterLunchTV;
            private TextView beforeDinnerTV;
            private TextView afterDinnerTV;
            private TextView beforeSleepTV;
            private CharSequence defaultText;
            private ColorStateList defaultColors;
        }
    }

}
