/*
 * Holds the signed-in user's profile and persists it as one JSON string under the preference key
 * user_info. getUserInfo parses that string field by field, each in its own try block, so a
 * missing or mistyped key leaves only that field at its default while the others still load.
 * saveUserInfo writes all fields back as a fresh object, replacing the stored string. Login and
 * verification state are derived from the data rather than stored: isLoged checks the account and
 * isAuthed checks the real name.
 */
package com.sydanix.mobilehealth.data;

import android.content.Context;
import android.text.TextUtils;

import com.sydanix.mobilehealth.AppPreference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	/**
	 * JSON keys of the stored profile; getUserInfo and saveUserInfo must use the same key for each
	 * field, or that value is lost on the next load.
	 */
	private static final String ITEM_USER_ACCOUNT = "account";
	private static final String ITEM_USER_NICKNAME = "nickname";
	private static final String ITEM_USER_ICON_URL = "icon_url";
	private static final String ITEM_USER_ADDRESS = "address";
	private static final String ITEM_USER_SEX = "sex";
	private static final String ITEM_USER_PWD = "password";
	private static final String ITEM_USER_IM = "im";

	private static final String ITEM_USER_ACCESS_KEY = "access_key";
	private static final String ITEM_USER_ORG = "org";
	private static final String ITEM_USER_ORG_NAME = "org_name";

	private static final String ITEM_USER_AMOUNT = "amount";

	private static final String ITEM_USER_HAS_SUBMITED_BASIC_INFO = "hasSubmitedBasicInfo";
	private static final String ITEM_USER_HAS_SET_PAY_PWD = "hasSetPayPwd";

	private static final String ITEM_REAL_NAME = "real_name";
	private static final String ITEM_CUSTOMER_ID = "customerId";
	private static final String ITEM_USER_BIRTHDAY = "birthday";
	private static final String ITEM_USER_HIDDEN_ID_CARD = "hidden_id_card";

	/**
	 * 手机号
	 */
	private String mAccount;

	private String mIm;
	private String mNickname;
	private String mIconUrl;

	/**
	 * 家庭住址
	 */
	private String mAddress;
	/**
	 * 0: female, 1: male
	 */
	private String mSex;
	private String mPassword;
	private String mAccessKey;
	/**
	 * Hospital ID
	 */
	private String mOrg;
	/**
	 * Hospital Name
	 */
	private String mOrgName;

	/**
	 * 账户金额(单位：分)
	 */
	private long mAmount = 0;

	/**
	 * Defaults to false; getUserInfo keeps false when the stored JSON lacks the key or holds a
	 * value that cannot be read as a boolean.
	 */
	private boolean mHasSubmitedBaicInfo = false;

	private boolean mHasSetPayPwd = false;

	/**
	 * 真实姓名
	 */
	private String mRealName;

	private String mCustomerId;

	private String mBirthday;
	private String mHiddenIdCard;

	public String getRealName() {
		return mRealName;
	}

	public void setRealName(String realName) {
		this.mRealName = realName;
	}

	public long getAmount() {
		return mAmount;
	}

	public void setAmount(long amount) {
		this.mAmount = amount;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		this.mAccount = account;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getAccessKey() {
		return mAccessKey;
	}

	public void setAccessKey(String accessKey) {
		this.mAccessKey = accessKey;
	}

	public String getOrg() {
		return mOrg;
	}

	public void setOrg(String org) {
		this.mOrg = org;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getSex() {
		return mSex;
	}

	public void setSex(String sex) {
		this.mSex = sex;
	}

	public String getIm() {
		return mIm;
	}

	public void setIm(String im) {
		this.mIm = im;
	}

	public String getOrgName() {
		return mOrgName;
	}

	public void setOrgName(String orgName) {
		this.mOrgName = orgName;
	}

	public boolean isHasSubmitedBaicInfo() {
		return mHasSubmitedBaicInfo;
	}

	public void setHasSubmitedBaicInfo(boolean hasSubmitedBaicInfo) {
		this.mHasSubmitedBaicInfo = hasSubmitedBaicInfo;
	}

	public String getCustomerId() {
		return mCustomerId;
	}

	public void setCustomerId(String customerId) {
		this.mCustomerId = customerId;
	}

	public String getBirthday() {
		return mBirthday;
	}

	public void setBirthday(String birthday) {
		this.mBirthday = birthday;
	}

	public String getHiddenIdCard() {
		return mHiddenIdCard;
	}

	public void setHiddenIdCard(String hiddenIdCard) {
		this.mHiddenIdCard = hiddenIdCard;
	}

	public boolean isHasSetPayPwd() {
		return mHasSetPayPwd;
	}

	public void setHasSetPayPwd(boolean hasSetPayPwd) {
		this.mHasSetPayPwd = hasSetPayPwd;
	}

	/**
	 * 从SharedPrefrence中获取
	 */
	public static UserInfo getUserInfo(Context context) {

		UserInfo userInfo = new UserInfo();
		// An empty string means nothing has been saved yet, and in that case a blank UserInfo is
		// returned.
		String userJsonStr = AppPreference.getString(context, "user_info", "");
		if (!TextUtils.isEmpty(userJsonStr)) {
			/*
			 * 解析数据
			 */
			JSONObject json = null;
			try {
				// Text that is not valid JSON yields the same blank object as an absent value,
				// with no field filled.
				json = new JSONObject(userJsonStr);
			} catch (JSONException e) {
				return userInfo;
			}

			try {
				// Each key is read on its own so that one absent field does not stop the rest;
				// getString throws for a missing key, which leaves the field null.
				userInfo.mAccount = json.getString(ITEM_USER_ACCOUNT);
			} catch (JSONException e) {
				// ignore
			}

			try {
				userInfo.mNickname = json.getString(ITEM_USER_NICKNAME);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mSex = json.getString(ITEM_USER_SEX);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mAddress = json.getString(ITEM_USER_ADDRESS);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mIconUrl = json.getString(ITEM_USER_ICON_URL);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mPassword = json.getString(ITEM_USER_PWD);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mAccessKey = json.getString(ITEM_USER_ACCESS_KEY);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mHasSubmitedBaicInfo = json
						.getBoolean(ITEM_USER_HAS_SUBMITED_BASIC_INFO);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mOrg = json.getString(ITEM_USER_ORG);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mOrgName = json.getString(ITEM_USER_ORG_NAME);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mIm = json.getString(ITEM_USER_IM);
			} catch (JSONException e) {
				// ignore
			}
			try {
				// The amount keeps its 0 default when the key is missing or its value is not
				// numeric.
				userInfo.mAmount = json.getLong(ITEM_USER_AMOUNT);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mRealName = json.getString(ITEM_REAL_NAME);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mCustomerId = json.getString(ITEM_CUSTOMER_ID);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mBirthday = json.getString(ITEM_USER_BIRTHDAY);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mHiddenIdCard = json
						.getString(ITEM_USER_HIDDEN_ID_CARD);
			} catch (JSONException e) {
				// ignore
			}
			try {
				userInfo.mHasSetPayPwd = json
						.getBoolean(ITEM_USER_HAS_SET_PAY_PWD);
			} catch (JSONException e) {
				// ignore
			}
		}

		return userInfo;
	}

	/**
	 * 如果UserInfo没有填写真实姓名，则认为没有经过Auth
	 */
	public boolean isAuthed() {
		// A null real name and an empty one both count as not verified.
		return !TextUtils.isEmpty(mRealName);
	}

	/**
	 * 如果有account, 则认为已登录
	 * 
	 * @return
	 */
	public boolean isLoged() {
		return !TextUtils.isEmpty(mAccount);
	}

	/**
	 * 保存当前的用户信息到本地SharedPreferences
	 */
	public void saveUserInfo() {
		saveUserInfo(this);
	}

	/**
	 * 把UserInfo保存到SharedPreferences
	 * 
	 * @param user
	 */
	public static void saveUserInfo(UserInfo user) {
		// A new JSONObject is built from every field; with Android's org.json, putting a null
		// value removes the key, so null fields are absent from the stored string and read back as
		// null.
		JSONObject json = new JSONObject();
		try {
			json.put(ITEM_USER_ACCOUNT, user.mAccount);
			json.put(ITEM_USER_NICKNAME, user.mNickname);
			json.put(ITEM_USER_ICON_URL, user.mIconUrl);
			json.put(ITEM_USER_SEX, user.mSex);
			json.put(ITEM_USER_ADDRESS, user.mAddress);
			json.put(ITEM_USER_PWD, user.mPassword);
			json.put(ITEM_USER_ACCESS_KEY, user.mAccessKey);
			json.put(ITEM_USER_ORG, user.mOrg);
			json.put(ITEM_USER_ORG_NAME, user.mOrgName);
			json.put(ITEM_USER_IM, user.mIm);
			json.put(ITEM_USER_AMOUNT, user.mAmount);
			json.put(ITEM_REAL_NAME, user.mRealName);
			json.put(ITEM_USER_HAS_SUBMITED_BASIC_INFO,
					user.mHasSubmitedBaicInfo);
			json.put(ITEM_CUSTOMER_ID, user.mCustomerId);
			json.put(ITEM_USER_BIRTHDAY, user.mBirthday);
			json.put(ITEM_USER_HIDDEN_ID_CARD, user.mHiddenIdCard);
			json.put(ITEM_USER_HAS_SET_PAY_PWD, user.mHasSetPayPwd);
			// The write happens only after all puts succeed; if a put throws, the stored profile
			// is left unchanged.
			AppPreference.putString("user_info",
					json.toString());
		} catch (JSONException e) {
			// ignore now
			e.printStackTrace();
		}

	}

	public static void clearUserInfo() {
		// Replaces the stored profile with null; getUserInfo treats a null or empty result alike
		// and returns a blank profile.
		AppPreference.putString("user_info", null);
	}

	@Override
	public String toString() {
		// Lists the fields up to the customer id; birthday, hidden id card and the two flags are
		// left out.
		return "UserInfo [mAccount=" + mAccount + ", mIm=" + mIm
				+ ", mNickname=" + mNickname + ", mIconUrl=" + mIconUrl
				+ ", mAddress=" + mAddress + ", mSex=" + mSex + ", mPassword="
				+ mPassword + ", mAccessKey=" + mAccessKey + ", mOrg=" + mOrg
				+ ", mOrgName=" + mOrgName + ", mAmount=" + mAmount
				+ ", mRealName=" + mRealName + ", mCustomerId=" + mCustomerId
				+ "]";
	}

}
