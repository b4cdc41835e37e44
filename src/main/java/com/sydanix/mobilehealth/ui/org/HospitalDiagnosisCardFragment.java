/*
 * Shows the patient cards held at one medical organisation as a pull-to-refresh, pull-to-load-more
 * list. The organisation comes from the fragment arguments under EXTRA_ORG. Both onRefresh and
 * onLoadMore post the user's access key, that organisation's id, type 1 and a start/limit pair to
 * the card-account query endpoint. They share the mStart offset: a refresh resets it to zero and
 * replaces the adapter's items, while a load-more continues from it and appends.
 * JsonResponseListener tells the two apart by a Boolean cookie. Tapping a row opens
 * HospitalBindedCardActivity with that row's card and the organisation.
 */
package com.sydanix.mobilehealth.ui.org;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.CardInfoVO;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.health.HospitalBindedCardActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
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

/**
 * 医院就诊卡列表
 *
 */
public class HospitalDiagnosisCardFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Used only for the debug output written when a row is clicked.
	 */
	private static final Log logger = LogFactory.getLog(HospitalDiagnosisCardFragment.class);

	/**
	 * 医院参数
	 */
	public static final String EXTRA_ORG = "org";

	/**
	 * 起始参数
	 */
	private static final String PARAM_START = "start";

	/**
	 * 查询条数参数
	 */
	private static final String PARAM_LIMIT = "limit";

	/**
	 * Page size sent as the limit; onSuccess also compares a refresh's total against it to decide
	 * whether loading more stays enabled.
	 */
	private static final int DEFAULT_LIMIT = 20;

	private static final int DEFAULT_START = 0;

	/**
	 * 默认请求编码
	 */
	private static final int REQUEST_CODE_DEFAULT = 3;
	/**
	 * 查询条数
	 */
	private int mLimit = DEFAULT_LIMIT;

	/**
	 * 起始
	 */
	private int mStart = DEFAULT_START;

	/**
	 * 加载界面
	 */
	private LoadingView mLoadingView;

	/**
	 * 就诊卡列表,使用XListView实现
	 */
	private XListView mXListView;

	/**
	 * Adapter
	 */
	private Adapter mAdapter;

	/**
	 * 用户信息
	 */
	private UserInfo mUserInfo;
	/**
	 * Organisation whose cards are listed; it supplies every request's orgId, each row's hospital
	 * name and the organisation extra on click.
	 */
	private MedicalOrg mMedicalOrg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must provide android.R.id.list and android.R.id.empty, which onViewCreated
		// looks up.
		View contentView = inflater.inflate(R.layout.xlistview_default, container, false);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The arguments must carry a MedicalOrg under EXTRA_ORG; otherwise mMedicalOrg is null and
		// the first onRefresh fails at getOrgId.
		mMedicalOrg = (MedicalOrg) getArguments().getSerializable(EXTRA_ORG);
		mXListView = (XListView) view.findViewById(android.R.id.list);
		mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
		// While the adapter holds no items, the loading view is shown in place of the list.
		mXListView.setEmptyView(mLoadingView);
		mXListView.setOnItemClickListener(new ChooseOrgListener());
		mAdapter = new Adapter(getActivity());
		mXListView.setXListViewListener(this);
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(true);
		mXListView.setAdapter(mAdapter);
		// Must be set before the onRefresh call below, because every request reads the access key
		// from it.
		mUserInfo = UserInfo.getUserInfo(getActivity());
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

			@Override
			public void onClick() {
				// Retrying after a failure always starts again from the first page.
				HospitalDiagnosisCardFragment.this.onRefresh();
			}
		});
		onRefresh();
	}

	@Override
	public void onRefresh() {
		Map<String, Object> dos = new HashMap<String, Object>();
		dos.put("accessKey", mUserInfo.getAccessKey());
		dos.put("orgId", mMedicalOrg.getOrgId());
		dos.put("type", 1);
		// A refresh always asks for start 0, however far paging had got; the success handler then
		// sets mStart to the number of rows received.
		mStart = DEFAULT_START;
		// Start and limit are sent as strings, unlike type, which is sent as an int.
		dos.put(PARAM_START, "" + mStart);
		dos.put(PARAM_LIMIT, "" + mLimit);
		// Cookie true marks the response as a refresh, so the listener replaces the list instead
		// of appending.
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, dos,
				new JsonResponseListener(true)));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a result for REQUEST_CODE_DEFAULT that came back with RESULT_OK reloads the list
		// from the first page.
		if (REQUEST_CODE_DEFAULT == requestCode && resultCode == Activity.RESULT_OK) {
			onRefresh();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLoadMore() {
		// Same parameters as onRefresh, but mStart keeps the count already loaded, so the next
		// page is requested; cookie false makes the response append.
		Map<String, Object> dos = new HashMap<String, Object>();
		dos.put("accessKey", mUserInfo.getAccessKey());
		dos.put("orgId", mMedicalOrg.getOrgId());
		dos.put("type", 1);
		dos.put(PARAM_START, "" + mStart);
		dos.put(PARAM_LIMIT, "" + mLimit);
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY, dos,
				new JsonResponseListener(false)));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FocusHospitalFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FocusHospitalFragment");
	}

	/**
	 * The cookie passed to the constructor is the Boolean isRefresh flag from onRefresh or
	 * onLoadMore.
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
			mXListView.stopAll();
		}

		@Override
		public void onError(NetroidError error) {
			// Network errors put the loading view in state 3, a different state from the 2 used
			// for a malformed response.
			mLoadingView.setLoadingState(3);
		}

		@Override
		public void onSuccess(JSONObject response) {
			boolean isRefresh = false;
			// A missing cookie is handled as a load-more.
			if (getCookie() != null) {
				isRefresh = (Boolean) getCookie();
			}

			try {
				// total is the server's full count, not the size of this page; if the key is
				// missing, the catch below handles it.
				int total = response.getInt("total");

				if (total > 0) {
					if (isRefresh) {
						// Example: with total 45, a first page of 20 leaves pull-to-load enabled,
						// while a total of 12 disables it at once.
						if (total <= DEFAULT_LIMIT) {
							mXListView.setPullLoadEnable(false);
						} else {
							mXListView.setPullLoadEnable(true);
						}
						JSONArray jsonArray = response.getJSONArray("rows");
						// mStart takes the number of rows actually received, not the limit, so the
						// next load-more continues right after them.
						mStart = jsonArray.length();
						List<CardInfoVO> orgs = new ArrayList<CardInfoVO>();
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
							card.setPhone(obj.getString("phone"));
							card.setPatientId(obj.getString("patientId"));
							card.setType(obj.getInt("type"));
							card.setIsDefault(obj.getString("isDefault"));
							orgs.add(card);

						}
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.getItems().addAll(orgs);
						mAdapter.notifyDataSetChanged();
					} else {
						JSONArray jsonArray = response.getJSONArray("rows");
						// Continuing the example: 20 + 20 = 40 is below 45, so loading stays
						// enabled; a final page of 5 gives 45, and loading is disabled.
						mStart += jsonArray.length();
						if (mStart >= total) {
							mXListView.setPullLoadEnable(false);
						}
						List<CardInfoVO> orgs = new ArrayList<CardInfoVO>();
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
							card.setPhone(obj.getString("phone"));
							card.setName(obj.getString("name"));
							card.setPatientId(obj.getString("patientId"));
							card.setType(obj.getInt("type"));
							card.setIsDefault(obj.getString("isDefault"));
							orgs.add(card);
						}
						mAdapter.notifyDataSetInvalidated();
						// Appended after the existing items, so their order is the order the pages
						// arrived in.
						mAdapter.getItems().addAll(orgs);
						mAdapter.notifyDataSetChanged();

					}
				} else {
					// A zero total empties the list only on refresh, which shows the empty view in
					// state 1; a load-more with zero total leaves the list as it was.
					if (isRefresh) {
						mAdapter.notifyDataSetInvalidated();
						mAdapter.getItems().clear();
						mAdapter.notifyDataSetChanged();
						mLoadingView.setLoadingState(1);
					}
				}
			} catch (JSONException e) {
				// The adapter is only updated after every row has parsed, so one missing key drops
				// the whole page and keeps the items already shown.
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			}
		}
	}

	/**
	 * 点击就诊卡的监听器
	 *
	 */
	private class ChooseOrgListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), HospitalBindedCardActivity.class);
			// The card was stored on the row by getView under R.id.data, so it always matches the
			// row as it is currently bound.
			CardInfoVO card = (CardInfoVO) view.getTag(R.id.data);
			logger.debug("view===" + view);
			logger.debug("view==tag=" + card);

			// The card goes under "reportVO" and the organisation under "org".
			intent.putExtra("reportVO", card);
			intent.putExtra("org", mMedicalOrg);

			startActivity(intent);
		}
		
	}

	/**
	 * 就诊卡列表Adapter
	 *
	 */
	private class Adapter extends BaseAdapter {

		/**
		 * The same list that JsonResponseListener clears and fills through getItems.
		 */
		private List<CardInfoVO> mItems;

		private LayoutInflater mLayoutInflater;

		public Adapter(Context context) {
			this(context, new ArrayList<CardInfoVO>());
		}

		public Adapter(Context context, List<CardInfoVO> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mItems = items;
		}

		/**
		 * Creates an empty list if none exists, so callers can always clear or add to it.
		 */
		public List<CardInfoVO> getItems() {
			if (mItems == null) {
				mItems = new ArrayList<CardInfoVO>();
			}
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
			// The position doubles as the id; no stable ids are kept.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// A new row is inflated once and its child views are cached in a holder under
			// R.id.holder; recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_medical_card, parent, false);
				holder = new ViewHolder();
				holder.isDefault = (ImageView) convertView.findViewById(R.id.is_default);
				holder.account = (TextView) convertView.findViewById(R.id.card_account);
				holder.owner = (TextView) convertView.findViewById(R.id.card_owner);
				holder.type = (TextView) convertView.findViewById(R.id.card_type);
				holder.hospital = (TextView) convertView.findViewById(R.id.hospital_name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(R.id.holder, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.id.holder);
			}
			CardInfoVO org = getItem(position);
			// The data tag is set again on every bind, so a recycled row never carries the card it
			// showed before.
			convertView.setTag(R.id.data, org);

			holder.account.setText("卡号:" + org.getAccount());
			holder.owner.setText(org.getName());

			// Every card in this list belongs to the fragment's organisation, so its name is shown
			// on each row.
			holder.hospital.setText(mMedicalOrg.getName());
			// The default marker is shown for the default card and hidden for every other card,
			// so a recycled row never keeps the visibility it had before.
			if (org.getIsDefault().equals("1")) {
				holder.isDefault.setVisibility(View.VISIBLE);
			} else {
				holder.isDefault.setVisibility(View.GONE);
			}

			return convertView;

		}

		private class ViewHolder {
			private ImageView isDefault;
			private TextView account;
			private TextView owner;
			private TextView type;
			private TextView hospital;
			private TextView time;

		}

	}

}
