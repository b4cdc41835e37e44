package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 医生出诊信息。
 * One duty slot of a doctor (DoctorDutyActivity / DutyOrderFragment, "rows"[]): day is the week
 * day (0 Sunday ... 6 Saturday), flag the half-day slot (0, 1, 2), size the bookable numbers and
 * num those already booked.
 */
public class DutyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	// 是否可预约
	private boolean appointment;
	private int flag;
	/**
	 * Sunday is 0 here, while java.util.Calendar.DAY_OF_WEEK gives Sunday as 1, so subtract 1 when
	 * converting.
	 */
	private int day;
	// 号源总数
	private int size;
	// 已预约数
	private int num;
	// 是否出诊
	private boolean onduty;

	public boolean isAppointment() {
		return appointment;
	}

	public void setAppointment(boolean appointment) {
		this.appointment = appointment;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public boolean isOnduty() {
		return onduty;
	}

	public void setOnduty(boolean onduty) {
		this.onduty = onduty;
	}

	/**
	 * 是否约满: every number of the slot is booked (num reaches size), so a slot with no numbers
	 * counts as full too.
	 */
	public boolean isFullOrder() {
		// size 20 with num 19 is still open. num 20, or an overshooting num 21, counts as full
		// because the test is >=.
		return num >= size;
	}
}
