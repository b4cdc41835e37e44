/*
 * Holds one row of a price search reply as fields that are set one by one. The same type carries
 * both a category and a priced item. The two are linked only by an item's parentId being equal to
 * its category's opId.
 */
package com.sydanix.mobilehealth.data;

import java.io.Serializable;

/**
 * 物价项目。
 * One category or priced item of the hospital price search replies ("rows"[]); an item's
 * parentId is its category's opId.
 */
public class PriceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String opId;
	private String name;
	// 规格
	private String norms;
	// 产地
	private String producer;
	/**
	 * price is kept as the text sent, so it is shown unrounded and is null when a row carries
	 * none.
	 */
	private String price;
	private String unit;
	private String parentId;
	/**
	 * leaf and sort have setters but no getter here. Both read 0 when the reply never sets them.
	 */
	private int leaf;
	private int sort;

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

	public String getNorms() {
		return norms;
	}

	public void setNorms(String norms) {
		this.norms = norms;
	}

	public String getProducer() {
		return producer;
	}

	public void setProducer(String producer) {
		this.producer = producer;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setLeaf(int leaf) {
		this.leaf = leaf;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
