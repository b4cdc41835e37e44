/*
 * Lets a logged-in user query a hospital for report records of one category and visit kind within
 * a date range, list the hits, and add a finished record to their own report list. The two picker
 * dialogs set the integer codes reportTypeInt and reportNameInt, and submit checks the four text
 * views before posting a query whose JsonResponseListener fills MyAdapter. On a non-empty result
 * that listener copies the codes it was created with into the shown fields, so a later row click
 * sends the codes of the listed query even if the pickers changed since. A successful add returns
 * RESULT_OK and closes the activity.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.HospitalReportList;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.CardInfoVO;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a MedicalOrg and a CardInfoVO from the launching intent under PARAM_MEDICAL_ORG and
 * PARAM_CARD_INFO; both are dereferenced without null checks in submit and in the add request, so
 * both extras must be present.
 */
public class HealthAddHospitalReportActivity extends LoggedActivity implements
	    XListView.IXListViewListener {
	public static final String PARAM_MEDICAL_ORG = "org";
	public static final String PARAM_CARD_INFO = "card";
	public static final int REQUEST_CODE_SELECT_ASSAY_CATEGORY = 1;
	private TextView reportName, reportType;
	private TextView startTime, endTime;
	private Button confirmSubmitBTN;
	private MedicalOrg mMedicalOrg;
	private CardInfoVO mAuthCard;
	private MyAdapter mAdapter;
	private XListView mXListView;
	private UserInfo mUserInfo;
	private LoadingDialog mLoadingDialog;
	private String relativeId;
	private Calendar mCalendar;
	private Animation shake;
	/**
	 * Category code set by the first dialog: list positions 0, 1, 2 and 3 map to codes 2, 3, 4 and
	 * 1. It stays 0 until a category is picked, but submit cannot send until the category text is
	 * filled.
	 */
	private int reportTypeInt=0;
	/**
	 * Visit kind set by the second dialog, 0 for its first item and 1 for its second; it is sent
	 * as the "type" parameter.
	 */
	private int reportNameInt=0;
	/**
	 * Category code and visit kind of the query whose results are currently listed.
	 */
	private int shownReportTypeInt=0;
	private int shownReportNameInt=0;


	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_health_add_report_hospital);
		setTitle(R.string.health_add_examine_report);
		initView();
	}

	private void initView() {
		mUserInfo = UserInfo.getUserInfo(this);
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
		mAuthCard = (CardInfoVO) getIntent().getSerializableExtra(PARAM_CARD_INFO);
		mAdapter = new MyAdapter(this);
		relativeId = getIntent().getStringExtra("relativeId");
		mLoadingDialog = new LoadingDialog(HealthAddHospitalReportActivity.this);
		mCalendar = Calendar.getInstance();
		this.reportName = (TextView) findViewById(R.id.report_name_tv);
		this.reportType = (TextView) findViewById(R.id.report_type_tv);
		this.startTime = (TextView) findViewById(R.id.start_time);
		this.endTime = (TextView) findViewById(R.id.end_time);
		confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);
		shake= AnimationUtils.loadAnimation(this, R.anim.shake);
		confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}

		});
		reportName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] item={"胃镜报告","彩超报告","pacs报告","检验报告"};
				 new AlertDialog.Builder(HealthAddHospitalReportActivity.this).setItems(item, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							reportName.setText("胃镜报告");
							// Clearing the visit-kind text makes submit reject the form until a
							// visit kind is picked again. reportNameInt keeps its old value until
							// that new pick.
							reportType.setText("");
							reportTypeInt=2;
						}else if(which==1){
							reportName.setText("彩超报告");
							reportType.setText("");
							reportTypeInt=3;
						}else if(which==2){
							reportName.setText("pacs报告");
							reportType.setText("");
							reportTypeInt=4;
						}else if(which==3){
							reportName.setText("检验报告");
							reportType.setText("");
							reportTypeInt=1;
						}
						dialog.dismiss();
					}
				}).show();
			}
		});
		reportType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String[] item={"门诊","住院"};
				 new AlertDialog.Builder(HealthAddHospitalReportActivity.this).setItems(item, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							reportType.setText("门诊");
							reportNameInt = 0;
						}else{
							reportType.setText("住院");
							reportNameInt = 1;
						}
						dialog.dismiss();
					}
				}).show();
			}
		});
		startTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(
						HealthAddHospitalReportActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Both date pickers share mCalendar, so each pick moves it and the
								// other picker opens on the last chosen day. For example, after a
								// start date is set, the end picker opens on that same day.
								mCalendar.set(year, monthOfYear, dayOfMonth);
								startTime.setText(DateFormat.format(
										"yyy-MM-dd", mCalendar));
							}

						}, mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DATE));
				dialog.show();
			}

		});

		endTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(
						HealthAddHospitalReportActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								mCalendar.set(year, monthOfYear, dayOfMonth);
								endTime.setText(DateFormat.format(
										"yyy-MM-dd", mCalendar));
							}

						}, mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DATE));
				dialog.show();
			}

		});
		// Pull-to-refresh and load-more are off, so the list only changes when a query succeeds.
		mXListView = (XListView) findViewById(android.R.id.list);
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(false);
		mXListView.setPullRefreshEnable(false);
		mXListView.setAdapter(mAdapter);
	}

	/**
	 * Only delegates to the superclass; no result from another activity is handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void submit() {
		String reportNameText = this.reportName.getText().toString();
		String reportTypeText = this.reportType.getText().toString();
		String reportStartTime = this.startTime.getText().toString();
		String reportEndTime = this.endTime.getText().toString();
		// Fields are checked in on-screen order. Only the first empty one is shaken and reported,
		// and no request is sent.
		if (TextUtils.isEmpty(reportNameText)) {
			ToastUtil.shakeAndToast(this, reportName, "请选择报告类型");
		} else if (TextUtils.isEmpty(reportTypeText)) {
			ToastUtil.shakeAndToast(this, reportType, "请选择报告子类");
		} else if (TextUtils.isEmpty(reportStartTime)) {
			ToastUtil.shakeAndToast(this, startTime, "请选择范围开始日期");
		} else if (TextUtils.isEmpty(reportEndTime)) {
			ToastUtil.shakeAndToast(this, endTime, "请选择范围结束日期");
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			// Both codes travel as decimal strings: "type" carries the visit kind and "reportType"
			// the category code.
			params.put("type", ""+reportNameInt);
			params.put("reportType", ""+reportTypeInt);
			params.put("startTime", startTime.getText().toString());
			params.put("endTime", endTime.getText().toString());
			params.put("patientName", mAuthCard.getName());
			params.put("linkPhone", mAuthCard.getPhone());
			// Category code 1 goes to the assay endpoint and every other code to the general one.
			// onSuccess reads different id and time keys for these two response shapes.
			if (reportTypeInt == 1) {
				Netroid.addRequest(new JsonObjectPostRequest(
						AppConfig.NetWork.URI_ASK_AASAY_REPORT_FROM_HOSPITAL,
						params, new JsonResponseListener()));
			} else {
				Netroid.addRequest(new JsonObjectPostRequest(
						AppConfig.NetWork.URI_ASK_REPORT_FROM_HOSPITAL, params,
						new JsonResponseListener()));
			}
		}

	}
	/**
	 * Handles the query response: it shows the loading dialog during the request, replaces the
	 * list with the parsed rows, and toasts on an empty result or an error.
	 */
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		/**
		 * These initializers run when submit constructs the listener, so they hold the selection
		 * as it was when the request was sent.
		 */
		private final int sentReportTypeInt = reportTypeInt;
		private final int sentReportNameInt = reportNameInt;

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A missing "datas" key throws JSONException, which the catch below only prints.
				// The list and the shown codes are then left unchanged.
				JSONArray jsonArray = response.getJSONArray("datas");
				int total = jsonArray.length();
				if (total > 0) {
					List<HospitalReportList> records = new ArrayList<HospitalReportList>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						HospitalReportList record = new HospitalReportList();
						// The group label and the key choice below read the live reportTypeInt
						// field, not the copy made when the request was sent.
						if(reportTypeInt==1)
							record.setReportGroup("检验报告");
						if(reportTypeInt==2)
							record.setReportGroup("胃镜报告");
						if(reportTypeInt==3)
							record.setReportGroup("彩超报告");
						if(reportTypeInt==4)
							record.setReportGroup("pacs报告");
						record.setReportName(obj.getString("reportName"));
						record.setStatus(obj.getString("status"));
						// Assay rows take their id from "hydId" and their time from "receiveTime";
						// other rows use "reportId" and "sqTime". Both cases fill the same record
						// fields, so the add request reads them the same way.
						if (reportTypeInt == 1) {
							record.setReportOpid(obj.getString("hydId"));
							record.setReportTime(obj.getString("receiveTime"));
						}else{
							record.setReportOpid(obj.getString("reportId"));
							record.setReportTime(obj.getString("sqTime"));
						}
						records.add(record);
					}
					// The adapter's own list is cleared and refilled in place, so the adapter
					// never needs a new list reference.
					mAdapter.notifyDataSetInvalidated();
					mAdapter.getItems().clear();
					mAdapter.getItems().addAll(records);
					// Recorded only here, after a non-empty parse, so the shown codes always
					// describe the rows currently listed.
					shownReportTypeInt = sentReportTypeInt;
					shownReportNameInt = sentReportNameInt;
					mAdapter.notifyDataSetChanged();
				} else {
					// An empty array keeps the previous rows and the previous shown codes.
					ToastUtil.toast(HealthAddHospitalReportActivity.this, "未查询到本院该时段的报告记录");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// A timeout asks the user to check the network; every other error gives the generic
			// failure message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthAddHospitalReportActivity.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthAddHospitalReportActivity.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthAddHospitalReportActivity.this,
						R.string.warn_request_fail);
			}
		}
	}
	/**
	 * Handles the add-to-list response. Only a true "success" value closes the activity; false
	 * keeps the screen open with a message.
	 */
	private class AddResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				boolean result=response.getBoolean("success");
				if(result){
					ToastUtil.toast(HealthAddHospitalReportActivity.this, "报告记录已添加成功");
					// RESULT_OK is set before finish so the caller receives it.
					setResult(Activity.RESULT_OK);
					HealthAddHospitalReportActivity.this.finish();
				}else{
					ToastUtil.toast(HealthAddHospitalReportActivity.this, "该报告添加失败或已经添加");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthAddHospitalReportActivity.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthAddHospitalReportActivity.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthAddHospitalReportActivity.this,
						R.string.warn_request_fail);
			}
		}
	}
	/**
	 * Backs the result list with HospitalReportList rows; onSuccess refills it through getItems().
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private List<HospitalReportList> mItems;

		public MyAdapter(Context context) {
			this(context, new ArrayList<HospitalReportList>());
		}

		public MyAdapter(Context context, List<HospitalReportList> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		/**
		 * Creates an empty list if none is set, so callers can clear and fill it without a null
		 * check.
		 */
		public List<HospitalReportList> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<HospitalReportList>();
			}
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public HospitalReportList getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_health_report_two, parent, false);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView
						.findViewById(R.id.report_name_tv);
				holder.createTimeTV = (TextView) convertView
						.findViewById(R.id.create_time_tv);
				holder.categoryTV = (TextView) convertView
						.findViewById(R.id.category_tv);
				holder.status = (TextView) convertView
						.findViewById(R.id.status_tv);
				convertView.setTag(R.id.holder, holder);
				// The click listener is attached once per inflated row view. It reads the record
				// from the R.id.data tag at click time, and getView rebinds that tag on every
				// call, so a recycled view acts on the row it currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final HospitalReportList recordVO = (HospitalReportList) v
								.getTag(R.id.data);
						new AlertDialog.Builder(HealthAddHospitalReportActivity.this).setTitle("提示").setMessage("是否要添加该报告记录？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only status "2" sends the add request; any other status just
								// shows a message.
								if (recordVO.getStatus().equals("2")) {
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("accessKey", mUserInfo.getAccessKey());
									params.put("hospitalId", mMedicalOrg.getOrgId());
									// The shown codes are used, not the pickers' current values,
									// so the request matches the query that produced this row.
									params.put("reportType", ""+shownReportTypeInt);
									params.put("hospitalReportId",recordVO.getReportOpid());
									params.put("reportTime",recordVO.getReportTime());
									params.put("type", ""+shownReportNameInt);
									params.put("patientCard", mAuthCard.getAccount()); 
						            Netroid.addRequest(new JsonObjectPostRequest(
						                    AppConfig.NetWork.URI_ADD_REPORT_TO_LIST,
						                    params, new AddResponseListener()));
					            } else {
					                ToastUtil.toast(HealthAddHospitalReportActivity.this,
					                        "该报告明细尚未出具！请耐心等待");
					            }
							}
						}).setNegativeButton("取消", null).show();
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			HospitalReportList record = mItems.get(position);
			holder.nameTV.setText(record.getReportName());
			holder.createTimeTV.setText(record.getReportTime());
			holder.categoryTV.setText(record.getReportGroup());
			// Only "1" and "2" set the status text; any other value leaves the text as it was.
			switch (record.getStatus()) {
			case "1":
				holder.status.setText("报告未出");
				break;
			case "2":
				holder.status.setText("报告已出");
				break;
			default:
				break;
			}
			// Rebinding on every call keeps the row's click listener pointed at this position's
			// record.
			convertView.setTag(R.id.data, record);
			return convertView;
		}

		private class ViewHolder {
			private TextView nameTV;
			private TextView createTimeTV;
			private TextView categoryTV;
			private TextView status;
		}
	}

	/**
	 * Both callbacks only log, because pulling is disabled in initView.
	 */
	@Override
	public void onLoadMore() {
		logger.debug("onLoadMore...");
	}

	@Override
	public void onRefresh() {
		logger.debug("onRefresh...");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// This page name must match the one passed to onPageEnd in onPause so the analytics start
		// and end calls pair up.
		MobclickAgent.onPageStart("HealthAddReportActivity"); //统计页面
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthAddReportActivity");
	}
}
