/*
 * Fetches the appointment slots for one department, doctor and date and lets the user pick a
 * bookable one, which is handed back to the caller as the activity result. On creation it builds
 * the list screen with a LoadingView as the list's empty view, then posts a request built from the
 * launching intent's date, deptCode and doctorCode extras plus the user's access key.
 * DoctorResponseListener turns each returned row into an AppointmentNumber appended to the numbers
 * list and then installs MyAdapter over that same list. Empty or failed responses switch the
 * LoadingView state instead, and tapping the failed view sends the request again.
 */
package com.sydanix.mobilehealth.ui.user.relative;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.AppointmentNumber;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 选择某一科的号源 */
public class SelectNumberActivity extends LoggedActivity {

    private ListView mRelativeLv;
    /**
     * Hidden in initLoadingViews; a slot is chosen by tapping its row, not through a confirm
     * button.
     */
    private Button mConfirm;

    private UserInfo mUserInfo;
    private Map<String, Boolean> mCheckedMap;
    private LoadingView mLoadingView;

    /**
     * Shared between DoctorResponseListener, which appends to it, and MyAdapter, which receives
     * this same list object; no shown code removes entries.
     */
    private List<AppointmentNumber> numbers = new ArrayList<>();

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        initLoadingViews();
    }

	/**
	 * Must run before getHospitalDoctor, which reads mUserInfo for the access key.
	 */
	private void initLoadingViews() {
		mUserInfo = UserInfo.getUserInfo(this);

		setContentView(R.layout.activity_user_select_family);
		setTitle("选择号源");

		mRelativeLv = (ListView) findViewById(R.id.listview);
        mConfirm = (Button) findViewById(R.id.confirm);

		// 设置加载view
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		// While the list has no adapter or no rows, the ListView shows this LoadingView in its
		// place, so it serves as the loading, empty and failure display.
		mRelativeLv.setEmptyView(mLoadingView);

		// Only this retry path and the call at the end of this method send the slot request.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
                getHospitalDoctor();
			}
		});
		
        mConfirm.setVisibility(View.INVISIBLE);

        getHospitalDoctor();
    }

    /**
     * Called only after at least one row was parsed; installs the adapter and the click handler
     * that returns the chosen slot.
     */
    private void initViews(List<AppointmentNumber> items) {

        reInitHeader();

        MyAdapter adapter = new MyAdapter(this, items);
        mRelativeLv.setAdapter(adapter);
        // Keeps focusable row children from taking the touch, so row taps reach the item click
        // listener below.
        mRelativeLv.setItemsCanFocus(false);

        mRelativeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the AppointmentNumber that MyAdapter.getView stored as the row view's
                // unkeyed tag, rather than indexing the list by position.
                AppointmentNumber AppointmentNumberItem = (AppointmentNumber)view.getTag();

                // Status 0 is the bookable state shown as 可预约 in getView; any other status only
                // shows a toast and the screen stays open.
                if(AppointmentNumberItem.getSourceStatus()==0){
                    /**号源可预约*/
                    StringBuffer startTime = new StringBuffer();
                    StringBuffer sourceCode = new StringBuffer();
                    StringBuffer sqNo = new StringBuffer();

                    // StringBuffer.append writes the text "null" for a null value, so a missing
                    // field reaches the caller as the string "null" rather than as null.
                    startTime.append(AppointmentNumberItem.getStartTime());
                    sourceCode.append(AppointmentNumberItem.getSourceCode());
                    sqNo.append(AppointmentNumberItem.getSqNo());

                    Intent intent = new Intent();
                    Bundle mBundle = new Bundle();
                    // The caller reads these three keys from the result extras; sourceCode and
                    // sqNo carry the server's numberId and orderNo.
                    mBundle.putSerializable("startTime", startTime.toString());
                    mBundle.putSerializable("sourceCode", sourceCode.toString());
                    mBundle.putSerializable("sqNo", sqNo.toString());
                    intent.putExtras(mBundle);
                    setResult(RESULT_OK, intent);

                    finish();
                }else{
                    Toast.makeText( SelectNumberActivity.this, "该号源不可预约", Toast.LENGTH_LONG ).show();
                }


            }
        });

    }

	private void getHospitalDoctor(){
		Map<String, Object> params = new HashMap<>();

    	Intent intent = getIntent();
    	
    	// These extras are copied into the request parameters unchecked.
    	String date = intent.getStringExtra("date");
    	String deptCode = intent.getStringExtra("deptCode");
    	String doctorCode = intent.getStringExtra("doctorCode");

		params.put("accessKey", mUserInfo.getAccessKey());
		params.put("deptCode", deptCode);
		params.put("date", date);
		params.put("doctorCode", doctorCode);

		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_APPOINTMENT_NUMBERS, params, new DoctorResponseListener()));
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Paired with onPageEnd in onPause so the analytics page time covers only the visible
        // period.
        MobclickAgent.onPageStart("SelectNumberActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPageEnd("SelectNumberActivity");
	}

	/**
	 * Row adapter over a shared list; it shows the slot start time in the name field and the
	 * booking state in the age field of the reused relative-list row layout.
	 */
	public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public List<AppointmentNumber> items;

        public List<AppointmentNumber> getItems() {
            if(items == null)
                items = new ArrayList<>();
            return items;
        }

        public MyAdapter(Context context,List<AppointmentNumber> items) {
            this.mInflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AppointmentNumber getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; the click handler does not use them.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_select_relative_list_view, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.age = (TextView) convertView.findViewById(R.id.age);
                holder.relation = (TextView) convertView.findViewById(R.id.relation);
                holder.cBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                // The holder is stored under a key so the unkeyed tag stays free for the row's
                // AppointmentNumber set below.
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }

            AppointmentNumber numberItem = items.get(position);
            holder.cBox.setTag(R.id.data, numberItem);

            // The layout's checkbox is hidden because selection happens by tapping the row.
            holder.cBox.setVisibility(View.GONE);

            holder.name.setText(numberItem.getStartTime());
            // Status 0 shows 可预约 and 1 shows 已被预约; no text is set for any other value.
            if (numberItem.getSourceStatus() == 0) {
                holder.age.setText("可预约");
            } else if (numberItem.getSourceStatus() == 1) {
                holder.age.setText("已被预约");
            }

            convertView.setTag(numberItem);

            return convertView;
        }

        public final class ViewHolder {
            public TextView name;
            public TextView age;
            public TextView relation;
            public CheckBox cBox;
        }
    }

	private class DoctorResponseListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
            try {
                // Rows are shown only when total is non-zero and the rows array is non-empty; for
                // example, total 5 with an empty rows array still gives the empty-data view.
                int total = response.getInt("total");

                if(total!=0){
                    JSONArray jsonArray = response.getJSONArray("rows");
                    if(jsonArray.length()>0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject service = (JSONObject) jsonArray.get(i);
                            AppointmentNumber number = new AppointmentNumber();
                            number.setStartTime(service.getString("startTime"));
                            number.setSourceCode(service.getString("numberId"));
                            number.setSqNo(service.getString("orderNo"));
                            // getString and getInt throw when a key is missing, which ends the
                            // loop at that row.
                            number.setSourceStatus(service.getInt("status"));

                            numbers.add(number);
                        }
                        initViews(numbers);
                    }else{
                        /**rows为空，则设置空数据加载视图**/
                        mLoadingView.setLoadingState(1);
                    }
                }else{
                    /**total=0 说明无数据，则设置空数据加载视图**/
                    mLoadingView.setLoadingState(1);
                }
            } catch (JSONException e) {
                // Rows parsed before the failure stay in numbers, but initViews is not called and
                // the LoadingView state is not changed.
                e.printStackTrace();
            }

            logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// A timeout gets the network-check hint. A server error and every other error get the
			// generic request-failed message. Either state lets a tap retry.
			mLoadingView.setLoadingState(error instanceof TimeoutError ? 3 : 2);
			if (error instanceof TimeoutError) {
				ToastUtil.toast(SelectNumberActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(SelectNumberActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(SelectNumberActivity.this, R.string.warn_request_fail);
			}
		}
	}
}
