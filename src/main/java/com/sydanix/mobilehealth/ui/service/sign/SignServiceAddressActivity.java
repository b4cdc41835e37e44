/*
 * Lets the user pick a province, city and county on three linked wheels and type a street address,
 * then hands the result back to the caller as a SignServiceAddress. initData restores any address
 * passed in under the "ServiceAddress" extra and positions the wheels by name. Only after that
 * does it set updateFlag. From then on, each wheel change runs getSignServiceAddress, which reads
 * the names at the wheel indexes into the shared mCurrent* fields and a fresh SignServiceAddress;
 * the wheels below the moved one are then rebuilt and the area text refreshed. The wheel panel is
 * shown while the address field is unfocused and hidden while it has focus. Confirming checks both
 * fields and returns the rebuilt address with RESULT_OK.
 */
package com.sydanix.mobilehealth.ui.service.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.SignServiceAddress;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.widget.wheel.OnWheelChangedListener;
import com.sydanix.mobilehealth.widget.wheel.WheelView;
import com.sydanix.mobilehealth.widget.wheel.activity.WheelBaseActivity;
import com.sydanix.mobilehealth.widget.wheel.adapters.ArrayWheelAdapter;
import com.umeng.analytics.MobclickAgent;

import org.jivesoftware.smack.util.StringUtils;

public class SignServiceAddressActivity extends WheelBaseActivity implements
		View.OnClickListener, OnWheelChangedListener {

	private WheelView mViewProvince;
	private WheelView mViewCity;
	private WheelView mViewDistrict;

	private LinearLayout mSelectAreaLL;
	private TextView mAreaET;
	private EditText mAddressET;
	private Button mBtnConfirm;

	private SignServiceAddress mSignServiceAddress;

	/**
	 * Stays false until initData has placed the wheels, so onChanged ignores any changes made
	 * while the saved selection is being restored.
	 */
	private boolean updateFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_service_address);
		setTitle(R.string.title_sign_service_address);
		// The header's right-hand text acts as the confirm button; confirm() checks the fields
		// before returning anything.
		setOnHeaderRightTextClickListener(R.string.finish,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SignServiceAddressActivity.this.confirm();
					}
				});

		initView();
		initListener();
		initData();
	}

	private void initView() {

		mViewProvince = (WheelView) findViewById(R.id.id_province);
		mViewCity = (WheelView) findViewById(R.id.id_city);
		mViewDistrict = (WheelView) findViewById(R.id.id_district);
		mAreaET = (TextView) findViewById(R.id.et_sign_service_area);
		mAddressET = (EditText) findViewById(R.id.et_sign_service_address);
		mSelectAreaLL = (LinearLayout) findViewById(R.id.ll_select_area);

		// With TYPE_NULL no soft keyboard opens for the area field, so tapping it only serves to
		// bring up the wheel panel.
		mAreaET.setInputType(InputType.TYPE_NULL);
		mSelectAreaLL.setVisibility(View.GONE);

		mAreaET.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the address field holds focus, clearing it is enough, because its focus
				// listener then hides the keyboard and shows the panel.
				if (mAddressET.hasFocus()) {
					mAddressET.clearFocus();
				}
				else {
					mSelectAreaLL.setVisibility(View.VISIBLE);
					// With no address built yet, one is made from the wheels' current positions so
					// the area text is filled straight away.
					if (null == mSignServiceAddress) {
						getSignServiceAddress(null);
						mAreaET.setText(mSignServiceAddress.getResArea());
					}
				}
			}
		});

		mAddressET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
					mSelectAreaLL.setVisibility(View.VISIBLE);
					if (null == mSignServiceAddress) {
						getSignServiceAddress(null);
						mAreaET.setText(mSignServiceAddress.getResArea());
					}
				}
				else {
					mSelectAreaLL.setVisibility(View.GONE);
				}
			}
		});

	}

	private void initListener() {
		mViewProvince.addChangingListener(this);
		mViewCity.addChangingListener(this);
		mViewDistrict.addChangingListener(this);

	}

	private void initData() {
		initProvinceDatas();

		// Restores an address from the caller, read under the same key that confirm() uses for the
		// result.
		mSignServiceAddress = (SignServiceAddress) getIntent()
		    .getSerializableExtra("ServiceAddress");

		if (mSignServiceAddress != null) {
			mCurrentProviceName = mSignServiceAddress.getProvince();
			mCurrentCityName = mSignServiceAddress.getCity();
			mCurrentDistrictName = mSignServiceAddress.getCounty();
			mAreaET.setText(mSignServiceAddress.getResArea());
			initAddress();
		}

		mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(this,
		    mProvinceDatas));
		mViewProvince.setVisibleItems(7);
		mViewCity.setVisibleItems(7);
		mViewDistrict.setVisibleItems(7);
		// initProvince must run before initCity, and initCity calls initCounty, so each level is
		// built from the name chosen in the level above it.
		initProvince();
		initCity();

		updateFlag = true;
	}

	// 设置省下标
	private void initProvince() {
		int mCurrentProvinceIndex = getCurrentItemIndex(mCurrentProviceName,
		    mProvinceDatas);
		mViewProvince.setCurrentItem(mCurrentProvinceIndex);
	}

	private void initCity() {
		String mCities[] = mCitisDatasMap.get(mCurrentProviceName);
		if (mCities == null) {
			// A province with no cities still gets a one-item blank list, so the wheel has an
			// adapter to show.
			mCities = new String[] { "" };
		}

		int mCurrentCityIndex = getCurrentItemIndex(mCurrentCityName, mCities);

		mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, mCities));
		mViewCity.setCurrentItem(mCurrentCityIndex);

		initCounty();
	}

	// 设置县（区）下标
	private void initCounty() {
		String mAreas[] = mDistrictDatasMap.get(mCurrentCityName);
		if (mAreas == null) {
			mAreas = new String[] { "" };
		}

		int mCurrentCountyIndex = getCurrentItemIndex(mCurrentDistrictName,
		    mAreas);

		mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, mAreas));
		mViewDistrict.setCurrentItem(mCurrentCountyIndex);
	}

	private void initAddress() {
		mAddressET.setText(mSignServiceAddress.getAddress());
	}

	/**
	 * Returns the position of the name in the array, or 0 when the name is empty or absent; for
	 * example "B" in {"A","B","C"} gives 1 and "Z" gives 0.
	 */
	public int getCurrentItemIndex(String mCurrentItemName,
	    String[] mItemNameArray) {
		int index = 0;

		if (!TextUtils.isEmpty(mCurrentItemName)) {
			int len = mItemNameArray.length;
			for (int i = 0; i < len; i++) {
				if (mCurrentItemName.equals(mItemNameArray[i])) {
					index = i;
					break;
				}
			}
		}

		return index;
	}

	private void getSignServiceAddress(WheelView wheel) {
		// Moving a higher wheel resets the ones below it to their first entry, so the indexes read
		// next fall inside the lists of the newly picked parent.
		if (wheel != null) {
			if (wheel == mViewProvince) {
				mViewCity.setCurrentItem(0);
				mViewDistrict.setCurrentItem(0);
			}
			else if (wheel == mViewCity) {
				mViewDistrict.setCurrentItem(0);
			}
		}

		int pCurrent = mViewProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];

		int cCurrent = mViewCity.getCurrentItem();
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[cCurrent];

		int aCurrent = mViewDistrict.getCurrentItem();
		mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[aCurrent];

		// A new object is made on every call, and the address text is copied from the field as it
		// stands at that moment.
		mSignServiceAddress = new SignServiceAddress();
		mSignServiceAddress.setProvince(mCurrentProviceName);
		mSignServiceAddress.setCity(mCurrentCityName);
		mSignServiceAddress.setCounty(mCurrentDistrictName);
		mSignServiceAddress.setAddress(mAddressET.getText().toString());
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (updateFlag) {
			getSignServiceAddress(wheel);

			// The current names were already updated above, so only the wheels beneath the moved
			// one are rebuilt from them.
			if (wheel == mViewProvince) {
				initCity();
			}
			else if (wheel == mViewCity) {
				initCounty();
			}
			else if (wheel == mViewDistrict) {

			}

			mAreaET.setText(mSignServiceAddress.getResArea());
		}
	}

	@Override
	public void onClick(View v) {

	}

	private void confirm() {

		// The area is checked before the street address, and only the first missing one is shaken
		// and reported.
		if (StringUtils.isEmpty(mAreaET.getText().toString())) {
			ToastUtil.shakeAndToast(this, mAreaET, "请选择所在区域");
			return;
		}
		else if (StringUtils.isEmpty(mAddressET.getText().toString())) {
			ToastUtil.shakeAndToast(this, mAddressET, "请输入详细地址");
			return;
		}
		else {
			// Rebuilding here picks up the latest typed address, which earlier builds made during
			// wheel changes may not include.
			getSignServiceAddress(null);

			Intent intent = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("ServiceAddress", mSignServiceAddress);
			intent.putExtras(mBundle);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics page timing, started here and ended in onPause.
		MobclickAgent.onPageStart("SignServiceAddressActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SignServiceAddressActivity");
	}
}
