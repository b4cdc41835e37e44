/*
 * Shows the user's currently bound bank card, loaded through LoadingBaseActivity from the
 * bound-card URI with the user's accessKey. onLoadFinish sets the layout and fills the tip texts
 * from the response's extra field: an empty value means no card, otherwise the bank name and last
 * four digits are shown. The add button sends users without submitted basic info to identity
 * submission first. onActivityResult chains that step into the bind page, then refreshes the
 * display from the card number the bind page returns.
 */
package com.sydanix.mobilehealth.ui.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.sydanix.mobilehealth.ui.user.UserBasicSubmitActivity;
import com.sydanix.mobilehealth.util.BankCardUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 业务说明：
 * 1.若无绑定银行卡，提示用户添加；若有绑定卡，提示用户当前绑定的卡，有修改按钮。
 * 2.用户按提示操作启动添加银行卡界面（提示：可能需要先提交用户身份信息）。
 *
 */
public class BindedBankCardActivity extends LoadingBaseActivity {
	/**
	 * Request codes let onActivityResult tell which child page returned.
	 */
	public static final int REQUEST_CODE_ADD_CARD = 1;
	public static final int REQUEST_CODE_SUBMIT_BASIC_INFO = 2;

	private TextView mTipTv;
	private TextView mValidBankcardTipTv;
	private Button mAddBtn;
	
	@Override
	protected LoadConfig getLoadConfig() {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("accessKey", UserInfo.getUserInfo(this).getAccessKey());
		LoadConfig config = new LoadConfig(getString(R.string.title_bind_bank_card)
				, AppConfig.NetWork.URI_WALLET_BINDED_BANK_CARD, param);
		return config;
	}
	
	@Override
	protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) throws Exception {
		// The layout is set only once data has arrived, so every findViewById below must come
		// after this line.
		setContentView(R.layout.activity_binded_bank_card);
		
		initView(jsonObject);
	}
	
	private void initView(JSONObject jsonObject) throws Exception {
		// getString throws JSONException when extra is absent, and the exception propagates out of
		// onLoadFinish.
		String card = jsonObject.getString("extra");
		
		mTipTv = (TextView) findViewById(R.id.tip_tv);
		mValidBankcardTipTv = (TextView) findViewById(R.id.valid_bankcard_tip);
		//1.如果已填写身份信息，跳转至添加银行卡界面；
		//2.如果未填写身份信息，跳转至添加身份信息界面，填写完成后再进入添加银行卡界面。
		mAddBtn = (Button) findViewById(R.id.add_btn);
		mAddBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfo userInfo = UserInfo.getUserInfo(BindedBankCardActivity.this);
				// Checked at click time, so a user who submitted info after the page loaded goes
				// straight to the bind page.
				if(!userInfo.isHasSubmitedBaicInfo()) {
					//跳转至添加身份信息页面
					Intent intent = new Intent(BindedBankCardActivity.this
							, UserBasicSubmitActivity.class);
					startActivityForResult(intent, REQUEST_CODE_SUBMIT_BASIC_INFO);
				} else {
					//跳转至添加银行卡页面
					Intent intent = new Intent(BindedBankCardActivity.this
							, BindBankCardActivity.class);
					startActivityForResult(intent, REQUEST_CODE_ADD_CARD);
				}
			}
		});
		
		logger.debug("card==" + card);
		
		if(TextUtils.isEmpty(card)) {//未绑定
			mTipTv.setText(R.string.unbind_bankcard_tip);
			mValidBankcardTipTv.setText(R.string.bind_bankcard_tip);
			mAddBtn.setText(R.string.bind_bankcard);
		} else {//已绑定
			String bankName = BankCardUtil.getNameOfBank(card);
			// Bank name plus the card's last four characters: a card ending in 6789 shows as
			// name(6789).
			mTipTv.setText(bankName + "(" + card.substring(card.length()-4) + ")");
			mValidBankcardTipTv.setText(R.string.valid_bind_bankcard_tip);
			mAddBtn.setText(R.string.change_bankcard);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(RESULT_OK == resultCode) {
			// Basic info saved: continue to the bind page under the add-card code, so its result
			// lands in the branch below.
			if(REQUEST_CODE_SUBMIT_BASIC_INFO == requestCode) {
				Intent intent = new Intent(this, BindBankCardActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ADD_CARD);
			} else if(REQUEST_CODE_ADD_CARD == requestCode) {
				// Card number returned by BindBankCardActivity; the display is updated in place
				// without reloading from the server.
				String newBancCard = data.getStringExtra(BindBankCardActivity.EXTRA_BIND_BANK_CARD);
				String bankName = BankCardUtil.getNameOfBank(newBancCard);
				mTipTv.setText(bankName + "(" + newBancCard.substring(newBancCard.length()-4) + ")");
				mValidBankcardTipTv.setText(R.string.valid_bind_bankcard_tip);
				mAddBtn.setText(R.string.change_bankcard);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class BankCardItem {
		private String cardNo;
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("BindedBankCardActivity");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("BindedBankCardActivity");
	}
	
}
