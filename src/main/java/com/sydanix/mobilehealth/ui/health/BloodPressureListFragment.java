/*
 * Loads one person's blood pressure records from the server and lists them, one row per record
 * with the date and both readings coloured by range. initView makes a LoadingView the list's empty
 * view, and onRefresh posts the request. The inner listener turns the reply's "data" array into
 * NcdsRecord objects and installs a fresh MyAdapter. When the reply has no rows, reports failure,
 * cannot be parsed or errors, the listener instead switches the LoadingView to a different loading
 * state. Tapping the LoadingView's load-fail action calls onRefresh again.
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

public class BloodPressureListFragment extends Fragment {

	private static final Log logger = LogFactory.getLog(HealthReportPageFragment.class);

	private ListView mListView;
	private LoadingView mLoadingView;

	private UserInfo mUserInfo;
	private String relativeId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_blood_pressure_list, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initView(view);
		// 加入网络请求
		onRefresh();
	}

	private void initView(View view) {
		// getArguments() must be non-null; an absent "relativeId" gives null, which onRefresh
		// treats as the user's own records.
		relativeId = getArguments().getString("relativeId");

		mUserInfo = UserInfo.getUserInfo(getActivity());

		mListView = (ListView) view.findViewById(R.id.list);
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		// A ListView shows its empty view in place of the rows while its adapter is null or empty,
		// so the loading states set below are seen only when there are no rows.
		mListView.setEmptyView(mLoadingView);

		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

			@Override
			public void onClick() {
				onRefresh();
			}
		});
	}

	/**
	 * Public and also called from the LoadingView retry click; it re-reads UserInfo on each call
	 * instead of reusing the value from initView.
	 */
	public void onRefresh() {
		logger.debug("onRefresh...");
		mUserInfo = UserInfo.getUserInfo(getActivity());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("refCusId", TextUtils.isEmpty(relativeId) ? mUserInfo.getCustomerId() : relativeId);
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_NCDS_BLOOD_PRESSURE_LIST, params, new JsonResponseListener()));
	}

	/**
	 * Shows exactly the list it is given; each successful refresh builds a new adapter rather than
	 * changing the items of the old one.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private List<NcdsRecord> mItems;

		public MyAdapter(Context context, List<NcdsRecord> items) {
			this.mLayoutInflater = LayoutInflater.from(context);
			this.mItems = items;
		}

		/**
		 * Replaces a null list with an empty one, so this method never returns null.
		 */
		public List<NcdsRecord> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<NcdsRecord>();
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A new row is inflated and its views cached in a ViewHolder under the R.id.holder
			// tag; a recycled row takes that holder back instead of searching its views again.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_blood_pressure_list, parent, false);

				holder = new ViewHolder();
				holder.dateTV = (TextView) convertView.findViewById(R.id.date_tv);
				holder.systolicPressureTV = (TextView) convertView.findViewById(R.id.systolic_pressure_tv);
				holder.diastolicPressureTV = (TextView) convertView.findViewById(R.id.diastolic_pressure_tv);
				// Stores the layout's original text colours at inflation, because a recycled row
				// may still carry red or blue from an earlier record and in-range values must be
				// reset to these.
				holder.systolicDefaultColors = holder.systolicPressureTV.getTextColors();
				holder.diastolicDefaultColors = holder.diastolicPressureTV.getTextColors();

				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}

			NcdsRecord record = mItems.get(position);
			holder.dateTV.setText(record.getRecordTime());
			
			Integer systolicPressure = record.getSystolicPressure();
			Integer diastolicPressure = record.getDiastolicPressure();
			
			// A reading of zero or below is skipped, so the TextView keeps whatever text and
			// colour it already had.
			if (systolicPressure > 0) {
				holder.systolicPressureTV.setText(systolicPressure.toString());
				// Below 90 shows blue, above 140 red; 90 to 140 inclusive shows the layout's
				// own colour.
				if (systolicPressure < 90) {
					holder.systolicPressureTV.setTextColor(getResources().getColor(R.color.color_blue));
				} else if (systolicPressure > 140) {
					holder.systolicPressureTV.setTextColor(getResources().getColor(R.color.color_red));
				} else {
					holder.systolicPressureTV.setTextColor(holder.systolicDefaultColors);
				}
			}
			
			if (diastolicPressure > 0) {
				holder.diastolicPressureTV.setText(diastolicPressure.toString());
				// Below 60 shows blue, above 90 red; 60 to 90 inclusive shows the layout's own colour.
				if (diastolicPressure < 60) {
					holder.diastolicPressureTV.setTextColor(getResources().getColor(R.color.color_blue));
				} else if (diastolicPressure > 90) {
					holder.diastolicPressureTV.setTextColor(getResources().getColor(R.color.color_red));
				} else {
					holder.diastolicPressureTV.setTextColor(holder.diastolicDefaultColors);
				}
			}
			
			return convertView;
		}

		private class ViewHolder {
			private TextView dateTV;
			private TextView systolicPressureTV;
			private TextView diastolicPressureTV;
			private ColorStateList systolicDefaultColors;
			private ColorStateList diastolicDefaultColors;
		}
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onSuccess(JSONObject response) {
			// The reply can arrive after the fragment is detached, when getActivity() is null;
			// returning here avoids building an adapter without a Context.
			if (getActivity() == null) {
				return;
			}
			try {
				boolean success = response.getBoolean("success");
				if (success) {
					JSONArray jsonArray = response.getJSONArray("data");

					List<NcdsRecord> records = new ArrayList<NcdsRecord>();
					// Every element must be an object with recordTime, systolicPressure and
					// diastolicPressure; one bad element throws and discards the whole batch in
					// the catch below.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject data = (JSONObject) jsonArray.get(i);
						NcdsRecord record = new NcdsRecord();
						record.setRecordTime(data.getString("recordTime"));
						record.setSystolicPressure(data.getInt("systolicPressure"));
						record.setDiastolicPressure(data.getInt("diastolicPressure"));
						records.add(record);
					}
					MyAdapter adapter = new MyAdapter(getActivity(), records);
					mListView.setAdapter(adapter);
					// Only the empty case sets a state here; once rows exist the list replaces the
					// empty view.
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
			// Every network error, whatever its type, sets the same state.
			mLoadingView.setLoadingState(3);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The same page name is used in onResume and onPause so the analytics start and end calls
		// pair up.
		MobclickAgent.onPageStart("BloodPressureListFragment");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BloodPressureListFragment");
	}

}
