/*
 * Fetches a contact's basic profile from the server by address and stores it in the local contact
 * data. loadContactInfo posts a JSON request through Netroid and records the address in a set
 * first, so each instance sends at most one request per address. The listener it builds keeps that
 * address, reads the response's "data" object into a Contact and passes it to
 * Contact.updateContact. Addresses are never removed from the set, so a failed fetch is not
 * retried by the same instance.
 */
package com.sydanix.mobilehealth.task;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.data.Contact;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ContactLoadService {

	private final static Log logger = LogFactory.getLog(ContactLoadService.class);
	
	// 加载好友信息
	private Set<String> mLoadAddressSet = new HashSet<String>();

	public void loadContactInfo(String address) {
		// The address is added before the request is sent, so a second call while the first is
		// still pending sends nothing.
		if (!mLoadAddressSet.contains(address)) {
			mLoadAddressSet.add(address);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("address", address);
			Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_CONTACT_BASIC_INFO, param, new FetchContactInfoResponseListener(address)));
		}
	}

	public class FetchContactInfoResponseListener extends BasicResponseListener<JSONObject> {

		private String mAddress;

		public FetchContactInfoResponseListener(String address) {
			super();
			this.mAddress = address;
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A response with "success" false is ignored, and nothing is written locally.
				boolean success = response.getBoolean("success");
				if (success) {
					JSONObject contactJson = response.getJSONObject("data");

					// Every field is read before the update, so a missing or mistyped key throws
					// into the catch below and no partial contact is saved.
					Contact c = new Contact();
					c.setAddress(mAddress);
					c.setType(contactJson.getInt("type"));
					c.setContact(contactJson.getString("name"));
					c.setIconUrl(contactJson.getString("iconUrl"));
					c.setInfo(contactJson.getString("info"));

					// 更新本地数据库
					Contact.updateContact(c);
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}

		@Override
		public void onError(NetroidError error) {
			// Only the base class handles errors; the address stays in the set either way.
			super.onError(error);
		}
	}

}
