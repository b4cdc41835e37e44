/*
 * Serves as a hospital's home screen, built from a MedicalOrg passed under the "org" extra.
 * initView fills in name, grade, kind and class, forwards the same org to the news, map,
 * questionnaire and detail screens, and sets up two tabs hosting DeptCategoryFragment and
 * RecommendDoctorFragment. The header's overflow menu toggles following the hospital: mFocusStatus
 * picks both the menu title and which request is sent, and the response listeners update it and
 * broadcast the change. A logged-out user is sent to login first, and onActivityResult refreshes
 * mUserInfo so the next tap can go through.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.main.HospitalNewsActivity;
import com.sydanix.mobilehealth.ui.org.ques.QuestionnaireCurrentActivity;
import com.sydanix.mobilehealth.ui.user.UserLoginActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 医院主页
 */
public class MedicalOrgHomeActivity extends BaseActivity {
	public static final String EXTRA_ORG = "org";
	/**
	 * Request code matched in onActivityResult to tell the login screen's result apart from
	 * others.
	 */
	private static final int REQUEST_CODE_LOGIN = 0x0001;
	
	/**
	 * Indexed directly by getOrgKind() (0 to 2) and getOrgClass() (0 or 1); an out-of-range value
	 * throws.
	 */
	private static final String[] ORG_KINDS = { "公立医院", "民营医院", "中外合资" };
	private static final String[] ORG_CLASS = { "综合医院", "专科医院" };
	
	/**
	 * Tab titles by position: position 0 is tab_dept_category and position 1 is tab_induty_doctor,
	 * the same order as the pages added in initView.
	 */
	private static final int[] TAB_TITELS = { R.string.tab_dept_category, R.string.tab_induty_doctor
		};
	
	private SmartTabLayout mSmartTabLayout;
	private LayoutInflater mLayoutInflater;
	private MedicalOrg mMedicalOrg;
	private TextView mNameTv;
	private TextView mGradeTv;
	private TextView mKindTv;
	private TextView mClassTv;
	private TextView mMedicalOrgDetailTv;
	private TextView mHospitalNewsTv;
	private TextView mOrgMapTv;
	private TextView mQuestionTv;
	/**
	 * Snapshot of the stored user, reread only in initView and after a successful login, so
	 * isLoged and getAccessKey reflect that snapshot.
	 */
	private UserInfo mUserInfo; 
	
	/**
	 * 1 means the hospital is followed; both the menu title and switchFocus treat any other value
	 * as not followed.
	 */
	private int mFocusStatus=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_org_home);
		
		initView();
	}

	private void initView() {
		// The org must be present, since mFocusStatus, the header labels and every forwarded
		// intent read it without a null check.
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(EXTRA_ORG);
		mUserInfo=UserInfo.getUserInfo(this);
		
		mHospitalNewsTv=(TextView) findViewById(R.id.hospital_news_tv);
		mHospitalNewsTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getApplicationContext(),HospitalNewsActivity.class);
				it.putExtra("org", mMedicalOrg);
				startActivity(it);
			}
		});
		// Seeded once from the org; afterwards only the focus listeners change it, so the
		// passed-in org object keeps its original flag.
		mFocusStatus = mMedicalOrg.getIsFocus();
		setOnHeaderRightClickListener(R.drawable.ic_more_items, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A fresh menu is built on every tap so the focus item's title reflects the
				// current mFocusStatus.
				PopupMenu mPopupMenu= new PopupMenu(MedicalOrgHomeActivity.this, view);
				mPopupMenu.inflate(R.menu.medical_org_home);
				MenuItem focusMenuItem = mPopupMenu.getMenu().findItem(R.id.menu_focus);
				if (mFocusStatus == 1) {
					focusMenuItem.setTitle(R.string.menu_action_unfocus);
				} else {
					focusMenuItem.setTitle(R.string.menu_action_focus);
				}
				
				mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch(item.getItemId()){
						case R.id.menu_focus:
							// Logged-out users are sent to login and no request is made, so the
							// tap must be repeated after returning.
							if(!mUserInfo.isLoged()){
								Intent it = new Intent(MedicalOrgHomeActivity.this, UserLoginActivity.class);
								startActivityForResult(it, REQUEST_CODE_LOGIN);
								ToastUtil.toast(MedicalOrgHomeActivity.this, "您尚未登录！");
							}else{
								// Passes true when already followed, which makes switchFocus send
								// the unfocus request.
								switchFocus(mFocusStatus ==1 ?true:false);
							}
							break;
						case R.id.menu_qrcode:
							Intent it = new Intent(getApplicationContext(),MedicalOrgVisitingCardActivity.class);
							it.putExtra("org", mMedicalOrg);
							startActivity(it);
							break;
						case R.id.menu_share:
							ToastUtil.toast(MedicalOrgHomeActivity.this, "推荐功能暂未开放！");
							break;
						case R.id.menu_report:
							ToastUtil.toast(MedicalOrgHomeActivity.this, "举报功能暂未开放！");
							break;
						}
						// Returns true for every item, including unmatched ids, so each click
						// counts as handled.
						return true;
					}
				});
				mPopupMenu.show();
			}
		});
		
		mOrgMapTv=(TextView) findViewById(R.id.org_map_tv);
		mOrgMapTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MedicalOrgHomeActivity.this, MedicalOrgMapActivity.class);
				it.putExtra("org", mMedicalOrg);
				startActivity(it);
			}
		});
		
		mQuestionTv=(TextView) findViewById(R.id.question_tv);
		mQuestionTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MedicalOrgHomeActivity.this, QuestionnaireCurrentActivity.class);
				it.putExtra("org", mMedicalOrg);
				startActivity(it);
				
			}
		});
		
		mNameTv = ((TextView) findViewById(R.id.name_tv));
		mGradeTv = ((TextView) findViewById(R.id.grade_tv));
		mKindTv=(TextView) findViewById(R.id.kind_tv);
		mClassTv=(TextView) findViewById(R.id.class_tv);
		
		logger.debug("--"+mNameTv+",++"+mMedicalOrg);
		mNameTv.setText(mMedicalOrg.getName());
		mGradeTv.setText(mMedicalOrg.getOrgGradeDesc());
		mKindTv.setText(ORG_KINDS[mMedicalOrg.getOrgKind()]);
		mClassTv.setText(ORG_CLASS[mMedicalOrg.getOrgClass()]);
		
		mMedicalOrgDetailTv=(TextView) findViewById(R.id.medical_org_detail_tv);
		mMedicalOrgDetailTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MedicalOrgHomeActivity.this, MedicalOrgDetailActivity.class);
				it.putExtra("org", mMedicalOrg);
				startActivity(it);
			}
		});
		
		mLayoutInflater = LayoutInflater.from(this);
		mSmartTabLayout = (SmartTabLayout) findViewById(R.id.smart_tab_layout);
		// Builds each tab's view by inflating a custom layout and labelling it from TAB_TITELS by
		// position, so position must stay below 2.
		mSmartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
			@Override
			public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
				View view = mLayoutInflater.inflate(R.layout.item_custom_text_tab, container, false);
			
				TextView textView = (TextView) view.findViewById(R.id.custom_text);
				textView.setText(TAB_TITELS[position]);
				
				return view;
			}
		});
		
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		FragmentPagerItems pages = new FragmentPagerItems(this);
		
		// Each fragment is created by class through FragmentPagerItem; the order here fixes the
		// tab positions the title provider above relies on.
		pages.add(FragmentPagerItem.of(getString(R.string.tab_dept_category), DeptCategoryFragment.class));
		pages.add(FragmentPagerItem.of(getString(R.string.tab_induty_doctor), RecommendDoctorFragment.class));
		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
				getSupportFragmentManager(), pages);
		viewPager.setAdapter(adapter);
		
		mSmartTabLayout.setViewPager(viewPager);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login result reloads the user. A cancelled login leaves the old
		// snapshot, so the focus item keeps redirecting to login.
		if(REQUEST_CODE_LOGIN == requestCode){
			if (resultCode == RESULT_OK) {
				mUserInfo=UserInfo.getUserInfo(this);
			}
		}
		
		// Called for every request code so the base class still handles results other than login.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the org read in initView; it is null if called before onCreate.
	 */
	public MedicalOrg getMedicalOrg(){
		return mMedicalOrg;
	}
	
	
	
	/**
	 * Posts orgId and the user's accessKey; b true targets the unfocus URI and false the focus
	 * URI. The status changes only in the listeners' onSuccess, so an unsuccessful request leaves
	 * the menu title as it was.
	 */
	private void switchFocus(boolean b) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("orgId", mMedicalOrg.getOrgId());
		param.put("accessKey", mUserInfo.getAccessKey());

		if (b) {
			Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_UNFOCUS, param, new UnFocusDoctorListener()));
		} else {
			Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_FOCUS, param, new FocusDoctorListener()));
		}
	}
	
	/**
	 * On success it sets mFocusStatus to 0 and sends the "A.BROADCAST.UI.ORG_FOCUS" broadcast so
	 * any registered receiver can refresh. Only onSuccess is overridden here, so other outcomes
	 * fall to BasicResponseListener.
	 */
	private class UnFocusDoctorListener extends BasicResponseListener<JSONObject> {
		
		@Override
		public void onSuccess(JSONObject response) {
			mFocusStatus=0;
			Toast.makeText(MedicalOrgHomeActivity.this, "已取消关注", Toast.LENGTH_LONG).show();
			Intent intent=new Intent("A.BROADCAST.UI.ORG_FOCUS");
			sendBroadcast(intent);
		}
	}

	/**
	 * Mirror of the unfocus listener: success sets mFocusStatus to 1 and sends the same broadcast
	 * action. The intent carries no extras, so receivers must look up the new state themselves.
	 */
	private class FocusDoctorListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
			mFocusStatus=1;
			Toast.makeText(MedicalOrgHomeActivity.this, "已关注", Toast.LENGTH_LONG).show();
			Intent intent=new Intent("A.BROADCAST.UI.ORG_FOCUS");
			sendBroadcast(intent);
		}
	}
}
