/*
 * Collects text fields, single files and file arrays for an upload and turns them into one
 * multipart entity. Text values go into an identity-keyed map so one name can carry several
 * values, while files and file arrays go into ordinary hash maps where a repeated key replaces the
 * earlier entry. getEntity reads all three maps when it is called, adding text parts first, then
 * single files, then the files of each array. It wraps them in a progress-reporting entity when a
 * listener has been set.
 */
package com.sydanix.mobilehealth.util.net.netroid.mime;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 上传图片的代码请帖
 * 
 */
public class MultipartRequestParams {

	/**
	 * Keys are compared by reference, not by equals, so equal names can hold several values; get
	 * finds a value only when given the same String object that was used to store it.
	 */
	private Map<String, String> mMapStringRequest = new IdentityHashMap<String, String>();
	private Map<String, File> mMapFileRequest = new HashMap<String, File>();
	private Map<String, File[]> mMapFilesRequest = new HashMap<String, File[]>();
	private MultipartProgressEntity.ProgressListener mProgressListener;

	/**
	 * 增加字符串数据到请求结果.
	 * 
	 * @param key
	 * @param value
	 */
	public void put(String key, Object value) {
		// A null value adds nothing. Each element of a collection becomes its own part under the
		// same name, so a list of 1 and 2 under "ids" yields two "ids" parts.
		if (value != null) {
			if (value instanceof Collection<?>) {// 如果是集合
				Collection<?> values = (Collection<?>) value;
				Iterator<?> iterator = values.iterator();
				while (iterator.hasNext()) {
					// Every element gets its own key object, so under identity comparison each
					// value stays as a separate entry for that key.
					mMapStringRequest.put(new String(key), iterator.next().toString());
				}
			} else {
				// Stored under the caller's own key object, so putting again with that same object
				// replaces the value, while an equal but distinct String adds a second entry.
				mMapStringRequest.put(key, value.toString());// 如果是单个
			}
		}
	}

	/**
	 * 根据数据Key取值
	 * 
	 * @param key
	 *            数据的key
	 * @return 返回对应的结果
	 */
	public String get(String key) {
		return mMapStringRequest.get(key);
	}

	/**
	 * 增加文件到请求结果
	 */
	public void put(String key, File value) {
		// A file that does not exist on disk is skipped and adds no part.
		if (value.exists())
			mMapFileRequest.put(key, value);
	}

	/**
	 * 增加文件数组到请求结果
	 * 
	 * @param key
	 * @param files
	 *            文件数组
	 */
	public void put(String key, File[] files) {
		// An empty array is not stored and adds no parts; a repeated key replaces the earlier
		// array.
		if (files.length != 0)
			mMapFilesRequest.put(key, files);
	}

	/**
	 * 注册进度监听器
	 * 
	 * @param listener
	 */
	public void setOnProgressListener(MultipartProgressEntity.ProgressListener listener) {
		mProgressListener = listener;
	}

	/**
	 * 获取请求的HttpEntity
	 */
	public HttpEntity getEntity() {
		MultipartEntity entity;
		// The listener is read only here, so it must be set before the entity is built, which
		// MultipartRequest does when it produces the request body.
		if (mProgressListener != null) {
			entity = new MultipartProgressEntity(mProgressListener);
		} else {
			entity = new MultipartEntity();
		}
		for (Entry<String, String> entry : mMapStringRequest.entrySet()) {
			try {
				// Every text value is encoded as UTF-8.
				entity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		for (Entry<String, File> entry : mMapFileRequest.entrySet()) {
			File file = entry.getValue();
			entity.addPart(entry.getKey(), new FileBody(file));
		}
		for (Entry<String, File[]> entry : mMapFilesRequest.entrySet()) {
			File[] files = entry.getValue();
			for (File file : files) {
				// Each file in the array becomes a separate part carrying the array's key as its
				// name.
				entity.addPart(entry.getKey(), new FileBody(file));
			}
		}
		return entity;
	}
}
