/*
 * Sets up the app process. onCreate stores the instance in a static field and then calls
 * notifyAppInit, which starts the share, feedback, analytics, preferences, database, area,
 * contact, image-loading, networking, map and resource subsystems one after another. The isInited
 * flag makes that start-up sequence run at most once per process.
 */
package com.sydanix.mobilehealth;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import cn.sharesdk.framework.ShareSDK;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.baidu.mapapi.SDKInitializer;
import com.sydanix.mobilehealth.data.Area;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.data.provider.AppDatabaseHelper;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ResourceManager;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

public class MHApp extends MultiDexApplication {

	private static Log logger = LogFactory.getLog(MHApp.class);

	/**
	 * Set to the running instance in onCreate, before notifyAppInit runs.
	 */
	private static MHApp sMHApp = null;
	/**
	 * Guards notifyAppInit so that a second call, from onCreate or elsewhere, skips every
	 * initialiser.
	 */
	private boolean isInited = false;

	@Override
	public void onCreate() {
		super.onCreate();
		sMHApp = this;
		logger.debug("MHApp " + sMHApp + " onCreate");

		notifyAppInit();
	}

	/**
	 * App初始化
	 */
	public void notifyAppInit() {

		if (!isInited) {
			// The flag is set before the initialisers run, so an exception partway through leaves
			// the rest never retried.
			isInited = true;

			ShareSDK.initSDK(this);

			// 意见反馈初始化
			FeedbackAPI.initAnnoy(this, "YOUR_FEEDBACK_APP_KEY");
			// Configures the Umeng analytics agent for normal scenarios, turns off its automatic
			// activity-duration tracking, and enables its debug mode.
			MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
			MobclickAgent.openActivityDurationTrack(false);
			MobclickAgent.setDebugMode(true);

			// 配置存储：any screen may be the first one a restored process shows
			AppPreference.init(this);

			// 初始化数据库
			AppDatabaseHelper.init(this);

			Area.init(this);

			// These debug lines bracket Contact.init, so the log shows how long contact loading
			// takes.
			logger.debug("Contact.start");
			// 初始化联系人
			Contact.init(this);

			logger.debug("Contact.end");

			initImageLoader(this);

			logger.debug("notifyAppInit");

			Netroid.init(this);
			logger.debug("Netroid init");

			// The Baidu map SDK must be initialised with an application context before any map
			// view is created.
			SDKInitializer.initialize(this);
			logger.debug("BaiduMap init");
			
			ResourceManager.init(this);
			logger.debug("ResourceManager init");
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * 初始化Bitmap加载
	 * 
	 * @param context
	 */
	private void initImageLoader(Context context) {
		// Runs image loads at priority 3 (NORM_PRIORITY 5 minus 2). It keeps one decoded size per
		// image in memory, names disk-cache files by MD5, and serves the newest request first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// The configuration applies to the process-wide ImageLoader singleton.
		ImageLoader.getInstance().init(config);
	}

}
