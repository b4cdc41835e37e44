package com.sydanix.mobilehealth.ui.org;

/**
 * 通知数据加载完时
 * 
 */
public interface DadaLoaderFinishNotify {

	/** 通知数据加载完时 */
	void onDadaLoaderFinishNotify();

}
