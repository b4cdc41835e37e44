/*
 * Holds a private name and sex with no accessors or constructor.
 */
package com.sydanix.mobilehealth.data;

public class PatientInfo {
	private String mName;
	private String mSex;

}
