package com.sydanix.mobilehealth.data;

import java.io.Serializable;
import java.util.List;

/**
 * 检验项目分类。
 * An assay category (or, in the item picker, one pickable item): opId and name come from
 * LIST_HEALTH_ASSAY_CATEGORY / LIST_HEALTH_ASSAY_ITEM, or from a report's "assayReportList"
 * (itemId). isEnd 1 marks a leaf category that has no sub-items. assayItems holds the items
 * entered under this category. Passed back from the category picker as a Serializable extra.
 */
public class AssayItem implements Serializable {

	/**
	 * A fixed id keeps Serializable extras readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private String opId;
	private String name;
	// 1:最末端分类
	private int isEnd;
	// 选择列表中的勾选状态
	private boolean checked;
	/**
	 * Must hold a serialisable List (ArrayList, for one) at run time, otherwise passing the whole
	 * AssayItem as a Serializable extra fails.
	 */
	private List<AssayItemChecked> assayItems;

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

	public int getIsEnd() {
		return isEnd;
	}

	/**
	 * Defaults to 0, so a category whose reply left out isEnd is treated as having sub-items.
	 */
	public void setIsEnd(int isEnd) {
		this.isEnd = isEnd;
	}

	public boolean getChecked() {
		return checked;
	}

	/**
	 * Picker state only, but it still travels with the object when serialised.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Null until set; the report screens set it before the category is shown.
	 */
	public List<AssayItemChecked> getAssayItems() {
		return assayItems;
	}

	public void setAssayItems(List<AssayItemChecked> assayItems) {
		this.assayItems = assayItems;
	}
}
