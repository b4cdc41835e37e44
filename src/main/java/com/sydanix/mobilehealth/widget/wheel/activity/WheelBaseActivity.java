package com.sydanix.mobilehealth.widget.wheel.activity;

import android.util.Xml;

import com.sydanix.mobilehealth.ui.base.BaseActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the screens that pick a province, city and district with three wheels.
 * <p>
 * {@link #initProvinceDatas()} reads the division list from assets/province_data.xml
 * (&lt;root&gt;&lt;province name&gt;&lt;city name&gt;&lt;district name/&gt;...) into
 * {@link #mProvinceDatas}, {@link #mCitisDatasMap} (province name to its cities) and
 * {@link #mDistrictDatasMap} (city name to its districts), and makes the first province, its first
 * city and that city's first district the current names.
 */
public class WheelBaseActivity extends BaseActivity {

	/** Asset holding the division list. */
	protected static final String PROVINCE_DATA_ASSET = "province_data.xml";

	/** 所有省 */
	protected String[] mProvinceDatas;
	/** key - 省 value - 市 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** key - 市 value - 区 */
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();

	/** 当前省的名称 */
	protected String mCurrentProviceName;
	/** 当前市的名称 */
	protected String mCurrentCityName;
	/** 当前区的名称 */
	protected String mCurrentDistrictName = "";

	/**
	 * 解析省市区的XML数据
	 */
	protected void initProvinceDatas() {
		List<String> provinces = new ArrayList<String>();
		// Cleared so a second call keeps nothing from an earlier read.
		mCitisDatasMap.clear();
		mDistrictDatasMap.clear();
		InputStream input = null;
		try {
			input = getAssets().open(PROVINCE_DATA_ASSET);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(input, "UTF-8");

			String province = null;
			String city = null;
			List<String> cities = null;
			List<String> districts = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if ("province".equals(tag)) {
						// Each province starts a new city list; cities outside a province are
						// skipped by the cities != null check.
						province = parser.getAttributeValue(null, "name");
						cities = new ArrayList<String>();
					} else if ("city".equals(tag) && cities != null) {
						city = parser.getAttributeValue(null, "name");
						districts = new ArrayList<String>();
					} else if ("district".equals(tag) && districts != null) {
						districts.add(parser.getAttributeValue(null, "name"));
					}
				} else if (event == XmlPullParser.END_TAG) {
					String tag = parser.getName();
					// A city is stored only at its end tag, together with its districts. Equal
					// city names in different provinces share one map entry, and the later one
					// wins.
					if ("city".equals(tag) && city != null && cities != null) {
						cities.add(city);
						mDistrictDatasMap.put(city, districts.toArray(new String[districts.size()]));
						city = null;
						districts = null;
					} else if ("province".equals(tag) && province != null) {
						// A province whose end tag is never reached is not added.
						provinces.add(province);
						mCitisDatasMap.put(province, cities.toArray(new String[cities.size()]));
						province = null;
						cities = null;
					}
				}
				event = parser.next();
			}
		} catch (Exception e) {
			// On a read or parse error, the provinces completed before the error are kept.
			logger.error(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					// nothing left to do
				}
			}
		}

		// Never null after this call, even when the asset could not be read.
		mProvinceDatas = provinces.toArray(new String[provinces.size()]);
		// 初始化默认选中的省、市、区
		if (mProvinceDatas.length > 0) {
			// With no provinces, the current names are left unchanged.
			mCurrentProviceName = mProvinceDatas[0];
			String[] cities = mCitisDatasMap.get(mCurrentProviceName);
			if (cities != null && cities.length > 0) {
				mCurrentCityName = cities[0];
				String[] districts = mDistrictDatasMap.get(mCurrentCityName);
				if (districts != null && districts.length > 0) {
					mCurrentDistrictName = districts[0];
				}
			}
		}
	}
}
