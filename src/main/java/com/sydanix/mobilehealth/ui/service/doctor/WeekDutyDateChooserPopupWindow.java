package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Drop-down list of the seven days of the duty roster, today first ("3月5日 周六"). A tap reports
 * the day as "yyyy-MM-dd" through OnChooseDutyDateListener and closes the list; a tap on the
 * shaded area around it only closes it.
 */
public class WeekDutyDateChooserPopupWindow extends PopupWindow {

	private static final int DAY_COUNT = 7;

	public interface OnChooseDutyDateListener {
		void onChoose(String ymd);
	}

	private Context mContext;
	private ListView mDateListView;
	private String[] mWeekDays;
	/**
	 * mYmds is filled in step with the labels, so a list position is the same index in mYmds.
	 */
	private List<String> mYmds = new ArrayList<String>();
	private OnChooseDutyDateListener mOnChooseDutyDateListener;

	public WeekDutyDateChooserPopupWindow(Context context) {
		super(context);
		mContext = context;
		mWeekDays = context.getResources().getStringArray(R.array.week_day);

		View view = LayoutInflater.from(context).inflate(R.layout.pop_win_week_duty_date, null);
		mDateListView = (ListView) view.findViewById(R.id.date_lv);
		mDateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The popup closes first and the choice is reported after it.
				dismiss();
				if (mOnChooseDutyDateListener != null) {
					mOnChooseDutyDateListener.onChoose(mYmds.get(position));
				}
			}
		});
		view.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// The full-screen size lets the shaded overlay cover the screen and catch taps around the
		// list.
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setTouchable(true);
		// Taps around the list reach the overlay view, which closes the popup.
		setOutsideTouchable(false);
		// A background is needed for the back key to close the popup.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setOnChooseDutyDateListener(OnChooseDutyDateListener onChooseDutyDateListener) {
		mOnChooseDutyDateListener = onChooseDutyDateListener;
	}

	/**
	 * The days are counted from the day the list is opened, so they stay right across midnight.
	 */
	@Override
	public void showAsDropDown(View anchor) {
		List<String> labels = new ArrayList<String>();
		// The list is rebuilt on every opening, and the previous dates are dropped.
		mYmds.clear();
		Calendar cal = GregorianCalendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1 in the label. For example, opened on 3月5日 周六,
		// the list runs from 3-05 to 3-11.
		for (int i = 0; i < DAY_COUNT; i++) {
			mYmds.add(DateUtil.getDateStr(cal.getTime(), "yyyy-MM-dd"));
			// DAY_OF_WEEK runs 1 (Sunday) to 7; week_day starts with Sunday.
			labels.add(mContext.getString(R.string.week_date_item, cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DAY_OF_MONTH), mWeekDays[cal.get(Calendar.DAY_OF_WEEK) - 1]));
			// Adding to DAY_OF_MONTH rolls over months and years, so 1月31日 is followed by 2月1日.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		mDateListView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_week_duty_date,
				R.id.week_date_tv, labels));
		super.showAsDropDown(anchor);
	}
}
