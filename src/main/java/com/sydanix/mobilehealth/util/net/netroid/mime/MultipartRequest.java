/*
 * Sends a multipart POST through the netroid Request base class and parses the reply body as a
 * JSON object. getBody builds the body from the entity that MultipartRequestParams produces and
 * keeps that entity in a field, so getBodyContentType can report its content type, which carries
 * the multipart boundary. getBodyContentType reads that field without a null check, so it relies
 * on getBody having already run with non-null params.
 */
package com.sydanix.mobilehealth.util.net.netroid.mime;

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
	
	private MultipartRequestParams mParams;
	private HttpEntity httpEntity = null;

	/**
	 * 通过Post发送数据到服务器
	 * 
	 * @param url
	 *            发送的地址url
	 * @param params
	 *            发送的参数
	 * @param listener
	 *            返回的请求结果监听
	 */
	public MultipartRequest(String url, MultipartRequestParams params, Listener<JSONObject> listener) {
		super(Method.POST, url, listener);
		this.mParams = params;
	}
	
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result;
		try {
			// Decodes with the charset named by the response; an unknown charset name ends in the
			// UnsupportedEncodingException branch.
			String jsonString = new String(response.data, response.charset);
			// Text that is not a JSON object, such as a JSON array or an empty body, throws
			// JSONException and is returned as a ParseError.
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

		if (mParams != null) {
			try {
				// A new entity is built on each call and replaces the stored one, so the content
				// type read afterwards matches the bytes just written.
				httpEntity = mParams.getEntity();
				httpEntity.writeTo(baos);
			} catch (IOException e) {
				e.printStackTrace();
				logger.debug("IOException writing to ByteArrayOutputStream");
			}
		}
		// With null params the body is empty; after a write failure it holds only what was written
		// before the exception.
		return baos.toByteArray();
	}
	
	@Override
	public String getBodyContentType() {
		logger.debug("httpEntity.getContentType().getValue()=" + httpEntity.getContentType().getValue());
		return httpEntity.getContentType().getValue();
	}
}
