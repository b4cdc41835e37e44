/*
 * POST request whose response body is parsed as a JSON array. Form parameters, timeout and retry
 * behaviour all come from PostRequest, and only the parsing step is defined here.
 */
package com.sydanix.mobilehealth.util.net.netroid;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.ParseError;
import com.duowan.mobile.netroid.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayPostRequest extends PostRequest<JSONArray> {

    public JsonArrayPostRequest(String url, Listener<JSONArray> listener) {
        super(url, listener);
    }

    public JsonArrayPostRequest(String url, Map<String, Object> mapRequest, Listener<JSONArray> listener) {
        super(url, mapRequest, listener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> result = null;
        try {
            // Bytes are decoded with the charset attached to the response. An unknown charset name
            // raises UnsupportedEncodingException, which becomes a ParseError below.
            String jsonString = new String(response.data, response.charset);
            result = Response.success(new JSONArray(jsonString), response);
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        // Both catch branches assign result, so this returns either a success or an error and
        // never null.
        return result;
    }
}
