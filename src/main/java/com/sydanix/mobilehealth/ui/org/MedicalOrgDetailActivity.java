/*
 * Shows one medical organisation's details from a MedicalOrg passed in the launching intent.
 * onCreate inflates the layout, and initView reads the org, fills every label and loads the cover
 * image. It also wires three clicks: back finishes the screen, the map row opens
 * MedicalOrgMapActivity with the same org, and the view-all toggle expands or collapses the
 * description. onResume and onPause report page timing to the analytics agent.
 */
package com.sydanix.mobilehealth.ui.org;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 医疗机构详情
 */
public class MedicalOrgDetailActivity extends Activity {
	private static final Log logger = LogFactory.getLog(MedicalOrgDetailActivity.class);
	public static final String PARAM_CHOOSE_RETURN_MEDICAL_ORG = "choose_return_medical_org";
	public static final String PARAM_MEDICAL_ORG = "org";

	/**
	 * Labels indexed directly by getOrgKind(), so that value must be 0, 1 or 2. ORG_CLASS below is
	 * indexed by getOrgClass() and needs 0 or 1. Any other value makes the lookup throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] ORG_KINDS = { "公立", "民营", "中外合资" };
	private static final String[] ORG_CLASS = { "综合", "专科" };
	
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private MedicalOrg mMedicalOrg;
	private DisplayImageOptions mDisplayImageOptions;

	private ImageButton mBackIb;
	private TextView mTitleTv;
	private ImageView mIconTv;
	private TextView mOrgKindTv;
	private TextView mOrgClassTv;
	private TextView mOrgGradeTv;
	private TextView mNameTv;
	private TextView mDoctorCountTv;
	private TextView mDeptCountTv;
	private TextView mOrgAddressTv;
	private TextView mInfoTv;
	private TextView mContactMethodTv;
	private View mMapView;
	private TextView mBusLineTv;
	private TextView orgEmailTV;
	private TextView viewAllTV;
	/**
	 * Whether the description is currently expanded; false means the next tap on the toggle
	 * expands it.
	 */
	private boolean isAll=false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_medical_org_detail);
		initView();
	}

	private void initView() {
		// The intent must carry a MedicalOrg under PARAM_MEDICAL_ORG, because every binding below
		// dereferences it without a null check.
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);

		// Empty or failed cover URIs fall back to the default hospital image, downloads are cached
		// on disk, and the bitmap is drawn with corners rounded by 10.
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.default_hsp_img)
				.showImageOnFail(R.mipmap.default_hsp_img).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		mBackIb = (ImageButton) findViewById(R.id.header_left_ib);
		mBackIb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		mTitleTv = ((TextView) findViewById(R.id.header_title_tv));
		mTitleTv.setText(getString(R.string.title_medical_org_detail));
		
		mIconTv = (ImageView) findViewById(R.id.icon_iv);
		mOrgKindTv = ((TextView) findViewById(R.id.org_kind_tv));
		mOrgClassTv = ((TextView) findViewById(R.id.org_class_tv));
		mOrgGradeTv = ((TextView) findViewById(R.id.org_grade_tv));
		
		
		// The loader is only called for a non-empty cover, so with no cover the ImageView keeps
		// whatever its layout sets.
		if (!StringUtils.isNullOrEmpty(mMedicalOrg.getFirstCover())) {
			mImageLoader.displayImage(mMedicalOrg.getFirstCover(), mIconTv, mDisplayImageOptions);
		}
		mOrgGradeTv.setText(mMedicalOrg.getOrgGradeDesc());
		mOrgKindTv.setText(ORG_KINDS[mMedicalOrg.getOrgKind()]);
		mOrgClassTv.setText(ORG_CLASS[mMedicalOrg.getOrgClass()]);
		mNameTv = (TextView) findViewById(R.id.name_tv);
		mDoctorCountTv = (TextView) findViewById(R.id.doctor_count_tv);
		mDeptCountTv = (TextView) findViewById(R.id.dept_count_tv);

		// Counts are passed as format arguments into the string resources; for example, a doctor
		// count of 12 is substituted into doctor_count2.
		mDoctorCountTv.setText(getString(R.string.doctor_count2, mMedicalOrg.getDoctorCount()));
		mDeptCountTv.setText(getString(R.string.dept_count, mMedicalOrg.getDeptCount()));

		mNameTv.setText(mMedicalOrg.getName());

		mOrgAddressTv = (TextView) findViewById(R.id.org_address_tv);
		mOrgAddressTv.setText(getString(R.string.org_address, mMedicalOrg.getAddress()));
		
		mInfoTv = (TextView) findViewById(R.id.info_tv);
		mInfoTv.setText(mMedicalOrg.getInfo());
		
		mContactMethodTv = (TextView) findViewById(R.id.contact_method_tv);
		mContactMethodTv.setText(mMedicalOrg.getPhone());
		
		mMapView = findViewById(R.id.map_ll);
		mMapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(MedicalOrgDetailActivity.this, MedicalOrgMapActivity.class);
				// The literal "org" equals PARAM_MEDICAL_ORG, so the map screen receives the org
				// under the same key this screen reads.
				it.putExtra("org", mMedicalOrg);
				startActivity(it);
			}
		});
		
		mBusLineTv = (TextView) findViewById(R.id.bus_line_tv);
		mBusLineTv.setText(mMedicalOrg.getBusLine());
		viewAllTV=(TextView) findViewById(R.id.view_all_tv);
		viewAllTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the description between 3 lines and 500 lines (in practice the
				// full text) and swaps the label so it names the opposite action.
				if(isAll){
					mInfoTv.setMaxLines(3);
					viewAllTV.setText(R.string.view_all);
					isAll=false;
				}else{
					mInfoTv.setMaxLines(500);
					viewAllTV.setText(R.string.view_part);
					isAll=true;
				}
			}
		});
		
		orgEmailTV=(TextView) findViewById(R.id.org_mail_tv);
		orgEmailTV.setText(mMedicalOrg.getOrgEmail());
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The same page name goes to start and end so the analytics agent can pair them and time
		// the visit.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("MedicalOrgDetailActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("MedicalOrgDetailActivity");
	}
}
