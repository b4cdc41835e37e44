/*
 * Shows one vaccine record passed in the intent as a Vaccine and lets the user edit or delete it.
 * The base loading activity fetches the per-dose dates by vaccineId, then onLoadFinish builds one
 * row per dose, each with a received date and a planned date. The header menu either switches the
 * screen to editing mode, with the name field, the add and remove dose buttons and the submit
 * button, or posts a delete request after the user confirms. The dose buttons change count one row
 * at a time and refuse to go above 10 or below 1. Submit sends the name, count and the non-empty
 * rows as a JSON array string. Both requests share one listener that shows a loading dialog and,
 * on success, returns RESULT_OK and closes.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Vaccine;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getLoadConfig and initView both dereference mVaccine, so onPreLoad must have set it before
 * either of them runs.
 */
public class HealthVaccineDetailActivity extends LoadingBaseActivity {
	private EditText vaccineNameET;
	private TextView vaccineCountTV;
	private ImageButton addIB;
	private ImageButton subIB;

	private LinearLayout vaccineItemsLL;
	private LoadingDialog mLoadingDialog;

	private Vaccine mVaccine;
	private Button confirmSubmitBTN;

	private LayoutInflater mLayoutInflater;
	/**
	 * One Calendar is shared by every date picker. Each picker opens at the date last picked in
	 * any row, and each pick overwrites it.
	 */
	private Calendar mCalendar;
	/**
	 * Number of dose rows. vaccineItemsLL must hold exactly count children, because removing a
	 * dose drops the child at index count after the decrement.
	 */
	private int count = 0;
	// 是否是编辑状态
	private Boolean editing = false;

	@Override
	protected LoadConfig getLoadConfig() {
		Map<String, Object> params = new HashMap<String, Object>();
		// mVaccine must already be set by onPreLoad, otherwise this line throws
		// NullPointerException.
		params.put("vaccineId", mVaccine.getVaccineId());
		LoadConfig config = new LoadConfig(
				getString(R.string.health_vaccine_detail),
				AppConfig.NetWork.URI_HEALTH_GET_VACCINE_DETAIL, params);
		return config;
	}

	@Override
	protected void onPreLoad(Bundle savedInstanceState) {
		super.onPreLoad(savedInstanceState);
		// The extra must hold a Vaccine under the key "vaccine". If it is missing, mVaccine stays
		// null and the later dereferences fail.
		mVaccine = (Vaccine) getIntent().getSerializableExtra("vaccine");
	}

	@Override
	protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject)
			throws Exception {
		// initView runs before initData because initItems needs the inflater, the row container,
		// the count view and count itself, and all of these are set there.
		setContentView(R.layout.activity_health_vaccine_detail);
		setTitle(R.string.health_vaccine_detail);
		initView();
		initData(jsonObject);
	}

	private void initData(JSONObject jsonObject) {
		try {
			// A false success flag leaves the list with no rows. A JSONException, including one
			// thrown partway through initItems, is only printed, so any rows added before it stay.
			boolean success = jsonObject.getBoolean("success");
			if (success) {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				initItems(jsonArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		mCalendar = Calendar.getInstance();

		mLoadingDialog = new LoadingDialog(this);
		vaccineItemsLL = (LinearLayout) findViewById(R.id.vaccine_items_ll);
		mLayoutInflater = LayoutInflater.from(this);

		vaccineNameET = (EditText) findViewById(R.id.vaccine_name_et);
		vaccineCountTV = (TextView) findViewById(R.id.vaccine_count_tv);

		subIB = (ImageButton) findViewById(R.id.sub_ib);
		addIB = (ImageButton) findViewById(R.id.add_ib);
		subIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upadteItems(false);
			}
		});
		addIB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				upadteItems(true);
			}
		});
		confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);
		confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

		// 显示当前数据
		count = mVaccine.getVaccineCount();
		vaccineNameET.setText(mVaccine.getVaccineName());
		// The count view first gets the finished total here. initItems later replaces that text
		// with count, which comes from the record's dose total just above.
		vaccineCountTV.setText(mVaccine.getFinishCount() + "");

		// 编辑与删除
		setOnHeaderRightClickListener(R.drawable.ic_more_items, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A new popup is built on each tap of the header icon. Edit switches to editing
				// mode once, and delete asks for confirmation first.
				PopupMenu mPopupMenu = new PopupMenu(
						HealthVaccineDetailActivity.this, view);
				mPopupMenu.inflate(R.menu.edit_item);
				mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						switch (menuItem.getItemId()) {
						case R.id.edit:
							if (editing == false) {
								transformEditable();
							}
							break;
						case R.id.delete:
							AlertDialog.Builder builder = new AlertDialog.Builder(HealthVaccineDetailActivity.this);
							builder.setMessage("是否确定要删除体检报告？")
									.setCancelable(false)
									.setPositiveButton(
											"确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													Map<String, Object> params = new HashMap<String, Object>();
													params.put("vaccineId",
															mVaccine.getVaccineId());
													// Delete shares JsonResponseListener with submit, so
													// a successful delete also ends the screen with
													// RESULT_OK.
													Netroid.addRequest(new JsonObjectPostRequest(
															AppConfig.NetWork.URI_HEALTH_DELETE_VACCINE,
															params,
															new JsonResponseListener()));
												}
											})
									.setNegativeButton(
											"取消",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// Cancelling only closes the dialog, and no request
													// is sent.
													dialog.dismiss();
												}
											});
							AlertDialog alert11 = builder.create();
							alert11.show();
							break;
						}
						return true;
					}
				});
				mPopupMenu.show();
			}
		});
	}

	// 转为编辑状态，日期可点击选择
	private void transformEditable() {
		// Only the first call has any effect. It enables the name field, shows the dose buttons
		// and the submit button, and gives each row's two date views a hint and a clickable state.
		if (editing == false) {
			vaccineNameET.setEnabled(true);
			addIB.setVisibility(View.VISIBLE);
			subIB.setVisibility(View.VISIBLE);
			confirmSubmitBTN.setVisibility(View.VISIBLE);

			// Only rows that exist at this moment are touched. Rows added later by upadteItems get
			// no hint here.
			for (int i = 0; i < vaccineItemsLL.getChildCount(); i++) {
				final View view = vaccineItemsLL.getChildAt(i);
				final TextView recordTimeTV = (TextView) view
						.findViewById(R.id.vaccine_time_tv);
				final TextView planTimeTV = (TextView) view
						.findViewById(R.id.vaccine_plan_time_tv);
				recordTimeTV.setClickable(true);
				recordTimeTV.setHint(R.string.hint_vaccine_time);
				planTimeTV.setHint(R.string.hint_vaccine_time);
				planTimeTV.setClickable(true);
			}
			editing = true;
		}
	}

	/**
	 * Builds one row per dose, up to count. Each row takes its dates from jsonArray by the same
	 * index while the array has entries, so doses only planned show their planned date too.
	 */
	private void initItems(JSONArray jsonArray) throws JSONException {
		vaccineCountTV.setText(count + "");
		int finishCount = mVaccine.getFinishCount();
		for (int i = 0; i < count; i++) {
			View view = mLayoutInflater.inflate(
					R.layout.item_vaccine_count, null);
			final TextView labelTV = (TextView) view
					.findViewById(R.id.health_record_label_tv);
			final TextView recordTimeTV = (TextView) view
					.findViewById(R.id.vaccine_time_tv);
			final TextView planTimeTV = (TextView) view
					.findViewById(R.id.vaccine_plan_time_tv);
			recordTimeTV.setClickable(false);
			planTimeTV.setClickable(false);
			// Labels are one-based, so index 0 is shown as item 1.
			labelTV.setText(getString(R.string.label_vaccine_item, (i + 1) + ""));
			// 显示该剂已有的日期（已接种日期及计划日期）
			if (i < jsonArray.length()) {
				JSONObject data = jsonArray.getJSONObject(i);
				recordTimeTV.setText(data.getString("vaccineTime"));
				planTimeTV.setText(data.getString("vaccinePlanTime"));
			}
			recordTimeTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					DatePickerDialog dialog = new DatePickerDialog(v
							.getContext(),
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
									// This writes into the shared mCalendar, so the next picker
									// opened in any row starts at this date.
									mCalendar.set(year, monthOfYear, dayOfMonth);// set the date
									recordTimeTV.setText(DateFormat
											.format("yyy-MM-dd", mCalendar));
								}
							}, mCalendar.get(Calendar.YEAR),
							mCalendar.get(Calendar.MONTH),
							mCalendar.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				}
			});
			// Same wiring as the received-date picker above, but this one fills the planned date.
			planTimeTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					DatePickerDialog dialog = new DatePickerDialog(v
							.getContext(),
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
									mCalendar.set(year, monthOfYear, dayOfMonth);// set the date
									planTimeTV.setText(DateFormat
											.format("yyy-MM-dd", mCalendar));
								}
							}, mCalendar.get(Calendar.YEAR),
							mCalendar.get(Calendar.MONTH),
							mCalendar.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				}
			});
			// Rows are appended in order, so child index i holds dose i+1. Submit relies on this
			// for sort.
			vaccineItemsLL.addView(view);
		}
	}

	/**
	 * Adds or removes one dose row at the end of the list, keeping count, the count view and the
	 * row list in step.
	 */
	private void upadteItems(boolean isAdd) {
		if (isAdd) {
			// Adding stops at 10 rows and removing stops at 1. An attempt past either limit only
			// shakes the count view and shows a toast.
			if (count < 10) {
				count++;
				vaccineCountTV.setText(count + "");
				View view = mLayoutInflater.inflate(
						R.layout.item_vaccine_count, null);
				final TextView labelTV = (TextView) view
						.findViewById(R.id.health_record_label_tv);
				final TextView recordTimeTV = (TextView) view
						.findViewById(R.id.vaccine_time_tv);
				final TextView planTimeTV = (TextView) view
						.findViewById(R.id.vaccine_plan_time_tv);
				// count is incremented first, so the new row's label matches its one-based
				// position. For example, going from 3 to 4 adds a row labelled 4 at index 3.
				labelTV.setText(getString(R.string.label_vaccine_item, count + ""));
				// Same picker wiring as in initItems, built here for the new row.
				recordTimeTV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						DatePickerDialog dialog = new DatePickerDialog(v
								.getContext(),
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view,
											int year, int monthOfYear,
											int dayOfMonth) {
										mCalendar.set(year, monthOfYear,
												dayOfMonth);
										recordTimeTV.setText(DateFormat.format(
												"yyy-MM-dd", mCalendar));
									}
								}, mCalendar.get(Calendar.YEAR),
								mCalendar.get(Calendar.MONTH),
								mCalendar.get(Calendar.DAY_OF_MONTH));
						dialog.show();
					}
				});
				planTimeTV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						DatePickerDialog dialog = new DatePickerDialog(v
								.getContext(),
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view,
											int year, int monthOfYear,
											int dayOfMonth) {
										mCalendar.set(year, monthOfYear,
												dayOfMonth);
										planTimeTV.setText(DateFormat.format(
												"yyy-MM-dd", mCalendar));
									}
								}, mCalendar.get(Calendar.YEAR),
								mCalendar.get(Calendar.MONTH),
								mCalendar.get(Calendar.DAY_OF_MONTH));
						dialog.show();
					}
				});
				vaccineItemsLL.addView(view);
			} else {
				ToastUtil.shakeAndToast(HealthVaccineDetailActivity.this,
						vaccineCountTV, "剂数不能多于10");
			}
		} else {
			if (count > 1) {
				count--;
				vaccineCountTV.setText(count + "");
				// After the decrement, count equals the index of the last row. With 4 rows, count
				// becomes 3 and child 3, the fourth row, is removed along with any dates it held.
				vaccineItemsLL.removeViewAt(count);
			} else {
				ToastUtil.shakeAndToast(HealthVaccineDetailActivity.this,
						vaccineCountTV, "剂数不能少于1");
			}
		}
	}

	private void submit() {
		String vaccineName = vaccineNameET.getText().toString();
		JSONArray vaccineJA = new JSONArray();
		String vaccineDetatilStr = null;
		// An empty name stops the submit with a shake and a toast, and nothing is sent.
		if (TextUtils.isEmpty(vaccineName)) {
			ToastUtil.shakeAndToast(this, vaccineNameET, getString(R.string.hint_vaccine_name));
		} else {
			for (int i = 0; i < vaccineItemsLL.getChildCount(); i++) {
				final View view = vaccineItemsLL.getChildAt(i);
				final TextView vaccineTimeTV = (TextView) view
						.findViewById(R.id.vaccine_time_tv);
				final TextView planTimeTV = (TextView) view
						.findViewById(R.id.vaccine_plan_time_tv);
				String vaccineTime = vaccineTimeTV.getText().toString();
				String planTime = planTimeTV.getText().toString();
				// Rows with both dates empty are left out, but sort keeps the row's child index,
				// so gaps remain. With rows 0 and 2 filled, the array holds sorts 0 and 2.
				if (!TextUtils.isEmpty(vaccineTime)
						|| !TextUtils.isEmpty(planTime)) {
					JSONObject vaccineJO = new JSONObject();
					try {
						// 排序应该是从0开始
						vaccineJO.put("sort", i);
						vaccineJO.put("vaccineTime", vaccineTime);
						vaccineJO.put("vaccinePlanTime", planTime);
						vaccineJA.put(vaccineJO);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// If no row has a date, vaccineDetatilStr stays null and goes into params as null.
			if (vaccineJA.length() > 0) {
				vaccineDetatilStr = vaccineJA.toString();
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("vaccineId", mVaccine.getVaccineId());
			params.put("vaccineName", vaccineName);
			// vaccineCount is the number of rows, not the number of filled rows sent.
			params.put("vaccineCount", count);
			params.put("vaccineDetailStr", vaccineDetatilStr);
			Netroid.addRequest(new JsonObjectPostRequest(
					AppConfig.NetWork.URI_HEALTH_UPDATE_VACCINE, params,
					new JsonResponseListener()));
		}
	}

	/**
	 * Handles both the update and the delete request. onPreExecute and onFinish bracket each call
	 * with the loading dialog.
	 */
	private class JsonResponseListener extends
			BasicResponseListener<JSONObject> {
		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			// Checks isShowing so a dialog that is already gone is not dismissed again.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				try {
					boolean success = response.getBoolean("success");
					// Only a success flag of true closes the screen with RESULT_OK for the caller.
					// A missing flag throws, is printed, and leaves the screen open.
					if (success) {
						ToastUtil.toast(HealthVaccineDetailActivity.this, R.string.success_process);
						setResult(RESULT_OK);
						finish();
					} else {
						ToastUtil.toast(HealthVaccineDetailActivity.this, R.string.fail_process);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} finally {
			}
			// The response is logged after the outcome is handled, even when finish has already
			// been called.
			HealthVaccineDetailActivity.this.logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			HealthVaccineDetailActivity.this.logger.debug("error==" + error);
			// A timeout asks the user to check the network. Server errors and every other error
			// show the same request-failed text.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthVaccineDetailActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthVaccineDetailActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthVaccineDetailActivity.this, R.string.warn_request_fail);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This page name must match the one passed to onPageEnd in onPause so Umeng pairs the
		// start and end of each visit.
		MobclickAgent.onPageStart("HealthVaccineDetailActivity"); // 统计页面
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthVaccineDetailActivity");
	}
}
