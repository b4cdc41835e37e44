/*
 * Shows a doctor's duty slots for one chosen date and lets the user start a booking from a slot.
 * onAttach takes the doctor from the hosting DoctorServiceActivity. initViews wires the list, a
 * LoadingView used as the empty and retry view, and a date popup, then loads today's slots.
 * loadDutyInfo posts doctorId and ymd through Netroid, and DutyResponseListener turns the reply
 * into DutyInfo rows in a new adapter. mChooseYMD is the shared state: retries, the date label and
 * the booking screen all use it.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.DutyInfo;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出诊列表（appointment）
 */
public class DutyOrderFragment extends Fragment {

	private static final Log logger = LogFactory.getLog(DutyOrderFragment.class);

	private View mDateLL;
	private TextView mDateTv;

	private Doctor mDoctor;
	private ListView mListView;
	private LoadingView mLoadingView;
	private DutyAdapter mDutyAdapter;
	private DoctorServiceActivity mDoctorServiceActivity;
	/**
	 * Last requested date as yyyy-MM-dd. It stays null until the first load, and
	 * loadDutyInfo(String) sets it before sending, so a retry after a failure asks for the same
	 * date.
	 */
	private String mChooseYMD;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_doctor_duty_order, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a DoctorServiceActivity or this cast throws. mDoctor is read here
		// because Fragment attaches before onViewCreated, and the first load in initViews
		// dereferences it.
		mDoctorServiceActivity = (DoctorServiceActivity) activity;
		mDoctor = mDoctorServiceActivity.getDoctorInfo();
		logger.debug("doctor--->" + mDoctor);
	}

	private void initViews(View view) {
		logger.debug("initViews.doctor--->" + mDoctor);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		// The LoadingView shows whenever the list has no adapter or no rows, so it also carries
		// the loading and failure display.
		mListView.setEmptyView(mLoadingView);

		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

			@Override
			public void onClick() {
				// Retry reloads the date in mChooseYMD, or today if nothing was chosen yet.
				loadDutyInfo();
			}
		});

		// A placeholder with no items; each successful response replaces it with a new adapter.
		mDutyAdapter = new DutyAdapter(getActivity());
		mListView.setAdapter(mDutyAdapter);

		mDateLL = view.findViewById(R.id.date_ll);
		// One popup is built here and reused for every tap on the date row.
		mDateLL.setOnClickListener(new ChooseDateListener(getActivity()));

		mDateTv = (TextView) mDateLL.findViewById(R.id.date_tv);

		loadDutyInfo();
	}

	/**
	 * Updates the header to the given date and sends the duty request. ymd must be in yyyy-MM-dd
	 * form, because both the label and the placeholder rows built on an empty reply parse it that
	 * way.
	 */
	public void loadDutyInfo(String ymd) {

		mChooseYMD = ymd;

		Calendar cal = GregorianCalendar.getInstance();
		Date date = DateUtil.toDate(ymd, "yyyy-MM-dd");
		cal.setTime(date);
		// Calendar.MONTH is zero-based, so one is added to show the calendar month. For
		// "2016-03-05" it gives month=3 and day=5.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);

		String dateStr = getResources().getString(R.string.week_date, month, day);
		mDateTv.setText(dateStr);

		Map<String, Object> param = new HashMap<>();
		param.put("doctorId", mDoctor.getDoctorId());
		param.put("ymd", ymd);
		// The request is asynchronous: DutyResponseListener clears the list first, then fills it,
		// and it keeps ymd for building placeholder rows.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_DUTY, param, new DutyResponseListener(ymd)));
	}

	/**
	 * Falls back to today, e.g. "2016-03-05", and stores it so later retries and bookings use the
	 * same date.
	 */
	public void loadDutyInfo() {

		if (mChooseYMD == null) {
			Calendar cal = GregorianCalendar.getInstance();
			mChooseYMD = DateUtil.getDateStr(cal.getTime(), "yyyy-MM-dd");
		}

		loadDutyInfo(mChooseYMD);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the analytics page time covers only the visible
		// period.
		MobclickAgent.onPageStart("DutyOrderFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("DutyOrderFragment");
	}

	private class ChooseDateListener implements View.OnClickListener {

		private WeekDutyDateChooserPopupWindow mWeekDutyDateChooserPopupWindow;

		public ChooseDateListener(Context context) {
			mWeekDutyDateChooserPopupWindow = new WeekDutyDateChooserPopupWindow(context);
			mWeekDutyDateChooserPopupWindow.setOnChooseDutyDateListener(new WeekDutyDateChooserPopupWindow.OnChooseDutyDateListener() {
				@Override
				public void onChoose(String ymd) {
					loadDutyInfo(ymd);
				}
			});
		}

		@Override
		public void onClick(View view) {
			mWeekDutyDateChooserPopupWindow.showAsDropDown(view);
		}
	}

	/**
	 * Each row shows one DutyInfo: a weekday-plus-slot label, an on/off duty text and an order
	 * button whose look depends on capacity.
	 */
	private class DutyAdapter extends BaseAdapter {

		public List<DutyInfo> mItems;
		private LayoutInflater mLayoutInflater;
		private String[] WEEK_DAY, DATE_FALG;
		private long checkedDutyItemPosition = -1;

		public DutyAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = new ArrayList<>();
			// Both arrays are looked up by index in getDateFlag, day into the weekday array and
			// flag into the slot array.
			WEEK_DAY = context.getResources().getStringArray(R.array.week_day);
			DATE_FALG = context.getResources().getStringArray(R.array.date_flag);
		}

		/**
		 * Keeps a reference to the given list; the response listener builds a fresh list for each
		 * reply.
		 */
		public DutyAdapter(Context context, List<DutyInfo> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
			WEEK_DAY = context.getResources().getStringArray(R.array.week_day);
			DATE_FALG = context.getResources().getStringArray(R.array.date_flag);
		}

		public void setCheckedDutyItemPosition(long checkedDutyItemPosition) {
			this.checkedDutyItemPosition = checkedDutyItemPosition;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public DutyInfo getItem(int i) {
			return mItems.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			// The click listener is added only when a row is inflated. It reads the DutyInfo from
			// the button's tag at click time, so a recycled row books the item it currently shows.
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.item_doctor_duty, parent, false);

				Button orderBtn = (Button) view.findViewById(R.id.order_btn);
				orderBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(), OrderDoctorActivity.class);
						DutyInfo dutyInfo = (DutyInfo) view.getTag();
						intent.putExtra("doctor", mDoctor);
						intent.putExtra("duty_info", dutyInfo);
						// Passes mChooseYMD as it is at click time, the date the list was last
						// requested for.
						intent.putExtra("ymd", mChooseYMD);
						startActivity(intent);
					}
				});
			}

			TextView timeTv = (TextView) view.findViewById(R.id.time_tv);
			TextView dutyTv = (TextView) view.findViewById(R.id.duty_tv);
			Button orderBtn = (Button) view.findViewById(R.id.order_btn);

			DutyInfo dutyInfo = getItem(position);

			// Colours the button by remaining room, only when size > 0. With size 10: num 10 is
			// full, num 7 gives 7+3=10≥10 so warn, num 6 is normal.
			if (dutyInfo.getSize() > 0) {
				if (dutyInfo.getNum() >= dutyInfo.getSize()) {
					orderBtn.setBackgroundResource(R.drawable.btn_appoint_full);
				} else if (dutyInfo.getNum() + 3 >= dutyInfo.getSize()) {
					orderBtn.setBackgroundResource(R.drawable.btn_appoint_warn);
				} else {
					orderBtn.setBackgroundResource(R.drawable.btn_appoint_normal);
				}
			}

			timeTv.setText(getDateFlag(dutyInfo.getDay(), dutyInfo.getFlag()));

			dutyTv.setText(dutyInfo.isOnduty() ? R.string.on_duty : R.string.off_duty);


			// Without appointment the button is disabled with no_supply. A full slot is disabled
			// and shows num/size, e.g. "8/8". Otherwise it is enabled and shows the same count.
			if (dutyInfo.isAppointment()) {
				if (dutyInfo.isFullOrder()) {
					orderBtn.setEnabled(false);
					orderBtn.setText(getString(R.string.full_order, dutyInfo.getNum() + "/" + dutyInfo.getSize()));
				} else {
					orderBtn.setEnabled(true);
					orderBtn.setText(R.string.wether_order);
					orderBtn.setText(getString(R.string.order, dutyInfo.getNum() + "/" + dutyInfo.getSize()));
				}
			} else {
				orderBtn.setText(R.string.no_supply);
				orderBtn.setEnabled(false);
			}
			// The tag is set on every bind so the shared click listener sees this position's item.
			orderBtn.setTag(dutyInfo);

			return view;
		}

		/**
		 * Joins the weekday name and slot name; day=1, flag=0 gives WEEK_DAY[1]+DATE_FALG[0]. An
		 * index past either array's length throws ArrayIndexOutOfBoundsException.
		 */
		private String getDateFlag(int day, int flag) {
			logger.debug("day=" + day + ",flag=" + flag);
			logger.debug(WEEK_DAY + "," + DATE_FALG);
			return WEEK_DAY[day] + DATE_FALG[flag];
		}
	}

	/**
	 * 查询出全的响应
	 */
	private class DutyResponseListener extends BasicResponseListener<JSONObject> {

		/**
		 * Date of the request this listener belongs to, used only to build placeholder rows when
		 * the reply has none.
		 */
		private String mYMD;

		public DutyResponseListener(String ymd) {
			this.mYMD = ymd;
		}

		@Override
		public void onPreExecute() {
			// Dropping the adapter makes the list show the LoadingView while the request runs.
			mListView.setAdapter(null);
			// 0: loading state
			mLoadingView.setLoadingState(0);
		}

		@Override
		public void onError(NetroidError error) {
			mLoadingView.setLoadingState(3);
		}

		@Override
		public void onSuccess(JSONObject response) {
			// The fragment may be detached by the time the reply arrives; getActivity() is then
			// null and no adapter can be built.
			if (getActivity() == null) {
				return;
			}

			try {
				int total = response.getInt("total");

				if (total > 0) {
					List<DutyInfo> items = new ArrayList<>();
					JSONArray jsonArray = response.getJSONArray("rows");
					for (int i = 0; i < jsonArray.length(); i++) {
						// Every row must hold all six fields. A missing or mistyped one throws
						// JSONException, handled below, and the list keeps no adapter.
						JSONObject obj = (JSONObject) jsonArray.get(i);
						DutyInfo info = new DutyInfo();
						info.setAppointment(obj.getBoolean("appointment"));
						info.setFlag(obj.getInt("flag"));
						info.setDay(obj.getInt("day"));
						info.setSize(obj.getInt("size"));
						info.setNum(obj.getInt("num"));
						info.setOnduty(obj.getBoolean("onduty"));
						items.add(info);
					}

					mDutyAdapter = new DutyAdapter(getActivity(), items);
					mListView.setAdapter(mDutyAdapter);
				} else {
					// When total is 0 or less, three rows are made with flags 0, 1 and 2, all off
					// duty and not bookable. Date.getDay() gives 0 for Sunday to 6 for Saturday,
					// so "2016-03-05" yields day 6 for the weekday lookup.
					List<DutyInfo> items = new ArrayList<>();
					for (int i = 0; i < 3; i++) {
						DutyInfo info = new DutyInfo();
						info.setAppointment(false);
						info.setFlag(i);
						Date date = DateUtil.toDate(mYMD, "yyyy-MM-dd");
						info.setDay(date.getDay());
						info.setSize(0);
						info.setNum(0);
						info.setOnduty(false);
						items.add(info);
					}

					mDutyAdapter = new DutyAdapter(getActivity(), items);
					mListView.setAdapter(mDutyAdapter);

				}

			} catch (JSONException e) {
				e.printStackTrace();
				logger.debug(e);
			}
		}
	}
}
