/*
 * Shows one bound hospital card and lets the user top it up, make it the default card, or unbind
 * it. The CardInfoVO and MedicalOrg arrive as serializable extras under REPORT_VO and EXTRA_ORG;
 * initView dereferences both, so both must be present. initView wires up the buttons, hides the
 * set-default button when the card is already the default, and posts a read request whose response
 * fills in the holder's name and the balance. Set-default and delete each ask for confirmation in
 * a dialog before posting, and on success each shows a toast, returns RESULT_OK and closes. The
 * three listeners share one LoadingDialog, shown before each request and dismissed when it ends.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.CardInfoVO;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.user.wallet.ChargeCardAmountInputActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HospitalBindedCardActivity extends BaseActivity {

    /**
     * Extra key for the MedicalOrg. It is read here and passed on unchanged to the top-up screen.
     */
    public static final String EXTRA_ORG = "org";

    /**
     * Extra key for the CardInfoVO. It is read here and passed on unchanged to the top-up screen.
     */
    public static final String REPORT_VO = "reportVO";

    private UserInfo mUserInfo;

    private CardInfoVO mCard;
    private MedicalOrg mMedicalOrg;

    private ImageView mDefaultIV;
    private Button mAddMoney;
    private Button mDefault;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_card_detail_page);
        setTitle("医院卡详情");
        initView();
    }

    private void initView() {
        mUserInfo = UserInfo.getUserInfo(this);
        mCard = (CardInfoVO) getIntent().getSerializableExtra(REPORT_VO);
        mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(EXTRA_ORG);
        mDefaultIV = (ImageView) findViewById(R.id.is_default);
        mAddMoney = (Button) findViewById(R.id.add_moeny_btn);
        mAddMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HospitalBindedCardActivity.this, ChargeCardAmountInputActivity.class);
                // The top-up screen receives the same card and organisation extras this activity
                // was started with.
                intent.putExtra(EXTRA_ORG, mMedicalOrg);
                intent.putExtra(REPORT_VO, mCard);
                startActivity(intent);
            }
        });
        mDefault = (Button) findViewById(R.id.set_default);
        mDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(HospitalBindedCardActivity.this)
                        .setTitle("提示")
                        .setMessage("是否要设定该卡为默认卡？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, Object> params = new HashMap<>();
                                // Set-default identifies the card by account and organisation and
                                // authorises the call with the user's access key.
                                params.put("card", mCard.getAccount());
                                params.put("orgId", mMedicalOrg.getOrgId());
                                params.put("accessKey", mUserInfo.getAccessKey());
                                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_SET_HOSPITAL_DEFAULT_CARD, params, new DefaultResponseListener(true)));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        // Must exist before the read request at the end of initView, because that request's
        // onPreExecute shows this dialog.
        mLoadingDialog = new LoadingDialog(this);
        this.setOnHeaderRightTextClickListener(R.string.btn_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(HospitalBindedCardActivity.this)
                        .setTitle("提示")
                        .setMessage("是否要删除该绑定卡？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, Object> params = new HashMap<>();
                                params.put("card", mCard.getAccount());
                                // Unlike set-default, delete also sends the card type along with
                                // account, organisation and access key.
                                params.put("type", mCard.getType());
                                params.put("orgId", mMedicalOrg.getOrgId());
                                params.put("accessKey", mUserInfo.getAccessKey());
                                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DELETE_HOSPITAL_CARD_ACCOUNT_DETAIL, params, new DeletenResponseListener(true)));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        // A value of "1" marks the default card. It then shows the default icon and hides the
        // button that would set it again.
        if (mCard.getIsDefault().equals("1")) {
            mDefaultIV.setVisibility(View.VISIBLE);
            mDefault.setVisibility(View.GONE);
        }
        // The detail read sends only the account and the card type, without the access key.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("card", mCard.getAccount());
        params.put("type", mCard.getType());
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_DETAIL, params, new JsonResponseListener(true)));
    }

    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            // Checked before dismissing, since the activity may already have closed the dialog.
            if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
        }

        @Override
        public void onSuccess(JSONObject json) {
            TextView card = (TextView) findViewById(R.id.card_account);
            TextView name = (TextView) findViewById(R.id.card_owner);
            TextView orgName = (TextView) findViewById(R.id.hospital_name);
            TextView time = (TextView) findViewById(R.id.time);
            TextView balance = (TextView) findViewById(R.id.balance);
            try {
                // Only the first element of datas is used. If the array is missing or empty, the
                // exception is caught and none of the five fields is filled, not even those taken
                // from mCard.
                JSONObject result = (JSONObject) json.getJSONArray("datas").get(0);
                card.setText("账号：" + mCard.getAccount());
                name.setText(result.getString("patientName"));
                orgName.setText(mMedicalOrg.getName());
                // The time view is used to show the card's bound phone number.
                time.setText("绑定手机号:" + mCard.getPhone());
                balance.setText("余额：" + result.getString("balance"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // A timeout asks the user to check the network; every other error shows the generic
            // request-failed message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HospitalBindedCardActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HospitalBindedCardActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HospitalBindedCardActivity.this, R.string.warn_request_fail);
            }
        }
    }

    private class DefaultResponseListener extends BasicResponseListener<JSONObject> {

        public DefaultResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
        }

        @Override
        public void onSuccess(JSONObject json) {
            ToastUtil.toast(HospitalBindedCardActivity.this, "设定默认卡成功");
            // RESULT_OK tells the caller the card list has changed, and the activity then closes
            // itself.
            HospitalBindedCardActivity.this.setResult(RESULT_OK);
            HospitalBindedCardActivity.this.finish();
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HospitalBindedCardActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HospitalBindedCardActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HospitalBindedCardActivity.this, R.string.warn_request_fail);
            }
        }
    }

    private class DeletenResponseListener extends BasicResponseListener<JSONObject> {

        public DeletenResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
        }

        @Override
        public void onSuccess(JSONObject json) {
            ToastUtil.toast(HospitalBindedCardActivity.this, "删除成功");
            // After a successful unbind, the screen closes with RESULT_OK so the caller can reload
            // its cards.
            HospitalBindedCardActivity.this.setResult(RESULT_OK);
            HospitalBindedCardActivity.this.finish();
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HospitalBindedCardActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HospitalBindedCardActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HospitalBindedCardActivity.this, R.string.warn_request_fail);
            }
        }
    }
}
