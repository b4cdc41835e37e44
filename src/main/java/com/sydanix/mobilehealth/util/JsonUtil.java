package com.sydanix.mobilehealth.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 数据工具类
 */
@SuppressWarnings("unchecked")
public class JsonUtil {

	/**
	 * 将 JSONArray 转换为 Java Bean 的 ArrayList
	 * 
	 * @param JSONArray
	 *            JSON 的数组
	 * @param clazz
	 *            要转换的 Java Bean 类型
	 * @return 装有 Java Bean 的 ArrayList
	 * @throws JSONException
	 */
	public static <T> ArrayList<T> toBeanList(JSONArray JSONArray, Class<T> clazz)
			throws JSONException {

		// An empty array gives an empty list. Any element that is not an object throws.
		ArrayList<T> list = new ArrayList<T>();
		JSONObject obj;
		T bean;

		// traverse json array
		for (int i = 0; i < JSONArray.length(); i++) {

			// read every object
			obj = JSONArray.getJSONObject(i);
			bean = toBean(obj, clazz);

			// add bean to the array list
			list.add(bean);
		}

		return list;
	}

	/**
	 * 将 JSONObject 转换为 Java Bean
	 * 
	 * @param JSONObject
	 *            JSON 格式的对象
	 * @param clazz
	 *            要转换的 Java Bean 类型
	 * @return 转换得到的 Java Bean
	 * @throws JSONException
	 */
	public static <T> T toBean(JSONObject JSONObject, Class<T> clazz)
			throws JSONException {

		// get all method info of the specified class
		Method[] methods = clazz.getDeclaredMethods();
		Method method;
		{

			// create instance of the specified class
			T bean;
			try {
				// Needs a public no-argument constructor. Any failure here is reported as a
				// JSONException.
				bean = clazz.newInstance();
			} catch (Exception e) {
				throw new JSONException("Can not create a instance of Class "
						+ clazz.getName() + ".");
			}

			// handle every method of current json object
			String field;
			Object value;
			// Only methods declared on clazz itself are scanned, so setters inherited from a
			// superclass are never filled.
			for (int i = 0; i < methods.length; i++) {

				method = methods[i];

				// get setter methods
				if (!method.getName().startsWith("set")) {
					continue;
				}

				// get the setter method name
				field = method.getName();

				// trim "set" word
				field = field.substring(field.indexOf("set") + 3);

				// turn the first letter to lower case
				field = field.toLowerCase().charAt(0) + field.substring(1);

				// Keys that are missing or JSON null are skipped, and the bean keeps its default.
				if (JSONObject.isNull(field)) {
					continue;
				}

				// get the value from json
				value = JSONObject.get(field);

				// inject value into java bean
				try {
					// The raw JSON value is passed through without conversion. A type mismatch,
					// such as an Integer passed to a long setter, ends the whole conversion with a
					// JSONException.
					method.invoke(bean, value);
				} catch (Exception e) {
					e.printStackTrace();
					throw new JSONException("Can not find property setter for field \""
							+ field + "\" in Class \"" + clazz.getName() + "\".");
				}
			}

			return bean;
		}
	}
}
