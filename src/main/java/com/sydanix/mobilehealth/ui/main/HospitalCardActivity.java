/*
 * Shows two tabbed pages of cards for the org passed in the intent, each page a fragment that gets
 * the same org in its arguments. The add button opens HospitalAddCardActivity for a result. When
 * it returns RESULT_OK, the pager adapter is rebuilt with the same two pages and the tab strip is
 * attached again.
 */
package com.sydanix.mobilehealth.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.org.HospitalBeInCardFragment;
import com.sydanix.mobilehealth.ui.org.HospitalDiagnosisCardFragment;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;

public class HospitalCardActivity extends BaseActivity {

	public static final String EXTRA_ORG = "org";
	/**
	 * Request code that links the add-card launch to its result in onActivityResult.
	 */
	private static final int REQUEST_CODE_ADD = 2;
	/**
	 * Tab titles by page position. The custom tab view shows these instead of the titles passed to
	 * FragmentPagerItem.of, so their order must match the order in which pages are added below.
	 */
	private static final int[] TAB_TITELS = { R.string.hospital_card_mz,R.string.hospital_card_zy};

	private MedicalOrg mMedicalOrg;
	private LayoutInflater mLayoutInflater;
	private Button mAddCard;
	private SmartTabLayout mSmartTabLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_hospital_card);
		setTitle("我的卡管理");
		initView();
	}

	private void initView() {
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(EXTRA_ORG);
		mLayoutInflater = LayoutInflater.from(this);
		mAddCard = (Button) findViewById(R.id.add_card_btn);
		mAddCard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HospitalCardActivity.this,HospitalAddCardActivity.class);
				// The org is forwarded under this activity's own key.
				intent.putExtra(EXTRA_ORG, mMedicalOrg);
				startActivityForResult(intent, REQUEST_CODE_ADD);
			}

		});
		// Setup tabs
		mSmartTabLayout = (SmartTabLayout) findViewById(R.id.smart_tab_layout);
		// Set before setViewPager, which is where the strip builds its tabs, calling this provider
		// once for each page.
		mSmartTabLayout.setCustomTabView(new SmartTabLayout.TabProvider() {
			@Override
			public View createTabView(ViewGroup container, int position,
					PagerAdapter adapter) {
				View view = mLayoutInflater.inflate(
						R.layout.item_custom_text_tab, container, false);
				TextView textView = (TextView) view
						.findViewById(R.id.custom_text);
				textView.setText(TAB_TITELS[position]);
				return view;
			}
		});
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		final FragmentPagerItems pages = new FragmentPagerItems(this);
		Bundle args = new Bundle();
		// Both pages share one Bundle that holds the org.
		args.putSerializable(EXTRA_ORG, mMedicalOrg);
		pages.add(FragmentPagerItem.of(getString(R.string.my_focus_hospital),
				HospitalDiagnosisCardFragment.class,args));
		pages.add(FragmentPagerItem.of(getString(R.string.my_focus_doctor),
				HospitalBeInCardFragment.class,args));
		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
				getSupportFragmentManager(), pages);
		viewPager.setAdapter(adapter);
		mSmartTabLayout.setViewPager(viewPager);
	}
	
	/**
	 * Returns the org read in initView; it is null until onCreate has run.
	 */
	public MedicalOrg getMedicalOrg() {
		return mMedicalOrg;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the add screen rebuilds the pager. Every result still goes
		// on to super.
		if (REQUEST_CODE_ADD == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				// Swaps in a new adapter holding the same two pages, then attaches the tab strip
				// again so it rebuilds its tabs through the custom provider.
				final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
				final FragmentPagerItems pages = new FragmentPagerItems(this);
				Bundle args = new Bundle();
				args.putSerializable(EXTRA_ORG, mMedicalOrg);
				pages.add(FragmentPagerItem.of(getString(R.string.my_focus_hospital),
						HospitalDiagnosisCardFragment.class,args));
				pages.add(FragmentPagerItem.of(getString(R.string.my_focus_doctor),
						HospitalBeInCardFragment.class,args));
				FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
						getSupportFragmentManager(), pages);
				viewPager.setAdapter(adapter);
				mSmartTabLayout.setViewPager(viewPager);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
