/*
 * Base for the app's response listeners. It extends the library Listener and adds no callbacks of
 * its own. It lets a caller attach any cookie object, which the listener hands back through
 * getCookie. The string constants name JSON keys (code, msg, success, data and so on) that
 * subclasses can look up in a response.
 */
package com.sydanix.mobilehealth.util.net.netroid;

import com.duowan.mobile.netroid.Listener;

/**
 * 网络请求监听父类
 * 
 * @param <T> 请求回调
 */
public abstract class BasicResponseListener<T> extends Listener<T> {

    /**
     * 处理结果码
     */
    public static final String PARAM_CODE = "code";
    /**
     * 返回的描述信息
     */
    public static final String PARAM_MSG = "msg";
    /**
     * 是否成功
     */
    public static final String PARAM_SUCCESS = "success";
    /**
     * 返回的数据
     */
    public static final String PARAM_DATA = "data";
    /**
     * 返回的数据为复数
     */
    public static final String PARAM_DATAS = "datas";
    /**
     * 返回的其他数据
     */
    public static final String PARAM_EXTRA = "extra";
    /**
     * 返回的其他数据为复数
     */
    public static final String PARAM_EXTRAS = "extras";
    /**
     * 返回的行数
     */
    public static final String PARAM_ROWS = "rows";
    /**
     * 返回的总数
     */
    public static final String PARAM_TOTAL = "total";

    /**
     * Per-request value with no meaning here. It stays null when the no-argument constructor is
     * used.
     */
    public Object mCookie;

    /**
     * @param cookie Cookie
     */
    public BasicResponseListener(Object cookie) {
        super();
        this.mCookie = cookie;
    }

    public BasicResponseListener() {
        super();
    }

    public Object getCookie() {
        return mCookie;
    }
}
