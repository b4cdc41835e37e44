/*
 * Works like the array request, except that the body must be a single JSON object. A top-level
 * array or malformed text throws JSONException and is returned as a ParseError response instead of
 * a result.
 */
package com.sydanix.mobilehealth.util.net.netroid;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.ParseError;
import com.duowan.mobile.netroid.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonObject请求
 * 
 */
public class JsonObjectPostRequest extends PostRequest<JSONObject> {

    public JsonObjectPostRequest(String url, Listener<JSONObject> listener) {
        super(url, listener);
    }

    public JsonObjectPostRequest(String url, Map<String, Object> mapRequest, Listener<JSONObject> listener) {
        super(url, mapRequest, listener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Starts as null, but every path below replaces it, so callers never get a null Response
        // back.
        Response<JSONObject> result = null;
        try {
            String jsonString = new String(response.data, response.charset);
            result = Response.success(new JSONObject(jsonString), response);
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }
}
