/*
 * Shows one doctor's profile screen. The header holds the name, titles, avatar and expertise from
 * the Doctor passed in the intent, with ratings, counts and price fetched from the server, above a
 * list of that doctor's consultations. initView wires the views and click handlers, then sends two
 * independent POST requests through Netroid. loadHomeData's listener fills ratings, counts and
 * price and only then enables the online-consult button; onRefresh's listener rebuilds the
 * consultation list adapter. The follow state lives in mFocusCount, first set by the home-data
 * response, then flipped by the follow and unfollow responses and read by the popup menu to pick
 * its title.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.main.SignDoctorListActivityWithDoctor;
import com.sydanix.mobilehealth.ui.service.consult.OnlineConsultInputActivity;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.stikkyheader.StikkyHeaderBuilder;
import com.sydanix.mobilehealth.widget.stikkyheader.animator.HeaderStikkyAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorHomeActivity extends BaseActivity {
	/**
	 * Intent extra key under which callers must pass a Doctor; it is also reused as the key when
	 * the doctor is forwarded to the online-consult screen.
	 */
	public static final String PARAM_EXTRA_DOCTOR = "doctor";
	private ListView mListView;
	private TextView mComEvaTv;
	private TextView mComEvaFlagTv;
	private TextView mTreatEvaTv;
	private TextView mTreatEvaFlagTv;
	private TextView mAttiEvaTv;
	private TextView mAttiEvaFlagTv;
	private TextView mConsultPriceTv;
	private View mOnlineConsultLL;
	private View mSignDoctorLL;
	private TextView mEmptyView;
	private TextView mNameTv;
	private ImageView mIsFocus;
	private TextView mTeachNameTv;
	private TextView mTechnicalNameTv;
	private TextView mStatusTv;
	private TextView mExpertTv;
	private TextView doctorInfoTV;
	private LinearLayout signLL;
	private TextView signCountTV;
	private TextView freeConsultCountTV;
	private TextView onlineConsultCountTV;
	private View mGradientView;
	private ImageButton mBackBtn;
	private UserInfo mUserInfo;

	private ImageView mIconTv;
	private LayoutInflater mLayoutInflater;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;
	private Doctor mDoctor;
	/**
	 * Follow flag: 1 means the user follows this doctor, any other value means not. It stays 0
	 * until the home-data response arrives, so a popup opened before that always offers "follow".
	 */
	private int mFocusCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_home);

		initView();

	}

	/**
	 * Rows of {score, string resource}, searched linearly by parseDoctorAttitude; scores 1 to 5
	 * map to the matching text, anything else falls through to the placeholder.
	 */
	private Object[][] DOCTOR_ATTITUDE = new Object[][] { { 1, R.string.doctor_attitude_1 }, { 2, R.string.doctor_attitude_2 },
			{ 3, R.string.doctor_attitude_3 }, { 4, R.string.doctor_attitude_4 }, { 5, R.string.doctor_attitude_5 } };

	private Object[][] DOCTOR_EFFECT = new Object[][] { { 1, R.string.treat_effect_1 }, { 2, R.string.treat_effect_2 },
			{ 3, R.string.treat_effect_3 }, { 4, R.string.treat_effect_4 }, { 5, R.string.treat_effect_5 } };

	/**
	 * Builds the whole screen in one pass. Every view lookup must come before the requests at the
	 * end, because their response listeners write straight into these fields.
	 */
	private void initView() {
		mLayoutInflater = LayoutInflater.from(this);
		// Images with an empty URL or a failed load both fall back to the contact icon, drawn
		// through CircleDisplayer and cached on disc.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.mipmap.ic_contact)
					.showImageOnFail(R.mipmap.ic_contact).cacheOnDisc()
					.displayer(new CircleDisplayer()).build();

		// No null check: a missing or non-Doctor extra fails here or on the next use of mDoctor,
		// so the extra is a hard precondition.
		mDoctor = (Doctor) getIntent().getSerializableExtra(PARAM_EXTRA_DOCTOR);
		mUserInfo = UserInfo.getUserInfo(this);
		mIsFocus = (ImageView) findViewById(R.id.focus_btn);
		mOnlineConsultLL = findViewById(R.id.online_consult_ll);
		mSignDoctorLL = findViewById(R.id.sign_doctor_ll);
		// The sign-up row is hidden entirely (GONE, taking no space) for doctors that cannot be
		// signed.
		mSignDoctorLL.setVisibility(mDoctor.isSignable() ? View.VISIBLE : View.GONE);
		mComEvaTv = (TextView) findViewById(R.id.comprehensive_evaluation_tv);
		mComEvaFlagTv = (TextView) findViewById(R.id.comprehensive_evaluation_flag_tv);
		mTreatEvaTv = (TextView) findViewById(R.id.treatment_effect_tv);
		mTreatEvaFlagTv = (TextView) findViewById(R.id.treatment_effect_flag_tv);
		mAttiEvaTv = (TextView) findViewById(R.id.doctor_attitude_tv);
		mAttiEvaFlagTv = (TextView) findViewById(R.id.doctor_attitude_flag_tv);
		mConsultPriceTv = (TextView) findViewById(R.id.consult_price_tv);
		mListView = (ListView) findViewById(android.R.id.list);
		mEmptyView = (TextView) findViewById(android.R.id.empty);
		mNameTv = (TextView) findViewById(R.id.name_tv);
		mIconTv = (ImageView) findViewById(R.id.icon_iv);
		mStatusTv = (TextView) findViewById(R.id.status_tv);
		// Only status 1 shows the status label; every other value hides it.
		if(mDoctor.getStatus() == 1){
			mStatusTv.setVisibility(View.VISIBLE);
		}else{
			mStatusTv.setVisibility(View.GONE);
		}
		mTechnicalNameTv = (TextView) findViewById(R.id.technical_name_tv);
		mTeachNameTv = (TextView) findViewById(R.id.teach_name_tv);

		doctorInfoTV = (TextView) findViewById(R.id.doctor_info_tv);
		// Same view id as mSignDoctorLL: one reference controls visibility, this one gets the
		// click handler, so a hidden row can never be tapped.
		signLL = (LinearLayout) findViewById(R.id.sign_doctor_ll);
		signCountTV = (TextView) findViewById(R.id.sign_count_tv);
		freeConsultCountTV = (TextView) findViewById(R.id.free_consult_count_tv);
		onlineConsultCountTV = (TextView) findViewById(R.id.online_consult_count_tv);

		mNameTv.setText(mDoctor.getName());
		mTeachNameTv.setText(mDoctor.getTeachName());
		mTechnicalNameTv.setText(mDoctor.getTechnicalName());
		mImageLoader.displayImage(mDoctor.getIconUrl(), mIconTv,
				mDisplayImageOptions);

		// Opens the introduction screen with the doctor under the "doctorIntroduce" key, which
		// differs from PARAM_EXTRA_DOCTOR.
		doctorInfoTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DoctorHomeActivity.this, DoctorIntroduceActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("doctorIntroduce", mDoctor);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});
		
		signLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DoctorHomeActivity.this, SignDoctorListActivityWithDoctor.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("doctor", mDoctor);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		});

		mGradientView = findViewById(R.id.gradient_view);
		mBackBtn = (ImageButton) findViewById(R.id.header_left_ib);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mExpertTv = (TextView) findViewById(R.id.expert_tv);
		// An empty or null expertise falls back to the "none" string before being formatted into
		// the expert_at template.
		String expert = TextUtils.isEmpty(mDoctor.getExpert()) ? getString(R.string.none) : mDoctor.getExpert();
		mExpertTv.setText(getString(R.string.expert_at, expert));

		View headerView = findViewById(R.id.stick_header);

		// Pins the header view to the list, passes 500 as the header's minimum height, and uses
		// TitleHeaderStikkyAnimator to tie the gradient's alpha to the scroll.
		StikkyHeaderBuilder.stickTo(mListView).setHeader(headerView)
				.minHeightHeader(500)
				.animator(new TitleHeaderStikkyAnimator()).build();
		// Home data is requested here, before the popup listener exists, but the reply is
		// asynchronous, so mFocusCount may still be 0 when the menu is first opened.
		loadHomeData();
		mIsFocus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				PopupMenu mPopupMenu = new PopupMenu(DoctorHomeActivity.this, v);
				mPopupMenu.inflate(R.menu.doctor_home);
				MenuItem focusMenuItem = mPopupMenu.getMenu().findItem(
						R.id.menu_focus);
				// The menu item's title mirrors the current follow state, so the same item serves
				// as both follow and unfollow.
				if (mFocusCount == 1) {
					focusMenuItem.setTitle(R.string.menu_action_unfocus);
				} else {
					focusMenuItem.setTitle(R.string.menu_action_focus);
				}
				mPopupMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

							public boolean onMenuItemClick(MenuItem item) {
								switch (item.getItemId()) {
								case R.id.menu_qrcode:
									ToastUtil.toast(DoctorHomeActivity.this,
											"推荐功能暂未开放！");
									break;
								case R.id.menu_share:
									ToastUtil.toast(DoctorHomeActivity.this,
											"推荐功能暂未开放！");
									break;
								case R.id.menu_report:
									ToastUtil.toast(DoctorHomeActivity.this,
											"举报功能暂未开放！");
									break;
								case R.id.menu_focus:
									// A logged-out user is sent to login, waiting for a result
									// with REQUEST_CODE_LOGIN, and no follow request is sent. The
									// user must choose the item again after logging in.
									if (!mUserInfo.isLoged()) {
										Intent intent = new Intent(DoctorHomeActivity.this,
												UserLoginActivity.class);
										startActivityForResult(intent,
												REQUEST_CODE_LOGIN);
										ToastUtil.toast(DoctorHomeActivity.this,
												"您尚未登录！");
										break;
									}
									// Passes the current state: true (already following) makes
									// switchFocus send the unfollow request, false sends the
									// follow request.
									switchFocus(mFocusCount == 1);
									break;
								default:
									break;
								}
								return true;
							}
						});
				mPopupMenu.show();
			}
		});
		// Loads the first page of consultations; it runs independently of loadHomeData, so either
		// response can arrive first.
		onRefresh();
	}
	
	private static final int REQUEST_CODE_LOGIN = 0x01;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login reloads the stored user, so later follow requests use the new
		// access key. loadHomeData is not re-sent, so the follow flag is not refreshed.
		if (REQUEST_CODE_LOGIN == requestCode
				&& resultCode == Activity.RESULT_OK) {
			mUserInfo = UserInfo.getUserInfo(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fades the gradient view in as the header scrolls.
	 */
	private class TitleHeaderStikkyAnimator extends HeaderStikkyAnimator {
		/**
		 * The base animator handles the scroll first, so the ratio read next reflects this scroll
		 * position.
		 */
		@Override
		public void onScroll(final int scrolledY) {
			super.onScroll(scrolledY);
			mGradientView.setAlpha(getBoundedTranslatedRatio());
		}
	}

	/**
	 * Resets the offset to 0 and requests the first page. start and limit are sent as strings,
	 * doctorId as returned by the Doctor.
	 */
	public void onRefresh() {
		mStart = 0;
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("start", "" + mStart);
		param.put("limit", "" + mLimit);
		param.put("doctorId", mDoctor.getDoctorId());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_CONSULT_LIST,
				param, new ConsultListResponse()));
	}

	/**
	 * Same request as onRefresh, but it keeps the current mStart as the offset.
	 */
	public void onLoadMore() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("start", "" + mStart);
		param.put("limit", "" + mLimit);
		param.put("doctorId", mDoctor.getDoctorId());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_CONSULT_LIST,
				param, new ConsultListResponse()));
	}

	private class ConsultListResponse extends
			BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A missing "total" or any bad field throws JSONException, which is only printed.
				// The list then keeps whatever adapter it had before.
				int total = response.getInt("total");
				// A total of zero shows the empty view and clears the adapter, so no stale rows
				// stay visible.
				if (total == 0) {
					mEmptyView.setVisibility(View.VISIBLE);
					mListView.setAdapter(null);
				} else {
					mEmptyView.setVisibility(View.GONE);
					JSONArray jsonArray = response.getJSONArray("rows");
					// The next offset becomes the number of rows in this reply. Example: a reply
					// with 10 rows sets mStart to 10, whatever the earlier offset was.
					mStart = jsonArray.length();
					List<ConsultItem> items = new ArrayList<ConsultItem>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						ConsultItem item = new ConsultItem();
						item.opId = obj.getString("opId");
						item.title = obj.getString("title");
						item.count = obj.getInt("msgCount");
						item.doctorAttitude = obj.getInt("doctorAttitude");
						item.doctorService = obj.getInt("doctorService");
						item.lastAskTime = obj.getLong("lastAskTime");
						item.treatmentEffect = obj.getInt("treatmentEffect");
						items.add(item);
					}
					// Each reply builds a fresh adapter that replaces the previous one rather than
					// appending to it.
					ConsultListAdapter adapter = new ConsultListAdapter(items);
					mListView.setAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unfollow succeeded: clears the flag so the next popup offers "follow" again. Only success is
	 * handled here, so a failed request leaves the flag unchanged.
	 */
	private class UnFocusDoctorListener extends
			BasicResponseListener<JSONObject> {

		@Override
		public void onSuccess(JSONObject response) {
			mFocusCount = 0;
			Toast.makeText(DoctorHomeActivity.this, "已取消关注", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Follow succeeded: sets the flag to 1 so the next popup offers "unfollow".
	 */
	private class FocusDoctorListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onSuccess(JSONObject response) {
			mFocusCount = 1;
			Toast.makeText(DoctorHomeActivity.this, "已关注", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * The argument is the current state, not the wanted one: true sends the unfollow request,
	 * false the follow request. The listeners update mFocusCount only after the server answers.
	 */
	private void switchFocus(boolean focus) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("doctorId", mDoctor.getDoctorId());
		param.put("accessKey", mUserInfo.getAccessKey());
		if (focus) {
			Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_UNFOCUS,
					param, new UnFocusDoctorListener()));
		} else {
			Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_FOCUS,
					param, new FocusDoctorListener()));
		}
	}

	/**
	 * Sends the access key held at this moment. If the user is logged out, that is whatever
	 * UserInfo returns for a logged-out user.
	 */
	private void loadHomeData() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("doctorId", mDoctor.getDoctorId());
		param.put("accessKey", mUserInfo.getAccessKey());
		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_HOME_DATA,
				param, new FetchDoctorHomeDataListener()));
	}

	/**
	 * Fills the ratings block, the three counters and the price, and enables the online-consult
	 * button. Its formatters are reused across calls.
	 */
	private class FetchDoctorHomeDataListener extends
			BasicResponseListener<JSONObject> {
		private DecimalFormat mDecimalFormat = new DecimalFormat("0.0");
		private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");
		/**
		 * Only the mid and low thresholds are read by the classifiers below.
		 */
		private final float HIGH_EVA_VALUE = 5.0f;
		private final float MID_EVA_VALUE = 4.0f;
		private final float LOW_EVA_VALUE = 3.0f;

		@Override
		public void onSuccess(JSONObject response) {
			try {
				JSONObject evaluationObj = response
						.getJSONObject("evaluation");
				double doctorService = evaluationObj
						.getDouble("doctorService");
				double doctorAttitude = evaluationObj
						.getDouble("doctorAttitude");
				double treatmentEffect = evaluationObj
						.getDouble("treatmentEffect");
				// The follow flag comes from the same evaluation object as the ratings, so a reply
				// without it stops the update at this point.
				mFocusCount = evaluationObj.getInt("focusCount");

				mComEvaTv.setText(mDecimalFormat.format(doctorService));
				mTreatEvaTv.setText(mDecimalFormat.format(treatmentEffect));
				mAttiEvaTv.setText(mDecimalFormat.format(doctorAttitude));

				mComEvaFlagTv.setBackgroundResource(getEvaFlag(doctorService));
				mComEvaFlagTv.setText(getEvaDesc(doctorService));
				mComEvaTv.setTextColor(getEvaColor(doctorService));

				mTreatEvaFlagTv.setBackgroundResource(getEvaFlag(treatmentEffect));
				mTreatEvaFlagTv.setText(getEvaDesc(treatmentEffect));
				mTreatEvaTv.setTextColor(getEvaColor(treatmentEffect));
				
				mAttiEvaFlagTv.setBackgroundResource(getEvaFlag(doctorAttitude));
				mAttiEvaFlagTv.setText(getEvaDesc(doctorAttitude));
				mAttiEvaTv.setTextColor(getEvaColor(doctorAttitude));

				JSONObject consultPrice = response
						.getJSONObject("consultPrice");
				int onlineAmount = consultPrice.getInt("onlineAmount");
				// The server price is in hundredths. Example: 1250 becomes 12.5 and is shown as
				// "12.50" by the "0.00" formatter.
				double fOnlineAmount = onlineAmount / 100.0;
				int signCount = consultPrice.getInt("signCount");
				int onlineConsultCount = consultPrice.getInt("onlineConsultCount");
				int freeConsultCount = consultPrice.getInt("freeConsultCount");
				signCountTV.setText(getString(R.string.sign_count,signCount));
				onlineConsultCountTV.setText(getString(R.string.online_cousult_count,onlineConsultCount));
				freeConsultCountTV.setText(getString(R.string.free_consult_count,freeConsultCount));
				
				
				String priceText = getString(R.string.price_per_time,
						mDecimalFormat2.format(fOnlineAmount));
				Spannable span = new SpannableString(priceText);
				int parseColor = Color.parseColor("#E5832B");
				// Colors the substring from index 1 up to, but not including, the fourth-to-last
				// character. Example: a 10-character string gets indices 1 to 6. The price
				// template must have one leading and three trailing characters for this to cover
				// the number.
				span.setSpan(new ForegroundColorSpan(parseColor), 1,
						span.length() - 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Enlarges the same range to 18, with the true flag making the size
				// density-independent.
				span.setSpan(new AbsoluteSizeSpan(18, true), 1,
						span.length() - 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mConsultPriceTv.setText(span);

				// The consult button gets its handler only here. Until the home data arrives, or
				// if parsing failed earlier, tapping it does nothing.
				mOnlineConsultLL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A doctor without an IM account cannot be consulted, so only a toast is
						// shown and no screen is opened.
						if (TextUtils.isEmpty(mDoctor.getIm())) {
							ToastUtil.toast(DoctorHomeActivity.this, "未分配通讯账号，无法咨询！");
						} else {
							Intent intent = new Intent(
									DoctorHomeActivity.this,
									OnlineConsultInputActivity.class);
							intent.putExtra(PARAM_EXTRA_DOCTOR, mDoctor);
							// The raw amount in hundredths is forwarded, not the formatted value.
							intent.putExtra("onlineAmount", onlineAmount);
							startActivity(intent);
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Strictly above 4.0 is high, above 3.0 is mid, the rest is low. Example: 4.0 gives mid,
		 * 4.1 high, 3.0 low.
		 */
		private String getEvaDesc(double evaValue) {
			return evaValue > MID_EVA_VALUE ? getString(R.string.level_hight)
					: evaValue > LOW_EVA_VALUE ? getString(R.string.level_mid)
							: getString(R.string.level_low);
		}

		/**
		 * Same thresholds as getEvaDesc, giving a red, yellow or green badge, so text and badge
		 * always agree.
		 */
		private int getEvaFlag(double evaValue) {
			return evaValue > MID_EVA_VALUE ? R.drawable.shape_red
					: evaValue > LOW_EVA_VALUE ? R.drawable.shape_yellow
							: R.drawable.shape_green;
		}
		
		/**
		 * Same thresholds again for the number's text color, so all three cues for one rating
		 * match.
		 */
		private int getEvaColor(double evaValue) {
			return evaValue > MID_EVA_VALUE ? getResources().getColor(R.color.color_red)
					: evaValue > LOW_EVA_VALUE ? getResources().getColor(R.color.color_yellow)
							: getResources().getColor(R.color.color_green);
		}
	}

	/**
	 * Backs the list with the items from a single reply and uses the position as the item id.
	 */
	private class ConsultListAdapter extends BaseAdapter {
		private List<ConsultItem> items;

		public ConsultListAdapter(List<ConsultItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ConsultItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled row is offered; recycled rows are refilled below, so
			// every field must be set on each call.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.item_consult_list, parent, false);
			}
			ConsultItem item = getItem(position);
			TextView titleTv = (TextView) convertView
					.findViewById(R.id.title_tv);
			titleTv.setText(item.title);
			TextView attitudeTv = (TextView) convertView
					.findViewById(R.id.attitude_tv);
			
			logger.debug("doctorAttitude="+item.doctorAttitude+",=="+parseDoctorAttitude(item.doctorAttitude));
			logger.debug("lastAskTime="+item.lastAskTime);
			
			// Attitude and effect scores go through the lookup tables, so values outside 1 to 5
			// show the placeholder text.
			attitudeTv.setText(getString(R.string.doctor_attitude_value,
					parseDoctorAttitude(item.doctorAttitude)));
			TextView effectTv = (TextView) convertView
					.findViewById(R.id.effect_tv);
			effectTv.setText(getString(R.string.treatment_effect_value,
					parseDoctorEffect(item.treatmentEffect)));
			TextView timeTv = (TextView) convertView.findViewById(R.id.time_tv);
			timeTv.setText(DateUtil.getDateText(DoctorHomeActivity.this,
					item.lastAskTime));
			TextView msgCountTv = (TextView) convertView
					.findViewById(R.id.msg_count_tv);
			msgCountTv.setText(getString(R.string.msg_count, item.count));
			return convertView;
		}

	}

	/**
	 * Returns the text for the first row whose score equals value, or the fixed placeholder if
	 * none matches, for example for 0.
	 */
	private String parseDoctorAttitude(int value) {
		for (Object[] att : DOCTOR_ATTITUDE)
			if (value == (int) att[0])
				return getString(((int) att[1]));
		return "待评价";
	}

	private String parseDoctorEffect(int value) {
		for (Object[] att : DOCTOR_EFFECT)
			if (value == (int) att[0])
				return getString(((int) att[1]));
		return "待评价";
	}

	/**
	 * One consultation row as parsed from the list reply. opId and doctorService are filled in but
	 * never shown by the adapter.
	 */
	private class ConsultItem {
		private String opId;
		private String title;
		private int count;
		private int doctorAttitude;
		private int doctorService;
		private int treatmentEffect;
		private long lastAskTime;
	}

	/**
	 * Starts page tracking in the analytics library; it pairs with onPageEnd in onPause under the
	 * same page name.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("DoctorHomeActivity"); //统计页面
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Ends tracking under the same name that onResume used, so each visit is counted as one
		// page view.
		MobclickAgent.onPageEnd("DoctorHomeActivity"); 
	}
}
