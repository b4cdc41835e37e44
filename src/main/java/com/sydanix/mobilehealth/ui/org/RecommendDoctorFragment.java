/*
 * Shows the recommended doctors of the medical organization held by the host
 * MedicalOrgHomeActivity. onViewCreated sets up avatar options, the loading view and the list,
 * reads the organization from the activity and posts a request. DoctorResponseListener turns the
 * JSON reply into Doctor objects and installs a DoctorAdapter, or sets the loading view to a state
 * code. Tapping a row opens DoctorHomeActivity with that Doctor as the "doctor" extra, and page
 * start and end are reported to MobclickAgent in onResume and onPause.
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
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorHomeActivity;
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
 * 推荐医生
 * 
 */
public class RecommendDoctorFragment extends Fragment {
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;
	private LoadingView mLoadingView;
	private ListView mRecomendListView;
	private MedicalOrg mMedicalOrg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_recommend_doctor, container, false);
		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Avatars with no URL or a failed load fall back to the contact icon, are cached on disk
		// and are drawn through CircleDisplayer.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.mipmap.ic_contact)
		.showImageOnFail(R.mipmap.ic_contact)
		.cacheOnDisc()
		.displayer(new CircleDisplayer())
		.build();
		
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		// Tapping the loading view after a failure sends a fresh request with the same
		// organization id.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				loadRecomendDoctor();
			}
		});
		
		mRecomendListView = (ListView) view.findViewById(R.id.recomend_list);
		// As the empty view, the loading view stays visible while the list has no adapter or zero
		// rows, and the ListView hides it once a non-empty adapter is set.
		mRecomendListView.setEmptyView(mLoadingView);
		mRecomendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), DoctorHomeActivity.class);
				// The list's adapter is always a DoctorAdapter here, so the cast holds and getItem
				// returns the tapped Doctor.
				intent.putExtra("doctor", ((DoctorAdapter) parent.getAdapter()).getItem(position));
				startActivity(intent);
			}
		});
		
		// The host must be a MedicalOrgHomeActivity, or this cast throws. mMedicalOrg has to be
		// set before loadRecomendDoctor, which reads its org id.
		mMedicalOrg = ((MedicalOrgHomeActivity) getActivity()).getMedicalOrg();
		loadRecomendDoctor();
	}

	/**
	 * Each call builds a new request and listener. The reply arrives asynchronously in
	 * DoctorResponseListener, not in this method.
	 */
	private void loadRecomendDoctor() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("orgId", mMedicalOrg.getOrgId());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_ALL_RECOMMEND, param, new DoctorResponseListener()));		
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart("RecommendDoctorFragment"); 
	    
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd("RecommendDoctorFragment");
	    
	}
	
	private class DoctorResponseListener extends
			BasicResponseListener<JSONObject> {
		public void onSuccess(JSONObject response) {
			// A reply can arrive after the fragment has left its activity. getActivity is then
			// null and no adapter could be built, so the reply is dropped.
			if (getActivity() == null) {
				return;
			}
			try {
				// Only "total" decides between filling the list and the empty state. If total is 3
				// but "rows" is empty, an empty adapter is set and the loading view stays shown.
				int total = response.getInt("total");
				if (total > 0) {
					JSONArray jsonArray = response.getJSONArray("rows");
					List<Doctor> doctors = new ArrayList<Doctor>();
					for (int i = 0; i < jsonArray.length(); ++i) {
						// Every field is read with a throwing getter, so one row missing a key or
						// holding a wrong type aborts the whole loop and no list is shown.
						JSONObject obj = (JSONObject) jsonArray.get(i);
						Doctor doctor = new Doctor();
						doctor.setOrgName(obj.getString("orgName"));
						doctor.setDeptName(obj.getString("deptName"));
						doctor.setStatus(obj.getInt("status"));
						doctor.setDoctorId(obj.getString("opId"));
						doctor.setCode(obj.getString("code"));
						doctor.setName(obj.getString("name"));
						doctor.setIconUrl(obj.getString("iconUrl"));
						doctor.setTechnicalNo(obj.getString("technicalNo"));
						doctor.setTechnicalName(obj.getString("technicalName"));
						doctor.setTeachName(obj.getString("teachName"));
						doctor.setTeachNo(obj.getString("teachNo"));
						doctor.setExpert(obj.getString("expert"));
						doctor.setConsultCount(obj.getInt("consultCount"));
						doctor.setSignable(obj.getBoolean("signable"));
						doctor.setConsultable(obj.getBoolean("consultable"));
						doctor.setInfo(obj.getString("info"));
						doctor.setIm(obj.getString("im"));
						doctors.add(doctor);
					}
					
					DoctorAdapter adapter = new DoctorAdapter(getActivity(), doctors);
					mRecomendListView.setAdapter(adapter);
				} else {
					// State 1 marks a reply with no doctors, kept apart from state 2 for an
					// unparsable reply and state 3 for a request error.
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			}
		};
		
		public void onError(NetroidError error) {
			mLoadingView.setLoadingState(3);
		};
	}

	/**
	 * Wraps the parsed doctors in server order and uses the fragment's shared image loader and
	 * display options for avatars.
	 */
	private class DoctorAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private List<Doctor> items;

		public DoctorAdapter(Context context, List<Doctor> items) {
			mLayoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		public List<Doctor> getItems() {
			return this.items;
		}

		@Override
		public Doctor getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position is used.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and every view below is set on each call, so a reused row
			// keeps nothing from its last doctor.
			if (null == convertView) {
				convertView = mLayoutInflater.inflate(R.layout.item_doctor, parent, false);
			}

			Doctor doctor = getItem(position);

			ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
			mImageLoader.displayImage(doctor.getIconUrl(), iconIv, mDisplayImageOptions);
			
			TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			nameTv.setText(doctor.getName());
			TextView expertTv = (TextView) convertView.findViewById(R.id.expert_tv);
			TextView technicalTv = (TextView) convertView.findViewById(R.id.technical_tv);
			TextView teachTv = (TextView) convertView.findViewById(R.id.teach_tv);
			expertTv.setText(doctor.getExpert());
			TextView consultableTv = (TextView) convertView.findViewById(R.id.consult_enable_tv);
			// GONE removes the tag's space, so a doctor without consultation or signing shows no
			// gap.
			consultableTv.setVisibility(doctor.isConsultable()?View.VISIBLE:View.GONE);
			TextView signableTv = (TextView) convertView.findViewById(R.id.sign_enable_tv);
			signableTv.setVisibility(doctor.isSignable()?View.VISIBLE:View.GONE);
			technicalTv.setText(doctor.getTechnicalName());
			teachTv.setText(doctor.getTeachName());
			TextView consultCountTv = (TextView) convertView.findViewById(R.id.consult_count_tv);
			// The consult count is placed into the consult_count string resource through the
			// fragment's getString.
			consultCountTv.setText(getString(R.string.consult_count, doctor.getConsultCount()));
			return convertView;
		}

	}

}
