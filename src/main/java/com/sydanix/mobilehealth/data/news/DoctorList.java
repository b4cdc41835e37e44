/*
 * Serializable value holder for one doctor entry, made of eight string fields: op_id, NAME, phone,
 * info, org_name, technical_name, photograph_path and expert. Each getter and setter returns or
 * stores its value exactly as given, with no checks or conversion, so a field stays null until its
 * setter runs.
 */
package com.sydanix.mobilehealth.data.news;

import java.io.Serializable;

public class DoctorList implements Serializable{
	
	private String op_id;
	private String NAME; 
	private String phone; 
	private String info; 
	private String org_name; 
	private String technical_name;
	private String photograph_path;
	private String expert;
	
	public String getOp_id() {
		return op_id;
	}
	public void setOp_id(String op_id) {
		this.op_id = op_id;
	}
	public String getOrg_name() {
		return org_name;
	}
	public void setOrg_name(String org_name) {
		this.org_name = org_name;
	}
	public String getNAME() {
		return NAME;
	}
	/**
	 * The parameter is nAME, not NAME, so the bare assignment writes the field without needing
	 * this.
	 */
	public void setNAME(String nAME) {
		NAME = nAME;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getTechnical_name() {
		return technical_name;
	}
	public void setTechnical_name(String technical_name) {
		this.technical_name = technical_name;
	}
	public String getPhotograph_path() {
		return photograph_path;
	}
	public void setPhotograph_path(String photograph_path) {
		this.photograph_path = photograph_path;
	}
	public String getExpert() {
		return expert;
	}
	public void setExpert(String expert) {
		this.expert = expert;
	}
	

}
