package com.sydanix.mobilehealth.ui.service.department;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * One column of a two-column picker (departments in DepartmentClass, floors and rooms in the
 * hospital building search): a plain ListView the layouts name by this class, fed by
 * ClassAdapter/ClassSubAdapter or their building variants.
 */
public class ClassListView extends ListView {

	/**
	 * Layout inflation uses the two-argument constructor. All three keep the view usable from XML
	 * and from code.
	 */
	public ClassListView(Context context) {
		super(context);
	}

	public ClassListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClassListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
