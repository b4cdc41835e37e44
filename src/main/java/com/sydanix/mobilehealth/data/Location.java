package com.sydanix.mobilehealth.data;

import android.content.Context;
import android.text.TextUtils;

import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.widget.city.City;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位信息
 */
public class Location {
	/**
	 * Holds the Context so saveLocation can look up cities later.
	 */
	private Context mContext;
	private String city;// 城市名称
	private String areaCode;// 行政区划代码
	private String place;// 街道信息
	private double lan;
	private double lon;

	private static final String ITEM_CITY = "city";
	private static final String ITEM_AREA_CODE = "area_code";
	private static final String ITEM_PLACE = "place";
	private static final String ITEM_LAN = "lan";
	private static final String ITEM_LON = "lon";

	/**
	 * Instances come only from getLocation, which fills the fields from saved preferences. This
	 * constructor sets the fallback city and area code used when nothing is stored. place, lan and
	 * lon default to null, 0.0 and 0.0.
	 */
	private Location(Context context) {
		this.mContext = context;
		this.city = "厦门";
		this.areaCode = "350200";
	}

	public String getCity() {
		return this.city;
	}

	public String getPlace() {
		return this.place;
	}

	public double getLan() {
		return lan;
	}

	public double getLon() {
		return lon;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public static Location getLocation(Context context) {
		Location self = new Location(context);

		// An empty or absent preference keeps the constructor defaults.
		String location = AppPreference.getString(context, "location", "");
		if (!TextUtils.isEmpty(location)) {
			try {
				// Fields are overwritten in order, and parsing stops at the first missing or
				// invalid key other than place, which stays null when absent. Fields assigned
				// before the failure keep the stored values, and later ones keep their defaults.
				// The failure is silently ignored.
				JSONObject jsonInfo = new JSONObject(location);
				self.city = jsonInfo.getString(ITEM_CITY);
				self.areaCode = jsonInfo.getString(ITEM_AREA_CODE);
				self.place = jsonInfo.isNull(ITEM_PLACE) ? null : jsonInfo.getString(ITEM_PLACE);
				self.lan = jsonInfo.getDouble(ITEM_LAN);
				self.lon = jsonInfo.getDouble(ITEM_LON);
			} catch (JSONException e) {
				// ignore
			}
		}

		return self;
	}

	/**
	 * Updates only city and areaCode. The current place and coordinates are persisted unchanged.
	 * Persisting also sets need_first_location to false.
	 */
	public void switchCity(String cityName, String areaCode) {
		this.city = cityName;
		this.areaCode = areaCode;
		JSONObject jsonInfo = new JSONObject();
		try {
			jsonInfo.put(ITEM_CITY, this.city);
			jsonInfo.put(ITEM_AREA_CODE, this.areaCode);
			// In org.json, putting a null value removes the key. A null place is therefore not
			// written, and getLocation then reads place as null.
			jsonInfo.put(ITEM_PLACE, this.place);
			jsonInfo.put(ITEM_LAN, this.lan);
			jsonInfo.put(ITEM_LON, this.lon);

			AppPreference.putString("location", jsonInfo.toString());
			AppPreference.putBoolean("need_first_location", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the values only when City.getCity resolves the name. Otherwise nothing changes and
	 * nothing is saved. The stored city name and area code come from the resolved City, not from
	 * the mCity argument.
	 */
	public void saveLocation(String mCity, String mPlace, double mLan, double mLon) {
		City here = City.getCity(mContext, mCity);
		if (here != null) {
			city = here.getName();
			areaCode = here.getAreaCode();
			place = mPlace;
			lan = mLan;
			lon = mLon;

			JSONObject jsonInfo = new JSONObject();
			try {
				jsonInfo.put(ITEM_CITY, this.city);
				jsonInfo.put(ITEM_AREA_CODE, this.areaCode);
				jsonInfo.put(ITEM_PLACE, mPlace);
				jsonInfo.put(ITEM_LAN, mLan);
				jsonInfo.put(ITEM_LON, mLon);

				AppPreference.putString("location", jsonInfo.toString());
				AppPreference.putBoolean("need_first_location", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
