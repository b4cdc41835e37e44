package com.sydanix.mobilehealth.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 医院体检授权信息。
 * One identity the hospital HIS knows for the user (GET_HEALTH_CHECK_AUTH, "data"[]: idCard,
 * sbCard = social security card, jzCard = treatment card, realName), together with the chosen
 * hospital and relative. Handed to HealthGetReportActivity as a Parcelable list; callers make blank
 * ones with CREATOR.createFromParcel(Parcel.obtain()), which gives all fields null.
 */
public class HealthAuthInfo implements Parcelable {

	private String hospitalId;
	private String hospitalName;
	// 身份证
	private String idCard;
	// 社保卡
	private String sbCard;
	// 就诊卡
	private String jzCard;
	private String realName;
	private String relativeId;

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field means
	 * changing both, or values land in the wrong fields. The constructor is private, so instances
	 * come only from CREATOR.
	 */
	private HealthAuthInfo(Parcel in) {
		hospitalId = in.readString();
		hospitalName = in.readString();
		idCard = in.readString();
		sbCard = in.readString();
		jzCard = in.readString();
		realName = in.readString();
		relativeId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the constructor: hospitalId, hospitalName, idCard, sbCard, jzCard,
		// realName, relativeId.
		dest.writeString(hospitalId);
		dest.writeString(hospitalName);
		dest.writeString(idCard);
		dest.writeString(sbCard);
		dest.writeString(jzCard);
		dest.writeString(realName);
		dest.writeString(relativeId);
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written into the parcel.
		return 0;
	}

	public static final Parcelable.Creator<HealthAuthInfo> CREATOR = new Parcelable.Creator<HealthAuthInfo>() {
		@Override
		public HealthAuthInfo createFromParcel(Parcel source) {
			return new HealthAuthInfo(source);
		}

		@Override
		public HealthAuthInfo[] newArray(int size) {
			return new HealthAuthInfo[size];
		}
	};

	public void setHospitalId(String hospitalId) {
		this.hospitalId = hospitalId;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getSbCard() {
		return sbCard;
	}

	public void setSbCard(String sbCard) {
		this.sbCard = sbCard;
	}

	public String getJzCard() {
		return jzCard;
	}

	public void setJzCard(String jzCard) {
		this.jzCard = jzCard;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getRelativeId() {
		return relativeId;
	}

	public void setRelativeId(String relativeId) {
		this.relativeId = relativeId;
	}
}
