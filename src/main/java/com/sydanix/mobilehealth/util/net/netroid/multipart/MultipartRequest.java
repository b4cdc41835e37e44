/*
 * Posts a multipart body through the netroid Request base class and parses the reply as a JSON
 * object. getBody asks MultipartRequestParams for a new entity, writes it into memory and keeps
 * the entity. getBodyContentType then returns that entity's content type, with the boundary that
 * matches the body. Until getBody has built an entity, getBodyContentType falls back to the base
 * class's content type.
 */
package com.sydanix.mobilehealth.util.net.netroid.multipart;

import com.duowan.mobile.netroid.AuthFailureError;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.ParseError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.Response;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传的请求
 */
public class MultipartRequest extends Request<JSONObject> {
	private static final Log logger = LogFactory.getLog(MultipartRequest.class);

	private MultipartRequestParams params = null;
	private HttpEntity httpEntity = null;

	/**
	 * 通过Post发送数据到服务器
	 * 
	 * @param url
	 *            发送的地址url
	 * @param listener
	 *            返回的请求结果监听
	 */
	public MultipartRequest(String url, MultipartRequestParams params, Listener<JSONObject> listener) {
		super(Method.POST, url, listener);
		this.params = params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result;
		try {
			// Decoding uses the response's charset. An unknown charset name and text that is not a
			// JSON object both end in a catch branch below, and each yields a ParseError.
			String jsonString = new String(response.data, response.charset);
			result = Response.success(new JSONObject(jsonString), response);
		} catch (UnsupportedEncodingException e) {
			logger.debug("xx1x=" + e.getMessage());
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			logger.debug("xx2x=" + je.getMessage());
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if (params != null) {
			// Rebuilt on every call and stored, so the content type reported later matches the
			// most recently produced body.
			httpEntity = params.getEntity();
			
			try {
				httpEntity.writeTo(baos);
			} catch (IOException e) {
				e.printStackTrace();
				logger.debug("IOException writing to ByteArrayOutputStream");
			}
			// Decodes the whole body, file bytes included, with the platform default charset, only
			// so it can be written to the debug log.
			String str = new String(baos.toByteArray());
			logger.debug("bodyString is :" + str);
		}
		// With null params the body is empty; after a write failure it holds whatever was written
		// before the exception.
		return baos.toByteArray();
	}

	@Override
	public String getBodyContentType() {
		// When no entity exists yet, for example because params were null or getBody has not run,
		// the base class's content type is used.
		if (httpEntity == null) {
			return super.getBodyContentType();
		}
		logger.debug("httpEntity.getContentType().getValue()=" + httpEntity.getContentType().getValue());
		return httpEntity.getContentType().getValue();
	}
}
