/*
 * Base POST request that turns a caller's parameter map into the form parameters returned by
 * getParams. Every request gets a single 10 second attempt with no retries. Subclasses supply only
 * the response parsing. Collection values are expanded into one entry per element under the same
 * name, which is why the map below compares keys by identity.
 */
package com.sydanix.mobilehealth.util.net.netroid;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RetryPolicy;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class PostRequest<T> extends Request<T> {
    private static final int HTTP_TIME_OUT = 1000 * 10;

    private static final Log logger = LogFactory.getLog(PostRequest.class);
    /**
     * IdentityHashMap compares keys by reference rather than equals, so it can hold several
     * entries whose keys read the same. It stays empty when the map passed in is null or empty.
     */
    private Map<String, String> mMapRequest = new IdentityHashMap<String, String>();

    public PostRequest(String url, Listener<T> listener) {
        super(Method.POST, url, listener);
        initRetryPolicy();
    }

    public PostRequest(String url, Map<String, Object> mapRequest, Listener<T> listener) {
        super(Method.POST, url, listener);
        if (mapRequest != null) {
            Collection c;
            for (String key : mapRequest.keySet()) {
                Object value = mapRequest.get(key);
                // Null values are dropped, not sent as empty parameters.
                if (value == null) {
                    continue;
                }
                // For example, {ids: [1, 2]} adds two entries, ids=1 and ids=2. Any other value is
                // sent once, as its toString.
                if (value instanceof Collection) {
                    c = (Collection) value;
                    for (Iterator i = c.iterator(); i.hasNext();) {
                        // 每个值使用独立的键实例，IdentityHashMap才能保留同名的多个参数
                        mMapRequest.put(new String(key), i.next().toString());
                    }
                } else
                    mMapRequest.put(key, mapRequest.get(key).toString());
            }
        }
        logger.debug("parms=" + mapRequest);
        initRetryPolicy();
    }

    /**
     * 调整超时时间
     */
    private void initRetryPolicy() {
        // A 10,000 ms timeout with a retry count of 0 allows one attempt. The multiplier of 1.0
        // would leave the timeout unchanged if a retry did happen.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(HTTP_TIME_OUT // 超时时间
                , 0 // 重试次数
                , 1.0F); // 超时等待乘数

        setRetryPolicy(retryPolicy);

    }

    public RetryPolicy getRetryPolicy() {
        return super.getRetryPolicy();
    }

    public byte[] getBody() throws AuthFailureError {
        return super.getBody();
    }

    /**
     * Returns the same map instance on each call, not a copy.
     */
    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return mMapRequest;
    }
}
