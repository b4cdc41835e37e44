/*
 * Shows the doctors recommended by one medical organisation as a list. When the view is created,
 * the MedicalOrg is read from the fragment arguments and its org id is posted to the
 * local-recommend URI through Netroid. DoctorResponseListener turns the "rows" array into Doctor
 * objects and sets a DoctorAdapter on the list. Until the list has items, the LoadingView stands
 * in as its empty view, and the listener sets its state: 1 when total is not positive, 2 on a
 * parse failure, 3 on a network error. Tapping a row opens one of two doctor pages, depending on
 * the doctor's im value.
 */
package com.sydanix.mobilehealth.ui.main;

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
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorIntroduceActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 院内推荐医生列表
 * 
 */
public class HospitalRecommendDoctorFragment extends Fragment {

	/**
	 * Argument key for a Serializable MedicalOrg. loadRecomendDoctor reads it with no null check,
	 * so creating the fragment without arguments, or without this key, throws a
	 * NullPointerException once the view is created.
	 */
	public static final String EXTRA_ORG = "org";

	public Log logger = LogFactory.getLog(getClass());

	/**
	 * Built in onViewCreated before the request is queued, so it is set by the time
	 * DoctorAdapter.getView uses it for each row.
	 */
	private DisplayImageOptions mDisplayImageOptions;
	private ImageLoader mImageLoader;

	private LoadingView mLoadingView;
	private ListView mRecomendListView;
	private String mOrgId;
	private MedicalOrg mMedicalOrg;

	public HospitalRecommendDoctorFragment() {
		super();
		// Taken once here and shared by every row that getView binds.
		mImageLoader = ImageLoader.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_recommend_doctor, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Rows whose icon URL is empty or fails to load show ic_contact, and loaded icons are
		// cached on disc.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_contact)
				.showImageOnFail(R.mipmap.ic_contact)
				.cacheOnDisc().displayer(new CircleDisplayer()).build();

		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		mRecomendListView = (ListView) view.findViewById(R.id.recomend_list);
		// With no adapter, or an empty one, the list shows the LoadingView, so the listener's
		// setLoadingState calls are what the user sees in place of rows.
		mRecomendListView.setEmptyView(mLoadingView);
		mRecomendListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Clicks can only arrive after onSuccess has set a DoctorAdapter, so this
						// cast matches the adapter in use.
						DoctorAdapter doctorAdapter = (DoctorAdapter) parent.getAdapter();
						String counsultIm = doctorAdapter.getItem(position).getIm();
						// Example: an im of "" or "x" (length 0 or 1) opens
						// DoctorIntroduceActivity, and "ab" opens DoctorHomeActivity. The two
						// pages receive the Doctor under different extra keys, "doctor" and
						// "doctorIntroduce".
						if (counsultIm.length() > 1) {
							Intent intent = new Intent(getActivity(),
									DoctorHomeActivity.class);
							intent.putExtra("doctor",
									doctorAdapter.getItem(position));
							startActivity(intent);
						}else {
							Intent intent = new Intent(getActivity(),
									DoctorIntroduceActivity.class);
							Bundle mBundle = new Bundle();  
				        	mBundle.putSerializable("doctorIntroduce",  doctorAdapter.getItem(position));
				        	 
				        	intent.putExtras(mBundle);
				        	startActivity(intent);
				        	
						}
					}
				});
		loadRecomendDoctor();
	}

	private void loadRecomendDoctor() {
		Map<String, Object> param = new HashMap<String, Object>();
		// Read on every load. A missing argument or key makes the getOrgId call below throw.
		mMedicalOrg = (MedicalOrg) getArguments().getSerializable(EXTRA_ORG);
		logger.debug("================>>>>"+mMedicalOrg);
		param.put("orgId",mMedicalOrg.getOrgId());
		
		// The request runs asynchronously, and DoctorResponseListener gets the reply later.
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_DOCTOR_LOCAL_RECOMMEND, param,
		                                                   new DoctorResponseListener()));
	}

	public void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause for the two calls to
		// pair.
		MobclickAgent.onPageStart("HospitalRecommendDoctorFragment"); //统计页面
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HospitalRecommendDoctorFragment");
	}
	
	private class DoctorResponseListener extends
			BasicResponseListener<JSONObject> {

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A missing "total" throws JSONException, which is caught below and sets state 2.
				int total = response.getInt("total");
				if (total > 0) {
					try {
						JSONArray jsonArray = response.getJSONArray("rows");
						List<Doctor> doctors = new ArrayList<Doctor>();
						// Each row must carry every key read here. getString, getInt and
						// getBoolean throw on a missing key, so one bad row stops the whole list:
						// the inner catch sets state 2 and no partial list is shown.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							Doctor doctor = new Doctor();
							doctor.setOrgName(obj.getString("orgName"));
							doctor.setDeptName(obj.getString("deptName"));
							doctor.setDoctorId(obj.getString("opId"));
							doctor.setCode(obj.getString("code"));
							doctor.setName(obj.getString("name"));
							doctor.setIconUrl(obj.getString("iconUrl"));
							doctor.setTechnicalNo(obj.getString("technicalNo"));
							doctor.setTechnicalName(obj
									.getString("technicalName"));
							doctor.setTeachName(obj.getString("teachName"));
							doctor.setTeachNo(obj.getString("teachNo"));
							doctor.setExpert(obj.getString("expert"));
							doctor.setPracticeCert(obj
									.getString("practiceCert"));
							doctor.setConsultCount(obj.getInt("consultCount"));
							doctor.setSignable(obj.getBoolean("signable"));
							doctor.setConsultable(obj.getBoolean("consultable"));
							doctor.setInfo(obj.getString("info"));
							doctor.setIm(obj.getString("im"));

							logger.debug("======" + doctor.getExpert());
							doctors.add(doctor);
						}
						// If total is positive but "rows" is empty, an empty adapter is set, and
						// the LoadingView keeps its current state.
						DoctorAdapter adapter = new DoctorAdapter(
								getActivity(), doctors);
						mRecomendListView.setAdapter(adapter);

					} catch (JSONException e) {
						e.printStackTrace();
						mLoadingView.setLoadingState(2);
					}
				} else {
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			} catch (Exception e) {
				logger.error(e);
			}
		}

		@Override
		public void onError(NetroidError error) {
			try {
				// State 3 marks a failed request, as opposed to 1 (no data) and 2 (bad data).
				mLoadingView.setLoadingState(3);
			} catch (Exception e) {
				logger.error(e);
			}
		}

	}

	/**
	 * 医生列表适配器
	 */
	private class DoctorAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private List<Doctor> items;

		public DoctorAdapter(Context context, List<Doctor> items) {
			this.mLayoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<Doctor> getItems() {
			return items;
		}

		@Override
		public Doctor getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are just list positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused. Every field below is set again on each call, so no
			// values carry over from an earlier doctor.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_doctor,
						parent, false);
			}

			Doctor doctor = getItem(position);

			ImageView iconIv = (ImageView) convertView
					.findViewById(R.id.icon_iv);
			// Each call starts a new load, so a recycled ImageView is bound to this row's URL.
			mImageLoader.displayImage(doctor.getIconUrl(), iconIv,
					mDisplayImageOptions);

			TextView nameTv = (TextView) convertView
					.findViewById(R.id.name_tv);
			nameTv.setText(doctor.getName());

			TextView expertTv = (TextView) convertView
					.findViewById(R.id.expert_tv);
			TextView technicalTv = (TextView) convertView
					.findViewById(R.id.technical_tv);
			TextView teachTv = (TextView) convertView
					.findViewById(R.id.teach_tv);
			expertTv.setText(doctor.getExpert());
			TextView consultEnableTv = (TextView) convertView
					.findViewById(R.id.consult_enable_tv);
			// The consult, sign and consult-count views are hidden on every row, so only name,
			// expertise, technical title and teaching title are shown.
			consultEnableTv.setVisibility(View.GONE);
			TextView signEnableTv = (TextView) convertView
					.findViewById(R.id.sign_enable_tv);
			signEnableTv.setVisibility(View.GONE);

			technicalTv.setText(doctor.getTechnicalName());
			teachTv.setText(doctor.getTeachName());

			TextView consultCountTv = (TextView) convertView
					.findViewById(R.id.consult_count_tv);
			consultCountTv.setVisibility(View.GONE);

			return convertView;
		}
	}
}
