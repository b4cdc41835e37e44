package com.sydanix.mobilehealth.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 已选检验项目及其结果。
 * One checked assay item with its entered result and reference range (ref1 ~ ref2, unit), as
 * sent in "assayReportDetailList". resultArrow is null when not judged, 0 in range, 1 below ref1
 * (down arrow), 2 above ref2 (up arrow). The pickers return these as a Parcelable list; the
 * callers make blank ones with CREATOR.createFromParcel(Parcel.obtain()), which gives all fields
 * null. Serializable too, since an AssayItem holding them may travel as a Serializable extra.
 */
public class AssayItemChecked implements Parcelable, Serializable {

	/**
	 * A fixed id keeps Serializable extras readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private String opId;
	private String name;
	private String result;
	/**
	 * Integer rather than int, so "not judged" (null) stays distinct from 0 (in range).
	 */
	private Integer resultArrow;
	private String ref1;
	private String ref2;
	private String unit;

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. Changing one side alone
	 * shifts every field after it.
	 */
	private AssayItemChecked(Parcel in) {
		opId = in.readString();
		name = in.readString();
		result = in.readString();
		// A leading 1 says an arrow value follows; an empty parcel reads 0, so the arrow stays null.
		if (in.readInt() == 1) {
			resultArrow = in.readInt();
		}
		ref1 = in.readString();
		ref2 = in.readString();
		unit = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(opId);
		dest.writeString(name);
		dest.writeString(result);
		// A flag int goes before the value so that a null arrow comes back as null instead of 0.
		if (resultArrow != null) {
			dest.writeInt(1);
			dest.writeInt(resultArrow);
		} else {
			dest.writeInt(0);
		}
		dest.writeString(ref1);
		dest.writeString(ref2);
		dest.writeString(unit);
	}

	@Override
	public int describeContents() {
		// Holds no file descriptors.
		return 0;
	}

	/**
	 * Android finds this through a public static field named CREATOR; renaming it breaks
	 * unparcelling.
	 */
	public static final Parcelable.Creator<AssayItemChecked> CREATOR = new Parcelable.Creator<AssayItemChecked>() {
		@Override
		public AssayItemChecked createFromParcel(Parcel source) {
			return new AssayItemChecked(source);
		}

		@Override
		public AssayItemChecked[] newArray(int size) {
			return new AssayItemChecked[size];
		}
	};

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Integer getResultArrow() {
		return resultArrow;
	}

	public void setResultArrow(Integer resultArrow) {
		this.resultArrow = resultArrow;
	}

	public String getRef1() {
		return ref1;
	}

	public void setRef1(String ref1) {
		this.ref1 = ref1;
	}

	public String getRef2() {
		return ref2;
	}

	public void setRef2(String ref2) {
		this.ref2 = ref2;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public String toString() {
		return "AssayItemChecked [opId=" + opId + ", name=" + name + ", result=" + result
				+ ", resultArrow=" + resultArrow + ", ref1=" + ref1 + ", ref2=" + ref2 + ", unit=" + unit + "]";
	}
}
