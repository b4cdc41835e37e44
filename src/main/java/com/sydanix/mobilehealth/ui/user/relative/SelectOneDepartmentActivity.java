/*
 * Fetches the hospital's departments for a date and lets the user pick one, returning its name and
 * code to the caller as the activity result. On creation it builds the list screen with a
 * LoadingView as the list's empty view and posts a request carrying the intent's date extra and
 * the user's access key. DepartmentResponseListener accepts only a response whose code is 100,
 * turns each entry of its datas array into an AppointmentDepartment appended to the departments
 * list, and then installs MyAdapter over that list. Tapping any row finishes with RESULT_OK.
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

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.AppointmentDepartment;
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

/** 选择一科 */
public class SelectOneDepartmentActivity extends LoggedActivity {

    private ListView mRelativeLv;
    /**
     * Hidden in initLoadingViews; a department is chosen by tapping its row.
     */
    private Button mConfirm;

    private UserInfo mUserInfo;
    private Map<String, Boolean> mCheckedMap;
    private LoadingView mLoadingView;

    /**
     * Appended to by DepartmentResponseListener and passed to MyAdapter as the same list object;
     * no shown code removes entries.
     */
    private List<AppointmentDepartment> departments = new ArrayList<>();

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        initLoadingViews();
    }

	/**
	 * Loads mUserInfo before getHospitalDepartment needs its access key, then starts the first
	 * request.
	 */
	private void initLoadingViews() {
		mUserInfo = UserInfo.getUserInfo(this);

		setContentView(R.layout.activity_user_select_family);
		setTitle("选择科室");

		mRelativeLv = (ListView) findViewById(R.id.listview);
        mConfirm = (Button) findViewById(R.id.confirm);

		// 设置加载view
		mLoadingView = (LoadingView) findViewById(android.R.id.empty);
		// With no adapter set, the ListView shows the LoadingView instead of an empty list.
		mRelativeLv.setEmptyView(mLoadingView);

		// Tapping the LoadingView in its failed state sends the department request again.
		mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
			@Override
			public void onClick() {
				getHospitalDepartment();
			}
		});
		
        mConfirm.setVisibility(View.INVISIBLE);

        getHospitalDepartment();
    }

    /**
     * Runs once at least one department was parsed; unlike slot selection, every row here is
     * selectable.
     */
    private void initViews(List<AppointmentDepartment> items) {

        reInitHeader();

        MyAdapter adapter = new MyAdapter(this, items);
        mRelativeLv.setAdapter(adapter);
        // Stops focusable children in the row from swallowing the touch, so the item click
        // listener fires.
        mRelativeLv.setItemsCanFocus(false);

        mRelativeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                StringBuffer departmentName = new StringBuffer();
                StringBuffer departmentCode = new StringBuffer();

                // The department comes from the row view's unkeyed tag set in MyAdapter.getView,
                // not from the position argument.
                AppointmentDepartment AppointmentDepartmentItem = (AppointmentDepartment)view.getTag();
                // If a getter returns null, StringBuffer.append writes the text "null", so the
                // caller receives that string.
                departmentName.append(AppointmentDepartmentItem.getDeptName());
                departmentCode.append(AppointmentDepartmentItem.getDeptCode());

                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                // The caller reads departmentName and departmentCode from the result extras.
                mBundle.putSerializable("departmentName", departmentName.toString());
                mBundle.putSerializable("departmentCode", departmentCode.toString());
                intent.putExtras(mBundle);
                setResult(RESULT_OK, intent);

                finish();
            }
        });

    }

	private void getHospitalDepartment(){
		Map<String, Object> params = new HashMap<>();

    	// Only the date extra is sent along with the access key; no department or doctor filter is
    	// added.
    	String date = getIntent().getStringExtra( "date" );

        params.put("date", date);
		params.put("accessKey", mUserInfo.getAccessKey());

		Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_APPOINTMENT_DEPARTMENT, params, new DepartmentResponseListener()));
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Matched by onPageEnd in onPause so the analytics page span covers only the time on
        // screen.
        MobclickAgent.onPageStart("SelectOneDepartmentActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPageEnd("SelectOneDepartmentActivity");
	}

	/**
	 * Row adapter over the shared departments list; only the name field of the reused
	 * relative-list row is filled, with the department name.
	 */
	public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public List<AppointmentDepartment> items;

        public List<AppointmentDepartment> getItems() {
            if(items == null)
                items = new ArrayList<>();

            return items;
        }

        public MyAdapter(Context context,List<AppointmentDepartment> items) {
            this.mInflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AppointmentDepartment getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions stand in for ids; the click handler ignores them.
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
                // The holder goes under a key, leaving the unkeyed tag for the row's
                // AppointmentDepartment.
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }

            AppointmentDepartment departmentItem = items.get(position);
            holder.cBox.setTag(R.id.data, departmentItem);

            // The checkbox from the shared row layout is hidden; selection is by row tap.
            holder.cBox.setVisibility(View.GONE);

            // The age and relation fields are not set, so they keep whatever the inflated layout
            // or an earlier use of a recycled view left there.
            holder.name.setText( departmentItem.getDeptName());

            convertView.setTag(departmentItem);

            return convertView;
        }

        public final class ViewHolder {
            public TextView name;
            public TextView age;
            public TextView relation;
            public CheckBox cBox;
        }
    }

	private class DepartmentResponseListener extends BasicResponseListener<JSONObject> {
		@Override
		public void onSuccess(JSONObject response) {
            try {
                // A missing code key throws JSONException and skips both the list and the
                // empty-data view.
                int code = response.getInt("code");

                // Only code 100 is treated as success; any other code shows the empty-data view
                // even if datas holds entries.
                if(code==100){
                    JSONArray jsonArray = response.getJSONArray("datas");
                    int total = jsonArray.length();
                    if(total>0){
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject service = (JSONObject) jsonArray.get(i);
                            AppointmentDepartment department = new AppointmentDepartment();

                            // All six keys are read with getString, which throws when any of them
                            // is missing, ending the loop at that entry.
                            department.setDeptCode(service.getString("deptCode"));
                            department.setAddress(service.getString("address"));
                            department.setDeptInfo(service.getString("deptInfo"));
                            department.setDeptName(service.getString("deptName"));
                            department.setParent(service.getString("parent"));
                            department.setRemark(service.getString("remark"));

                            departments.add(department);
                        }
                        initViews(departments);
                    }else{
                        /**datas为空，则设置空数据加载视图**/
                        mLoadingView.setLoadingState(1);
                    }
                }else{
                    /**code不为100，则设置空数据加载视图**/
                    mLoadingView.setLoadingState(1);
                }
            } catch (JSONException e) {
                // Departments parsed before the exception stay in the list, but the adapter is not
                // installed.
                e.printStackTrace();
            }

            logger.debug("response==" + response.toString());
		}

		@Override
		public void onError(NetroidError error) {
			logger.debug("error==" + error);
			// Each error shows only a toast: a timeout gets the network-check hint, and a server
			// error or any other error gets the generic request-failed message.
			if (error instanceof TimeoutError) {
				ToastUtil.toast(SelectOneDepartmentActivity.this, R.string.warn_check_network);
			} else if (error instanceof ServerError) {
				ToastUtil.toast(SelectOneDepartmentActivity.this, R.string.warn_request_fail);
			} else {
				ToastUtil.toast(SelectOneDepartmentActivity.this, R.string.warn_request_fail);
			}
		}
	}
}
