/*
 * Shows one health report fetched from the server, lets the user switch it into an editable form,
 * and posts either an update or a delete for it. The report passed in by the caller keys the
 * detail request built in getLoadConfig; when loading finishes, onLoadFinish inflates the layout,
 * initView binds the views and listeners, and initData fills them and the assay list. The editing
 * flag and the adapter's list of assay groups are shared state: the header menu turns editing on,
 * the adapter reads the flag each time it draws a row, and initItemView, deleteItems and the child
 * edit dialog change the list that submit serializes. Update and delete both report back through
 * JsonResponseListener, which closes the screen with RESULT_OK on success.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.AssayItem;
import com.sydanix.mobilehealth.data.AssayItemChecked;
import com.sydanix.mobilehealth.data.HealthReport;
import com.sydanix.mobilehealth.ui.base.LoadingBaseActivity;
import com.sydanix.mobilehealth.util.NumberUtils;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.listviewforscrollview.MyExpendableListView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout is inflated only in onLoadFinish, so every view field stays null until the detail
 * request has finished and its response has been handed over.
 */
public class HealthReportDetailFromCusActivity extends LoadingBaseActivity {
    /**
     * Report handed in by the caller under the "reportVO" extra; its id and category key the
     * detail and delete requests, and its id keys the update.
     */
    private HealthReport mReportVO;

    /**
     * Created in initView and shown by JsonResponseListener for the duration of an update or
     * delete request.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Loaded once in initView and played on both reference-range fields when the child edit dialog
     * rejects a range.
     */
    private Animation shake;

    /** 创建时间 **/
    private TextView createTimeTV;
    /** 体检名称 **/
    private EditText reportNameET;
    /** 体检时间 **/
    private TextView examineTimeTV;

    /**
     * Builds the detail request from the report's id and category, using the report-detail title
     * and the detail URI; it reads mReportVO, which onPreLoad fills from the intent.
     */
    @Override
    protected LoadConfig getLoadConfig() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("reportId", mReportVO.getReportId());
        params.put("reportCategory", mReportVO.getReportCategory());
        LoadConfig config = new LoadConfig(getString(R.string.report_detail),
                AppConfig.NetWork.URI_GET_REPORT_DETAIL_FROM_CUS, params);

        return config;
    }

    @Override
    protected void onPreLoad(Bundle savedInstanceState) {
        super.onPreLoad(savedInstanceState);
        // A missing or differently typed extra leaves mReportVO null or fails the cast, and every
        // request in this class reads it.
        mReportVO = (HealthReport) getIntent().getSerializableExtra("reportVO");
    }

    /**
     * The order matters: the views only exist after setContentView, and initData writes into views
     * and the adapter that initView creates.
     */
    @Override
    protected void onLoadFinish(Bundle savedInstanceState, JSONObject jsonObject) throws JSONException, Exception {
        setContentView(R.layout.activity_health_report_detail_from_cus);
        setTitle(R.string.report_detail);
        initView();
        initData(jsonObject);
    }

    /**
     * Binds every view, creates the empty assay adapter, and attaches the fmi watcher and the
     * click handlers for submit, add, delete, date picking and the header menu.
     */
    private void initView() {
        mLoadingDialog = new LoadingDialog(this);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        examineTimeTV = (TextView) findViewById(R.id.health_examine_time_tv);
        // Starts at the current date; the date picker opens on whatever this calendar holds and
        // writes the chosen date back into it.
        mCalendar = Calendar.getInstance();

        addItemIV = (ImageView) findViewById(R.id.add_item_iv);
        deleteItemIV = (ImageView) findViewById(R.id.delete_item_iv);
        confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);

        reportNameET = (EditText) findViewById(R.id.report_name_et);
        createTimeTV = (TextView) findViewById(R.id.create_time_tv);
        statureET = (EditText) findViewById(R.id.stature_et);
        weightET = (EditText) findViewById(R.id.weight_et);
        systolicPressureET = (EditText) findViewById(R.id.systolic_pressure_et);
        diastolicPressureET = (EditText) findViewById(R.id.diastolic_pressure_et);
        visionET = (EditText) findViewById(R.id.vision_et);
        hearingET = (EditText) findViewById(R.id.hearing_et);
        abdomenET = (EditText) findViewById(R.id.abdomen_et);
        heartRateET = (EditText) findViewById(R.id.heart_rate_et);
        breathingRateET = (EditText) findViewById(R.id.breathing_rate_et);
        heartRhythmET = (EditText) findViewById(R.id.heart_rhythm_et);
        heartMurmurET = (EditText) findViewById(R.id.heart_murmur_et);
        symptomET = (EditText) findViewById(R.id.symptom_et);
        fmiTV = (TextView) findViewById(R.id.fmi_tv);
        examineResultET = (EditText) findViewById(R.id.examine_result_et);
        assayResultET = (EditText) findViewById(R.id.assay_result_et);

        mExpandableListView = (MyExpendableListView) findViewById(R.id.expandable_list_view);
        // The adapter begins with its own empty list; initData swaps in the server's groups only
        // when there are any.
        myExpendableAdapter = new MyExpendableAdapter(this);
        mExpandableListView.setAdapter(myExpendableAdapter);

        // One watcher instance serves both the stature and weight fields, so a change to either
        // recomputes the value shown in fmiTV.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields must hold numbers before parsing; the value shown is recomputed
                // whenever either field changes.
                if (NumberUtils.isNumber(statureET.getText().toString()) && NumberUtils.isNumber(weightET.getText().toString())) {
                    // Height in centimetres and weight may both have a fraction.
                    float stature = Float.parseFloat(statureET.getText().toString());
                    float weight = Float.parseFloat(weightET.getText().toString());
                    // Centimetres become metres before squaring; for example stature 170 and
                    // weight 65 give 65 / (1.7 × 1.7) ≈ 22.49, which the "00.0" pattern shows as
                    // "22.5".
                    float statureF = stature / 100f;
                    float fmi = weight / (statureF * statureF);
                    fmiTV.setText(new DecimalFormat("00.0").format(fmi));
                }
            }
        };

        // Attached before initData runs, so the setText calls there also fire this watcher.
        statureET.addTextChangedListener(textWatcher);
        weightET.addTextChangedListener(textWatcher);

        confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Opens the category picker with request code 1; the picked category and checked items
        // come back through onActivityResult into initItemView.
        addItemIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HealthReportDetailFromCusActivity.this, HealthSelectAssayCategoryActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        deleteItemIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItems();
            }
        });

        examineTimeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(HealthReportDetailFromCusActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Storing the picked date means the next time the dialog opens it starts
                        // on that date rather than today.
                        mCalendar.set(year, monthOfYear, dayOfMonth);
                        examineTimeTV.setText(DateFormat.format("yyy-MM-dd", mCalendar));
                    }
                },
                        mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH)
                );
                dialog.show();
            }
        });

        // The header button opens a popup with edit and delete; edit switches the form into
        // editing once, delete asks for confirmation first.
        setOnHeaderRightClickListener(R.drawable.ic_more_items, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu mPopupMenu = new PopupMenu(HealthReportDetailFromCusActivity.this, view);
                mPopupMenu.inflate(R.menu.edit_item);
                mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.edit:
                                // transformEditable also checks the flag, so choosing edit again
                                // has no further effect.
                                if (!editing) {
                                    transformEditable();
                                }
                                break;
                            case R.id.delete:
                                AlertDialog.Builder builder = new AlertDialog.Builder(HealthReportDetailFromCusActivity.this);
                                // Not cancelable, so only the confirm or cancel buttons close this
                                // dialog.
                                builder.setMessage("是否确定要删除体检报告？")
                                        .setCancelable(false)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Map<String, Object> params = new HashMap<String, Object>();
                                                params.put("reportId", mReportVO.getReportId());
                                                params.put("reportCategory", mReportVO.getReportCategory());
                                                // The delete request shares JsonResponseListener
                                                // with the update, so a successful delete also
                                                // toasts success and closes the screen with
                                                // RESULT_OK.
                                                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DELETE_EXAMINE_REPORT, params, new JsonResponseListener()));
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                                break;
                        }
                        return true;
                    }
                });
                mPopupMenu.show();
            }
        });
    }

    /**
     * Enables each input, gives it a hint, shows the submit, add and delete controls, and sets
     * editing; nothing in this class sets editing back to false, so the switch is one way.
     */
    private void transformEditable() {
        if (!editing) {
            reportNameET.setEnabled(true);
            statureET.setEnabled(true);
            statureET.setHint(R.string.hint_stature);
            weightET.setEnabled(true);
            weightET.setHint(R.string.hint_weight);
            systolicPressureET.setEnabled(true);
            systolicPressureET.setHint(R.string.hint_please_input);
            diastolicPressureET.setEnabled(true);
            diastolicPressureET.setHint(R.string.hint_please_input);
            visionET.setEnabled(true);
            visionET.setHint(R.string.hint_vision);
            hearingET.setEnabled(true);
            hearingET.setHint(R.string.hint_hearing);
            abdomenET.setEnabled(true);
            abdomenET.setHint(R.string.hint_abdomen);
            heartRateET.setEnabled(true);
            heartRateET.setHint(R.string.hint_heart_rate);
            breathingRateET.setEnabled(true);
            breathingRateET.setHint(R.string.hint_breathing_rate);
            heartRhythmET.setEnabled(true);
            heartRhythmET.setHint(R.string.hint_heart_rhythm);
            heartMurmurET.setEnabled(true);
            heartMurmurET.setHint(R.string.hint_heart_murmur);
            symptomET.setEnabled(true);
            symptomET.setHint(R.string.hint_symptom);

            examineResultET.setEnabled(true);
            examineResultET.setHint(R.string.hint_examine_result);
            assayResultET.setEnabled(true);
            assayResultET.setHint(R.string.hint_assay_result);
            examineTimeTV.setClickable(true);
            // The right-hand arrow marks the examine time as something the user can tap to change.
            examineTimeTV.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.ic_arrow_right), null);

            confirmSubmitBTN.setVisibility(View.VISIBLE);
            addItemIV.setVisibility(View.VISIBLE);
            deleteItemIV.setVisibility(View.VISIBLE);

            editing = true;

            // The adapter reads editing only while binding rows, so without this redraw the
            // checkboxes and tappable child rows would not appear until rows happened to rebind.
            myExpendableAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the examine date chosen in the picker; created in initView.
     */
    private Calendar mCalendar;

    /** 添加、删除检验项目 **/
    private ImageView addItemIV;
    private ImageView deleteItemIV;
    /** 确认提交 **/
    private Button confirmSubmitBTN;

    //身高、体重
    private EditText statureET;
    private EditText weightET;
    //收缩压、舒张压
    private EditText systolicPressureET;
    private EditText diastolicPressureET;
    //视力、听力、腹部摸诊
    private EditText visionET;
    private EditText hearingET;
    private EditText abdomenET;
    //心率、呼吸
    private EditText heartRateET;
    private EditText breathingRateET;
    //心律、心脏杂音
    private EditText heartRhythmET;
    private EditText heartMurmurET;
    //症状、体检结果、化验结果
    private EditText symptomET;
    /** FMI **/
    private TextView fmiTV;
    private EditText examineResultET;
    private EditText assayResultET;

    /**
     * Read by the adapter on every bind to decide whether group checkboxes show and child rows
     * respond to taps.
     */
    private boolean editing = false;

    //检验项目
    private MyExpendableListView mExpandableListView;
    private MyExpendableAdapter myExpendableAdapter;

    //关联的客户id
    private String refCusId;

    /**
     * Fills the form only when the response says success; otherwise the views keep their empty
     * layout state. A missing key makes the getter throw, and the catch stops filling at that
     * point, leaving the fields set so far.
     */
    private void initData(JSONObject jsonObject) throws JSONException {
        try {
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                JSONObject data = jsonObject.getJSONObject("data");
                String reportName = data.getString("reportName");
                String examineTime = data.getString("examineTime");
                String createTime = data.getString("createTime");
                // Stature, heart rate and breathing rate are read as ints, while weight, pressures
                // and fmi are read as doubles.
                int stature = data.getInt("stature");
                double weight = data.getDouble("weight");
                double systolicPressure = data.getDouble("systolicPressure");
                double diastolicPressure = data.getDouble("diastolicPressure");
                String vision = data.getString("vision");
                String hearing = data.getString("hearing");
                double fmi = data.getDouble("fmi");
                String abdomen = data.getString("abdomen");
                int heartRate = data.getInt("heartRate");
                int breathingRate = data.getInt("breathingRate");
                String heartRhythm = data.getString("heartRhythm");
                String heartMurmur = data.getString("heartMurmur");
                String symptom = data.getString("symptom");
                String examineResult = data.getString("examineResult");
                String assayResult = data.getString("assayResult");
                refCusId = data.getString("refCusId");

                createTimeTV.setText(createTime);
                reportNameET.setText(reportName);
                examineTimeTV.setText(examineTime);
                // A zero from the server is shown as an empty field so the hint can show instead;
                // for example weight 0.0 shows "", while 62.5 shows "62.5".
                statureET.setText(stature == 0 ? "" : stature + "");
                weightET.setText(weight == 0 ? "" : weight + "");
                // Setting stature and then weight has already fired the fmi watcher, so this line
                // replaces the computed value with the server's; a server fmi of 0 leaves the
                // field empty even when one was just computed.
                fmiTV.setText(fmi == 0 ? "" : fmi + "");
                systolicPressureET.setText(systolicPressure == 0 ? "" : systolicPressure + "");
                diastolicPressureET.setText(diastolicPressure == 0 ? "" : diastolicPressure + "");
                visionET.setText(vision);
                hearingET.setText(hearing);
                abdomenET.setText(abdomen);
                heartRateET.setText(heartRate == 0 ? "" : heartRate + "");
                breathingRateET.setText(breathingRate == 0 ? "" : breathingRate + "");
                heartRhythmET.setText(heartRhythm);
                heartMurmurET.setText(heartMurmur);
                symptomET.setText(symptom);
                examineResultET.setText(examineResult);
                assayResultET.setText(assayResult);

                // Each group carries its category id and name plus a list of checked items with
                // result, range bounds, unit and an arrow code.
                JSONArray assayItemJA = data.getJSONArray("assayReportList");
                List<AssayItem> assayItemList = new ArrayList<AssayItem>();
                for (int i = 0; i < assayItemJA.length(); i++) {
                    JSONObject jo = assayItemJA.getJSONObject(i);
                    AssayItem assayItem = new AssayItem();
                    assayItem.setOpId(jo.getString("itemId"));
                    assayItem.setName(jo.getString("name"));
                    List<AssayItemChecked> assayDetailList = new ArrayList<AssayItemChecked>();
                    JSONArray assayDetailJA = jo.getJSONArray("assayReportDetailList");
                    for (int j = 0; j < assayDetailJA.length(); j++) {
                        JSONObject detailJO = assayDetailJA.getJSONObject(j);
                        // The item instance is produced through its CREATOR from a newly obtained
                        // Parcel, and its fields are then set one by one from the JSON.
                        AssayItemChecked assayItemChecked = AssayItemChecked.CREATOR.createFromParcel(Parcel.obtain());
                        assayItemChecked.setOpId(detailJO.getString("itemId"));
                        assayItemChecked.setName(detailJO.getString("name"));
                        assayItemChecked.setResult(detailJO.getString("result"));
                        // Arrow code 1 is drawn as a down arrow and 2 as an up arrow in
                        // getChildView; other values show no arrow.
                        assayItemChecked.setResultArrow(detailJO.getInt("resultArrow"));
                        assayItemChecked.setRef1(detailJO.getString("ref1"));
                        assayItemChecked.setRef2(detailJO.getString("ref2"));
                        assayItemChecked.setUnit(detailJO.getString("unit"));
                        assayDetailList.add(assayItemChecked);
                    }
                    assayItem.setAssayItems(assayDetailList);
                    assayItemList.add(assayItem);
                }

                // The fetched list becomes the adapter's own list, and every group is expanded so
                // all items are visible at once.
                if (assayItemList.size() > 0) {
                    myExpendableAdapter.setItems(assayItemList);
                    myExpendableAdapter.notifyDataSetChanged();

                    for (int i = 0; i < assayItemList.size(); i++) {
                        mExpandableListView.expandGroup(i);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request codes 1 and 2 both merge the returned selection the same way; only code 1 is started
     * in this class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null) {
                        initItemView(data);
                    }
                    break;
                case 2:
                    if (data != null) {
                        initItemView(data);
                    }
                    break;
            }
        }
    }

    /**
     * Merges a picked category into the adapter: if a group with the same opId exists its checked
     * items are appended, otherwise the category becomes a new group at the end. For example with
     * groups [A, B], a result for B adds to index 1 and expands it, while a result for C is
     * appended and index 2 is expanded.
     */
    private void initItemView(Intent data) {
        AssayItem assayCategory = (AssayItem) data.getSerializableExtra("assayCategory");
        List<AssayItemChecked> checkItems = data.getParcelableArrayListExtra("checkItems");
        // A missing category, missing list or empty list is ignored, so no empty group is ever
        // added here.
        if (null != assayCategory && null != checkItems && 0 != checkItems.size()) {
            Integer existGroupPosition = null;
            for (int i = 0; i < myExpendableAdapter.getGroupCount(); i++) {
                AssayItem category = myExpendableAdapter.getGroup(i);
                if (category.getOpId().equals(assayCategory.getOpId())) {
                    existGroupPosition = i;
                    break;
                }
            }
            if (null != existGroupPosition) {
                // Appended without comparing against children already in the group, so picking the
                // same item twice lists it twice.
                myExpendableAdapter.getGroup(existGroupPosition).getAssayItems().addAll(checkItems);
            } else {
                assayCategory.setAssayItems(checkItems);
                myExpendableAdapter.getItems().add(assayCategory);
                existGroupPosition = myExpendableAdapter.getGroupCount() - 1;
            }
            myExpendableAdapter.notifyDataSetChanged();
            mExpandableListView.expandGroup(existGroupPosition);
        }
    }

    /**
     * Removes the groups whose checkboxes are ticked; selects maps each ticked group's opId to the
     * group position recorded when it was ticked.
     */
    private void deleteItems() {
        Map<String, Integer> selects = myExpendableAdapter.getSelects();
        if (selects.size() == 0) {
            ToastUtil.toast(this, "请选择要删除的报告");
        } else {
            List<Integer> positions = new ArrayList<Integer>();
            Iterator<Map.Entry<String, Integer>> iterator = selects.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                String itemId = entry.getKey();
                int position = entry.getValue();

                // Removing through the iterator empties selects as the loop runs, so no selection
                // is left over once the groups are gone.
                iterator.remove();
                positions.add(position);
                myExpendableAdapter.getSelects().remove(itemId);
            }
            // remove from the highest position down so earlier removals don't shift later ones
            Collections.sort(positions, Collections.reverseOrder());
            // For example ticked positions {0, 2} are removed as 2 then 0, which keeps position 0
            // pointing at the original first group.
            for (int position : positions) {
                myExpendableAdapter.getItems().remove(position);
            }
            myExpendableAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requires a report name and then an examine time, shaking and toasting on the first one
     * missing; all other fields are sent as the raw text shown, without numeric parsing.
     */
    private void submit() {
        String reportName = reportNameET.getText().toString();
        String examineTime = examineTimeTV.getText().toString();
        if (TextUtils.isEmpty(reportName)) {
            ToastUtil.shakeAndToast(this, reportNameET, getString(R.string.hint_health_report_name));
        } else if (TextUtils.isEmpty(examineTime)) {
            ToastUtil.shakeAndToast(this, examineTimeTV, getString(R.string.hint_health_examine_time));
        } else {
            String stature = statureET.getText().toString();
            String weight = weightET.getText().toString();
            String systolicPressure = systolicPressureET.getText().toString();
            String diastolicPressure = diastolicPressureET.getText().toString();
            String vision = visionET.getText().toString();
            String hearing = hearingET.getText().toString();
            String fmi = fmiTV.getText().toString();
            String abdomen = abdomenET.getText().toString();
            String heartRate = heartRateET.getText().toString();
            String breathingRate = breathingRateET.getText().toString();
            String heartRhythm = heartRhythmET.getText().toString();
            String heartMurmur = heartMurmurET.getText().toString();
            String symptom = symptomET.getText().toString();
            String examineResult = examineResultET.getText().toString();
            String assayResult = assayResultET.getText().toString();

            JSONArray assayItemJA = new JSONArray();
            List<AssayItem> assayItems = myExpendableAdapter.getItems();
            try {
                // i numbers the groups; j is never reset, so child sort values run on across
                // groups, for example groups of 2 and 3 children get 0, 1 and 2, 3, 4.
                int i = 0, j = 0;
                for (AssayItem assayItem : assayItems) {
                    JSONObject assayItemJO = new JSONObject();
                    assayItemJO.put("itemId", assayItem.getOpId());
                    assayItemJO.put("name", assayItem.getName());
                    assayItemJO.put("sort", i++);

                    JSONArray assayItemCheckedJA = new JSONArray();
                    for (AssayItemChecked assayItemChecked : assayItem.getAssayItems()) {
                        JSONObject assayItemCheckedJO = new JSONObject();
                        assayItemCheckedJO.put("itemId", assayItemChecked.getOpId());
                        assayItemCheckedJO.put("name", assayItemChecked.getName());
                        assayItemCheckedJO.put("result", assayItemChecked.getResult());
                        assayItemCheckedJO.put("ref1", assayItemChecked.getRef1());
                        assayItemCheckedJO.put("ref2", assayItemChecked.getRef2());
                        assayItemCheckedJO.put("unit", assayItemChecked.getUnit());
                        assayItemCheckedJO.put("sort", j++);
                        assayItemCheckedJA.put(assayItemCheckedJO);
                    }
                    assayItemJO.put("assayReportDetailList", assayItemCheckedJA);
                    assayItemJA.put(assayItemJO);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, Object> params = new HashMap<String, Object>();
            // The assayItems parameter is left out entirely when there are no groups, rather than
            // being sent as an empty array.
            if (assayItemJA.length() > 0) {
                String assayItemStr = assayItemJA.toString();
                params.put("assayItems", assayItemStr);
            }
            params.put("reportId", mReportVO.getReportId());
            params.put("reportName", reportName);
            params.put("examineTime", examineTime);
            params.put("stature", stature);
            params.put("weight", weight);
            params.put("systolicPressure", systolicPressure);
            params.put("diastolicPressure", diastolicPressure);
            params.put("vision", vision);
            params.put("hearing", hearing);
            params.put("fmi", fmi);
            params.put("abdomen", abdomen);
            params.put("heartRate", heartRate);
            params.put("breathingRate", breathingRate);
            params.put("heartRhythm", heartRhythm);
            params.put("heartMurmur", heartMurmur);
            params.put("symptom", symptom);
            params.put("examineResult", examineResult);
            params.put("assayResult", assayResult);

            // The result comes back through JsonResponseListener, which shows the loading dialog
            // while the request runs.
            Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_UPDATE_EXAMINE_REPORT, params, new JsonResponseListener()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name so the analytics library can
        // time the visit.
        MobclickAgent.onPageStart("HealthReportDetailFromCusActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthReportDetailFromCusActivity");
    }

    /**
     * Adapter for the assay list: each group is an AssayItem category and its children are that
     * category's checked items; it also keeps the map of ticked groups used by deleteItems.
     */
    private class MyExpendableAdapter extends BaseExpandableListAdapter {
        private LayoutInflater mLayoutInflater;
        private List<AssayItem> items;
        /**
         * Maps a ticked group's opId to its group position at the time of ticking; filled and
         * emptied by the group checkbox listener.
         */
        private Map<String, Integer> selects;

        public MyExpendableAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
            items = new ArrayList<AssayItem>();
            selects = new HashMap<String, Integer>();
        }

        public Map<String, Integer> getSelects() {
            return selects;
        }

        public void setSelects(Map<String, Integer> selects) {
            this.selects = selects;
        }

        /**
         * The given list is kept as is, so changes made through getItems change what the adapter
         * shows, and callers notify the adapter themselves.
         */
        public void setItems(List<AssayItem> items) {
            this.items = items;
        }

        public List<AssayItem> getItems() {
            return items;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Throws if a group's child list is null; every group added in this class gets a list
            // first.
            return items.get(groupPosition).getAssayItems().size();
        }

        @Override
        public AssayItem getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the positions themselves, for both groups and children.
            return groupPosition;
        }

        @Override
        public AssayItemChecked getChild(int groupPosition, int childPosition) {
            AssayItem assayItem = items.get(groupPosition);
            return assayItem.getAssayItems().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Draws a category row: name, expand arrow, and a delete checkbox that is visible only
         * while editing.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_assay_category_select, parent, false);
            }
            final AssayItem assayItem = items.get(groupPosition);

            TextView nameTV = (TextView) convertView.findViewById(R.id.item_name_tv);
            ImageView indicatorIV = (ImageView) convertView.findViewById(R.id.indicator_iv);
            final CheckBox deleteCB = (CheckBox) convertView.findViewById(R.id.delete_cb);
            // Every bind starts the box unchecked. This runs while the previous bind's listener is
            // still attached and before the tag is replaced, so a box that was ticked removes its
            // earlier group's opId from selects whenever the row is redrawn.
            deleteCB.setChecked(false);
            deleteCB.setTag(R.id.op_id, assayItem.getOpId());

            if (editing) {
                deleteCB.setVisibility(View.VISIBLE);
                nameTV.setClickable(true);
            } else {
                deleteCB.setVisibility(View.GONE);
                nameTV.setClickable(false);
            }
            deleteCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String itemId = (String) deleteCB.getTag(R.id.op_id);
                    if (isChecked) {
                        // The position stored is the one captured when this row was bound, which
                        // deleteItems later removes.
                        selects.put(itemId, groupPosition);
                    } else {
                        selects.remove(itemId);
                    }
                }
            });

            // Tapping the row or the arrow flips expansion based on isExpanded as captured at bind
            // time; the list redraws the row afterwards, giving the handlers a fresh value.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded) {
                        mExpandableListView.collapseGroup(groupPosition);
                    } else {
                        mExpandableListView.expandGroup(groupPosition);
                    }
                }
            });

            indicatorIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded) {
                        mExpandableListView.collapseGroup(groupPosition);
                    } else {
                        mExpandableListView.expandGroup(groupPosition);
                    }
                }
            });

            // Tapping the name toggles the checkbox, which goes through the same listener that
            // updates selects.
            nameTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCB.toggle();
                }
            });

            nameTV.setText(assayItem.getName());
            if (isExpanded) {
                indicatorIV.setImageResource(R.mipmap.arrow_up_gray);
            } else {
                indicatorIV.setImageResource(R.mipmap.arrow_down_gray);
            }
            return convertView;
        }

        /**
         * Draws a checked item: name, then result, unit and range joined in one line, plus an
         * arrow for a low or high result.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_assay_item_select, parent, false);
            }
            final AssayItemChecked assayItemChecked = items.get(groupPosition).getAssayItems().get(childPosition);

            TextView nameTv = (TextView) convertView.findViewById(R.id.item_name_tv);
            TextView valueTV = (TextView) convertView.findViewById(R.id.item_value_tv);
            ImageView resultArrowIV = (ImageView) convertView.findViewById(R.id.result_arrow_iv);

            nameTv.setText(assayItemChecked.getName());
            String result = assayItemChecked.getResult() == null ? "" : assayItemChecked.getResult();
            String unit = assayItemChecked.getUnit() == null ? "" : assayItemChecked.getUnit();
            // The range is added only when both bounds are present; for example result "5.6", unit
            // "mmol/L", bounds "3.9" and "6.1" show "5.6mmol/L  (3.9~6.1)".
            String ref = "";
            if (!TextUtils.isEmpty(assayItemChecked.getRef1()) && !TextUtils.isEmpty(assayItemChecked.getRef2())) {
                ref = "  (" + assayItemChecked.getRef1() + "~" + assayItemChecked.getRef2() + ")";
            }
            valueTV.setText(result + unit + ref);

            // Code 1 shows a down arrow, code 2 an up arrow, and 0, any other code or null hides
            // it, which a recycled row needs so it doesn't keep an earlier arrow.
            if (null != assayItemChecked.getResultArrow()) {
                if (assayItemChecked.getResultArrow() == 1) {
                    resultArrowIV.setImageResource(R.mipmap.arrow_down);
                    resultArrowIV.setVisibility(View.VISIBLE);
                } else if (assayItemChecked.getResultArrow() == 2) {
                    resultArrowIV.setImageResource(R.mipmap.arrow_up);
                    resultArrowIV.setVisibility(View.VISIBLE);
                } else {
                    resultArrowIV.setVisibility(View.GONE);
                }
            } else {
                resultArrowIV.setVisibility(View.GONE);
            }

            // Tapping a child opens an edit dialog for its result, range and unit, with buttons to
            // save, cancel, delete the item, or open its curve.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    View view = mLayoutInflater.inflate(R.layout.dialog_edit_assay_item, null);
                    final TextView itemTV = (TextView) view.findViewById(R.id.assay_item_tv);
                    final EditText resultET = (EditText) view.findViewById(R.id.assay_result_et);
                    final EditText ref1ET = (EditText) view.findViewById(R.id.assay_ref_1_et);
                    final EditText ref2ET = (EditText) view.findViewById(R.id.assay_ref_2_et);
                    final EditText unitET = (EditText) view.findViewById(R.id.assay_unit_et);
                    final ImageView resultArrowIV = (ImageView) view.findViewById(R.id.result_arrow_iv);
                    final ImageView curveIV = (ImageView) view.findViewById(R.id.curve_iv);
                    // The curve button is hidden when the stored result is not a number.
                    if (!NumberUtils.isNumber(assayItemChecked.getResult())) {
                        curveIV.setVisibility(View.GONE);
                    }
                    TextView deleteTV = (TextView) view.findViewById(R.id.delete_tv);
                    TextView cancelTV = (TextView) view.findViewById(R.id.cancel_tv);
                    TextView okTV = (TextView) view.findViewById(R.id.ok_tv);

                    // Recomputes the arrow as the user types and writes it into the item at once,
                    // so the new arrow code stays even if the dialog is then cancelled. For
                    // example with bounds 3.9 and 6.1, a result of 7.0 gives 2, 3.0 gives 1 and
                    // 5.0 gives 0; bounds given high before low clear the code to null.
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String result = resultET.getText().toString();
                            String ref1 = ref1ET.getText().toString();
                            String ref2 = ref2ET.getText().toString();
                            // The arrow is worked out only when the result and both reference
                            // bounds are numeric.
                            if (NumberUtils.isNumber(result) && !TextUtils.isEmpty(ref1) && !TextUtils.isEmpty(ref2)
                                    && NumberUtils.isNumber(ref1) && NumberUtils.isNumber(ref2)) {
                                double dResult = Double.parseDouble(result);
                                double dRef1 = Double.parseDouble(ref1);
                                double dRef2 = Double.parseDouble(ref2);
                                if (dRef1 > dRef2) {
                                    assayItemChecked.setResultArrow(null);
                                    resultArrowIV.setVisibility(View.GONE);
                                } else if (dResult < dRef1) {
                                    assayItemChecked.setResultArrow(1);
                                    resultArrowIV.setImageResource(R.mipmap.arrow_down);
                                    resultArrowIV.setVisibility(View.VISIBLE);
                                } else if (dResult > dRef2) {
                                    assayItemChecked.setResultArrow(2);
                                    resultArrowIV.setImageResource(R.mipmap.arrow_up);
                                    resultArrowIV.setVisibility(View.VISIBLE);
                                } else {
                                    assayItemChecked.setResultArrow(0);
                                    resultArrowIV.setVisibility(View.GONE);
                                }
                            } else {
                                resultArrowIV.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    };
                    // The watcher is attached before the fields are filled, so filling them works
                    // out the arrow once for the stored values.
                    resultET.addTextChangedListener(textWatcher);
                    ref1ET.addTextChangedListener(textWatcher);
                    ref2ET.addTextChangedListener(textWatcher);

                    itemTV.setText(assayItemChecked.getName());
                    resultET.setText(assayItemChecked.getResult());
                    ref1ET.setText(assayItemChecked.getRef1());
                    ref2ET.setText(assayItemChecked.getRef2());
                    unitET.setText(assayItemChecked.getUnit());

                    // Shown before the buttons are wired; the returned dialog is what each button
                    // closes.
                    final AlertDialog alertDialog = new AlertDialog.Builder(v.getContext())
                            .setView(view)
                            .setCancelable(false).show();
                    okTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String result = resultET.getText().toString();
                            String ref1 = ref1ET.getText().toString();
                            String ref2 = ref2ET.getText().toString();
                            // Checks run in order: the result is required; a range with only one
                            // bound is rejected; a full range must be numeric and ordered; with
                            // both bounds empty the edit is saved with no range.
                            if (TextUtils.isEmpty(result)) {
                                ToastUtil.shakeAndToast(v.getContext(), resultET, getString(R.string.hint_assay_result));
                            } else if ((TextUtils.isEmpty(ref1) && !TextUtils.isEmpty(ref2)) || (!TextUtils.isEmpty(ref1) && TextUtils.isEmpty(ref2))) {
                                ref1ET.startAnimation(shake);
                                ref2ET.startAnimation(shake);
                                ToastUtil.toast(v.getContext(), "输入的参考范围有误");
                            } else if (!TextUtils.isEmpty(ref1) && !TextUtils.isEmpty(ref2)) {
                                // The edit is saved only when both bounds are numeric and the lower
                                // bound does not exceed the upper bound.
                                if (!NumberUtils.isNumber(ref1) || !NumberUtils.isNumber(ref2)
                                        || Double.parseDouble(ref1) > Double.parseDouble(ref2)) {
                                    ref1ET.startAnimation(shake);
                                    ref2ET.startAnimation(shake);
                                    ToastUtil.toast(v.getContext(), "输入的参考范围有误");
                                } else {
                                    assayItemChecked.setResult(result);
                                    assayItemChecked.setRef1(ref1);
                                    assayItemChecked.setRef2(ref2);
                                    assayItemChecked.setUnit(unitET.getText().toString());
                                    // The item object is already in the list at this index, so
                                    // this writes back the same object before the redraw.
                                    items.get(groupPosition).getAssayItems().set(childPosition, assayItemChecked);
                                    myExpendableAdapter.notifyDataSetChanged();
                                    alertDialog.cancel();
                                }
                            } else {
                                assayItemChecked.setResult(result);
                                assayItemChecked.setRef1(ref1);
                                assayItemChecked.setRef2(ref2);
                                assayItemChecked.setUnit(unitET.getText().toString());
                                items.get(groupPosition).getAssayItems().set(childPosition, assayItemChecked);
                                myExpendableAdapter.notifyDataSetChanged();
                                alertDialog.cancel();
                            }
                        }
                    });

                    cancelTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.cancel();
                        }
                    });

                    deleteTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes only the child; its group stays in the list even when this
                            // leaves it empty.
                            items.get(groupPosition).getAssayItems().remove(childPosition);
                            myExpendableAdapter.notifyDataSetChanged();
                            alertDialog.cancel();
                        }
                    });

                    // Opens the curve for this item for the report's customer; the title gets the
                    // range and unit, for example "Glucose(3.9~6.1mmol/L)", or just the unit as
                    // "Glucose(mmol/L)", and stays the bare name when there is no unit.
                    curveIV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), HealthAssayItemCurveActivity.class);
                            intent.putExtra("refCusId", refCusId);
                            intent.putExtra("itemId", assayItemChecked.getOpId());
                            String title = assayItemChecked.getName();
                            String ref1 = assayItemChecked.getRef1();
                            String ref2 = assayItemChecked.getRef2();
                            String unit = assayItemChecked.getUnit();
                            if (!TextUtils.isEmpty(unit) && !TextUtils.isEmpty(ref1) && !TextUtils.isEmpty(ref2)) {
                                title = title + "(" + ref1 + "~" + ref2 + unit + ")";
                            } else if (!TextUtils.isEmpty(assayItemChecked.getUnit())) {
                                title = title + "(" + unit + ")";
                            }

                            intent.putExtra("Title", title);
                            startActivity(intent);
                        }
                    });
                }
            });
            // Set after the click listener is attached, because attaching a listener makes the
            // view clickable; this way rows stay inert outside editing and show the arrow drawable
            // only while editing.
            if (editing) {
                valueTV.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.ic_arrow_right), null);
                convertView.setClickable(true);
            } else {
                valueTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                convertView.setClickable(false);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Shared by the update and delete requests: shows the loading dialog while the request runs,
     * and on a successful response toasts, sets RESULT_OK and closes the screen.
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
                boolean success = response.getBoolean("success");
                // A response whose success flag is false only shows the failure toast, leaving the
                // screen open so the user can retry.
                if (success) {
                    ToastUtil.toast(HealthReportDetailFromCusActivity.this, R.string.success_process);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.toast(HealthReportDetailFromCusActivity.this, R.string.fail_process);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs after the success flag has been handled, whether or not the screen has been
            // finished.
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // A timeout asks the user to check the network; server errors and every other error
            // show the same request-failed message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HealthReportDetailFromCusActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HealthReportDetailFromCusActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HealthReportDetailFromCusActivity.this, R.string.warn_request_fail);
            }
        }
    }
}
