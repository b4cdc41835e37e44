/*
 * Shows one doctor's header (photo, name, department, title) and a list of that doctor's duty
 * slots fetched from the server. onCreate reads the Doctor extra and finishes at once if it is
 * missing; otherwise initViews binds the header, wires the list to a LoadingView, and calls
 * loadDutyInfo. The request's listener moves the LoadingView through its states and, on success,
 * parses the rows into DutyInfo objects and swaps in a filled adapter. Each row's order button
 * carries its DutyInfo as a tag, so a tap opens the ordering screen with that doctor and slot.
 * Analytics page tracking is paired in onResume and onPause.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.DutyInfo;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorDutyActivity extends ActionBarActivity {
	private static final Log logger = LogFactory
			.getLog(DoctorDutyActivity.class);

	/**
	 * Intent key whose value must be a Serializable Doctor; DoctorDetailListener passes the
	 * literal "doctor" onward, which has the same value.
	 */
	public static final String EXTRA_DOCTOR = "doctor";

	private ImageView mIconIv;
	private TextView mNameTv, mDeptTv, mPositionalTitleTv;

	private Button mInfoBtn;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;

	private Doctor mDoctor;

	private ListView mListView;
	private LoadingView mLoadingView;

	private DutyAdapter mDutyAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Finishing before setContentView means initViews never runs, so every later use of
		// mDoctor can assume it is non-null.
		mDoctor = (Doctor) getIntent().getSerializableExtra(EXTRA_DOCTOR);
		if (null == mDoctor) {
			finish();
		} else {
			setTitle(R.string.title_duty_info);

			setContentView(R.layout.activity_doctor_duty);
			initViews();
		}
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Empty or failed icon URLs fall back to the launcher icon, and loaded images are drawn
		// with a corner radius of 8.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(8)).build();

		mIconIv = (ImageView) findViewById(R.id.icon);
		mImageLoader.displayImage(mDoctor.getIconUrl(), mIconIv,
				mDisplayImageOptions);

		mNameTv = (TextView) findViewById(R.id.name_tv);
		mDeptTv = (TextView) findViewById(R.id.dept_tv);
		mPositionalTitleTv = (TextView) findViewById(R.id.positional_title_tv);

		mNameTv.setText(mDoctor.getName());
		mDeptTv.setText(mDoctor.getDeptName());
		mPositionalTitleTv.setText(mDoctor.getTechnicalName());

		mInfoBtn = (Button) findViewById(R.id.info_btn);
		mInfoBtn.setOnClickListener(new DoctorDetailListener());

		mListView = (ListView) findViewById(android.R.id.list);
		// Row taps do nothing; ordering goes through each row's own button instead.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		// While the adapter has no rows, the list shows the LoadingView in their place.
		mListView.setEmptyView(mLoadingView);
		// Lets the user retry after a failure by issuing the same request again.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

			@Override
			public void onClick() {
				loadDutyInfo();
			}
		});

		// Starts with an empty adapter so the LoadingView stays visible until the response
		// arrives.
		mDutyAdapter = new DutyAdapter(this);
		mListView.setAdapter(mDutyAdapter);

		loadDutyInfo();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The action bar's up arrow simply closes this screen; returning true marks the item as
		// handled.
		case android.R.id.home: {
			finish();
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private class DoctorDetailListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DoctorDutyActivity.this,
					DoctorInfoActivity.class);
			intent.putExtra("doctor", mDoctor);
			intent.putExtra("has_focus", true);
			startActivity(intent);
		}
	}

	/**
	 * Each call, including a retry from the LoadingView, sends a fresh POST with only the doctor
	 * id, and a new listener handles the result.
	 */
	public void loadDutyInfo() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("doctorId", mDoctor.getDoctorId());

		JsonObjectPostRequest request = new JsonObjectPostRequest(
				AppConfig.NetWork.URI_DOCTOR_DUTY, param,
				new DutyResponseListener());
		Netroid.addRequest(request);
	}

	private class DutyResponseListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onPreExecute() {
			// The listener sets state 0 before sending, 3 on a network error and 1 on an empty
			// result; since the LoadingView is the list's empty view, these show only while no
			// rows are present.
			mLoadingView.setLoadingState(0);
		}

		@Override
		public void onError(NetroidError error) {
			mLoadingView.setLoadingState(3);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// Rows are parsed only when total is positive; for example, total 2 with two row
				// objects gives a two-item list. Each row must carry all five keys, or getX throws
				// and parsing stops.
				int total = response.getInt("total");
				if (total > 0) {
					List<DutyInfo> items = new ArrayList<DutyInfo>();
					JSONArray jsonArray = response.getJSONArray("rows");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						DutyInfo info = new DutyInfo();
						info.setAppointment(obj.getBoolean("appointment"));
						info.setSize(obj.getInt("size"));
						info.setNum(obj.getInt("num"));
						info.setDay(obj.getInt("day"));
						info.setOnduty(obj.getBoolean("onduty"));
						items.add(info);
					}
					// A new adapter replaces the old one rather than filling it, so the rows from
					// earlier loads are dropped.
					mDutyAdapter = new DutyAdapter(DoctorDutyActivity.this,
							items);
					mListView.setAdapter(mDutyAdapter);
				} else {
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				logger.debug(e);
			}
		}
	}

	private class DutyAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		public List<DutyInfo> mItems;

		private long checkedDutyItemPosition = -1L;

		public DutyAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = new ArrayList<DutyInfo>();
		}

		public DutyAdapter(Context context, List<DutyInfo> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		public void setCheckedDutyItemPosition(long checkedDutyItemPosition) {
			this.checkedDutyItemPosition = checkedDutyItemPosition;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public DutyInfo getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it changes if the list is rebuilt.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The click listener is attached only when a row is first inflated; recycled rows keep
			// it, which is why it reads the slot from the button's tag instead of capturing a
			// position.
			if (null == convertView) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_doctor_duty, parent, false);

				Button orderBtn = (Button) convertView.findViewById(R.id.order_btn);
				orderBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DoctorDutyActivity.this,
								OrderDoctorActivity.class);
						// the duty shown on this row is kept as the button's tag
						DutyInfo dutyInfo = (DutyInfo)v.getTag();
						intent.putExtra("doctor",mDoctor);
						 intent.putExtra("duty_info",dutyInfo);
						startActivity(intent);
					}
				});
			}

			// These views are looked up on every bind, because a recycled row may have last shown
			// a different slot.
			TextView timeTv = (TextView) convertView
					.findViewById(R.id.time_tv);
			TextView dutyTv = (TextView) convertView
					.findViewById(R.id.duty_tv);
			Button orderBtn = (Button) convertView.findViewById(R.id.order_btn);

			DutyInfo dutyInfo = getItem(position);
			dutyTv.setText(dutyInfo.isOnduty() ? R.string.on_duty
					: R.string.off_duty);
			// There are three outcomes: no appointments gives a disabled no_supply button, a full
			// slot gives a disabled button, and otherwise the button is enabled. The last two show
			// num/size, for example num 3 and size 10 give "3/10".
			if (dutyInfo.isAppointment()) {
				if (dutyInfo.isFullOrder()) {
					orderBtn.setEnabled(false);
					orderBtn.setText(getString(R.string.full_order,
							dutyInfo.getNum() + "/" + dutyInfo.getSize()));
				} else {
					orderBtn.setEnabled(true);
					orderBtn.setText(R.string.wether_order);
					orderBtn.setText(getString(R.string.order,
							dutyInfo.getNum() + "/" + dutyInfo.getSize()));
				}
			} else {
				orderBtn.setText(R.string.no_supply);
				orderBtn.setEnabled(false);
			}
			
			// The tag is reset on every bind so that a recycled button always opens the slot it
			// currently displays.
			orderBtn.setTag(dutyInfo);

			return convertView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd in onPause for the visit to be
		// counted as one page view.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("DoctorDutyActivity"); //统计页面
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("DoctorDutyActivity");
	}
}
