/*
 * Shows one hospital's report list for a patient card and lets the user switch cards or add a
 * report through card-picker dialogs. Startup runs initView, whose card query finds the default
 * card and then always calls onRefresh. onRefresh reloads the first page and onLoadMore appends
 * the next one, both through JsonResponseListener, which tracks the offset in mStart. Both dialogs
 * re-run the card query into a fresh list, repointing the shared mListView and mLoadingView.
 * Picking a card sets mPatientCard and reloads the reports. The add path also opens the add-report
 * screen, and a RESULT_OK from it triggers another reload.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthPageActivity extends BaseActivity implements XListView.IXListViewListener {

	/**
	 * Read once in initView; its access key decides the logged-in title state and is sent with
	 * every request.
	 */
	private UserInfo mUserInfo;
	private XListView mXListView;
	private LoadingDialog mLoadingDialog;
	/**
	 * Filled from the PARAM_MEDICAL_ORG extra; every request calls getOrgId on it, so the activity
	 * must be started with that extra or defaultCheck throws during initView.
	 */
	private MedicalOrg mMedicalOrg;
	/**
	 * The list inside the most recently opened card dialog; each dialog open replaces it, and
	 * CardResponseListener sets its adapter when the card query succeeds.
	 */
	private ListView mListView;
	private MyAdapter mAdapter;
	/**
	 * The most recently shown card dialog; item clicks in either dialog dismiss whatever this
	 * points to.
	 */
	private AlertDialog mAlertDialog;
	private LoadingView mLoadingView;
	private ImageView titleIV;
	private TextView mTitleTv;
	//添加默认卡的卡号
	private String mPatientCard;

	/**
	 * Holds the cards from the last successful card query; it starts empty and is replaced, not
	 * refilled, on each success, and both dialogs' item clicks map positions through it.
	 */
	private TitleAdapter mTitleAdapter;
	private LinearLayout titleLL;
	private ImageView mBack;
	private ImageButton mAdd;
	private View.OnClickListener titleClickListener;
	/**
	 * Used both for the add-report screen and for the report detail screens; a RESULT_OK from any
	 * of them reloads the first page.
	 */
	public final static int REQUEST_CODE_REFRESH = 1;
	/**
	 * Extra key under which a clicked HospitalReportList is handed to the detail screens.
	 */
	public final static String REPORT_VO = "reportVO";
	/**
	 * Callers must put the MedicalOrg under this key; AddReport passes it on under the same
	 * literal "org".
	 */
	public static final String PARAM_MEDICAL_ORG = "org";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_hospital_health_page);
		initView();
	}

	/**
	 * Order matters: adapters and mMedicalOrg exist before any listener can fire, the empty view
	 * is attached before data arrives, and defaultCheck runs last because its response writes
	 * mTitleTv and calls onRefresh on mXListView.
	 */
	private void initView() {
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		mAdapter = new MyAdapter(this);
		mTitleAdapter = new TitleAdapter(this);
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
		mBack = (ImageView) findViewById(R.id.back_iv);
		mBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mAdd = (ImageButton)findViewById(R.id.info_ib);
		mAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A fresh content view is inflated on each tap, so each dialog gets its own list
				// and loading view.
				View content2 = getLayoutInflater().inflate(R.layout.listview_default, null);
				// AddReport wires the list and sends the card query before the dialog is shown;
				// the response lands in this content through mListView and mLoadingView.
				AddReport(content2);			
				AlertDialog.Builder builder = new AlertDialog.Builder(HealthPageActivity.this);
				builder.setTitle("选择卡号");
				builder.setView(content2);
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				// Kept so the item click listener can dismiss this dialog after a pick.
				mAlertDialog = builder.show();				
			}
		});
		mTitleTv = (TextView) findViewById(R.id.title_tv);
		titleLL = (LinearLayout) findViewById(R.id.title_ll);
		titleIV = (ImageView) findViewById(R.id.title_iv);
		
		// While no card dialog has been opened, mLoadingView is the report list's empty view.
		// Opening a dialog repoints it to that dialog's view, and card responses then update that
		// one. Report responses always update the list's own empty view.
		mXListView = (XListView) findViewById(android.R.id.list);

		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				// This retry reloads the report list, not the card list.
				onRefresh();
			}
		});
		// Load-more starts enabled and pull-to-refresh stays off; JsonResponseListener turns
		// load-more on or off from the server's total.
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(false);
		mXListView.setXListViewListener(this);
		mXListView.setAdapter(mAdapter);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		mXListView.setEmptyView(mLoadingView);
		// The title placeholder is set here, and defaultCheck may overwrite it with the default
		// card once its response arrives.
		resetTitle();
		defaultCheck();//获取默认卡信息
		
	}

	private void resetTitle() {
		// Logged in means a non-empty access key; only then can the title bar open the card
		// dialog.
		boolean hasLogin = !TextUtils.isEmpty(mUserInfo.getAccessKey());
		String title = "";
		if (hasLogin) {
			if (TextUtils.isEmpty(mUserInfo.getRealName())) {
				title = mUserInfo.getNickname();
			} else {
				title = mUserInfo.getRealName();
			}
		} else {
			title = getString(R.string.title_health);
		}
		// This placeholder stays until a default card is found or a card is picked.
		mTitleTv.setText("点击选择卡号");
		if (hasLogin) {
			titleIV.setVisibility(View.VISIBLE);
			titleLL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					View content = getLayoutInflater().inflate(R.layout.listview_default, null);
					onRefreshRelation(content);			
					AlertDialog.Builder builder = new AlertDialog.Builder(HealthPageActivity.this);
					builder.setTitle("选择卡号");
					builder.setView(content);
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					mAlertDialog = builder.show();
				}
			});
		} else {
			titleIV.setVisibility(View.GONE);
			// Clearing the listener keeps a logged-out user from opening the card dialog.
			titleLL.setOnClickListener(null);
			mTitleTv.setText("请先登录用户");
		}
		
	}

	/**
	 * Always asks for the first page (DEFAULT_START, mLimit) for the current card; the true cookie
	 * makes the listener replace the list instead of appending.
	 */
	public void onRefresh() {
		logger.debug("onRefresh...");
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("hospitalId", mMedicalOrg.getOrgId());
		params.put("patientCard", mPatientCard);
		params.put("start", "" + DEFAULT_START);
		params.put("limit", "" + mLimit);
		logger.debug("");
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_LOCAL_REPORT_LIST, params,
				new JsonResponseListener(true)));
	}

	/**
	 * Loads the page after the mStart rows shown, for the same card; the listener appends it.
	 */
	@Override
	public void onLoadMore() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("hospitalId", mMedicalOrg.getOrgId());
		params.put("patientCard", mPatientCard);
		params.put("start", "" + mStart);
		params.put("limit", "" + mLimit);
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_LOCAL_REPORT_LIST, params,
				new JsonResponseListener(false)));
	}


	/**
	 * Repoints mListView and mLoadingView at this dialog's content and sends the card query of
	 * type 3. A pick only switches the current card and reloads the reports.
	 */
	public void onRefreshRelation(View content) {
		// Final so the retry listener can resend exactly the same query.
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("orgId", mMedicalOrg.getOrgId());
		params.put("type", 3);
		mListView = (ListView) content.findViewById(R.id.list_view);
		mLoadingView = (LoadingView) content.findViewById(android.R.id.empty);
		mListView.setEmptyView(mLoadingView);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				// Each retry gets a new CardResponseListener, so its keep-visible flag starts
				// false again.
				Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, params,
						new CardResponseListener(true)));
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The position maps into mTitleAdapter, which the card response set as this list's
				// adapter.
				CardInfoVO authCard = mTitleAdapter.getItem(position);
				mTitleTv.setText(authCard.getAccount() + authCard.getName());
				mAlertDialog.dismiss();
				mPatientCard = authCard.getAccount();
				onRefresh();
			}
		});
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, params,
				new CardResponseListener(true)));
	}
	
	/**
	 * Same card query and wiring as onRefreshRelation, but a pick also opens the add-report screen
	 * for the chosen org and card.
	 */
	public void AddReport(View content) {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("orgId", mMedicalOrg.getOrgId());
		params.put("type", 3);
		mListView = (ListView) content.findViewById(R.id.list_view);
		mLoadingView = (LoadingView) content.findViewById(android.R.id.empty);
		mListView.setEmptyView(mLoadingView);
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, params,
						new CardResponseListener(true)));
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				CardInfoVO authCard = mTitleAdapter.getItem(position);
				mTitleTv.setText(authCard.getAccount() + authCard.getName());
				Intent intent = new Intent(HealthPageActivity.this, HealthAddHospitalReportActivity.class);
				intent.putExtra("org", mMedicalOrg);
				intent.putExtra("card", authCard);
				// The picked card becomes the current card even if adding is cancelled, and the
				// list is reloaded for it.
				mPatientCard = authCard.getAccount();
				onRefresh();
				mAlertDialog.dismiss();			
				// Started with REQUEST_CODE_REFRESH so a RESULT_OK from the add screen reloads the
				// list again.
				startActivityForResult(intent, REQUEST_CODE_REFRESH);
				
			}
		});
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, params,
				new CardResponseListener(true)));
	}
	/**
	 * Runs the card query without a dialog list. Its listener only reads the default flag and then
	 * always starts the report load, on success, JSON failure or network error alike.
	 */
	private void defaultCheck() {//获取默认卡信息
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("orgId", mMedicalOrg.getOrgId());
		params.put("type", 3);
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, params,
				new defaultCheckResponseListener(true)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("====="+requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code or result leaves the list as it is.
		if (requestCode == REQUEST_CODE_REFRESH && resultCode == Activity.RESULT_OK) {
			onRefresh();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//友盟统计分析
		 MobclickAgent.onPageStart("HealthPageActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//友盟统计分析
		MobclickAgent.onPageEnd("HealthPageActivity");
	}
	/**
	 * Parses one page of reports; the cookie is a Boolean, where true replaces the list and false
	 * appends to it.
	 */
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {
		
		public JsonResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onFinish() {
			// Ends both the header and footer animations whatever the outcome.
			mXListView.stopAll();
		}

		@Override
		public void onSuccess(JSONObject response) {
			// A missing cookie is treated as a load-more.
			boolean isRefresh = (getCookie() != null) ? (Boolean) getCookie() : false;

			try {
				
				int total = response.getInt("total");
				if (total>0) {
					if (isRefresh) {
						// The cutoff is a fixed 20. For example, a refresh with total 35 and 20
						// rows sets mStart to 20 and keeps load-more on; a later load-more with 15
						// rows makes mStart 35, and since 35 >= 35 it turns load-more off.
						if (total <= 20) {
							mXListView.setPullLoadEnable(false);
						}else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// mStart counts the rows actually received, so the next onLoadMore asks
						// for the rows after them.
						mStart = jsonArray.length();
						List<HospitalReportList> reports = new ArrayList<>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							HospitalReportList report = new HospitalReportList();
							report.setReportName(obj.getString("reportName"));
							report.setReportOpid(obj.getString("reportOpid"));
							report.setReportTime(obj.getString("reportTime"));
							report.setReportGroup(obj.getString("reportGroup"));
							report.setHospitalId(obj.getString("hospitalId"));
							report.setPatientId(obj.getString("patientId"));
							report.setOpId(obj.getString("opId"));
							reports.add(report);
						}
						// The adapter's own list is cleared and refilled in place, bracketed by
						// invalidated and changed notifications.
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.getItems().addAll(reports);
						mAdapter.notifyDataSetChanged();
					
					} else {// 加载更多
						
						JSONArray jsonArray = response.getJSONArray("rows");
						// Keeps a running offset, so pages received in order add up to the rows
						// shown.
						mStart = mStart + jsonArray.length();
						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}
						// Rows are collected in a local list and added only after the whole page
						// parses, so a row with a missing field drops the whole page and the list
						// stays unchanged.
						List<HospitalReportList> reports = new ArrayList<>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							HospitalReportList report = new HospitalReportList();
							report.setReportName(obj.getString("reportName"));
							report.setReportOpid(obj.getString("reportOpid"));
							report.setReportTime(obj.getString("reportTime"));
							report.setReportGroup(obj.getString("reportGroup"));
							report.setHospitalId(obj.getString("hospitalId"));
							report.setPatientId(obj.getString("patientId"));
							report.setOpId(obj.getString("opId"));
							reports.add(report);
						}
						logger.debug("==="+reports.size());
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().addAll(reports);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					// A total of zero empties the list and puts the list's empty view into state 1.
					// Errors use state 2.
					((LoadingView) mXListView.getEmptyView()).setLoadingState(1);
					mAdapter.notifyDataSetInvalidated();
					mAdapter.getItems().clear();
					mAdapter.notifyDataSetChanged();
					
				}
				
			} catch (Exception e) {
				// Any exception here, including a missing "total" or "rows", is only logged;
				// stopLoadMore below still runs.
				e.printStackTrace();
			} finally {
				mXListView.stopLoadMore();
			}
			
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);

			// Only a timeout gets the network warning; every other error gets the same
			// request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthPageActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthPageActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthPageActivity.this, R.string.warn_request_fail);
			}
			// On error this sets state 2 on the report list's empty view.
			((LoadingView) mXListView.getEmptyView()).setLoadingState(2);
		}

	}
	
	/**
	 * Shows a modal loading dialog while the card query runs, then picks the default card from the
	 * response.
	 */
	private class defaultCheckResponseListener extends BasicResponseListener<JSONObject> {
		
		public defaultCheckResponseListener(Object cookie) {
			super(cookie);
		}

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
				
				int total = response.getInt("total");
				// Each row whose isDefault is "1" sets the card and title, so if several match the
				// last one wins; with no match, mPatientCard keeps its earlier value, which is
				// null at startup.
				if (total>0) {
					JSONArray jsonArray = response.getJSONArray("rows");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.get(i);
							if (obj.getString("isDefault").equals("1")) {
								mPatientCard = obj.getString("account");
								mTitleTv.setText(mPatientCard + obj.getString("name"));
							}		
						}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}finally {
				// Runs whether parsing succeeded or not, so the report list always loads after the
				// default check, with or without a card.
				onRefresh();
			}

		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);

			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthPageActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthPageActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthPageActivity.this, R.string.warn_request_fail);
			}
			// On a network error the reports still load with the current mPatientCard.
			onRefresh();
		}

	}
	
	/**
	 * Fills the open dialog's card list. It reads the mLoadingView field at callback time, so if
	 * another dialog was opened since, that newer dialog's view is the one updated.
	 */
	private class CardResponseListener extends BasicResponseListener<JSONObject> {
		
		/**
		 * Set when there are no cards or the rows fail to parse, so onFinish leaves the state view
		 * showing; each request builds a new listener, so this starts false.
		 */
		private boolean mKeepLoadingView;

		public CardResponseListener(Object cookie) {
			super(cookie);
		}

		@Override
		public void onPreExecute() {
			// Shows the dialog's loading view before the request goes out.
			mLoadingView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onFinish() {
			if (!mKeepLoadingView) {
				mLoadingView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			
			try {
				try {
				int total = response.getInt("total");
				if (total>0) {
					JSONArray jsonArray = response.getJSONArray("rows");
					List<CardInfoVO> orgs = new ArrayList<>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						CardInfoVO card = new CardInfoVO();
						card.setAccount(obj.getString("account"));
						card.setChannel(obj.getInt("channel"));
						card.setHospitalOrgId(obj.getString("hospitalOrgId"));
						card.setInnerAccountId(obj.getString("innerAccountId"));
						card.setIsStop(obj.getInt("isStop"));
						card.setIsValidate(obj.getInt("isValidate"));
						card.setMark(obj.getString("mark"));
						card.setOpId(obj.getString("opId"));
						card.setName(obj.getString("name"));
						card.setPatientId(obj.getString("patientId"));
						card.setType(obj.getInt("type"));
						card.setPhone(obj.getString("phone"));
						
						orgs.add(card);
					}
					// A new adapter per success; assigning it to mTitleAdapter keeps item-click
					// positions in step with the rows shown.
					mTitleAdapter = new TitleAdapter(HealthPageActivity.this, orgs);
					mListView.setAdapter(mTitleAdapter);
				} else {
					mKeepLoadingView = true;
					// Uses the same codes as the report list: 1 when the total is zero, 2 on a
					// parse failure.
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				// Only a JSONException is caught here; any cards parsed before it are discarded.
				e.printStackTrace();
				mKeepLoadingView = true;
				mLoadingView.setLoadingState(2);
				}
			} finally {
				
			}
			
			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			// Only toasts; the loading view's state is not changed here.
			logger.debug("error==" + error);

			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthPageActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthPageActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthPageActivity.this, R.string.warn_request_fail);
			}
		}

	}
	/**
	 * Binds cards into the dialog list, showing each card's name and account number.
	 */
	private class TitleAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private List<CardInfoVO> mItems;

		public TitleAdapter(Context context) {
			this(context, new ArrayList<CardInfoVO>());
		}

		public TitleAdapter(Context context, List<CardInfoVO> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		/**
		 * Creates the list lazily, but getCount and getItem read mItems directly.
		 */
		public List<CardInfoVO> getItems() {
			if (mItems == null)
				mItems = new ArrayList<>();
			return mItems;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public CardInfoVO getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position; click handlers look items up by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_select_relative_list, parent, false);

				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
				holder.relationTV = (TextView) convertView.findViewById(R.id.relation_tv);

				// The holder sits under the R.id.holder key so it can share the view with data
				// tags under other keys.
				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			CardInfoVO auth = mItems.get(position);
			holder.nameTV.setText(auth.getName());
			// The card is also tagged on the name view under R.id.data, apart from the adapter
			// list.
			holder.nameTV.setTag(R.id.data, auth);
			holder.relationTV.setText(auth.getAccount());
			return convertView;
		}

		private class ViewHolder {
			private TextView nameTV;
			private TextView relationTV;
		}
	}
	
	/**
	 * Binds reports into the main list; tapping a row opens a detail screen chosen by the report's
	 * group.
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
		 * Both JsonResponseListener paths change the list returned here in place, then notify.
		 */
		public List<HospitalReportList> getItems() {
			if (mItems == null)
				mItems = new ArrayList<>();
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
				convertView = mLayoutInflater.inflate(R.layout.item_health_report_two, parent, false);

				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView.findViewById(R.id.report_name_tv);
				holder.createTimeTV = (TextView) convertView.findViewById(R.id.create_time_tv);
				holder.categoryTV = (TextView) convertView.findViewById(R.id.category_tv);

				convertView.setTag(R.id.holder, holder);
				// Attached once per created row view; it reads the report from the R.id.data tag
				// set on every getView, so a recycled row opens the report it currently shows.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						HospitalReportList reportVO = (HospitalReportList) v.getTag(R.id.data);
						Intent intent = new Intent();
						intent.putExtra(REPORT_VO, reportVO);
						// Group "1" opens the assay detail screen; every other group opens the
						// general report detail screen.
						if (reportVO.getReportGroup().equals("1")) {
							intent.setClass(v.getContext(), HealthAssayReportDetailFromHealthPage.class);
						} else {
							intent.setClass(v.getContext(), HealthReportDetailFromHealthPage.class);
						}
						// Started with REQUEST_CODE_REFRESH, so a RESULT_OK from the detail screen
						// reloads the first page.
						startActivityForResult(intent, REQUEST_CODE_REFRESH);
					}
				});
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			HospitalReportList report = mItems.get(position);
			holder.nameTV.setText(report.getReportName());
			holder.createTimeTV.setText(report.getReportTime());
			// Groups "1" to "4" each get their own category label; any other value falls to the
			// default label.
			switch (report.getReportGroup()) {
			case "1":
				holder.categoryTV.setText("检验报告");
				break;
			case "2":
				holder.categoryTV.setText("胃镜报告");
				break;
			case "3":
				holder.categoryTV.setText("彩超报告");
				break;
			case "4":
				holder.categoryTV.setText("pacs报告");
				break;
			default:
				holder.categoryTV.setText("综合报告");
				break;
			}
			// Set on every bind, after the row's text, so the click handler always sees the
			// current report.
			convertView.setTag(R.id.data, report);
			return convertView;
		}

		private class ViewHolder {
			private TextView nameTV;
			private TextView createTimeTV;
			private TextView categoryTV;
		}
	}

}
