/*
 * Serializable holder for one published image entry: title, opId and imageSrc strings plus an int
 * custisStop. Each getter and setter passes its value through unchanged; the strings start null
 * and custisStop starts at 0.
 */
package com.sydanix.mobilehealth.data.news;

import java.io.Serializable;

public class PublishImage implements Serializable{
	private String title;
	private String opId;
	private int custisStop;
	private String imageSrc;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOpId() {
		return opId;
	}

	public void setOpId(String opId) {
		this.opId = opId;
	}

	public String getImageSrc() {
		return imageSrc;
	}

	public void setImageSrc(String imageSrc) {
		this.imageSrc = imageSrc;
	}

	public int getCustisStop() {
		return custisStop;
	}

	public void setCustisStop(int custisStop) {
		this.custisStop = custisStop;
	}
	
	
	
	
}
