/*
 * Keeps a pending payment's organisation id, prepay id and amount, and persists them through
 * AppPreference as one JSON string under the "prepay_id" key. getPrePayInfo parses that string
 * back, the savePrePayInfo pair writes it, and clearPrePayInfo writes null in its place.
 */
package com.sydanix.mobilehealth.data;

import android.content.Context;
import android.text.TextUtils;

import com.sydanix.mobilehealth.AppPreference;

import org.json.JSONException;
import org.json.JSONObject;

public class PrePayInfo {

	private static final String ITEM_ORG_ID = "orgId";
	private static final String ITEM_PREPAY_ID = "prepayId";
	private static final String ITEM_AMOUNT = "amount";

	private String orgId;
	private String prepayId;
	private String amount;

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getPrepayId() {
		return prepayId;
	}

	public void setPrepayId(String prepayId) {
		this.prepayId = prepayId;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public static PrePayInfo getPrePayInfo(Context context) {
		PrePayInfo prePayInfo = new PrePayInfo();
		String payInfo = AppPreference.getString(context,
				"prepay_id", "");
		// With the default empty string, parsing is skipped and all three fields stay null.
		if (!TextUtils.isEmpty(payInfo)) {
			try {
				JSONObject jsonInfo = new JSONObject(payInfo);
				// Read in this order and stopped by the first missing key, so JSON lacking amount
				// still yields orgId and prepayId; the JSONException is swallowed.
				prePayInfo.orgId = jsonInfo.getString(ITEM_ORG_ID);
				prePayInfo.prepayId = jsonInfo.getString(ITEM_PREPAY_ID);
				prePayInfo.amount = jsonInfo.getString(ITEM_AMOUNT);
			} catch (JSONException e) {
			}
		}
		return prePayInfo;
	}

	public void savePrePayInfo() {
		savePrePayInfo(this);
	}

	public static void savePrePayInfo(PrePayInfo user) {
		JSONObject info = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a null field is left out and
			// later stops getPrePayInfo at that key.
			info.put(ITEM_ORG_ID, user.orgId);
			info.put(ITEM_PREPAY_ID, user.prepayId);
			info.put(ITEM_AMOUNT, user.amount);
			System.out.println(info.toString());
			AppPreference.putString("prepay_id",
					info.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void clearPrePayInfo() {
		AppPreference.putString("prepay_id", null);
	}

}
