/*
 * Lists two consultation options for the doctor shown by the hosting DoctorServiceActivity and
 * opens NewTopicActivity when one is tapped. onViewCreated first fills the list with "--"
 * placeholder prices. onActivityCreated then posts a price request using the host's doctor id, and
 * the response listener rebuilds the items with real prices and swaps in a new adapter. The host
 * must be a DoctorServiceActivity, because both the request and the click handler cast to it.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultFragment extends ListFragment {
    private static final Log logger = LogFactory.getLog(ConsultFragment.class);

    private ConsultAdapter mConsultAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_doctor_consult, container, false);
        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
    }

    private void initViews() {
        // The "--" placeholders stay visible if the request fails, returns success false or has a
        // malformed body.
        List<ConsultItem> items = buildConsultItems("--", "--");
        mConsultAdapter = new ConsultAdapter(items);
        setListAdapter(mConsultAdapter);

        getListView().setOnItemClickListener(new ConsultItemListener());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadConsultPrice();
    }

    private void loadConsultPrice() {
        Map<String, Object> param = new HashMap<String, Object>();
        // A host of any other type throws ClassCastException here.
        DoctorServiceActivity activity = (DoctorServiceActivity) getActivity();
        param.put("doctorId", activity.getDoctorInfo().getDoctorId());
        JsonObjectPostRequest jsonReqRequest = new JsonObjectPostRequest(AppConfig.NetWork.URI_CONSULT_PRICE, param
                , new FetchConsultResponseListener());
        // The request runs asynchronously, and its result arrives in
        // FetchConsultResponseListener.onSuccess.
        Netroid.addRequest(jsonReqRequest);
    }

    /**
     * Always returns exactly two items, online at index 0 and offline at index 1.
     * ConsultItemListener relies on that order when it picks the topic type. Each amount string is
     * substituted into the consult_price format.
     */
    private List<ConsultItem> buildConsultItems(String onlineAmount, String offlineAmount) {
        ConsultItem onLineConsultItem = new ConsultItem();
        onLineConsultItem.mIcon = R.mipmap.ic_consult_online;
        onLineConsultItem.mTitle = getString(R.string.consult_title_online);
        onLineConsultItem.mPrice = getString(R.string.consult_price, onlineAmount);
        onLineConsultItem.mDesc = getString(R.string.consult_desc_online);

        ConsultItem offLineConsultItem = new ConsultItem();
        offLineConsultItem.mIcon = R.mipmap.ic_consult_offline;
        offLineConsultItem.mTitle = getString(R.string.consult_title_offline);
        offLineConsultItem.mPrice = getString(R.string.consult_price, offlineAmount);
        offLineConsultItem.mDesc = getString(R.string.consult_desc_offline);

        List<ConsultItem> items = new ArrayList<ConsultItem>();
        items.add(onLineConsultItem);
        items.add(offLineConsultItem);

        return items;
    }

	@Override
	public void onResume() {
		super.onResume();
	    MobclickAgent.onPageStart("ConsultFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
	    MobclickAgent.onPageEnd("ConsultFragment");
	}

	private class ConsultAdapter extends BaseAdapter {
        public ConsultAdapter(List<ConsultItem> items) {
            this.items = items;
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        public List<ConsultItem> items;

        private LayoutInflater mLayoutInflater;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ConsultItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position, which the click listener reads as its id argument.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and every field is rebound below so no stale values
            // remain.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_consult, parent, false);
            }
            ConsultItem item = getItem(position);

            ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon);
            iconIv.setImageResource(item.mIcon);

            TextView titleTv = (TextView) convertView.findViewById(R.id.title_tv);
            titleTv.setText(item.mTitle);

            TextView descTv = (TextView) convertView.findViewById(R.id.desc_tv);
            descTv.setText(item.mDesc);

            TextView priceTv = (TextView) convertView.findViewById(R.id.price_tv);
            priceTv.setText(item.mPrice);

            return convertView;
        }
    }

    private class ConsultItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DoctorServiceActivity activity = (DoctorServiceActivity) ConsultFragment.this.getActivity();

            Doctor doctor = activity.getDoctorInfo();

            Intent intent = new Intent(getActivity(), NewTopicActivity.class);
            intent.putExtra("doctor", doctor);
            // topic type: 3 for the first item, 1 otherwise
            intent.putExtra("topic_type", id == 0 ? 3 : 1);
            startActivity(intent);
        }
    }

    /**
     * Row data: a drawable resource id plus the already formatted title, description and price
     * text.
     */
    private class ConsultItem {
        private int mIcon;
        private String mTitle;
        private String mDesc;
        private String mPrice;
    }

    private class FetchConsultResponseListener extends BasicResponseListener<JSONObject> {
        /**
         * Always two decimals, so an amount of 1500 becomes "15.00".
         */
        private DecimalFormat mDecimalFormat = new DecimalFormat("0.00");

        @Override
        public void onSuccess(JSONObject response) {
            // The fragment may already be detached when the response arrives. buildConsultItems
            // calls getString, which needs an attached fragment.
            if (getActivity() == null) {
                return;
            }
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    JSONObject price = response.getJSONObject("data");
                    // The amounts arrive as integers in hundredths, and getInt throws if either is
                    // missing. For example, 1999 / 100 = 19.99 and becomes "19.99", and 5 becomes
                    // "0.05".
                    int onlineAmount = price.getInt("onlineAmount");
                    int offlineAmount = price.getInt("offlineAmount");

                    double fOnlineAmount = (double) onlineAmount / 100;
                    String onlineAmountStr = mDecimalFormat.format(fOnlineAmount);

                    double fOfflineAmount = (double) offlineAmount / 100;
                    String fOfflineAmountStr = mDecimalFormat.format(fOfflineAmount);

                    List<ConsultItem> items = buildConsultItems(onlineAmountStr, fOfflineAmountStr);
                    // A fresh adapter replaces the placeholder one instead of updating its list in
                    // place.
                    mConsultAdapter = new ConsultAdapter(items);
                    setListAdapter(mConsultAdapter);
                }
            } catch (JSONException e) {

            }

        }
    }
}
