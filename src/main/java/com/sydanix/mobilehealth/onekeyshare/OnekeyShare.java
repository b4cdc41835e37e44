package com.sydanix.mobilehealth.onekeyshare;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.ShareSDK;

/**
 * 快捷分享的入口：收集一次分享的内容，然后打开分享面板（OnekeyShareThemeImpl）。
 * Collects the content of one share under the keys ShareSDK uses and opens the share sheet.
 */
public class OnekeyShare {

	/**
	 * Keys are the names ShareSDK reads. A misspelt key just becomes another map entry.
	 */
	private final HashMap<String, Object> mParams = new HashMap<String, Object>();
	private boolean mDisableSSO = false;

	public OnekeyShare() {
	}

	/** 标题 */
	public void setTitle(String title) {
		// Setting a key again keeps only the last value.
		mParams.put("title", title);
	}

	/** 标题的网络链接 */
	public void setTitleUrl(String titleUrl) {
		mParams.put("titleUrl", titleUrl);
	}

	/** 分享文本 */
	public void setText(String text) {
		mParams.put("text", text);
	}

	/** 分享的链接 */
	public void setUrl(String url) {
		mParams.put("url", url);
	}

	/** 对这条分享的评论 */
	public void setComment(String comment) {
		mParams.put("comment", comment);
	}

	/** 分享此内容的网站名称 */
	public void setSite(String site) {
		mParams.put("site", site);
	}

	/** 分享此内容的网站地址 */
	public void setSiteUrl(String siteUrl) {
		mParams.put("siteUrl", siteUrl);
	}

	/**
	 * 关闭sso授权：a platform would be authorised through its web page rather than its client app.
	 * Kept for when platforms are offered; the sheet lists none in this build.
	 */
	public void disableSSOWhenAuthorize() {
		mDisableSSO = true;
	}

	/** 打开分享面板 */
	public void show(Context context) {
		// ShareSDK is initialised before the sheet is built.
		ShareSDK.initSDK(context);
		OnekeyShareThemeImpl impl = new OnekeyShareThemeImpl();
		// A copy, so setters called after show do not change a sheet already open, and show can be
		// called again.
		impl.setShareParamsMap(new HashMap<String, Object>(mParams));
		impl.show(context);
	}
}
