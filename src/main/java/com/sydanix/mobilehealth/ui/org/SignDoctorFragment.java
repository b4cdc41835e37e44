/*
 * Shows the signed-in user's signed doctors in a paged, pull-to-refresh list loaded from the
 * server. The paging offset lives in mStart. onRefresh resets it to zero and asks for the first
 * page, while onLoadMore asks from the current offset. Both post the user's access key to the same
 * URI and hand JsonResponseListener a Boolean cookie that says which kind of request it was.
 * onSuccess turns the returned rows into Doctor objects, then either replaces or extends the
 * adapter's list, moves mStart forward and turns load-more on or off. Each row's Doctor is stored
 * as a view tag, so the row and button click handlers can read it back.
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
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.message.MessageActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorEvaluateActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.SignDetailActivity;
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
 * Acts as the list's refresh and load-more listener, so pulling either end of the XListView calls
 * onRefresh or onLoadMore.
 */
public class SignDoctorFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Carries the debug output from the row click and the message button.
	 */
	private static final Log logger = LogFactory.getLog(FocusHospitalFragment.class);

	private XListView mXListView;
	private Adapter mAdapter;
	private LoadingView mLoadingView;

	private UserInfo mUserInfo;

	private DisplayImageOptions mDisplayImageOptions;
	private ImageLoader mImageLoader;

	/**
	 * Page size sent as the limit. After a refresh it is also the threshold for load-more: a total
	 * of 15 turns load-more off, and a total of 35 leaves it on.
	 */
	private static final int DEFAULT_LIMIT = 20;
	private static final int DEFAULT_START = 0;

	private int mLimit = DEFAULT_LIMIT;
	/**
	 * Offset of the next page. A refresh resets it to 0 and then sets it to the number of rows
	 * received, and each load-more adds the rows it receives.
	 */
	private int mStart = DEFAULT_START;

	/**
	 * Keys for the request parameters and the intent extras below.
	 */
	private static final String PARAM_START = "start";
	private static final String PARAM_LIMIT = "limit";
	private static final String SIGN_REL_ID ="signRelId";
	private static final String DOCTOR_ID ="doctorId";

	
	/**
	 * Fragments are re-created through the public no-argument constructor, so the only setup done
	 * here is taking the ImageLoader singleton.
	 */
	public SignDoctorFragment() {
		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.xlistview_default, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Shows the default doctor icon when a doctor has no icon URI or its image fails to load,
		// drawn round by CircleDisplayer and cached on disc.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_default_doctor)
				.showImageOnFail(R.mipmap.ic_default_doctor).cacheOnDisc()
				.displayer(new CircleDisplayer()).build();

		mXListView = (XListView) view.findViewById(android.R.id.list);
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		// The LoadingView stands in for the list while the adapter is empty, so the states the
		// response listener sets on it are what the user sees.
		mXListView.setEmptyView(mLoadingView);
		mXListView.setOnItemClickListener(new ChooseItemListener());

		mAdapter = new Adapter(getActivity());

		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(true);
		mXListView.setAdapter(mAdapter);

		// 初始化数据
		mUserInfo = UserInfo.getUserInfo(getActivity());

		// Tapping the failed-load view retries with a full refresh.
		mLoadingView
				.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

					@Override
					public void onClick() {
						onRefresh();
					}
				});

		// 进入自动刷新
		onRefresh();
	}

	/**
	 * Builds the first-page request and marks it as a refresh.
	 */
	@Override
	public void onRefresh() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());

		// Start and limit are sent as strings. Resetting to 0 means a refresh always reloads from
		// the first row.
		mStart = 0;
		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);

		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_MY_SIGN_DOCTOR_LIST, params, new JsonResponseListener(
						true)));
	}

	/**
	 * mStart is not moved here; onSuccess adds the number of rows actually received.
	 */
	@Override
	public void onLoadMore() {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());

		params.put(PARAM_START, "" + mStart);
		params.put(PARAM_LIMIT, "" + mLimit);

		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_MY_SIGN_DOCTOR_LIST, params, new JsonResponseListener(
						false)));
	}

	/**
	 * Page-start and page-end analytics calls are paired across resume and pause under the same
	 * page name.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("SignDoctorFragment");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SignDoctorFragment");
	}

	/**
	 * Reads the Doctor that getView stored under R.id.data and opens the doctor's home page with
	 * it as the "doctor" extra.
	 */
	private class ChooseItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(getActivity(), DoctorHomeActivity.class);

			Doctor doctor = (Doctor) view.getTag(R.id.data);
			
			logger.debug("view===" +view);
			logger.debug("view==tag=" +doctor);
			
			intent.putExtra("doctor",doctor);
			startActivity(intent);
		}

	}
	
	/**
	 * Backs the list with a mutable Doctor list that the response listener edits in place through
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
		 * Returns the live list rather than a copy, and creates it if it is null. Callers must
		 * call notifyDataSetChanged after changing it.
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
			return position;
		}

		/**
		 * Inflates a row and finds its child views only when no view is being recycled, keeping
		 * them in a ViewHolder under R.id.holder. The three button listeners are attached once per
		 * inflated row. They read the Doctor from the button's tag when clicked, so they stay
		 * correct after recycling because the tags are reset on every bind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_sign_doctor_list, parent, false);

				holder = new ViewHolder();
				holder.list_btn1 = (TextView) convertView.findViewById(R.id.list_btn1);
				holder.list_btn2 = (TextView) convertView.findViewById(R.id.list_btn2);
				holder.list_btn3 = (TextView) convertView.findViewById(R.id.list_btn3);
				holder.iconIv = (CircleImageView) convertView.findViewById(R.id.icon_iv);
				holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
				holder.orgname_tv = (TextView) convertView.findViewById(R.id.orgname_tv);
				holder.teachTv = (TextView) convertView.findViewById(R.id.teach_tv);
				holder.technicalName = (TextView) convertView.findViewById(R.id.technicalName_tv);
				holder.deptname_tv = (TextView) convertView.findViewById(R.id.deptname_tv);
			

			    // Opens the sign detail screen, passing this doctor's signRelId in a bundle.
			    holder.list_btn1.setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Doctor doctor = (Doctor) v.getTag();
						Intent intent = new Intent(v.getContext(), SignDetailActivity.class);
						Bundle bundle =new Bundle();
						   bundle.putString(SIGN_REL_ID, doctor.getSignRelId());
						   intent.putExtras(bundle);
						   startActivity(intent);
						
					}
				});
			    
			    // Gets or creates a chat thread between the user's IM address and the doctor's. It
			    // then returns to MainTabActivity with CLEAR_TOP, which finishes any activities
			    // above an existing instance, and passes MessageActivity as the action along with
			    // the thread id and the doctor's address.
			    holder.list_btn2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Doctor doctor = (Doctor) v.getTag();
						logger.debug("im===" + doctor.getIm() +",name==" + doctor.getName());
						long threadId = Threads.getOrCreateActiveThreadId(getActivity(), mUserInfo.getIm(),
								doctor.getIm(), doctor.getName());;

						Intent intent = new Intent(getActivity(), MainTabActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("action", MessageActivity.class.getName());
						intent.putExtra("thread_id", threadId);
						intent.putExtra("address", doctor.getIm());
						startActivity(intent);
						
					}
				});
			    
			    // Opens the evaluation screen for this doctor using its doctorId.
			    holder.list_btn3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Doctor doctor = (Doctor) v.getTag();
						Intent intent = new Intent(v.getContext(), DoctorEvaluateActivity.class);
						intent.putExtra(DOCTOR_ID, doctor.getDoctorId());
						startActivity(intent);
					}
				});
			    
				// The holder and the Doctor use separate tag keys, R.id.holder and R.id.data, so
				// both can live on the same row view.
				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			
			// Runs for new and recycled rows alike, so the row and its buttons always point at the
			// Doctor now shown in that position.
			Doctor doctor = getItem(position);
			convertView.setTag(R.id.data, doctor);
			holder.list_btn1.setTag(doctor);
			holder.list_btn2.setTag(doctor);
			holder.list_btn3.setTag(doctor);
			mImageLoader.displayImage(doctor.getIconUrl(), holder.iconIv,
					mDisplayImageOptions);
			holder.nameTv.setText(doctor.getName());
			holder.technicalName.setText(doctor.getTechnicalName());
			holder.orgname_tv.setText(doctor.getOrgName());
			holder.teachTv.setText(doctor.getTeachName());
			holder.deptname_tv.setText(doctor.getDeptName());
      
			
			return convertView;
		}

		private class ViewHolder {
			public TextView list_btn1;
			public TextView list_btn2;
			public TextView list_btn3;
			public CircleImageView iconIv;
			public TextView nameTv;
			public TextView orgname_tv;
			public TextView teachTv;
			public TextView technicalName;
			public TextView deptname_tv;
		}
	}
	
	/**
	 * The cookie is the Boolean passed by onRefresh (true) or onLoadMore (false).
	 */
	private class JsonResponseListener extends
			BasicResponseListener<JSONObject> {

		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onFinish() {
			// Calls stopAll on the list when a request finishes, so the list's pull state does not
			// stay active.
			mXListView.stopAll();
		}

		@Override
		public void onError(NetroidError error) {
			// A network error changes only the loading view and leaves the current rows in place.
			mLoadingView.setLoadingState(3);
		}

		@Override
		public void onSuccess(JSONObject response) {

			// A missing cookie is treated as a load-more.
			boolean isRefresh = getCookie() != null ? (Boolean) getCookie()
					: false;

			try {
					// If "total" is missing, getInt throws a JSONException, which goes to the
					// catch below.
					int total = response.getInt("total");
					
					if(total > 0){
						
						if (isRefresh) {
							if (total <= DEFAULT_LIMIT) {
								mXListView.setPullLoadEnable(false);
							} else {
								mXListView.setPullLoadEnable(true);
							}
							
							JSONArray jsonArray = response.getJSONArray("rows");
							
							// next page starts after the rows loaded by this refresh
							mStart = jsonArray.length();
				
							List<Doctor> doctors = new ArrayList<Doctor>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj = (JSONObject) jsonArray.get(i);
								Doctor doctor = new Doctor();
								doctor.setDoctorId(obj.getString("opId"));
								doctor.setCode(obj.getString("code"));
								doctor.setName(obj.getString("name"));
								doctor.setIconUrl(obj.getString("iconUrl"));
								doctor.setTechnicalNo(obj.getString("technicalNo"));
								doctor.setTechnicalName(obj.getString("technicalName"));
								doctor.setTeachName(obj.getString("teachName"));
								doctor.setTeachNo(obj.getString("teachNo"));
								doctor.setOrgName(obj.getString("orgName"));
								doctor.setExpert(obj.getString("expert"));
								doctor.setDeptName(obj.getString("platfromDeptName"));
								doctor.setConsultCount(obj.getInt("consultCount"));
								doctor.setSignable(obj.getBoolean("signable"));
								doctor.setConsultable(obj.getBoolean("consultable"));
								doctor.setSignRelId(obj.getString("signRelId"));
								doctor.setIm(obj.getString("im"));
								doctor.setInfo(obj.getString("info"));
								// A JSON null arrives from getString as the text "null" and is
								// skipped. A date that fails to parse is ignored, so workTime is
								// simply left unset.
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd");
								try {
									String str = obj.getString("workTime");
									if (str != null && !str.equals("null")) {
										long date = sdf.parse(str).getTime();
										doctor.setWorkTime(date);
									}
								} catch (ParseException e) {
								}
								
								doctors.add(doctor);
							}

							// The adapter is notified before and after its list is changed in
							// place.
							mAdapter.notifyDataSetInvalidated();
							// A refresh replaces every row with the first page.
							mAdapter.getItems().clear();
							mAdapter.getItems().addAll(doctors);
							mAdapter.notifyDataSetChanged();
						} else {
							
							JSONArray jsonArray = response.getJSONArray("rows");
							
							// For example, with mStart at 20 and 15 rows received, mStart becomes
							// 35. If total is 35, load-more is turned off.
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
								doctor.setTechnicalName(obj.getString("technicalName"));
								doctor.setTeachName(obj.getString("teachName"));
								doctor.setTeachNo(obj.getString("teachNo"));
								doctor.setOrgName(obj.getString("orgName"));
								doctor.setExpert(obj.getString("expert"));
								doctor.setDeptName(obj.getString("platfromDeptName"));
								doctor.setConsultCount(obj.getInt("consultCount"));
								doctor.setSignable(obj.getBoolean("signable"));
								doctor.setConsultable(obj.getBoolean("consultable"));
								doctor.setSignRelId(obj.getString("signRelId"));
								doctor.setIm(obj.getString("im"));
								doctor.setInfo(obj.getString("info"));
								SimpleDateFormat sdf = new SimpleDateFormat(
										"yyyy-MM-dd");
								try {
									String str = obj.getString("workTime");
									if (str != null && !str.equals("null")) {
										long date = sdf.parse(str).getTime();
										doctor.setWorkTime(date);
									}
								} catch (ParseException e) {
								}
								
								doctors.add(doctor);
							}
							mAdapter.notifyDataSetInvalidated();
							// A load-more appends the new page after the rows already shown.
							mAdapter.getItems().addAll(doctors);
							mAdapter.notifyDataSetChanged();
							
						}
						
						
					}else{
						// When total is 0 on a refresh, the list is emptied so the LoadingView
						// appears in state 1. A load-more that reports no rows changes nothing.
						if (isRefresh) {
							mAdapter.notifyDataSetInvalidated();
							mAdapter.getItems().clear();
							mAdapter.notifyDataSetChanged();

							mLoadingView.setLoadingState(1);
						}
					}
			
			} catch (JSONException e) {
				// A malformed row throws out the whole page, because the adapter is only updated
				// after the loop ends. The loading view then shows state 2.
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
				return;
			}
		}

	}
	
	
}
