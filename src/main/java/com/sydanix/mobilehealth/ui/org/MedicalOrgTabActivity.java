/*
 * Hosts a two-tab screen of medical organisations and loads the organisation list from the app's
 * content provider for those tabs. onCreate reads two boolean intent flags, builds the tabs from
 * parallel class and title arrays, and starts a cursor loader. When the loader finishes, the rows
 * are copied into mMedicalOrgDatas and each attached fragment implementing DadaLoaderFinishNotify
 * is notified. The list and the choose flag are exposed through getMedicalOrgDatas and
 * isChooseReturnMedicalOrg. Any result coming back to this activity is passed on to its own
 * caller, and the activity then closes.
 */
package com.sydanix.mobilehealth.ui.org;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.data.provider.AppDatas;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.widget.FragmentTabHost;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MedicalOrgTabActivity extends ActionBarActivity {
	private static final Log logger = LogFactory.getLog(MedicalOrgTabActivity.class);

	/**
	 * Boolean intent extras that default to false when absent; the switch flag turns on the up
	 * button in the action bar.
	 */
	public static final String EXTRA_SWITCH_MEDICAL_ORG      = "switch_medical_org";
	public static final String EXTRA_CHOOSE_RETURN_MEDICAL_ORG = "choose_return_medical_org";

	private boolean mIsSwitchMedicalOrg = false;
	private boolean mIsChooseReturnMedicalOrg = false;
	
	/**
	 * Parallel to TAB_TITLE_RESES: index i gives tab i's fragment class and its title. getTabItems
	 * loops over this array's length, so the title array needs at least as many entries.
	 */
	private static final Class[] TAB_NAV_CLASSES = {
        AllAreaTabFragment.class,
        FocusTabFragment.class
    };
    
    private static final int[] TAB_TITLE_RESES = {
        R.string.tab_all_area,
        R.string.tab_my_focus
    };
    
    private LayoutInflater mLayoutInflater;
    private FragmentTabHost mTabHost;

    /**
     * Null until the first load finishes; after that, the same list instance is refilled on each
     * reload.
     */
    private List<MedicalOrg> mMedicalOrgDatas;
    
    public List<MedicalOrg> getMedicalOrgDatas() {
		return mMedicalOrgDatas;
	}

	public void setMedicalOrgDatas(List<MedicalOrg> mMedicalOrgDatas) {
		this.mMedicalOrgDatas = mMedicalOrgDatas;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsSwitchMedicalOrg = getIntent().getBooleanExtra(EXTRA_SWITCH_MEDICAL_ORG, false);
        mIsChooseReturnMedicalOrg = getIntent().getBooleanExtra(EXTRA_CHOOSE_RETURN_MEDICAL_ORG, false);
        setTitle(R.string.title_medical_org);
        setContentView(R.layout.activity_medical_org_old);
        initViews();
        
        // This id has to equal the constant checked in onCreateLoader, otherwise no loader is
        // created.
        getSupportLoaderManager().initLoader(LocalOrgDataLoaderListener.ITEM_LOAD_LOCAL_ORG,
				null, new LocalOrgDataLoaderListener());
    }
    
    public boolean isChooseReturnMedicalOrg(){
    	return mIsChooseReturnMedicalOrg;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.medical_org_tab, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.location:
			// The location action opens LocalMapActivity, while the up button finishes this
			// screen.
			Intent intent = new Intent(this, LocalMapActivity.class);
			startActivity(intent);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
    
    private void initViews(){
    	mLayoutInflater = LayoutInflater.from(this);
    	
        // Up navigation is offered only in switch mode.
        if(mIsSwitchMedicalOrg){
        	getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        List<TabItem> tabItems = getTabItems();
        for (int i = 0; i < tabItems.size(); i++) {
        	TabItem item = tabItems.get(i);
            // The tab's title doubles as its tag, so titles need to be distinct; no arguments
            // bundle is passed to the tab's fragment.
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(item.getTitle())
            		.setIndicator(getTabItemView(item));
            mTabHost.addTab(tabSpec, item.getTabFragment(), null);
        }
    }
    
    private View getTabItemView(TabItem item){
    	View view = mLayoutInflater.inflate(R.layout.item_medical_org_tab, null);
    	TextView textView = (TextView) view.findViewById(R.id.textview);
    	textView.setText(item.getTitle());
    	return view;
    }
    
    private List<TabItem> getTabItems(){
    	List<TabItem> tabs = new ArrayList<TabItem>();
    	for(int i=0 ; i<TAB_NAV_CLASSES.length ; i++){
    		TabItem tabItem = new TabItem(getString(TAB_TITLE_RESES[i]), TAB_NAV_CLASSES[i]);
    		tabs.add(tabItem);
    	}
    	return tabs;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

    private class TabItem{
    	private String title;
    	private Class tabFragment;
    	
    	public TabItem(String title, Class tabFragment){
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

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class LocalOrgDataLoaderListener implements LoaderManager.LoaderCallbacks<Cursor> {
		public static final int ITEM_LOAD_LOCAL_ORG = 15;

		/**
		 * The projection order fixes the column indexes read in onLoadFinished: 0 is _id, 1
		 * area_id, 2 account, 3 name, 4 level and 5 grade.
		 */
		private final Uri uri = AppDatas.CONTENT_MEDICAL_ORG_URI; //要读取的数据
		private String[] projection = { "_id", "area_id", "account", "name",
				"level", "grade"};

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			CursorLoader cursorLoader = null;
			// Any other id gets a null loader.
			if (ITEM_LOAD_LOCAL_ORG == id) {
				String sortOrder = "_id asc"; //排序order
				cursorLoader = new CursorLoader(MedicalOrgTabActivity.this.getBaseContext(), uri, projection,
						null, null, sortOrder);
			}
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			logger.debug("数据加载结束。。。");
			List<MedicalOrg> datas = new ArrayList<MedicalOrg>();
			MedicalOrg org;
			// The cursor is moved back before the first row, so every row is read; an empty
			// cursor gives an empty list.
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()){
				org = new MedicalOrg();
				org.setId(cursor.getInt(0));
				org.setAreaId(cursor.getString(1));
				org.setAccount(cursor.getString(2));
				org.setName(cursor.getString(3));
				org.setLevel(cursor.getInt(4));
				org.setGrade(cursor.getInt(5));
				
				datas.add(org);
			}
			// Reusing the existing list on later loads keeps references already handed out by
			// getMedicalOrgDatas current; clear followed by addAll swaps in the new rows.
			if(MedicalOrgTabActivity.this.mMedicalOrgDatas == null){
				MedicalOrgTabActivity.this.mMedicalOrgDatas = datas;
			}
			else{
				MedicalOrgTabActivity.this.mMedicalOrgDatas.clear();
				MedicalOrgTabActivity.this.mMedicalOrgDatas.addAll(datas);
			}
			// The fragment list is null-checked before use, and fragments that do not implement
			// DadaLoaderFinishNotify are skipped.
			List<Fragment> frags = MedicalOrgTabActivity.this.getSupportFragmentManager().getFragments();
			if(frags != null){
				for(Fragment frag : frags){
					if(frag instanceof DadaLoaderFinishNotify){
						DadaLoaderFinishNotify notify = (DadaLoaderFinishNotify)frag;
						notify.onDadaLoaderFinishNotify();
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}
}
