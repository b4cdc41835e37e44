/*
 * Shows the user's follow-up visit records as a list that loads itself once its view exists.
 * onViewCreated sets up the image options and makes a LoadingView the list's empty view, then
 * posts the user's access key and org account. DoctorResponseListener turns the JSON rows into
 * VisitInfo objects and keeps those whose status is 2 to 6. It hands them to DoctorAdapter, or
 * sets a loading state when there is nothing to show or the call fails. Each row opens
 * DoctorVisitResultMenu and its evaluate button opens DoctorVisitConsultActivity, both given the
 * same visit extras in a Bundle.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.VisitInfo;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorVisitResultFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final Log logger = LogFactory.getLog(DoctorVisitResultFragment.class);
	private static final String CATEGORY = "category";
	private static final String SIGN_REL_ID = "signRelId";
	private ListView mRecomendListView;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;
	private UserInfo mUserInfo;
	private LoadingView mLoadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.frag_doctor_report, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheOnDisc().displayer(new CircleDisplayer()).build();
		// The LoadingView with the platform empty id becomes the list's empty view, so it stays on
		// screen while there is no adapter or an empty one, and it shows the loading states set by
		// the listener below.
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		mRecomendListView = (ListView) view.findViewById(R.id.recomend_list);
		mRecomendListView.setEmptyView(mLoadingView);
		// mUserInfo must be read before loadRecomendDoctor runs, because the request parameters
		// come from its access key and org.
		mUserInfo = UserInfo.getUserInfo(getActivity());
		loadRecomendDoctor();
	}

	private void loadRecomendDoctor() {
		Map<String, Object> param = new HashMap<>();
		param.put("accessKey", mUserInfo.getAccessKey());
		param.put("orgAccount", mUserInfo.getOrg());
		// The request is queued on Netroid and its result comes back through
		// DoctorResponseListener; nothing here retries on failure.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_FOLLOW_APPLY, param,
				new DoctorResponseListener()));
	}

	private class DoctorResponseListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onError(NetroidError error) {
			// On a network failure the list keeps its empty view, switched to state 3.
			mLoadingView.setLoadingState(3);
		}

		public void onSuccess(JSONObject response) {
			try {
				// If total is missing, getInt throws JSONException, which lands in the catch below
				// and sets state 2.
				int total = response.getInt("total");
				if (total > 0) {
					JSONArray jsonArray = response.getJSONArray("rows");
					List<VisitInfo> visits = new ArrayList<>();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					// Rows keep server order. For example, rows with statuses 0, 4 and 6 give a
					// list of two visits, the 4 and then the 6. A missing field in any row throws,
					// and the whole response is dropped, not just that row.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						VisitInfo visit = new VisitInfo();
						visit.setDoctorName(obj.getString("name"));
						visit.setDateTime(obj.getString("plan_time"));
						visit.setDoctorPhone(obj.getString("phone"));
						visit.setPlace(obj.getString("place"));
						visit.setPlanType(obj.getString("planType"));
						visit.setPlanTitle(obj.getString("planTitle"));
						visit.setDoctorId(obj.getString("doctorId"));
						visit.setDoctorAdvice(obj.getString("rejectRemark"));
						visit.setPlanId(obj.getString("opId"));
						visit.setOrgName(obj.getString("orgName"));
						visit.setDoctorImg(obj.getString("iconUrl"));
						visit.setStatus(obj.getInt("status"));
						if (obj.getInt("status") == 2 || obj.getInt("status") == 3 || obj.getInt("status") == 4
								|| obj.getInt("status") == 5 || obj.getInt("status") == 6) {
							visits.add(visit);
						}
					}
					// The reply can arrive after the fragment has left its activity; with no
					// activity there is no Context for the adapter, so the list is left as it was.
					if (getActivity() == null) {
						return;
					}
					DoctorAdapter adapter = new DoctorAdapter(getActivity(), visits);
					mRecomendListView.setAdapter(adapter);
					// An empty filtered list keeps the empty view up and sets it to state 1, the
					// same state used when total is zero.
					if (visits.size() > 0) {
						mRecomendListView.setAdapter(adapter);
					} else {
						mLoadingView.setLoadingState(1);
					}
				} else {
					mLoadingView.setLoadingState(1);
				}

			} catch (JSONException e) {
				// A non-object row or a missing field ends here, so a parse failure shows state 2,
				// apart from no data (1) and network failure (3).
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			}
		}
	}

	/**
	 * Binds VisitInfo rows to the activity_doctor_result_list layout using a view holder; item ids
	 * are simply the row positions.
	 */
	private class DoctorAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private List<VisitInfo> items;

		public DoctorAdapter(Context context, List<VisitInfo> items) {
			this.mLayoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<VisitInfo> getItems() {
			return items;
		}

		@Override
		public VisitInfo getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// The first use of a row view inflates it and caches its child views in a ViewHolder
			// kept as the view's tag; recycled views reuse that holder instead of looking the
			// views up again.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.activity_doctor_result_list, parent, false);
				holder = new ViewHolder();

				holder.evaluate = (TextView) convertView.findViewById(R.id.evaluate_btn);
				holder.orgname = (TextView) convertView.findViewById(R.id.hospital_tv);
				holder.title = (TextView) convertView.findViewById(R.id.sign_title_tv);
				holder.doctorname = (TextView) convertView.findViewById(R.id.doctor_tv);
				holder.datetimeday = (TextView) convertView.findViewById(R.id.visit_time_tv);
				holder.status = (TextView) convertView.findViewById(R.id.status_tv);
				holder.itemInfo = convertView.findViewById(R.id.item_info_view);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final VisitInfo visit = getItem(position);
			// The visit is stored in the tags of the row area and the evaluate button so the click
			// handlers read the item currently bound to a recycled view, not one from when the
			// view was first made.
			holder.itemInfo.setTag(visit);
			holder.evaluate.setTag(visit);
			final int posi = position;
			holder.orgname.setText(visit.getOrgName());
			holder.doctorname.setText(visit.getDoctorName());
			holder.datetimeday.setText(visit.getDateTime());
			holder.title.setText(visit.getPlanTitle());
			// Status picks the label and the state of the evaluate button: statuses 2, 3, 5 and 6
			// grey it out and hide it, while 4 enables it and makes it visible again, which
			// matters because a recycled view may come from a hidden row.
			if (visit.getStatus() == 0) {
				holder.status.setText("待确认");
			} else if (visit.getStatus() == 1) {
				holder.status.setText("待随访");
				holder.status.setTextColor(Color.rgb(0, 255, 0));
			} else if (visit.getStatus() == 2) {
				holder.status.setText("已取消");
				holder.status.setTextColor(Color.rgb(105, 105, 105));

				holder.evaluate.setEnabled(false);
				holder.evaluate.setTextColor(Color.rgb(105, 105, 105));
				holder.evaluate.setVisibility(View.GONE);
			} else if (visit.getStatus() == 3) {
				holder.status.setText("待录入");
				holder.status.setTextColor(Color.rgb(105, 105, 105));

				holder.evaluate.setEnabled(false);
				holder.evaluate.setTextColor(Color.rgb(105, 105, 105));
				holder.evaluate.setVisibility(View.GONE);
			} else if (visit.getStatus() == 4) {
				holder.status.setText("待评价");
				holder.evaluate.setEnabled(true);
				// a recycled row may have hidden the button
				holder.evaluate.setVisibility(View.VISIBLE);
			} else if (visit.getStatus() == 5) {
				holder.status.setText("已评价");
				holder.status.setTextColor(Color.rgb(105, 105, 105));

				holder.evaluate.setEnabled(false);
				holder.evaluate.setTextColor(Color.rgb(105, 105, 105));
				holder.evaluate.setVisibility(View.GONE);
			} else if (visit.getStatus() == 6) {
				holder.status.setText("已过期");
				holder.status.setTextColor(Color.rgb(105, 105, 105));

				holder.evaluate.setEnabled(false);
				holder.evaluate.setTextColor(Color.rgb(105, 105, 105));
				holder.evaluate.setVisibility(View.GONE);
			}
			// A new listener replaces the old one on every bind; posi carries this bind's position
			// into the extras.
			holder.itemInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VisitInfo visit = (VisitInfo) v.getTag();
					Intent intent = new Intent(v.getContext(), DoctorVisitResultMenu.class);
					Bundle bundle = new Bundle();
					bundle.putString("doctorImg", visit.getDoctorImg());
					bundle.putString("doctorname", visit.getDoctorName());
					bundle.putString("datetimeday", visit.getDateTime());
					bundle.putString("orgName", visit.getOrgName());
					bundle.putString("planId", visit.getPlanId());
					bundle.putString("place", visit.getPlace());
					// Status is sent as a string, which is why DoctorVisitResultMenu compares it
					// with "2", "3" and so on.
					bundle.putString("status", visit.getStatus() + "");
					bundle.putString("doctorphoe", visit.getDoctorPhone());
					bundle.putString("doctorAdvice", visit.getDoctorAdvice());
					bundle.putString("planTitle", visit.getPlanTitle());
					bundle.putString("planType", visit.getPlanType());
					bundle.putInt("position", posi);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			// Same extras as the row click, but this one opens DoctorVisitConsultActivity.
			holder.evaluate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					VisitInfo visit = (VisitInfo) v.getTag();
					Intent intent = new Intent(v.getContext(), DoctorVisitConsultActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("doctorImg", visit.getDoctorImg());
					bundle.putString("doctorname", visit.getDoctorName());
					bundle.putString("datetimeday", visit.getDateTime());
					bundle.putString("orgName", visit.getOrgName());
					bundle.putString("planId", visit.getPlanId());
					bundle.putString("place", visit.getPlace());
					bundle.putString("status", visit.getStatus() + "");
					bundle.putString("doctorphoe", visit.getDoctorPhone());
					bundle.putString("doctorAdvice", visit.getDoctorAdvice());
					bundle.putString("planTitle", visit.getPlanTitle());
					bundle.putString("planType", visit.getPlanType());
					bundle.putInt("position", posi);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public TextView id;
			public TextView title;
			public TextView doctorname;
			public TextView datetimeday;
			public TextView orgname;
			public ImageView doctorImage;
			public TextView status;
			public TextView evaluate;
			public View itemInfo;
			public int position;
		}
	}

	public void onResume() {
		super.onResume();
		// Page start and end calls are paired across onResume and onPause so the analytics SDK can
		// time this page; they must stay balanced.
		MobclickAgent.onPageStart("DoctorVisitResultFragment"); // 统计页面
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DoctorVisitResultFragment");
	}

}
