package com.sydanix.mobilehealth.ui.org;

/**
 * “我的关注”标签页（MedicalOrgTabActivity 的第二个标签）：我关注的医院。
 * 
 * It is the same followed-hospitals list as the Mine screen's: pull to refresh, load more from
 * URI_MY_FOCUS_HOSPITAL, and a row opens the hospital's micro-site.
 */
public class FocusTabFragment extends FocusHospitalFragment {
}
