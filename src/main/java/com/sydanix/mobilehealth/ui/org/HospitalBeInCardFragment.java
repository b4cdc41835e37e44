/*
 * Shows a paged list of cards for the one medical org passed in the fragment arguments, and
 * refreshes it when the detail page returns RESULT_OK. onRefresh and onLoadMore POST the same
 * accessKey, orgId, type, start and limit parameters to the card account query URI. They differ
 * only in the start offset and in the Boolean cookie handed to JsonResponseListener. On success
 * that cookie decides whether the parsed rows replace or extend the adapter's list, and mStart is
 * shared state between requests and responses. Tapping a row opens HospitalBindedCardActivity for
 * a result.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.CardInfoVO;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.health.HospitalBindedCardActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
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
 * Registered as the XListView listener, so pulling down calls onRefresh and pulling up calls
 * onLoadMore.
 */
public class HospitalBeInCardFragment extends Fragment implements XListView.IXListViewListener {

    private static final Log logger = LogFactory.getLog(HospitalBeInCardFragment.class);

    /**
     * Page size sent as limit. onSuccess compares total against this constant rather than mLimit;
     * the two are equal because mLimit is never reassigned here.
     */
    private static final int DEFAULT_LIMIT = 20;
    private static final int DEFAULT_START = 0;

    /**
     * Request code for the detail activity; onActivityResult refreshes only for this code.
     */
    private static final int REQUEST_CODE_DEFAULT = 3;
    private static final String PARAM_START = "start";
    private static final String PARAM_LIMIT = "limit";
    public static final String EXTRA_ORG = "org";

    private int mLimit = DEFAULT_LIMIT;
    /**
     * Offset of the next page. onRefresh resets it to 0 and onSuccess moves it past the rows
     * received.
     */
    private int mStart = DEFAULT_START;
    private MedicalOrg mMedicalOrg;
    private Adapter mAdapter;
    private UserInfo mUserInfo;
    private LoadingView mLoadingView;
    private XListView mXListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the android.R.id.list and android.R.id.empty views looked up in
        // onViewCreated.
        View view = inflater.inflate(R.layout.xlistview_default, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /** 接收传递过来的 Org **/
        mMedicalOrg = (MedicalOrg) getArguments().getSerializable(EXTRA_ORG);

        mXListView = (XListView) view.findViewById(android.R.id.list);
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        // The loading view stands in for the list while the adapter has no items, so its state
        // also reports errors and empty results.
        mXListView.setEmptyView(mLoadingView);
        mXListView.setOnItemClickListener(new ChooseOrgListener());

        mAdapter = new Adapter(getActivity());

        mXListView.setXListViewListener(this);
        mXListView.setPullLoadEnable(true);
        mXListView.setPullRefreshEnable(true);

        mXListView.setAdapter(mAdapter);
        // Read before the first onRefresh because every request carries the access key.
        mUserInfo = UserInfo.getUserInfo(getActivity());
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                HospitalBeInCardFragment.this.onRefresh();
            }
        });

        // First load runs last, after the adapter, listeners and user info are set, because the
        // response handler uses all of them.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        params.put("orgId", mMedicalOrg.getOrgId());
        params.put("type", 2);
        // Starting from 0 makes the response replace the list rather than extend it.
        mStart = 0;
        // start and limit go out as strings while type goes out as an int.
        params.put(PARAM_START, mStart + "");
        params.put(PARAM_LIMIT, mLimit + "");
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY
                        ,
                params, new JsonResponseListener(true)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The detail page was started with REQUEST_CODE_DEFAULT, so only its RESULT_OK reloads the
        // cards.
        if (REQUEST_CODE_DEFAULT == requestCode && resultCode == getActivity().RESULT_OK) {
            onRefresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoadMore() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        params.put("orgId", mMedicalOrg.getOrgId());
        params.put("type", 2);
        // mStart is not reset, so the request continues where the last success ended; after a
        // refresh that returned 20 rows it asks for start 20, limit 20.
        params.put(PARAM_START, mStart + "");
        params.put(PARAM_LIMIT, mLimit + "");
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY,
                params, new JsonResponseListener(false)));
    }


    // respond to item click, open the bound card page
    private class ChooseOrgListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), HospitalBindedCardActivity.class);
            // The card comes from the row's R.id.data tag, which getView sets on every bind.
            CardInfoVO card = (CardInfoVO) view.getTag(R.id.data);
            logger.debug("view===" + view);
            logger.debug("view==tag=" + card);
            // The detail activity receives the card under "reportVO" and the org under "org".
            intent.putExtra("reportVO", card);
            intent.putExtra("org", mMedicalOrg);
            // Started from the fragment so that the result comes back to this fragment's
            // onActivityResult.
            HospitalBeInCardFragment.this.startActivityForResult(intent, REQUEST_CODE_DEFAULT);

        }

    }

    /**
     * Holds the rows in a list that the response handler mutates in place through getItems before
     * notifying.
     */
    private class Adapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        private List<CardInfoVO> mItems;

        public Adapter(Context context) {
            this(context, new ArrayList<CardInfoVO>());
        }

        public Adapter(Context context, List<CardInfoVO> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Returns the live backing list, creating it if null, so clear and addAll here change what
         * the list shows.
         */
        public List<CardInfoVO> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<CardInfoVO>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public CardInfoVO getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored under R.id.holder instead of repeating
            // findViewById.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_medical_card, parent, false);
                holder = new ViewHolder();
                holder.isDefault = (ImageView) convertView.findViewById(R.id.is_default);
                holder.account = (TextView) convertView.findViewById(R.id.card_account);
                holder.owner = (TextView) convertView.findViewById(R.id.card_owner);
                holder.type = (TextView) convertView.findViewById(R.id.card_type);
                holder.hospital = (TextView) convertView.findViewById(R.id.hospital_name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }
            CardInfoVO card = (CardInfoVO) getItem(position);
            // Re-tagged on every bind because a recycled row may still carry a previous card.
            convertView.setTag(R.id.data, card);

            holder.account.setText("卡号:" + card.getAccount());
            holder.owner.setText(card.getName());
            // Every row shows the fragment's org name, not a value from the card.
            holder.hospital.setText(mMedicalOrg.getName());

            // Only the string "1" shows the default marker; a null isDefault would throw
            // NullPointerException here.
            if (card.getIsDefault().equals("1")) {
                holder.isDefault.setVisibility(View.VISIBLE);
            } else {
                holder.isDefault.setVisibility(View.GONE);
            }
            return convertView;
        }


        private class ViewHolder {

            private TextView account;
            private TextView owner;
            private TextView hospital;
            private TextView time;
            private ImageView isDefault;
            private TextView type;
        }
    }

    /**
     * The cookie is a Boolean: true for a refresh response, false for load more.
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
            // Runs after each request, whatever its outcome, and calls stopAll on the list.
            mXListView.stopAll();
        }

        @Override
        public void onError(NetroidError error) {
            // A network error puts the loading view into state 3.
            mLoadingView.setLoadingState(3);
        }

        @Override
        public void onSuccess(JSONObject response) {
            boolean isRefresh = false;
            // A null cookie is treated as load more.
            if (getCookie() != null)
                isRefresh = (Boolean) getCookie();

            try {
                // total is the server's overall count and drives whether more pages can be pulled.
                int total = response.getInt("total");
                if (total > 0) {
                    if (isRefresh) {
                        // If the first page already covers the total, pulling up is turned off.
                        // For example, total 15 disables it, while total 45 keeps it on.
                        if (total <= DEFAULT_LIMIT) {
                            mXListView.setPullLoadEnable(false);
                        } else {
                            mXListView.setPullLoadEnable(true);
                        }
                        JSONArray jsonArray = response.getJSONArray("rows");
                        // next page starts after the rows already shown
                        mStart = jsonArray.length();
                        List<CardInfoVO> orgs = new ArrayList<CardInfoVO>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            CardInfoVO card = new CardInfoVO();
                            card.setAccount(obj.getString("account"));
                            card.setChannel(obj.getInt("channel"));
                            card.setHospitalOrgId(obj.getString("hospitalOrgId"));
                            card.setInnerAccountId(obj.getString("innerAccountId"));
                            card.setIsStop(obj.getInt("isStop"));
                            card.setIsValidate(obj.getInt("isValidate"));
                            card.setMark(obj.getString("mark"));
                            card.setOpId(obj.getString("opId"));
                            card.setName(obj.getString("name"));
                            card.setPhone(obj.getString("phone"));
                            card.setPatientId(obj.getString("patientId"));
                            card.setType(obj.getInt("type"));
                            card.setIsDefault(obj.getString("isDefault"));
                            orgs.add(card);
                        }
                        // The rows are fully parsed before the adapter is touched, so a parse
                        // failure leaves the shown list unchanged.
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.getItems().clear();
                        mAdapter.getItems().addAll(orgs);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        JSONArray jsonArray = response.getJSONArray("rows");
                        // Advances the offset by the rows actually received. Continuing total 45:
                        // 20 after refresh plus 20 gives 40, which keeps load more on; the next 5
                        // make 45 ≥ 45 and disable it.
                        mStart += jsonArray.length();
                        if (mStart >= total) {
                            mXListView.setPullLoadEnable(false);
                        }
                        List<CardInfoVO> orgs = new ArrayList<CardInfoVO>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            CardInfoVO card = new CardInfoVO();
                            card.setAccount(obj.getString("account"));
                            card.setChannel(obj.getInt("channel"));
                            card.setHospitalOrgId(obj.getString("hospitalOrgId"));
                            card.setInnerAccountId(obj.getString("innerAccountId"));
                            card.setIsStop(obj.getInt("isStop"));
                            card.setIsValidate(obj.getInt("isValidate"));
                            card.setMark(obj.getString("mark"));
                            card.setOpId(obj.getString("opId"));
                            card.setPhone(obj.getString("phone"));
                            card.setName(obj.getString("name"));
                            card.setPatientId(obj.getString("patientId"));
                            card.setType(obj.getInt("type"));
                            card.setIsDefault(obj.getString("isDefault"));
                            orgs.add(card);
                        }
                        mAdapter.notifyDataSetInvalidated();
                        mAdapter.getItems().addAll(orgs);
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (isRefresh) {
                    mAdapter.notifyDataSetInvalidated();
                    mAdapter.getItems().clear();
                    mAdapter.notifyDataSetChanged();
                    mLoadingView.setLoadingState(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same page name is passed to onPageStart and onPageEnd so the analytics calls pair up
        // across resume and pause.
        MobclickAgent.onPageStart("FocusHospitalFragment"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FocusHospitalFragment");
    }

}
