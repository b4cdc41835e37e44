/*
 * Records one vaccine for the user or a relative: a name plus between one and ten dose rows, each
 * with a given date and a planned date, and posts it. initItems() keeps count and the children of
 * vaccineItemsLL in step by appending or removing the last inflated row and updating the visible
 * counter. Creation calls it once, so the form opens with one row. Every row's date pickers share
 * one Calendar, so each picker opens on the last date chosen in any row. submit() checks the name
 * and every planned date, serializes the rows into a JSON array string and queues a POST, and its
 * listener handles the loading dialog and the result.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthAddVaccineActivity extends LoggedActivity {
    private LayoutInflater mLayoutInflater;
    /**
     * Shared by both pickers of every row; choosing a date anywhere moves the starting date of all
     * other pickers.
     */
    private Calendar mCalendar;
    private TextView vaccineCountTV;
    private ImageButton subIB;
    private ImageButton addIB;
    private LinearLayout vaccineItemsLL;
    private EditText vaccineNameET;
    private Button confirmSubmitBTN;
    private LoadingDialog mLoadingDialog;
    private UserInfo mUserInfo;
    private String relativeId;
    /**
     * Number of dose rows on screen. It is 0 only until initView() adds the first row, and it then
     * stays within 1..10.
     */
    private int count = 0;

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_health_add_vaccine);
        setTitle(R.string.health_add_vaccine_report);
        initView();
    }

    private void initView() {
        mUserInfo = UserInfo.getUserInfo(this);
        mCalendar = Calendar.getInstance();
        // Null or empty means the record belongs to the logged-in customer; otherwise it is filed
        // under this relative id.
        relativeId = this.getIntent().getStringExtra("relativeId");
        mLoadingDialog = new LoadingDialog(this);
        vaccineItemsLL = (LinearLayout) findViewById(R.id.vaccine_items_ll);
        mLayoutInflater = LayoutInflater.from(this);
        vaccineNameET = (EditText) findViewById(R.id.vaccine_name_et);
        vaccineCountTV = (TextView) findViewById(R.id.vaccine_count_tv);
        subIB = (ImageButton) findViewById(R.id.sub_ib);
        addIB = (ImageButton) findViewById(R.id.add_ib);
        subIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initItems(false);
            }
        });
        addIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initItems(true);
            }
        });
        confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);
        confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Adds the first row, so count becomes 1 and the lower bound holds from the start.
        initItems(true);
    }

    /**
     * true appends a row while fewer than 10 exist; false removes the last row while more than 1
     * exist. Either way count and the child count change together, which submit() relies on.
     */
    private void initItems(boolean isAdd) {
        if (isAdd) {
            if (count < 10) {
                count++;
                vaccineCountTV.setText("" + count);
                View view = mLayoutInflater.inflate(R.layout.item_vaccine_count, null);
                TextView labelTV = (TextView) view.findViewById(R.id.health_record_label_tv);
                // Declared final so the anonymous listeners below can write the picked date into
                // this row's own labels.
                final TextView recordTimeTV = (TextView) view.findViewById(R.id.vaccine_time_tv);
                final TextView planTimeTV = (TextView) view.findViewById(R.id.vaccine_plan_time_tv);
                recordTimeTV.setHint(R.string.hint_vaccine_time);
                recordTimeTV.setClickable(true);
                planTimeTV.setHint(R.string.hint_vaccine_time);
                planTimeTV.setClickable(true);
                // The label uses count after the increment, so rows read 1, 2, 3 in order.
                // Removing row 3 and adding again labels the new row 3.
                labelTV.setText(getString(R.string.label_vaccine_item, "" + count));
                recordTimeTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        DatePickerDialog dialog = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // Writes the shared calendar, so the next picker in any row opens
                                // on this date.
                                mCalendar.set(year, monthOfYear, dayOfMonth);
                                recordTimeTV.setText(DateFormat.format("yyy-MM-dd", mCalendar));
                            }
                        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                        dialog.show();
                    }
                });
                planTimeTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        DatePickerDialog dialog = new DatePickerDialog(v.getContext(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                mCalendar.set(year, monthOfYear, dayOfMonth);
                                planTimeTV.setText(DateFormat.format("yyy-MM-dd", mCalendar));
                            }
                        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                        dialog.show();
                    }
                });
                vaccineItemsLL.addView(view);
            } else {
                // The upper bound is reached: the counter shakes and a toast refuses an eleventh
                // dose.
                ToastUtil.shakeAndToast(this, vaccineCountTV, "剂数不能多于10");
            }

        } else {
            if (count > 1) {
                count--;
                vaccineCountTV.setText("" + count);
                // After the decrement, count equals the index of the last row. With 3 rows, count
                // drops to 2 and child 2, the third row, is removed.
                vaccineItemsLL.removeViewAt(count);
            } else {
                // The lower bound is reached: at least one dose row always remains.
                ToastUtil.shakeAndToast(this, vaccineCountTV, "剂数不能少于1");
            }
        }
    }

    private void submit() {
        String vaccineName = vaccineNameET.getText().toString();
        JSONArray vaccineJA = new JSONArray();
        String vaccineDetatilStr = null;
        // An empty name skips all row handling and only shows the name hint.
        if (!TextUtils.isEmpty(vaccineName)) {
            for (int i = 0; i < vaccineItemsLL.getChildCount(); i++) {
                View view = vaccineItemsLL.getChildAt(i);
                TextView vaccineTimeTV = (TextView) view.findViewById(R.id.vaccine_time_tv);
                TextView vaccinePlanTimeTV = (TextView) view.findViewById(R.id.vaccine_plan_time_tv);
                String vaccineTime = vaccineTimeTV.getText().toString();
                String vaccinePlanTime = vaccinePlanTimeTV.getText().toString();
                // Every row needs a planned date. The first row without one is shaken, and submit
                // returns before any request is built.
                if (TextUtils.isEmpty(vaccinePlanTime)) {
                    ToastUtil.shakeAndToast(this, vaccinePlanTimeTV, "请填写计划时间");
                    return;
                }
                // Each row that reaches this point already has a planned date, so every row is
                // serialized; its given date may still be empty.
                if (!TextUtils.isEmpty(vaccineTime) || !TextUtils.isEmpty(vaccinePlanTime)) {
                    JSONObject vaccineJO = new JSONObject();
                    try {
                        // sort is the zero-based row position: the first row sends 0 and the third
                        // sends 2.
                        vaccineJO.put("sort", i);
                        vaccineJO.put("vaccineTime", vaccineTime);
                        vaccineJO.put("vaccinePlanTime", vaccinePlanTime);
                        vaccineJA.put(vaccineJO);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // vaccineDetailStr stays null when no row was serialized; otherwise the whole array is
            // sent as a single JSON string field.
            if (vaccineJA.length() > 0) {
                vaccineDetatilStr = vaccineJA.toString();
            }
            Map<String, Object> params = new HashMap<>();
            boolean isSelf = TextUtils.isEmpty(relativeId);
            params.put("refCusId", isSelf ? mUserInfo.getCustomerId() : relativeId);
            params.put("cusType", isSelf ? 0 : 1);
            params.put("vaccineName", vaccineName);
            // Equals the number of rows read above, because initItems() changes both together.
            params.put("vaccineCount", count);
            params.put("vaccineDetailStr", vaccineDetatilStr);
            // No retry policy is set here, so Netroid's default applies, unlike the 30-second,
            // no-retry policy on the medication screen.
            Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HEALTH_ADD_VACCINE, params, new JsonResponseListener()));
        } else {
            ToastUtil.shakeAndToast(this, vaccineNameET, getString(R.string.hint_vaccine_name));
        }
    }


    /**
     * A new instance per submit; it shows the loading dialog during the request and dismisses it
     * in onFinish if it is still showing.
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
                // A missing or non-boolean success field throws JSONException, which is only
                // printed: no toast appears and the form stays open.
                boolean success = response.getBoolean("success");
                if (success) {
                    ToastUtil.toast(HealthAddVaccineActivity.this, R.string.success_process);
                    // RESULT_OK lets a caller that used startActivityForResult know a vaccine
                    // record was added.
                    HealthAddVaccineActivity.this.setResult(Activity.RESULT_OK);
                    HealthAddVaccineActivity.this.finish();
                } else {
                    ToastUtil.toast(HealthAddVaccineActivity.this, R.string.fail_process);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Timeouts ask the user to check the network; server errors and all other errors share
            // the generic failure message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HealthAddVaccineActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HealthAddVaccineActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HealthAddVaccineActivity.this, R.string.warn_request_fail);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The paired start and end calls let Umeng analytics track time on this page.
        MobclickAgent.onPageStart("HealthAddVaccineActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthAddVaccineActivity");
    }
}
