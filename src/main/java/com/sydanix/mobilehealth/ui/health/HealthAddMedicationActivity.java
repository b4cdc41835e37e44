/*
 * Lets a logged-in user record one medication entry, for themselves or for a relative, and posts
 * it to the server. Setup wires three click handlers: a date picker that writes the chosen day
 * into the record-time label, a list dialog that stores the chosen medication index, and a submit
 * button. submit() reads that label and index, builds a form map and queues a POST through
 * Netroid. The inner listener shows a loading dialog while the request runs and, when the server
 * confirms success, returns RESULT_OK and closes the screen.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Ncds;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.DateUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthAddMedicationActivity extends LoggedActivity {
    private Button confirmSubmitBTN;
    private TextView recordTimeTV;
    private TextView medicationTV;
    /**
     * Holds the last picked date; the picker opens on it and writes back into it, so reopening
     * starts from the previous choice.
     */
    private Calendar mCalendar;
    private LoadingDialog mLoadingDialog;
    private UserInfo mUserInfo;
    /**
     * Index into Ncds.medicationArr picked from the dialog; it stays null until the user picks
     * one, which is the condition submit() checks.
     */
    private Integer mMedication;
    /**
     * Intent extra; when null or empty the record is filed under the logged-in customer, otherwise
     * under this relative id.
     */
    private String relativeId;

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        // The layout is set before initView() so that its findViewById lookups resolve.
        setContentView(R.layout.activity_health_add_medication);
        setTitle(R.string.title_add_medication);
        initView();
    }

    private void initView() {
        mUserInfo = UserInfo.getUserInfo(this);
        relativeId = this.getIntent().getStringExtra("relativeId");
        mLoadingDialog = new LoadingDialog(this);
        mCalendar = Calendar.getInstance();
        recordTimeTV = (TextView) findViewById(R.id.record_time_tv);
        medicationTV = (TextView) findViewById(R.id.medication_tv);
        confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);

        // Starts with the current date, so a user who never opens the picker submits today.
        recordTimeTV.setText(DateUtil.getCurrDate());
        recordTimeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(HealthAddMedicationActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // DatePicker's monthOfYear is zero-based like Calendar's, so it is stored
                        // unchanged; picking March passes 2.
                        mCalendar.set(year, monthOfYear, dayOfMonth);
                        recordTimeTV.setText(DateFormat.format("yyy-MM-dd", mCalendar));
                    }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        medicationTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows come from Ncds.medicationArr in order, so the clicked position is both the
                // label shown and the value later sent.
                new AlertDialog.Builder(HealthAddMedicationActivity.this).setItems(Ncds.medicationArr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mMedication = which;
                        medicationTV.setText(Ncds.medicationArr[mMedication]);
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // The date is read back from the label text, so whatever format the label shows is what
        // the server receives.
        String recordTime = recordTimeTV.getText().toString();
        // Without a chosen medication no request is built; the field shakes and a hint toast
        // appears.
        if (mMedication == null) {
            ToastUtil.shakeAndToast(this, medicationTV, getString(R.string.hint_health_period));
        } else {
            Map<String, Object> params = new HashMap<>();
            // isSelf decides both fields: cusType 0 with the user's customer id, or cusType 1 with
            // the relative id.
            boolean isSelf = TextUtils.isEmpty(relativeId);
            params.put("refCusId", isSelf ? mUserInfo.getCustomerId() : relativeId);
            params.put("cusType", isSelf ? 0 : 1);
            params.put("recordTime", recordTime);
            params.put("medication", mMedication);
            // Sent with the same fixed value on every request from this screen.
            params.put("category", 2);
            JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_ADD_NCDS, params, new JsonResponseListener());
            // 30-second timeout, zero retries and no backoff, so a slow server yields a single
            // TimeoutError instead of a second POST.
            request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 0));
            Netroid.addRequest(request);
        }
    }

    /**
     * One new instance per submit; it drives the loading dialog and handles the JSON reply.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onPreExecute() {
            mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // A reply without a boolean success field throws JSONException, which is only
                // printed: no toast appears and the screen stays open.
                boolean success = response.getBoolean("success");
                if (success) {
                    ToastUtil.toast(HealthAddMedicationActivity.this, R.string.success_process);
                    // RESULT_OK tells a caller that used startActivityForResult that a record was
                    // added.
                    HealthAddMedicationActivity.this.setResult(Activity.RESULT_OK);
                    HealthAddMedicationActivity.this.finish();
                } else {
                    ToastUtil.toast(HealthAddMedicationActivity.this, R.string.fail_process);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Timeouts ask the user to check the network; server errors and every other error
            // share the generic failure message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HealthAddMedicationActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HealthAddMedicationActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HealthAddMedicationActivity.this, R.string.warn_request_fail);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The start and end calls in onResume and onPause let Umeng analytics measure time spent
        // on this screen.
        MobclickAgent.onPageStart("HealthAddMedicationActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthAddMedicationActivity");
    }
}
