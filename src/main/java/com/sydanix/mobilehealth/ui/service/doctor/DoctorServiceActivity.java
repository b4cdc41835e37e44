/*
 * Shows one doctor's profile header above a three-tab fragment host and lets the user drop that
 * doctor from their followed list. onCreate reads the Doctor from the launching intent, and only
 * when one is present does it build the tabs and header from it. Any code holding this activity
 * can read the same object back through getDoctorInfo. Pressing the button posts an unfollow
 * request; its listener blocks the button while the request runs, deletes the matching local row
 * on success and then returns to the followed-doctors screen.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.FragmentTabHost;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生服务项
 * 
 */
public class DoctorServiceActivity extends ActionBarActivity {

	/**
	 * Intent extra key under which callers must put a Serializable Doctor; without it the activity
	 * closes itself at once.
	 */
	public static final String EXTRA_DOCTOR = "doctor";

	private static final Log logger = LogFactory.getLog(DoctorServiceActivity.class);

	/**
	 * Parallel to TAB_TITLE_RESES: entry i of each array describes the same tab, so both arrays
	 * need the same length and the same order.
	 */
	private static final Class[] TAB_NAV_CLASSES = new Class[] { ConsultFragment.class, DutyOrderFragment.class,
			DoctorInfoFragment.class };
	private static final int[] TAB_TITLE_RESES = new int[] { R.string.tab_consult, R.string.tab_duty_order,
			R.string.tab_doctor_info };

	private FragmentTabHost mTabHost;

	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;

	private ImageView mIconIv;
	private TextView mNameTv;
	private TextView mDeptTv;
	private TextView mPositionTitleTv;
	private TextView mExpertTv;
	private Button mFocusSwitchBtn;
	private Doctor mDoctor;

	private UserInfo mUserInfo;
	private LoadingDialog mLoadingDialog;

	private Handler mHandler = new Handler();
	private LayoutInflater mLayoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_service);
		setTitle(R.string.title_doctor_service);
		// A missing extra ends the activity before initViews runs, so no views or listeners are
		// set up and nothing here reads the null doctor.
		mDoctor = (Doctor) getIntent().getSerializableExtra(EXTRA_DOCTOR);
		if (mDoctor == null) {
			finish();
		} else {
			logger.debug("doctor==" + mDoctor);
			initViews();
		}
	}

	/**
	 * Returns the doctor read in onCreate, for any caller that holds a reference to this activity.
	 */
	public Doctor getDoctorInfo() {
		return mDoctor;
	}

	private void initViews() {
		mUserInfo = UserInfo.getUserInfo(this);
		mLoadingDialog = new LoadingDialog(this);
		mLayoutInflater = LayoutInflater.from(this);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab call; the tab fragments are placed into the
		// realtabcontent container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// Each tab's localized title serves as both its tab tag and its indicator text.
		List<TabItem> tabItems = getTabItems();
		for (int i = 0; i < tabItems.size(); ++i) {
			TabItem item = tabItems.get(i);
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(item.getTitle()).setIndicator(getTabItemView(item));
			mTabHost.addTab(tabSpec, item.getTabFragment(), null);
		}

		// Missing or failing icon URLs fall back to the contact placeholder, and loaded bitmaps
		// are cached on disc.
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_contact)
				.showImageOnFail(R.mipmap.ic_contact).cacheOnDisc().displayer(new RoundedBitmapDisplayer(0)).build();

		mNameTv = (TextView) findViewById(R.id.name_tv);
		mIconIv = (ImageView) findViewById(R.id.icon);
		mExpertTv = (TextView) findViewById(R.id.expert_tv);
		// mDoctor is non-null here because initViews is only reached from the non-null branch of
		// onCreate.
		mImageLoader.displayImage(mDoctor.getIconUrl(), mIconIv, mDisplayImageOptions);

		mDeptTv = (TextView) findViewById(R.id.dept_tv);
		mPositionTitleTv = (TextView) findViewById(R.id.positional_title_tv);
		mNameTv.setText(mDoctor.getName());
		mDeptTv.setText(mDoctor.getDeptName());
		mPositionTitleTv.setText(mDoctor.getTechnicalName());
		mExpertTv.setText(mDoctor.getExpert());
		mFocusSwitchBtn = (Button) findViewById(R.id.focus_switch_btn);
		// The button always starts with the unfollow label and is never relabelled here, so every
		// press sends focus=false.
		mFocusSwitchBtn.setText(R.string.unfoucs);
		mFocusSwitchBtn.setOnClickListener(new FocusSwtchDoctorListener());
	}

	/**
	 * Inflates a fresh indicator view for each tab with no parent, so it is not attached until the
	 * tab host adds it.
	 */
	private View getTabItemView(TabItem item) {
		View view = mLayoutInflater.inflate(R.layout.item_medical_org_tab, null);
		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(item.getTitle());
		return view;
	}

	/**
	 * Builds the tabs in array order. Index 0 pairs tab_consult with ConsultFragment, index 1
	 * pairs tab_duty_order with DutyOrderFragment, and index 2 pairs tab_doctor_info with
	 * DoctorInfoFragment.
	 */
	private List<TabItem> getTabItems() {
		List<TabItem> tabs = new ArrayList<TabItem>();
		for (int i = 0; i < TAB_NAV_CLASSES.length; ++i) {
			TabItem tabItem = new TabItem(getString(TAB_TITLE_RESES[i]), TAB_NAV_CLASSES[i]);
			tabs.add(tabItem);
		}
		return tabs;
	}

	/**
	 * Pairs a tab's title with the fragment class that the tab host instantiates for that tab.
	 */
	private class TabItem {
		private String title;
		private Class tabFragment;

		public TabItem(String title, Class tabFragment) {
			super();
			this.title = title;
			this.tabFragment = tabFragment;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public Class getTabFragment() {
			return tabFragment;
		}

		public void setTabFragment(Class tabFragment) {
			this.tabFragment = tabFragment;
		}
	}

	/**
	 * Sends the access key, the doctor id and focus=false as a JSON POST to URI_FOCUS_DOCTOR; the
	 * inner listener handles the UI state and the result.
	 */
	private class FocusSwtchDoctorListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("accessKey", mUserInfo.getAccessKey());
			param.put("doctorId", mDoctor.getDoctorId());
			param.put("focus", false);
			Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_FOCUS_DOCTOR, param, new FocusResponseListener()));
		}

		private class FocusResponseListener extends BasicResponseListener<JSONObject> {
			/**
			 * Shows the processing dialog and disables the button, so a second press cannot queue
			 * another request while this one is outstanding.
			 */
			@Override
			public void onPreExecute() {
				mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
				mLoadingDialog.show();
				mFocusSwitchBtn.setEnabled(false);
			}

			/**
			 * Undoes onPreExecute: the dialog closes and the button becomes usable again.
			 */
			@Override
			public void onFinish() {
				mLoadingDialog.dismiss();
				mFocusSwitchBtn.setEnabled(true);
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					// getBoolean and getString throw JSONException when their key is missing,
					// which lands in the catch below with a generic failure toast.
					boolean success = response.getBoolean("success");
					String msg = response.getString("msg");
					// The server's message is shown whether success is true or false.
					ToastUtil.toast(DoctorServiceActivity.this, msg);
					if (success) {
						// Removes the local followed-doctor row for this doctor id from the
						// content provider.
						String where = "doctor_id=?";
						getContentResolver().delete(AppDatas.CONTENT_FOCUS_DOCTOR_URI, where,
								new String[] { mDoctor.getDoctorId() });

						// Runs on the main thread through mHandler 300 ms after the reply. With
						// CLEAR_TOP, if a MyFocusDoctorActivity is already in the task, it is
						// brought forward and the activities above it, this one included, are
						// finished.
						mHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								Intent intent = new Intent(DoctorServiceActivity.this, MyFocusDoctorActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}, 300);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.toast(DoctorServiceActivity.this, "请求失败！");
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Pairs with onPause to report this screen's session to the analytics SDK.
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
