/*
 * Shows the logged-in user's avatar, nickname and basic profile, all read from the stored
 * UserInfo. Tapping any of the five profile rows opens UserBasicSubmitActivity for a result, but
 * only while basic info has not yet been submitted. A RESULT_OK return reloads UserInfo and
 * refills the rows, and from then on taps do nothing. The avatar goes through the image loader
 * with a circular displayer and a placeholder icon.
 */
package com.sydanix.mobilehealth.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.Util;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.widget.circleimageview.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class UserInfoActivity extends LoggedActivity {
	/**
	 * Matched in onActivityResult to refresh the rows after the basic-info form.
	 */
	private static final int REQUEST_CODE_ADD_BASIC_INFO = 1;

	private UserInfo mUserInfo;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	private DisplayImageOptions mDisplayImageOptions;

	private CircleImageView mIconIv;
	private TextView mNicknameTv;
	private TextView mNameTv;
	private TextView mSexTv;
	private TextView mIdCardTv;
	private TextView mBirthdayDateTv;
	private TextView mAddressTv;

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_user_info);
		setTitle(R.string.personal_info);
		initViews();
	}

	@Override
	protected boolean checkBack() {
		return true;
	}

	private void initViews() {
		mUserInfo = UserInfo.getUserInfo(this);
		// The placeholder covers both an empty icon URL and a failed load; images are cached on
		// disk and drawn as circles.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.ic_empty_contact)
				.showImageOnFail(R.mipmap.ic_empty_contact).cacheOnDisc()
				.displayer(new CircleDisplayer()).build();
		mIconIv = (CircleImageView) findViewById(R.id.icon);
		mImageLoader.displayImage(mUserInfo.getIconUrl(), mIconIv,
				mDisplayImageOptions);

		mNicknameTv = (TextView) findViewById(R.id.nickname_tv);
		mNicknameTv.setText(mUserInfo.getNickname());
		mNameTv = (TextView) findViewById(R.id.name_tv);
		mNameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputBasicInfo();
			}
		});

		mSexTv = (TextView) findViewById(R.id.sex_tv);
		mSexTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputBasicInfo();
			}
		});
		mIdCardTv = (TextView) findViewById(R.id.id_card_tv);
		mIdCardTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputBasicInfo();
			}
		});
		mBirthdayDateTv = (TextView) findViewById(R.id.birthday_date_tv);
		mBirthdayDateTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputBasicInfo();
			}
		});
		mAddressTv = (TextView) findViewById(R.id.address_tv);
		mAddressTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputBasicInfo();
			}
		});

		// All row views must be found before filling, since fillBasicInfo writes to each of them.
		fillBasicInfo();
	}

	private void fillBasicInfo() {

		// UserInfo is re-read instead of reusing the field, because the submit screen saved a
		// newer copy; refreshing mUserInfo also makes inputBasicInfo see the submitted flag.
		mUserInfo = UserInfo.getUserInfo(this);
		mAddressTv.setText(mUserInfo.getAddress());
		mNameTv.setText(mUserInfo.getRealName());
		// Sex is stored as a code string and turned into display text by Util.tranSex.
		mSexTv.setText(Util.tranSex(mUserInfo.getSex()));
		mIdCardTv.setText(mUserInfo.getHiddenIdCard());
		mBirthdayDateTv.setText(mUserInfo.getBirthday());
		mAddressTv.setText(mUserInfo.getAddress());

	}

	private void inputBasicInfo() {
		// Once basic info is marked submitted, taps on the rows are ignored.
		if (!mUserInfo.isHasSubmitedBaicInfo()) {
			Intent intent = new Intent(this, UserBasicSubmitActivity.class);
			startActivityForResult(intent, REQUEST_CODE_ADD_BASIC_INFO);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed form leaves the rows as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ADD_BASIC_INFO:
				fillBasicInfo();
				break;
			default:
				break;
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("UserInfoActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserInfoActivity");
	}
}
