/*
 * Shows the signed-in user's followed doctors in a paged, pull-to-refresh XListView and opens a
 * doctor's home screen when a row is tapped. onViewCreated builds the image options, adapter and
 * list wiring, then calls onRefresh to load the first page. onRefresh and onLoadMore both POST the
 * access key with start and limit to the same endpoint, and tag the listener with true or false so
 * JsonResponseListener knows whether to replace or append rows. The shared mStart offset carries
 * paging state between these calls: a refresh resets it to zero and each successful response
 * advances it.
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
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.circleimageview.CircleImageView;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注专家fragment.
 */
public class FocusDoctorFragment extends Fragment implements XListView.IXListViewListener {

	private static final Log logger = LogFactory.getLog(FocusHospitalFragment.class);

	/**
	 * Page size sent as the limit parameter; on refresh it is also compared with the server's
	 * total to decide whether load-more is offered.
	 */
	private static final int DEFAULT_LIMIT = 20;
	private static final int DEFAULT_START = 0;
	private static final String PARAM_LIMIT = "limit";
	private static final String PARAM_START = "start";

	private XListView mXListView;
	private LoadingView mLoadingView;

	private DisplayImageOptions mDisplayImageOptions;
	private Adapter mAdapter;
	private UserInfo mUserInfo;

	private int mLimit = DEFAULT_LIMIT;
	/**
	 * Offset of the next page to request; onRefresh resets it and each successful response
	 * advances it by the number of rows received.
	 */
	private int mStart = DEFAULT_START;

	private ImageLoader mImageLoader = ImageLoader.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.xlistview_default, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Avatars fall back to the default doctor icon when the URL is empty or loading fails, are
		// cached on disk and are drawn through CircleDisplayer.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_default_doctor)
				.showImageOnFail(R.mipmap.ic_default_doctor)
				.cacheOnDisc()
				.displayer(new CircleDisplayer())
				.build();

		mXListView = (XListView) view.findViewById(android.R.id.list);
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		// The LoadingView is the list's empty view, so it shows while the adapter has no rows and
		// displays the load states set by the response listener.
		mXListView.setEmptyView(mLoadingView);
		mXListView.setOnItemClickListener(new ChooseItemListener());

		mAdapter = new Adapter(getActivity());
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(true);
		// 3.设置adapter
		mXListView.setAdapter(mAdapter);

		// Must be set before the first onRefresh below, because every request reads the access key
		// from it.
		mUserInfo = UserInfo.getUserInfo(getActivity());

		// Tapping the loading view retries by reloading from the first page.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				onRefresh();
			};
		});
		onRefresh();
	}

	@Override
	public void onRefresh() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		// Resetting the offset means a refresh always asks for the first page, for example start 0
		// with limit 20.
		mStart = DEFAULT_START;
		params.put(PARAM_START, mStart + "");
		params.put(PARAM_LIMIT, mLimit + "");

		// The true cookie marks this response as a refresh, so onSuccess replaces the rows instead
		// of appending them.
		JsonObjectPostRequest request = new JsonObjectPostRequest(
				AppConfig.NetWork.URI_MY_FOCUS_DOCTOR,
				params,
				new JsonResponseListener(true));

		Netroid.addRequest(request);
	}

	@Override
	public void onLoadMore() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		// Sends the offset left by earlier responses, so after a 20-row first page this request
		// asks for start 20.
		params.put(PARAM_START, mStart + "");
		params.put(PARAM_LIMIT, mLimit + "");

		// The false cookie makes onSuccess append the returned rows to those already shown.
		JsonObjectPostRequest request = new JsonObjectPostRequest(
				AppConfig.NetWork.URI_MY_FOCUS_DOCTOR,
				params,
				new JsonResponseListener(false));

		Netroid.addRequest(request);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FocusDoctorFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FocusDoctorFragment");
	}

	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onFinish() {
			// Ends the XListView's refresh and load-more state once the request finishes.
			mXListView.stopAll();
		}

		@Override
		public void onError(NetroidError error) {
			// A network error only changes the loading view's state; rows already shown stay in
			// the list.
			mLoadingView.setLoadingState(3);
		}

		@Override
		public void onSuccess(JSONObject response) {
			// A missing cookie is handled the same way as a load-more.
			boolean isRefresh = false;
			if (getCookie() == null) {
				isRefresh = false;
			} else {
				isRefresh = (Boolean) getCookie();
			}

			try {
				int total = response.getInt("total");
				if (total > 0) {
					if (isRefresh) {
						// Load-more is offered only when the server reports more doctors than one
						// page holds: a total of 12 disables it, a total of 45 enables it.
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}

						JSONArray jsonArray = response.getJSONArray("rows");
						// After a refresh the offset equals the rows received, for example 20 when
						// the total is 45.
						mStart = jsonArray.length();
						List<Doctor> doctors = new ArrayList<Doctor>();
						for (int i = 0; i < jsonArray.length(); i++) {
							// getString, getInt and getBoolean throw JSONException when a field is
							// missing, which jumps to the outer catch and drops the whole page.
							JSONObject obj = (JSONObject) jsonArray.get(i);
							Doctor doctor = new Doctor();
							doctor.setDoctorId(obj.getString("opId"));
							doctor.setCode(obj.getString("code"));
							doctor.setName(obj.getString("name"));
							doctor.setIconUrl(obj.getString("iconUrl"));
							doctor.setTechnicalNo(obj.getString("technicalNo"));
							doctor.setTechnicalName(obj
									.getString("technicalName"));
							doctor.setTeachName(obj.getString("teachName"));
							doctor.setTeachNo(obj.getString("teachNo"));
							doctor.setOrgName(obj.getString("orgName"));
							doctor.setInfo(obj.getString("info"));
							doctor.setExpert(obj.getString("expert"));
							doctor.setDeptName(obj
									.getString("platfromDeptName"));
							doctor.setConsultCount(obj.getInt("consultCount"));
							doctor.setSignable(obj.getBoolean("signable"));
                            //IM
                            doctor.setIm(obj.getString("im"));
                            // Every doctor in this list is followed, so the focus flag is set to 1
                            // instead of being read from the response.
                            doctor.setIsFocus(1);
							doctor.setConsultable(obj.getBoolean("consultable"));
							doctor.setInfo(obj.getString("info"));
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
							try {
								String dateTime = obj.getString("workTime");
								// A workTime whose text is "null" is skipped, and a date that
								// fails yyyy-MM-dd parsing is ignored; in both cases the work time
								// stays unset.
								if(dateTime != null && !dateTime.equals("null")){
									long time = sdf.parse(dateTime).getTime();
									doctor.setWorkTime(time);
								}
							} catch (ParseException e) {
							}
							doctors.add(doctor);
						}
						// The adapter's own list is cleared and refilled in place, between
						// invalidate and change notifications, so the XListView rebuilds its rows
						// from the new data.
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.getItems().addAll(doctors);
						mAdapter.notifyDataSetChanged();
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// Continuing the 45-doctor example: the offset goes from 20 to 40 and
						// load-more stays on; a final 5-row page brings it to 45, which reaches
						// the total and turns load-more off.
						mStart += jsonArray.length();
						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}

						List<Doctor> doctors = new ArrayList<Doctor>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							Doctor doctor = new Doctor();
							doctor.setDoctorId(obj.getString("opId"));
							doctor.setCode(obj.getString("code"));
							doctor.setName(obj.getString("name"));
							doctor.setIconUrl(obj.getString("iconUrl"));
							doctor.setTechnicalNo(obj.getString("technicalNo"));
							doctor.setTechnicalName(obj
									.getString("technicalName"));
							doctor.setTeachName(obj.getString("teachName"));
							doctor.setTeachNo(obj.getString("teachNo"));
							doctor.setOrgName(obj.getString("orgName"));
							doctor.setInfo(obj.getString("info"));
							doctor.setExpert(obj.getString("expert"));
							doctor.setDeptName(obj
									.getString("platfromDeptName"));
							doctor.setConsultCount(obj.getInt("consultCount"));
							doctor.setSignable(obj.getBoolean("signable"));
							doctor.setIm(obj.getString("im"));
							doctor.setIsFocus(1);
							doctor.setConsultable(obj.getBoolean("consultable"));
							SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
							try {
								String dateTime = obj.getString("workTime");
								if(dateTime != null && !dateTime.equals("null")){
									long time = sdf.parse(dateTime).getTime();
									doctor.setWorkTime(time);
								}
							} catch (ParseException e) {
							}
							doctors.add(doctor);
						}

						mAdapter.notifyDataSetInvalidated();
						// Unlike the refresh branch there is no clear, so the new page is added
						// after the rows already shown.
						mAdapter.getItems().addAll(doctors);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// A zero total only has an effect on refresh, where the list is emptied and
					// the loading view is set to state 1; on load-more nothing changes.
					if (isRefresh) {
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.notifyDataSetChanged();
						mLoadingView
								.setLoadingState(1);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed or incomplete JSON sets a loading state that differs from the one set
				// on a network error, and rows already shown remain.
				mLoadingView.setLoadingState(2);
			}
		}
	}

	/**
	 * Holds the Doctor rows in a list that the response listener changes directly through
	 * getItems.
	 */
	private class Adapter extends BaseAdapter {
		
		private LayoutInflater mLayoutInflater;
		private List<Doctor> mItems;

		public Adapter(Context context) {
			this(context, new ArrayList<Doctor>());
		}

		public Adapter(Context context, List<Doctor> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		/**
		 * Creates the list only if it is null; getCount and getItem read mItems directly and rely
		 * on the constructors having set it.
		 */
		public List<Doctor> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<Doctor>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Doctor getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so it stays valid only while the list order is
			// unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_focus_doctor_list, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.iconIv = (CircleImageView) convertView
						.findViewById(R.id.icon_iv);
				viewHolder.nameTv = (TextView) convertView
						.findViewById(R.id.name_tv);
				viewHolder.technicalNametv = (TextView) convertView
						.findViewById(R.id.technicalName_tv);
				viewHolder.consultableTv = (TextView) convertView
						.findViewById(R.id.consult_enable_tv);
				viewHolder.signableTv = (TextView) convertView
						.findViewById(R.id.sign_enable_tv);
				viewHolder.teachTv = (TextView) convertView
						.findViewById(R.id.teach_tv);
				viewHolder.info = (TextView) convertView
						.findViewById(R.id.info_tv);
				viewHolder.consultCountTV = (TextView) convertView
						.findViewById(R.id.consult_count_tv);
				
				// The holder is stored under R.id.holder so that a separate R.id.data tag can
				// carry the row's Doctor.
				convertView.setTag(R.id.holder, viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			Doctor doctor = getItem(position);
			// The view is tagged again on every bind, so a recycled view always carries the doctor
			// it now shows, which is the one ChooseItemListener reads.
			convertView.setTag(R.id.data, doctor);
			mImageLoader.displayImage(doctor.getIconUrl(), viewHolder.iconIv, mDisplayImageOptions);
			viewHolder.nameTv.setText(doctor.getName());
			viewHolder.technicalNametv.setText(doctor.getTechnicalName());
			// GONE rather than INVISIBLE, so the hidden consult and sign labels take up no space
			// in the row.
			viewHolder.consultableTv.setVisibility(doctor.isConsultable() ? View.VISIBLE : View.GONE);
			viewHolder.signableTv.setVisibility(doctor.isSignable() ? View.VISIBLE : View.GONE);
			viewHolder.teachTv.setText(doctor.getTeachName());
			viewHolder.info.setText(doctor.getInfo());
			// The consult count is inserted into the R.string.consult_count format string.
			viewHolder.consultCountTV.setText(getString(R.string.consult_count, doctor.getConsultCount()));
			return convertView;
		}

		private class ViewHolder {
			private CircleImageView iconIv;
			private TextView nameTv;
			private TextView technicalNametv;
			private TextView consultableTv;
			private TextView signableTv;//是否能家庭医生签约
			private TextView teachTv;
			private TextView info;
			private TextView consultCountTV;
		}
	}
	
	/**
	 * Opens DoctorHomeActivity for the tapped doctor.
	 */
	private class ChooseItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(getActivity(), DoctorHomeActivity.class);
			// The Doctor comes from the row view's tag rather than from position, so the position
			// argument is not used; because it is passed with putExtra, Doctor must be
			// Serializable or Parcelable.
			Doctor doctor = (Doctor) view.getTag(R.id.data);
			logger.debug("view===" + view);
			logger.debug("view==tag=" + doctor);
			intent.putExtra("doctor", doctor);
			startActivity(intent);
		}
		
	}
}
