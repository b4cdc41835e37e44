/*
 * Collects a new examination report for the logged-in user or for a relative and posts it to the
 * server. Physical measurements come from fixed fields, and the body mass index is recomputed
 * whenever stature or weight changes. Assay results are grouped by category in an expandable list,
 * filled from a category-selection screen through onActivityResult. The adapter holds the
 * categories and a map of checked categories that deleteItems consumes, and each child row opens
 * an edit dialog that validates the result and reference bounds and sets a low/high arrow. submit
 * checks the name and date, turns the assay groups into one JSON string, and sends every field in
 * a single POST whose listener shows a loading dialog and closes the screen on success.
 */
package com.sydanix.mobilehealth.ui.health;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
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
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.AssayItem;
import com.sydanix.mobilehealth.data.AssayItemChecked;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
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

public class HealthAddReportActivity extends LoggedActivity {

	/**
	 * Request code for the category picker; onActivityResult merges the returned items when this
	 * code, or the literal 2, comes back with RESULT_OK.
	 */
	public static final int REQUEST_CODE_SELECT_ASSAY_CATEGORY = 0x1;
	private ImageView addItemIV;
	private ImageView deleteItemIV;
	private EditText reportNameET;
	private TextView examineTimeTV;
	private EditText statureET;
	private EditText weightET;
	private EditText systolicPressureET;
	private EditText diastolicPressureET;
	private EditText visionET;
	private EditText hearingET;
	private TextView fmiTV;
	private EditText abdomenET;
	private EditText heartRateET;
	private EditText breathingRateET;
	private EditText heartRhythmET;
	private EditText heartMurmurET;
	private EditText symptomET;
	private EditText examineResultET;
	private EditText assayResultET;
	private Button confirmSubmitBTN;
	private LoadingDialog mLoadingDialog;
	/**
	 * Empty or absent means the report belongs to the logged-in user; otherwise submit sends this
	 * id as refCusId with cusType 1.
	 */
	private String relativeId;
	private UserInfo mUserInfo;

	private Animation shake;

	/**
	 * Starts at the current date and keeps the last picked date, so the picker reopens on the
	 * previous choice.
	 */
	private Calendar mCalendar;

	private MyExpendableListView mExpandableListView;
	private MyExpendableAdapter myExpendableAdapter;

	@Override
	protected void onLoggedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_health_add_report);
		setTitle(R.string.health_add_examine_report);
		initView();
	}

	private void initView() {
		// Read once here; submit uses its customer id when the report is for the user.
		mUserInfo = UserInfo.getUserInfo(this);
		relativeId = getIntent().getStringExtra("relativeId");

		mLoadingDialog = new LoadingDialog(this);
		examineTimeTV = (TextView) findViewById(R.id.health_examine_time_tv);
		mCalendar = Calendar.getInstance();

		addItemIV = (ImageView) findViewById(R.id.add_item_iv);
		deleteItemIV = (ImageView) findViewById(R.id.delete_item_iv);
		confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);
		reportNameET = (EditText) findViewById(R.id.report_name_et);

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
		// Used by the edit dialog to shake both reference fields when the range is rejected.
		shake = AnimationUtils.loadAnimation(this, R.anim.shake);

		mExpandableListView = (MyExpendableListView) findViewById(R.id.expandable_list_view);
		myExpendableAdapter = new MyExpendableAdapter(this);
		mExpandableListView.setAdapter(myExpendableAdapter);

		// One watcher is shared by stature and weight, so editing either field recalculates the
		// index.
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Body mass index from stature in cm and weight
				if (NumberUtils.isNumber(statureET.getText().toString())
						&& NumberUtils.isNumber(weightET.getText().toString())) {

					float stature = Float.parseFloat(statureET.getText()
							.toString());
					float weight = Float.parseFloat(weightET.getText()
							.toString());
					// Converts centimetres to metres. Example: 170 cm and 65 kg give 1.7 m and 65
					// / 2.89 ≈ 22.49, shown as "22.5"; the "00.0" pattern pads 9.5 to "09.5". If
					// either field is not a number, fmiTV keeps its last text.
					float statureF = stature / 100F;
					float fmi = weight / (statureF * statureF);
					fmiTV.setText(new DecimalFormat("00.0").format(fmi));

				}
			}
		};
		statureET.addTextChangedListener(textWatcher);
		weightET.addTextChangedListener(textWatcher);

		confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});

		addItemIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker's answer comes back through onActivityResult with the category and
				// its checked items.
				Intent intent = new Intent(v.getContext(),HealthSelectAssayCategoryActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SELECT_ASSAY_CATEGORY);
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

				// The dialog opens on the date held in mCalendar, not always today.
				DatePickerDialog dialog = new DatePickerDialog(
						HealthAddReportActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {

								// The picker's month is zero-based, as Calendar's is, so it passes
								// straight through.
								mCalendar.set(year, monthOfYear, dayOfMonth);
								// This text is what submit sends as examineTime; while it is
								// empty, submit refuses to send.
								examineTimeTV.setText(DateFormat.format(
										"yyy-MM-dd", mCalendar));

							}
						}, mCalendar.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH),
						mCalendar.get(Calendar.DAY_OF_MONTH));

				dialog.show();

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled results are ignored; a result with no Intent is also skipped.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_ASSAY_CATEGORY) {
				if (data != null) {
					initItemView(data);
				}
			}

			if (requestCode == 2) {
				if (data != null) {
					initItemView(data);
				}
			}
		}
	}

	private void initItemView(Intent data) {
		// Expects the category as a Serializable extra and the items as a parcelable list; a
		// missing category or an empty list leaves the view unchanged.
		AssayItem assayCategory = (AssayItem) data.getSerializableExtra("assayCategory");
		List<AssayItemChecked> checkItems = data.getParcelableArrayListExtra("checkItems");
		if (assayCategory == null || checkItems == null || checkItems.size() == 0) {
			return;
		}
		
		Integer existGroupPosition = null;
		
		// Linear search by opId; the first group with the same id receives the items.
		for (int i = 0; i < myExpendableAdapter.getGroupCount(); i++) {
			AssayItem category = myExpendableAdapter.getGroup(i);
			if (category.getOpId().equals(assayCategory.getOpId())) {
				existGroupPosition = i;
				break;
			}
		}

		if(existGroupPosition != null) {
			// The items are appended to the existing group as they are, so an item picked twice
			// appears twice.
			myExpendableAdapter.getGroup(existGroupPosition).getAssayItems().addAll(checkItems);
		}else {
			// A new category takes the returned list as its children and is placed last, which is
			// why its position is count minus one.
			assayCategory.setAssayItems(checkItems);
			myExpendableAdapter.getItems().add(assayCategory);
			existGroupPosition = myExpendableAdapter.getGroupCount() - 1;
		}
		myExpendableAdapter.notifyDataSetChanged();
		// Expands the group that received the items so the new rows are visible at once.
		mExpandableListView.expandGroup(existGroupPosition);
	}

	private void deleteItems() {
		// Maps each checked category's opId to the group position recorded when its checkbox was
		// ticked.
		Map<String, Integer> selects = myExpendableAdapter.getSelects();
		if (selects.size() == 0) {
			ToastUtil.toast(this, "请选择要删除的报告");
		} else {
			List<Integer> positions = new ArrayList<Integer>();
			Iterator<Map.Entry<String, Integer>> iterator = selects.entrySet().iterator();
			// iterator.remove empties the map as the positions are collected, so no selection
			// survives the deletion.
			while (iterator.hasNext()) {
				Map.Entry<String, Integer> entry = iterator.next();
				String itemId = entry.getKey();
				int position = entry.getValue();
				iterator.remove();
				positions.add(position);
				myExpendableAdapter.getSelects().remove(itemId);
			}
			// Highest position first, so each removal leaves the lower positions in place; an int
			// position calls remove(int), which removes by index rather than by value.
			Collections.sort(positions, Collections.reverseOrder());
			for (int position : positions) {
				myExpendableAdapter.getItems().remove(position);
			}
			// Rebinding clears every group checkbox, since getGroupView unchecks the box before
			// attaching a new listener.
			myExpendableAdapter.notifyDataSetChanged();
		}
	}

	private void submit() {
		// Checks run in order, so only the first missing field, name before date, is reported.
		String reportName = reportNameET.getText().toString();
		String examineTime = examineTimeTV.getText().toString();

		if (TextUtils.isEmpty(reportName)) {
			ToastUtil.shakeAndToast(this, reportNameET,
					getString(R.string.hint_health_report_name));
		} else if (TextUtils.isEmpty(examineTime)) {
			ToastUtil.shakeAndToast(this, examineTimeTV,
					getString(R.string.hint_health_examine_time));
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
			
			// Each category becomes an object with its own sort index i and a nested detail list.
			// The child index j is not reset per category, so children are numbered across the
			// whole report: groups of 2 and 3 items get child sorts 0–1 and 2–4.
			JSONArray assayItemJA;
			JSONObject assayItemJO;
			JSONArray assayItemCheckedJA;
			JSONObject assayItemCheckedJO;
			assayItemJA = new JSONArray();
			List<AssayItem> assayItems = myExpendableAdapter.getItems();
			int i = 0;
			int j = 0;
			try {
				for (AssayItem assayItem : assayItems) {
					assayItemJO = new JSONObject();
					assayItemJO.put("itemId", assayItem.getOpId());
					assayItemJO.put("name", assayItem.getName());
					assayItemJO.put("sort", i++);
					assayItemCheckedJA = new JSONArray();
					for (AssayItemChecked assayItemChecked : assayItem.getAssayItems()) {
						assayItemCheckedJO = new JSONObject();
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
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Map<String, Object> params = new HashMap<String, Object>();
			// assayItems is sent only when at least one category exists; with none, the key is
			// left out.
			if (assayItemJA.length() > 0) {
				String assayItemStr = assayItemJA.toString();
				params.put("assayItems",assayItemStr);
			}

			// An empty relativeId selects the user's own customer id and cusType 0.
			boolean isSelf = TextUtils.isEmpty(relativeId);
			params.put("refCusId",isSelf ? mUserInfo.getCustomerId() : relativeId);
			params.put("cusType", isSelf ? 0 : 1);
			params.put("reportCategory", 0);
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

			// Queues the POST; the loading dialog and the outcome are handled by
			// JsonResponseListener.
			Netroid.addRequest(new JsonObjectPostRequest(
					AppConfig.NetWork.URI_ADD_EXAMINE_REPORT, params,
					new JsonResponseListener()));

		}
	}

	/**
	 * Shows a loading dialog before the request and dismisses it when the request finishes, then
	 * reports the server's success flag or the error kind.
	 */
	private class JsonResponseListener extends BasicResponseListener<JSONObject> {

		@Override
		public void onPreExecute() {
			mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
			mLoadingDialog.show();
		}

		@Override
		public void onFinish() {
			// Dismisses only a dialog that is still showing.
			if (mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A response without a boolean "success" throws here and is caught, so no toast is
				// shown, but the response is still logged below.
				boolean success = response.getBoolean("success");
				if (success) {
					ToastUtil.toast(HealthAddReportActivity.this,
							R.string.success_process);
					// RESULT_OK tells the calling screen that a report was added before this one
					// closes.
					setResult(RESULT_OK);
					finish();
				} else {
					ToastUtil.toast(HealthAddReportActivity.this,
							R.string.fail_process);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);

			// A timeout asks the user to check the network; a server error and any other error
			// both show the same request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(HealthAddReportActivity.this,
						R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(HealthAddReportActivity.this,
						R.string.warn_request_fail);
			} else {
				ToastUtil.toast(HealthAddReportActivity.this,
						R.string.warn_request_fail);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are paired across onResume and onPause so the analytics page time
		// covers only the visible period.
		MobclickAgent.onPageStart("HealthAddReportActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HealthAddReportActivity");
	}

	/**
	 * Groups are assay categories and children are each category's checked items; both ids are
	 * plain positions.
	 */
	private class MyExpendableAdapter extends BaseExpandableListAdapter {

		private List<AssayItem> items;
		private LayoutInflater mLayoutInflater;
		/**
		 * Keyed by category opId, with the group position current at the moment the box was
		 * checked.
		 */
		private Map<String, Integer> selects;

		public MyExpendableAdapter(Context context) {
			this.mLayoutInflater = LayoutInflater.from(context);
			this.items = new ArrayList<AssayItem>();
			this.selects = new HashMap<String, Integer>();
		}

		public Map<String, Integer> getSelects() {
			return selects;
		}

		public void setSelects(Map<String, Integer> selects) {
			this.selects = selects;
		}

		public void setItems(List<AssayItem> items) {
			this.items = items;
		}

		public List<AssayItem> getItems() {
			return items;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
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

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

			// Reuses the recycled row when one is passed in and inflates only when none is.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_assay_category_select, parent, false);
			}

			final AssayItem assayItem = items.get(groupPosition);
			TextView nameTV = (TextView) convertView.findViewById(R.id.item_name_tv);
			ImageView indicatorIV = (ImageView) convertView.findViewById(R.id.indicator_iv);
			
			final CheckBox deleteCB = (CheckBox) convertView.findViewById(R.id.delete_cb);
			// The box is cleared before the new listener is set. If a recycled row was checked,
			// its old listener fires and removes the previous item's entry from selects.
			deleteCB.setChecked(false);
			deleteCB.setTag(R.id.op_id, assayItem.getOpId());
			deleteCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					String itemId = (String) deleteCB.getTag(R.id.op_id);
					if(isChecked) {
						// The stored position is the one captured at this bind.
						selects.put(itemId,groupPosition);
					}else {
						selects.remove(itemId);
					}
				}
			});
			// Both the row and the indicator flip the expansion using isExpanded as it was at bind
			// time.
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
			// Tapping the name toggles the delete checkbox instead of expanding the group.
			nameTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteCB.toggle();
				}
			});

			nameTV.setText(assayItem.getName());
			// The arrow points up while the group is open and down while it is closed.
			if (isExpanded) {
				indicatorIV.setImageResource(R.mipmap.arrow_up_gray);
			} else {
				indicatorIV.setImageResource(R.mipmap.arrow_down_gray);
			}
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_assay_item_select, parent, false);
			}
			final AssayItemChecked assayItemChecked = items.get(groupPosition).getAssayItems().get(childPosition);
			logger.debug("assayItemChecked=" + assayItemChecked);
			
			TextView nameTv = (TextView) convertView.findViewById(R.id.item_name_tv);
			TextView valueTV = (TextView) convertView.findViewById(R.id.item_value_tv);
			final ImageView resultArrowIV = (ImageView) convertView.findViewById(R.id.result_arrow_iv);

			nameTv.setText(assayItemChecked.getName());
			
			// Null fields show as empty, and the range is appended only when both bounds are
			// non-empty. Example: result "5.2", unit "mmol/L" and bounds 3.9 and 6.1 display
			// "5.2mmol/L  (3.9~6.1)".
			String result = assayItemChecked.getResult() == null ? "" : assayItemChecked.getResult();
			String unit = assayItemChecked.getUnit() == null ? "" : assayItemChecked.getUnit();
			String ref = "";
			if (!TextUtils.isEmpty(assayItemChecked.getRef1()) && !TextUtils.isEmpty(assayItemChecked.getRef2())) {
				ref = "  (" + assayItemChecked.getRef1() + "~" + assayItemChecked.getRef2() + ")";
			}
		
			valueTV.setText(result + unit + ref);

			// A result arrow of 1 shows the down arrow, 2 the up arrow; 0, other values and null
			// hide it. Hiding explicitly matters because the row may be recycled.
			if (assayItemChecked.getResultArrow() != null) {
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

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					
					// A fresh dialog view is inflated on each tap, with no parent.
					View view = mLayoutInflater.inflate(R.layout.dialog_edit_assay_item, null);
					
					TextView itemTV = (TextView) view.findViewById(R.id.assay_item_tv);
					final EditText resultET = (EditText) view.findViewById(R.id.assay_result_et);
					final EditText ref1ET = (EditText) view.findViewById(R.id.assay_ref_1_et);
					final EditText ref2ET = (EditText) view.findViewById(R.id.assay_ref_2_et);
					final EditText unitET = (EditText) view.findViewById(R.id.assay_unit_et);
					final ImageView resultArrowIV = (ImageView) view.findViewById(R.id.result_arrow_iv);
					TextView deleteTV = (TextView) view.findViewById(R.id.delete_tv);
					TextView cancelTV = (TextView) view.findViewById(R.id.cancel_tv);
					TextView okTV = (TextView) view.findViewById(R.id.ok_tv);
					
					// Attached before the fields are filled below, so the setText calls run it
					// once and the arrow reflects the stored values as soon as the dialog opens.
					TextWatcher textWatcher = new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							String result = resultET.getText().toString();
							String ref1 = ref1ET.getText().toString();
							String ref2 = ref2ET.getText().toString();
							
							// A comparison happens only for a numeric result with both bounds
							// present and numeric. Otherwise the dialog arrow is hidden, and the
							// stored arrow keeps its previous value.
							if (NumberUtils.isNumber(result) && !TextUtils.isEmpty(ref1) && !TextUtils.isEmpty(ref2)
									&& NumberUtils.isNumber(ref1) && NumberUtils.isNumber(ref2)) {
								
								double dResult = Double.parseDouble(result);
								double dRef1 = Double.parseDouble(ref1);
								double dRef2 = Double.parseDouble(ref2);
								// The stored arrow is cleared as well as hidden.
								if(dRef1 > dRef2) {               //参考值范围和有误
									assayItemChecked.setResultArrow(null);
									resultArrowIV.setVisibility(View.GONE);
								}else {
									// The arrow is written to the item immediately, so it persists
									// even if the dialog is cancelled. Example with bounds 3.9 and
									// 6.1: 3.5 gives 1 (down), 6.5 gives 2 (up), 5.0 gives 0;
									// values equal to a bound count as in range.
									if (dResult < dRef1) {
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
								}
								
							} else {
								resultArrowIV.setVisibility(View.GONE);
							}
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
						}
						
						@Override
						public void afterTextChanged(Editable s) {
						}
					};
					resultET.addTextChangedListener(textWatcher);
					ref1ET.addTextChangedListener(textWatcher);
					ref2ET.addTextChangedListener(textWatcher);

					itemTV.setText(assayItemChecked.getName());
					resultET.setText(assayItemChecked.getResult());
					ref1ET.setText(assayItemChecked.getRef1());
					ref2ET.setText(assayItemChecked.getRef2());
					unitET.setText(assayItemChecked.getUnit());

					// Not cancelable, so only the three text buttons close the dialog.
					final AlertDialog alertDialog = new AlertDialog.Builder(v.getContext())
							.setView(view).setCancelable(false).show();

					okTV.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							String result = resultET.getText().toString();
							String ref1 = ref1ET.getText().toString();
							String ref2 = ref2ET.getText().toString();

							// The result is required. Filling exactly one bound is rejected, while
							// leaving both empty is accepted and stores empty bounds.
							if (TextUtils.isEmpty(result)) {
								ToastUtil.shakeAndToast(v.getContext(),resultET,getString(R.string.hint_assay_result));
							} else if ((TextUtils.isEmpty(ref1) && !TextUtils.isEmpty(ref2)) || (!TextUtils.isEmpty(ref1) && TextUtils.isEmpty(ref2))) {
								
								ref1ET.startAnimation(shake);
								ref2ET.startAnimation(shake);
								ToastUtil.toast(v.getContext(), "输入的参考范围有误");
							} else {
								
								if (!TextUtils.isEmpty(ref1) && !TextUtils.isEmpty(ref2)) {

									// Both bounds must be numeric, and as in the live check the
									// lower bound may not exceed the upper bound.
									if (!NumberUtils.isNumber(ref1) || !NumberUtils.isNumber(ref2)
											|| Double.parseDouble(ref1) > Double.parseDouble(ref2)) {
										
										ref1ET.startAnimation(shake);
										ref2ET.startAnimation(shake);
										ToastUtil.toast(v.getContext(), "输入的参考范围有误");
										
										return;
									}
								}
								
								// The edits go into the same object the adapter holds; the set
								// call below stores that same reference back at its position.
								assayItemChecked.setResult(result);
								assayItemChecked.setRef1(ref1);
								assayItemChecked.setRef2(ref2);
								assayItemChecked.setUnit(unitET.getText().toString());
								items.get(groupPosition).getAssayItems().set(childPosition,assayItemChecked);
								// Refreshes the list so the row shows the new value, range and
								// arrow.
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
							// Removes the child at the position captured when the row was bound;
							// the category stays in the list even if it becomes empty.
							items.get(groupPosition).getAssayItems().remove(childPosition);
							myExpendableAdapter.notifyDataSetChanged();
							alertDialog.cancel();
						}
					});

				}
			});

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
	
	
}
