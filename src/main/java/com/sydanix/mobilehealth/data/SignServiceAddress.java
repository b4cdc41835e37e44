package com.sydanix.mobilehealth.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 签约服务地址。
 * The service address picked in SignServiceAddressActivity (province / city / county wheels plus
 * the street address typed in) and returned to the sign-up screens as the Serializable
 * "ServiceAddress" extra.
 */
public class SignServiceAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private String province;
	private String city;
	private String county;
	// 详细地址
	private String address;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * 所在区域: province, city and county joined, e.g. "福建省福州市鼓楼区". A part that is unset is
	 * left out.
	 */
	public String getResArea() {
		// Parts are joined with no separator, matching how Chinese addresses are written.
		StringBuilder sb = new StringBuilder();
		// TextUtils.isEmpty is true for both null and "", so both are skipped.
		if (!TextUtils.isEmpty(province)) {
			sb.append(province);
		}
		if (!TextUtils.isEmpty(city)) {
			sb.append(city);
		}
		if (!TextUtils.isEmpty(county)) {
			sb.append(county);
		}
		return sb.toString();
	}

	/**
	 * 完整地址: the area followed by the street address, e.g. "福建省福州市鼓楼区五四路1号".
	 */
	public String getResAddress() {
		// A null address adds nothing, so an area with no street gives just the area. Plain string
		// + null would append "null".
		return getResArea() + (address == null ? "" : address);
	}
}
