/*
 * Loads every area row from the app's content provider once into a static map keyed by area id,
 * then answers lookups and builds display names from it. init must run before get or
 * getFullAreaName, because both read the shared cache directly. getFullAreaName walks parent ids
 * upward recursively and joins names from the highest non-top level down.
 */
package com.sydanix.mobilehealth.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.sydanix.mobilehealth.data.provider.AppDatas;

import java.util.HashMap;
import java.util.Map;

public class Area {
	/**
	 * Areas at or below this grade end the upward walk and add no name of their own.
	 */
	private static final int TOP_GRADE = 0;
	private int mGrade;
	private String mAreaId;
	private String mAreaName;
	private String mParentAreaId;
	
	public int getGrade() {
		return mGrade;
	}
	public void setGrade(int grade) {
		this.mGrade = grade;
	}
	public String getAreaId() {
		return mAreaId;
	}
	public void setAreaId(String areaId) {
		this.mAreaId = areaId;
	}
	public String getAreaName() {
		return mAreaName;
	}
	public void setAreaName(String areaName) {
		this.mAreaName = areaName;
	}
	public String getParentAreaId() {
		return mParentAreaId;
	}
	public void setParentAreaId(String parentAreaId) {
		this.mParentAreaId = parentAreaId;
	}
	
	/**
	 * 初始化地域数据
	 * 
	 * @param context
	 */
	public static synchronized void init(Context context) {
		// Synchronized null check, so repeated init calls load the table only once; later calls
		// keep the first Context.
		if (sAreaCache == null) {
			sAreaCache = new AreaCache(context);
			sAreaCache.loadData();
		}
	}
	
	/**
	 * 获取地域信息
	 * 
	 * @param areaId
	 * @return
	 */
	public static Area get(String areaId) {
		return sAreaCache.get(areaId);
	}
	
	/**
	 * 获取指定地区的中文描述
	 * 
	 * @param areaId
	 * @return
	 */
	public static String getFullAreaName(String areaId) {
		return getFullAreaName(areaId, null);
	}
	/**
	 * Example with split "/": a grade-2 "Y区" whose grade-1 parent "X市" sits under a grade-0 root
	 * gives "" for the root, "X市" for the parent and "X市/Y区" here. A null or empty split joins
	 * names directly, and an empty or unknown id yields "".
	 */
	public static String getFullAreaName(String areaId, String split) {
		String result = "";
		if (TextUtils.isEmpty(areaId)) {
			return result;
		}
		
		Area currentArea = sAreaCache.get(areaId);
		if (currentArea == null) {
			return result;
		}
		if (currentArea.getGrade() <= TOP_GRADE) {
			return result;
		}
		// The recursion runs before this level's name is read, so ancestors always come first in
		// the result.
		String parentAreaName = getFullAreaName(currentArea.getParentAreaId(), split);
		String areaName = currentArea.getAreaName();
		
		//去除市辖区
		if ("市辖区".equals(areaName)) {
			areaName = "";
		}
		
		//去除省
		if (currentArea.getGrade() == 1 && areaName.endsWith("省")) {
			areaName = "";
		}
		
		result = areaName;
		// With no ancestor text the split is not added, so the result never starts with a
		// separator.
		if (!TextUtils.isEmpty(parentAreaName)) {
			parentAreaName += TextUtils.isEmpty(split) ? "" : split;
			result = parentAreaName + areaName;
		}
		return result;
	}
	
	private static class AreaCache {
		private final Context mContext;
		private final Map<String, Area> mAreasHash = new HashMap<String, Area>();
		private final String[] projection = new String[] { 
			"_id",
			"area_id",
			"name", 
			"parent_id",
			"grade"};
		
		public AreaCache(Context context) {
			mContext = context;
		}
		
		public Area get(String areaId) {
			return mAreasHash.get(areaId);
		}
		
		/**
		 * Reads the whole table with no filter, by column index in projection order, so changing
		 * projection needs matching index changes; a later row with the same area_id replaces the
		 * earlier one.
		 */
		public void loadData() {
			Cursor c = mContext.getContentResolver().query(AppDatas.CONTENT_AREA_URI, projection, null, null, null);
			while (c.moveToNext()) {
				Area area = new Area();
				area.setAreaId(c.getString(1));
				area.setAreaName(c.getString(2));
				area.setParentAreaId(c.getString(3));
				area.setGrade(c.getInt(4));
				mAreasHash.put(area.getAreaId(), area);
			}
			c.close();
		}
	}
	
	private static AreaCache sAreaCache;
}
