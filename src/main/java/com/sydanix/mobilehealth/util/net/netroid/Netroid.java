/*
 * Holds one process-wide request queue and a lazily built file downloader in static fields. init
 * must run first: it creates a 50 MB disk cache under the app's cache directory, then builds and
 * starts the queue with four worker threads. addRequest, reset and getFileDownloader all throw
 * IllegalStateException until then. Later init calls do nothing, so the first context and cache
 * settings stay in effect for the life of the process.
 */
package com.sydanix.mobilehealth.util.net.netroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.duowan.mobile.netroid.Network;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.cache.DiskCache;
import com.duowan.mobile.netroid.stack.HttpClientStack;
import com.duowan.mobile.netroid.stack.HttpStack;
import com.duowan.mobile.netroid.stack.HurlStack;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;
import com.duowan.mobile.netroid.toolbox.FileDownloader;

import java.io.File;

/**
 * Netroid
 * 
 * <pre>
 * 调用 Netroid.addRequest(...)发起请求
 * 调用 Netroid.reset(),重置请求队列
 * 调用 Netroid.getFileDownloader()获取文件下载器
 * </pre>
 * 
 */
public class Netroid {

    /**
     * Sizes here are in bytes. For example, 1024 * 1024 * 50 is 52,428,800, the limit passed to
     * DiskCache in init.
     */
    public class Const {
        // 缓存的代理文件路径名
        public static final String HTTP_DISK_CACHE_DIR_NAME = "netroid";
        // 代理缓存的最大容量
        public static final int HTTP_DISK_CACHE_SIZE = 1024 * 1024 * 50;
        // 内存缓存最大容量为2M
        public static final int HTTP_MEMORY_CACHE_SIZE = 1024 * 1024 * 2;
        // UA
        public static final String USER_AGENT = "netroid.cn";
    }

    // 请求队列
    private static RequestQueue mRequestQueue;
    // 文件下载器
    private static FileDownloader mFileDownloader;

    /**
     * 私有构造
     */
    private Netroid() {
    }

    /**
     * 创建并启动请求队列
     */
    private static RequestQueue newRequestQueue(Context context, DiskCache diskCache) {
        // The field is checked once without the lock and again inside it. A thread that waited on
        // the lock therefore finds the queue already built and does not create or start a second
        // one.
        if (mRequestQueue == null) {
            synchronized (Netroid.class) {
                if (mRequestQueue == null) {
                    final int S_DEFAULT_THREAD_POOL_SIZE = 4;
                    // Fallback user agent, kept when the package lookup below fails. Otherwise it
                    // becomes packageName/versionCode; for example, package a.b with version code
                    // 3 gives a.b/3.
                    String userAgent = "netroid/0";
                    try {
                        String packageName = context.getPackageName();
                        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                        userAgent = packageName + "/" + info.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    HttpStack stack;
                    // HTTP连接栈
                    if (Build.VERSION.SDK_INT >= 9) { // Android 2.3及以上使用HttpURLConnection
                        stack = new HurlStack(userAgent, null);
                    } else { // Android 2.2及以下使用HttpClient
                        stack = new HttpClientStack(userAgent);
                    }
                    // 初始化网络请求队列
                    Network network = new BasicNetwork(stack, "UTF-8");
                    // The queue takes the network and the disk cache from here on; nothing else in
                    // this class keeps a reference to either.
                    mRequestQueue = new RequestQueue(network, S_DEFAULT_THREAD_POOL_SIZE, diskCache);
                    mRequestQueue.start();
                }
            }
        }
        return mRequestQueue;
    }

    /**
     * 单例初始化
     */
    public static void init(Context context) {
        // Quick check without the lock; newRequestQueue repeats it under the lock. The cache
        // directory and DiskCache are only set up while no queue exists.
        if (mRequestQueue == null) {
            File cacheDir = new File(context.getCacheDir(), Const.HTTP_DISK_CACHE_DIR_NAME);
            newRequestQueue(context, new DiskCache(cacheDir, Const.HTTP_DISK_CACHE_SIZE));
        }
    }

    /**
     * 添加请求到请求队列
     */
    public static void addRequest(Request request) {
        // Requests can only be queued after init. No queue is created lazily here, because a
        // Context is needed to build one.
        if (mRequestQueue == null) {
            throw new IllegalStateException("Netroid not init");
        }
        mRequestQueue.add(request);
    }

    /**
     * <p>
     * 重置请求队列，保留线程数和使用的缓存
     * 
     */
    public static void reset() {
        if (mRequestQueue == null) {
            throw new IllegalStateException("Netroid not init");
        }

        // Stops and restarts the same queue object. The instance in mRequestQueue, and any
        // downloader built on it, is not replaced.
        mRequestQueue.stop();
        mRequestQueue.start();
    }

    /**
     * 文件下载器，懒加载创建，同时只执行一个下载任务
     */
    public static FileDownloader getFileDownloader() {
        if (mRequestQueue == null) {
            throw new IllegalStateException("Netroid not init");
        }

        // Built on the current queue on the first call and cached after that. reset keeps the same
        // queue, so this downloader stays attached to it.
        if (mFileDownloader == null) {
            mFileDownloader = new FileDownloader(mRequestQueue, 1);
        }
        return mFileDownloader;
    }
}
