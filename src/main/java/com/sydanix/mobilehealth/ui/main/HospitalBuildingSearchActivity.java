/*
 * Shows a hospital's floor directory for the org passed in the intent: buildings as a row of radio
 * buttons, floors in a left list and the chosen floor's rooms in a right list. Loading runs as a
 * chain. onCreate requests the buildings, and the building listener adds one radio button per
 * building and then requests the first building's floors. The floor listener groups rooms by floor
 * and fills both lists, and tapping a building repeats the floor request. mFloorCount links these
 * steps: it is set when a floor request is sent and read when the reply arrives.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.BuildingInfo;
import com.sydanix.mobilehealth.data.FloorInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.service.department.BuildingClassAdapter;
import com.sydanix.mobilehealth.ui.service.department.BuildingClassSubAdapter;
import com.sydanix.mobilehealth.ui.service.department.ClassListView;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医院楼层索引
 */
public class HospitalBuildingSearchActivity extends BaseActivity {

	/**
	 * Intent extra key for the MedicalOrg. It must be present, because every request reads its org
	 * id.
	 */
	public static final String PARAM_MEDICAL_ORG = "org";

	private BuildingClassAdapter myAdapter;
	private List<Map<String, Object>> data_list;
	private BuildingClassSubAdapter subAdapter;
	private ClassListView listView;
	private ClassListView subListView;
	private LoadingView mLoadingView;
	private MedicalOrg mMedicalOrg;
	private BuildingAdapter mBuildingAdapter;
	private int[] icon = { R.drawable.ic_img, R.drawable.ic_img };
	private String[] iconName = { "通讯录", "日历" };
	/**
	 * Floor count of the building whose floors were last requested. FloorResponseListener uses it
	 * to size its label and room arrays, and it marks the one left-list position that clicks
	 * ignore, so it must be set before each floor request is sent.
	 */
	private int mFloorCount = 0;
	private DisplayImageOptions mDisplayImageOptions;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Building names in server order. They are filled in the same loop as buildings, so radio
	 * button id i names buildings.get(i).
	 */
	private List<String> ListName = new ArrayList<String>();
	private List<BuildingInfo> buildings = new ArrayList<BuildingInfo>();
	/**
	 * opId of the first building in the last building reply. onFinish loads that building's
	 * floors, and its button is the one that starts checked.
	 */
	private String mFirstId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_hospital_buiding_list);
		setTitle("楼层索引");
		mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
		listView = (ClassListView) findViewById(R.id.listView);
		subListView = (ClassListView) findViewById(R.id.subListView);
		// The android.R.id.empty view serves as the loading indicator. The listeners set its
		// state, or hide it once data is shown.
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		// Options for the floor-map image: the launcher icon is shown for an empty URL or a failed
		// load, images are cached on disc, and corners are rounded by 10.
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).cacheOnDisc().displayer(new RoundedBitmapDisplayer(10))
				.build();
		
		// The header's right button asks for the org's floor-map URL. The dialog is only built
		// when MapResponseListener receives the reply.
		setOnHeaderRightClickListener(R.mipmap.ic_floor_map, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("orgId", mMedicalOrg.getOrgId());
				Netroid.addRequest(new JsonObjectPostRequest(
						AppConfig.NetWork.URI_BUILDING_MEDICAL_MAP_SERVICE,
						params, new MapResponseListener()));
			}
		});
		loadRecomendBuilding();
	}

	/**
	 * First step of the load chain: requests every building of the org, and
	 * BuildingResponseListener handles the reply.
	 */
	private void loadRecomendBuilding() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("orgId", mMedicalOrg.getOrgId());
		Netroid.addRequest(new JsonObjectPostRequest(
				AppConfig.NetWork.URI_ORG_BUILDING, param,
				new BuildingResponseListener()));
	}

	public void initViewTwo() {
		RadioGroup radiogroup = (RadioGroup) findViewById(R.id.gadiogroup);
		addview(radiogroup);
	}
	
	/**
	 * Adds one RadioButton per name in ListName. The list index becomes the view id, so a click
	 * can find its building by position.
	 */
	public void addview(RadioGroup radiogroup){
		int id = 0;
		for (String ss : ListName) {
			final RadioButton codeBtn = new RadioButton(this);
			setRaidBtnAttribute(codeBtn, ss, id);
			radiogroup.addView(codeBtn);
			// The params are read back after addView, so the right margin is set on the params the
			// group holds; at density 2.0 the 10dp margin is 20px.
			LayoutParams layoutParams = (LayoutParams) codeBtn.getLayoutParams();

			layoutParams.setMargins(0, 0, dip2px(this, 10), 0);
			codeBtn.setLayoutParams(layoutParams);
			id++;
		}
	}
	
	/**
	 * 设置RadioButton的属性
	 * 
	 * @param codeBtn
	 *            RadioButton
	 * @param btnContent
	 *            RadioButton要显示的文本
	 */
	private void setRaidBtnAttribute(final RadioButton codeBtn, String btnContent, final int id) {
		if (codeBtn != null) {
			// 设置RadioButton的背景
			codeBtn.setBackgroundResource(R.drawable.radio_group_selector);
			// 设置RadioButton的文字颜色
			codeBtn.setTextColor(getResources().getColorStateList(R.color.color_radiobutton));
			// 设置RadioButton的背景字符
			codeBtn.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			// The id is also the index into buildings. Ids count from 0 in the same order in which
			// ListName and buildings were filled.
			codeBtn.setId(id);
			// 默认选中
			if (id == 0) {
				codeBtn.setChecked(true);
			}
			// 设置RadioButton的属性
			codeBtn.setText(btnContent);
			codeBtn.setPadding(5, 0, 5, 0);
			codeBtn.setGravity(Gravity.CENTER);
			codeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(HospitalBuildingSearchActivity.this, codeBtn.getText().toString(), Toast.LENGTH_SHORT).show();
					Map<String, Object> params = new HashMap<String, Object>();
					// mFloorCount is updated before the request is sent, so FloorResponseListener
					// sizes its arrays for this building.
					mFloorCount = buildings.get(id).getFloorCount();
					params.put("buildingId", buildings.get(id).getOpId());
					Netroid.addRequest(new JsonObjectPostRequest(
							AppConfig.NetWork.URI_BUILDING_FLOOR_INFO_SERVICE,
							params, new FloorResponseListener()));
				}
			});
			// Fixed 25dp height and wrapped width. addview adds the right margin afterwards.
			android.widget.LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, dip2px(this, 25));
			codeBtn.setLayoutParams(rlp);
		}
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 25dp at density 1.5 gives
		// 37.5 + 0.5 = 38px, and 10dp at density 2.0 gives 20px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Fills the left list with floor labels and the right list with rooms. department[i] holds the
	 * rooms of the floor at left position i.
	 */
	private void initview(final String[] deptParentString, final String[][] department) {
		
		myAdapter = new BuildingClassAdapter(getApplicationContext(),
				deptParentString);
		listView.setAdapter(myAdapter);
		selectDefult(department);
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// Position mFloorCount is the extra trailing slot in the label array and has no
				// floor name, so a click there changes nothing.
				if (position != mFloorCount) {
					myAdapter.setSelectedPosition(position);
					myAdapter.notifyDataSetInvalidated();
					// Scrolling in the room list stays on for positions 0 and 1 and is blocked
					// from position 2 on. Position 1 runs both calls, and the later start call
					// replaces the blocking listener. For example, position 0 runs only start, and
					// position 3 runs only stop.
					if (position != 0) {
						SubListViewStopSlide();
					}
					if (position == 0 || position == 1) {
						SubListViewStartSlide();
					}
				
					subAdapter = new BuildingClassSubAdapter(getApplicationContext(), department,position);
					subListView.setAdapter(subAdapter);			
				}
			}
		});		
	}
	/**
	 * 设置默认选择效果
	 */
	private void selectDefult(String[][] department){
		// The first floor starts selected, and the room list shows department[0].
		myAdapter.setSelectedPosition(0);
		myAdapter.notifyDataSetInvalidated();
		subAdapter = new BuildingClassSubAdapter(getApplicationContext(), department,
				0);
		subListView.setAdapter(subAdapter);
	}
	/**
	 * 允许listView的滑动
	 */
	private void SubListViewStartSlide() {
		subListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves every touch to the list, so it scrolls normally. Setting
				// this listener replaces any blocking one.
				return false;
			}

		});
	}
	
	/**
	 * 禁用listView的滑动
	 */
	private void SubListViewStopSlide() {
		subListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_MOVE is consumed (true), which stops the list from scrolling. Down
				// and up events still reach it, so taps work.
				boolean flag = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					flag = true;
					break;
				}
				return flag;

			}

		});
	}

	/**
	 * Lists buildings by name. A click on a row requests that building's floors the same way a
	 * radio button does, setting mFloorCount first.
	 */
	private class BuildingAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		private List<BuildingInfo> items;

		public BuildingAdapter(Context context, List<BuildingInfo> items) {
			mLayoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public List<BuildingInfo> getItems() {
			return items;
		}

		@Override
		public BuildingInfo getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is passed in. The ViewHolder stored in
			// the tag avoids repeated findViewById calls.
			if (null == convertView) {
				convertView = mLayoutInflater.inflate(R.layout.activity_doctor_building_list,
						parent, false);
				holder = new ViewHolder();
				holder.mBuilding = (TextView) convertView.findViewById(R.id.building);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final BuildingInfo building = getItem(position);
			holder.mBuilding.setText(building.getName());
			// The listener is set again on each bind, so a recycled row requests floors for the
			// building now at its position.
			holder.mBuilding.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					Map<String, Object> params = new HashMap<String, Object>();
					mFloorCount = building.getFloorCount();
					params.put("buildingId", building.getOpId());
					Netroid.addRequest(new JsonObjectPostRequest(
							AppConfig.NetWork.URI_BUILDING_FLOOR_INFO_SERVICE,
							params, new FloorResponseListener()));
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public TextView mBuilding;

			public int position;
		}
	}

	/**
	 * Handles the building list. It fills buildings and ListName, builds the radio strip and hides
	 * the loading view. A network error, an empty list and unparsable JSON each set a different
	 * loading-view state.
	 */
	private class BuildingResponseListener extends
			BasicResponseListener<JSONObject> {
		@Override
		public void onError(NetroidError error) {
			mLoadingView.setLoadingState(3);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				int total = response.getInt("total");
				// A total of 0 or less means there are no buildings, and the rows array is not
				// read.
				if (total > 0) {
					JSONArray jsonArray = response.getJSONArray("rows");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						BuildingInfo visit = new BuildingInfo();
						visit.setName(obj.getString("name"));
						ListName.add(obj.getString("name"));
						visit.setOpId(obj.getString("opId"));
						// Only the first row sets mFloorCount and mFirstId, matching the radio
						// button with id 0 that starts checked.
						if(i == 0){
							mFloorCount = obj.getInt("floorCount");
							mFirstId = obj.getString("opId");
						}
						visit.setOrgId(obj.getString("orgId"));
						visit.setFloorCount(obj.getInt("floorCount"));
						visit.setSort(obj.getInt("sort"));
						buildings.add(visit);
					}
					// Runs after the loop, so the strip gets one button per parsed building.
					initViewTwo();
					
					mLoadingView.setVisibility(View.GONE);
				} else {
					Toast.makeText(getApplicationContext(), "该医院尚未编辑楼层信息",
							Toast.LENGTH_SHORT).show();
					mLoadingView.setLoadingState(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mLoadingView.setLoadingState(2);
			}
		}

		/**
		 * Requests floors for mFirstId once the building reply has been handled, so the default
		 * building's floors load without a tap.
		 */
		@Override
		public void onFinish() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("buildingId", mFirstId);
			Netroid.addRequest(new JsonObjectPostRequest(
					AppConfig.NetWork.URI_BUILDING_FLOOR_INFO_SERVICE,
					params, new FloorResponseListener()));
		}
	}
	
	private class MapResponseListener extends
	BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				// The reply's "extra" field carries the URL of the floor-map image.
				String mapUrl = response.getString("extra");
				 AlertDialog dlg = new AlertDialog.Builder(HospitalBuildingSearchActivity.this).create();  
				   Window window = dlg.getWindow();  
				   WindowManager wm = getWindowManager();  
				   // The content view is set once the dialog shows, or show() would replace it.
				   dlg.show();  
				   window.setContentView(R.layout.activity_floor_map);                     
				   Display display = wm.getDefaultDisplay();  
				   // The dialog spans the full screen width and 60% of its height; a 1920px-tall
				   // display gives 1152px.
				   int height = (int)(display.getHeight()*0.6);  
				   int width = display.getWidth();  
				   window.setLayout(width, height);  
				   window.setGravity(Gravity.CENTER);  
				   window.setWindowAnimations(R.style.mystyle); 
				   ImageView view = (ImageView) window.findViewById(R.id.image);
				   // The image loads asynchronously into the dialog's ImageView, using the
				   // rounded-corner options built in onCreate.
				   mImageLoader.displayImage(mapUrl, view, mDisplayImageOptions);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns a building's room list into floor labels and a room grid per floor, both sized by
	 * mFloorCount, and passes them to initview. A total of 0 or less leaves both lists as they
	 * were.
	 */
	private class FloorResponseListener extends
	BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				int total = response.getInt("total");
				if (total > 0) {
					JSONArray jsonArray = response.getJSONArray("rows");
					List<FloorInfo> visits = new ArrayList<FloorInfo>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = (JSONObject) jsonArray.get(i);
						FloorInfo visit = new FloorInfo();
						visit.setName(obj.getString("name"));
						visit.setFloor(obj.getInt("floor"));
						visit.setSort(obj.getInt("sort"));
						visits.add(visit);
					}
					// One label per floor, from floor 1 up to floor mFloorCount. The extra last
					// slot stays null, which is the position initview ignores.
					String[] Parents = new String[mFloorCount+1];
					for(int i=0 ; i<mFloorCount ; i++){
						Parents[i] = "第"+(i+1)+"层" ;
					}					
					// Each floor row has at least 30 slots, and never fewer than the number of
					// rooms in the response. Any room whose floor number is outside
					// 1..mFloorCount is dropped.
					String[][] department = new String[mFloorCount+1][Math.max(30, visits.size())];			
					// Example: with mFloorCount 3 and rooms A on floor 1, B on floor 2 and C on
					// floor 1, row 0 holds A then C and row 1 holds B. Row 2 and the extra row 3
					// stay empty. Rooms keep server order within a floor.
					for(int i=0 ; i<mFloorCount ; i++){
						// roomId counts the rooms already placed on this floor, so each row fills
						// from slot 0 with no gaps.
						int roomId = 0;
						int j=0;
						while(j<visits.size()){
							if(visits.get(j).getFloor() == i+1){
								department[i][roomId] = visits.get(j).getName();
								roomId++;
							}
						  j++;
						}
					}
					initview(Parents, department);
					mLoadingView.setVisibility(View.GONE);
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
