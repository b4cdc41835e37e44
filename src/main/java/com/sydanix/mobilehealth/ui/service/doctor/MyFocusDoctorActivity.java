/*
 * Shows the doctors the user follows in the current organization, with the most recently followed
 * first. initView builds the image options, then starts a support loader on the followed-doctor
 * provider, filtered by organization and ordered by focus_time descending. Each delivered cursor
 * is wrapped in a CursorAdapter. Its bindView builds a Doctor from the row, fills in icon, name,
 * title, work age and expertise, and stores the Doctor as the row's tag. The click listener reads
 * that tag to open DoctorServiceActivity.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;

/**
 * 我关注的医生
 */
public class MyFocusDoctorActivity extends ActionBarActivity {
	private static final Log logger = LogFactory
			.getLog(MyFocusDoctorActivity.class);

	private ListView mListView;
	private LoadingView mLoadingView;
	private MyFocusDoctorAdapter mMyFocusDoctorAdapter;
	private UserInfo mUserInfo;
	/**
	 * Shared image loader used by bindView together with mDisplayImageOptions.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_perfassional_doctor);
		setContentView(R.layout.activity_my_focus_doctor);

		initView();
	}

	private void initView() {
		mUserInfo =UserInfo.getUserInfo(this);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		
		// Built before the loader starts because bindView passes these options for every row; an
		// empty or failed icon URL shows the launcher icon, and loaded images get rounded corners
		// of radius 5.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(5)).build();

		mListView = (ListView) findViewById(android.R.id.list);
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		// The loading view appears whenever the adapter is missing or has no rows.
		mListView.setEmptyView(mLoadingView);

		MyFocusDoctorDataLoaderListener mMyFocusDoctorDataLoaderListener = new MyFocusDoctorDataLoaderListener();
		// This id must match ITEM_LOAD_DATA in onCreateLoader, or no loader is created.
		getSupportLoaderManager().initLoader(
				MyFocusDoctorDataLoaderListener.ITEM_LOAD_DATA, null,
				mMyFocusDoctorDataLoaderListener);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag is the Doctor set in bindView; a row without one is ignored.
				Object tagObj = view.getTag();
				if (tagObj instanceof Doctor) {
					Doctor doctor = (Doctor) tagObj;
					Intent intent = new Intent(MyFocusDoctorActivity.this,
							DoctorServiceActivity.class);
					intent.putExtra("doctor", doctor);
					startActivity(intent);
				}

			}
		});
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater infalter = getMenuInflater();
		infalter.inflate(R.menu.expert, menu);
        return true;
    }
	
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean b = true;
	        switch (item.getItemId()) {
	            case android.R.id.home:
	                finish();
	                b = true;
	                break;
	            case R.id.choose_department:
	            	break;
	            default:
	                // Ids not handled above go to the superclass and return its result.
	                return super.onOptionsItemSelected(item);
	        }
	        return b;
	    }
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause calls so time is recorded only while this page is in the
		// foreground.
		MobclickAgent.onResume(this); // 统计时长
		MobclickAgent.onPageStart("MyFocusDoctorActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("MyFocusDoctorActivity");
	}

	private class MyFocusDoctorDataLoaderListener implements
			LoaderManager.LoaderCallbacks<Cursor> {

		/**
		 * The value only has to agree between initLoader and onCreateLoader.
		 */
		public static final int ITEM_LOAD_DATA = 1000000;
		private final Uri uri = AppDatas.CONTENT_FOCUS_DOCTOR_URI;
		private String[] projection = { "_id",
				"org_account", "doctor_id",
				"name", "positional_title",
				"code", "icon_url",
				"department", "info",
				"expert", "im",
				"work_time" };

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			if (ITEM_LOAD_DATA == id) {
				String selection = "org_account=?";
				String[] selectionArgs = new String[] { mUserInfo.getOrg() };

				// Most recently followed doctors come first.
				String order = "focus_time desc ";
				loader = new CursorLoader(MyFocusDoctorActivity.this, uri,
						projection, selection, selectionArgs, order);
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// Each delivery gets a new adapter wrapping the delivered cursor.
			mMyFocusDoctorAdapter = new MyFocusDoctorAdapter(
					MyFocusDoctorActivity.this, cursor);
			mListView.setAdapter(mMyFocusDoctorAdapter);
			// With no rows the empty list shows the loading view, here set to the no-data icon and
			// a prompt to follow a doctor.
			if (cursor.getCount() <= 0) {
				mLoadingView.setLoadingState(R.mipmap.ic_no_data,
						R.string.add_focus_doctor);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}
	}

	private class MyFocusDoctorAdapter extends CursorAdapter {

		private LayoutInflater mLayoutInflater;

		public MyFocusDoctorAdapter(Context context, Cursor c) {
			super(context, c);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Only inflates the row; bindView fills it, so a recycled row is refilled for its new
			// position.
			View view = mLayoutInflater.inflate(
					R.layout.item_my_focus_doctor, parent, false);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Indexes follow the projection order, org_account at 1 through work_time at 11; _id
			// at 0 is not read.
			String orgId = cursor.getString(1);
			String doctorId = cursor.getString(2);
			String name = cursor.getString(3);
			String technicalName = cursor.getString(4);
			String code = cursor.getString(5);
			String iconUrl = cursor.getString(6);
			String department = cursor.getString(7);
			String info = cursor.getString(8);
			String expert = cursor.getString(9);
			String im = cursor.getString(10);
			int workTime = cursor.getInt(11);

			// A fresh Doctor is built on each bind, so the tag set below always matches the row
			// now shown.
			Doctor doctor = new Doctor();
			doctor.setOrgId(orgId);
			doctor.setDoctorId(doctorId);
			doctor.setCode(code);
			doctor.setName(name);
			doctor.setTechnicalName(technicalName);
			doctor.setIconUrl(iconUrl);
			doctor.setInfo(info);
			doctor.setDeptName(department);
			doctor.setExpert(expert);
			doctor.setIm(im);
			doctor.setWorkTime(workTime);

			TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
			TextView positionTitleTv = (TextView) view
					.findViewById(R.id.positional_title_tv);
			ImageView iconIv = (ImageView) view.findViewById(R.id.icon);

			mImageLoader.displayImage(doctor.getIconUrl(), iconIv,
					mDisplayImageOptions);

			nameTv.setText(doctor.getName());
			positionTitleTv.setText(doctor.getTechnicalName());

			TextView workAgeTv = (TextView) view.findViewById(R.id.work_age_tv);
			TextView expertTv = (TextView) view.findViewById(R.id.expert_tv);
			// The work-age text is formatted from the Doctor's getWorkAge value, not from workTime
			// directly.
			workAgeTv.setText(getString(R.string.work_age,
					doctor.getWorkAge()));
			expertTv.setText(doctor.getExpert());
			// Read back by the click listener to open the doctor's service page.
			view.setTag(doctor);
		}
	}

}
