/*
 * Lists the logged-in user's relatives, headed by a fixed "本人" entry for the user. The tapped
 * person's name, ID card, phone and relation id are returned to the calling activity.
 * initLoadingViews sets up the layout and a LoadingView empty view, then loadRelativeData posts
 * the access key to the relative-account endpoint. RelativeResponseListener builds RelativeItem
 * objects from the "data" array and passes a fresh list to initViews, which attaches MyAdapter and
 * a click handler. Each row view is tagged with its RelativeItem, so a click maps straight back to
 * the person.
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
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.RelativeItem;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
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
import org.json.JSONObject;

public class SelectOneRelativeActivity extends LoggedActivity {

    private ListView mRelativeLv;

    private Button mConfirm;

    private Map<String, Boolean> mCheckedMap;

    private LoadingView mLoadingView;

    private UserInfo mUserInfo;

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        initLoadingViews();
    }

    private void initLoadingViews() {
        // Loaded first, because both loadRelativeData and the "本人" entry read from it.
        mUserInfo = UserInfo.getUserInfo(this);

        setContentView(R.layout.activity_user_select_family);
        setTitle(R.string.title_relative);
        mRelativeLv = (ListView) findViewById(R.id.listview);
        mConfirm = (Button) findViewById(R.id.confirm);

        // The ListView shows this LoadingView while no adapter with rows is set; a tap on its
        // failed state calls loadRelativeData again.
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        mRelativeLv.setEmptyView(mLoadingView);
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

            @Override
            public void onClick() {
                loadRelativeData();
            }
        });

        // Selection happens by tapping a row, which finishes the activity, so the confirm button
        // stays hidden.
        mConfirm.setVisibility(View.INVISIBLE);

        loadRelativeData();
    }

    private void initViews(final List<RelativeItem> items) {
        reInitHeader();

        MyAdapter adapter = new MyAdapter(this, items);
        mRelativeLv.setAdapter(adapter);

        mRelativeLv.setItemsCanFocus(false);
        // Multiple-choice mode is set, but the click handler finishes on the first tap, so only
        // one person is returned.
        mRelativeLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);// 设置ListView是多选模式
        mRelativeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StringBuffer idSB = new StringBuffer();
                StringBuffer relativeOpid = new StringBuffer();
                StringBuffer nameSB = new StringBuffer();
                StringBuffer phoneSB = new StringBuffer();

                // getView sets this plain tag on every bind, so it always matches the row's
                // current item.
                RelativeItem relativeItem = (RelativeItem) view.getTag();
                // For the "本人" row only the relation id and name were set. If the ID card or phone
                // getters return null, StringBuffer.append writes the text "null".
                idSB.append(relativeItem.getmIdCard());
                nameSB.append(relativeItem.getmName());
                phoneSB.append(relativeItem.getmPhone());
                relativeOpid.append(relativeItem.getmRelationId());
                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                // The opid extra is the relation id, which for the "本人" row is the user's customer
                // id.
                mBundle.putSerializable("patienName", nameSB.toString());
                mBundle.putSerializable("idCard", idSB.toString());
                mBundle.putSerializable("phone", phoneSB.toString());
                mBundle.putSerializable("opid", relativeOpid.toString());
                intent.putExtras(mBundle);
                setResult(RESULT_OK, intent);
                SelectOneRelativeActivity.this.finish();

            }

        });
    }


    private class RelativeResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onError(NetroidError error) {
            // Network errors, a false "success" flag and any parsing exception all end in state 2,
            // which the load-fail listener can retry from.
            mLoadingView.setLoadingState(2);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    JSONArray dataJsonArray = response.getJSONArray("data");

                    // A new list is built per response, so a retry replaces the rows rather than
                    // extending them.
                    List<RelativeItem> items = new ArrayList<RelativeItem>();

                    int total = dataJsonArray.length();
                    // The "本人" entry is always added, so the user can pick themself even when the
                    // server returns no relatives.
                    if (total >= 0) {
                        RelativeItem relativeItem = new RelativeItem();
                        // The user's own entry uses the customer id as its relation id, so the
                        // returned opid identifies the user.
                        relativeItem.setmRelationId(mUserInfo.getCustomerId());
                        relativeItem.setmName("本人");
                        items.add(relativeItem);

                        for (int i = 0; i < total; i++) {
                            JSONObject obj = (JSONObject) dataJsonArray.get(i);
                            RelativeItem item = new RelativeItem();

                            String opId = obj.getString("relativeId");

                            item.setmRelationId(opId);
                            item.setmName(obj.getString("name"));
                            item.setmIconUrl(obj.getString("icon"));
                            // age and sex are read with getInt. A missing or non-numeric value
                            // throws, and the catch below then shows state 2 instead of a partial
                            // list.
                            item.setmAge(obj.getInt("age"));
                            item.setmSex(obj.getInt("sex"));
                            item.setmCode(obj.getString("relationCode"));
                            item.setmPhone(obj.getString("phone"));
                            item.setmIdCard(obj.getString("idCard"));
                            item.setmBirthday(obj.getString("birthday"));
                            item.setmRelativeName(obj.getString("relationName"));
                            // Marks a relative as preselected if its relation id has an entry in
                            // mCheckedMap.
                            item.setChecked(findInChecked(opId));
                            items.add(item);
                        }

                        // Reached even when the server sends no relatives, giving a one-row list
                        // with only "本人".
                        initViews(items);
                    } else {
                        mLoadingView.setLoadingState(1);
                    }

                } else {
                    mLoadingView.setLoadingState(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
            }
        }

    }

    private void loadRelativeData() {
        Map<String, Object> param = new HashMap<String, Object>();

        param.put("accessKey", mUserInfo.getAccessKey());

        // Answered asynchronously through a new RelativeResponseListener on each call.
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_RELATIVE_ACCOUNT,
                param, new RelativeResponseListener()));

    }

    /**
     * 判断是否已选择
     */
    private boolean findInChecked(String relationId) {
        // Returns true only when the map exists and holds a non-null value for the id; a null map
        // gives false for every id.
        return (mCheckedMap != null && mCheckedMap.get(relationId) != null);
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public List<RelativeItem> items;

        /**
         * Replaces a null list with an empty one on demand. getCount and getItem read the field
         * directly instead.
         */
        public List<RelativeItem> getItems() {
            if (items == null) {
                items = new ArrayList<RelativeItem>();
            }
            return items;
        }

        public MyAdapter(Context context, List<RelativeItem> items) {
            mInflater = LayoutInflater.from(context);
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public RelativeItem getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * View-holder recycling: child views are looked up once per inflated row and cached under
         * R.id.holder, separate from the row's plain tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_select_relative_list_view, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.age = (TextView) convertView.findViewById(R.id.age);
                holder.relation = (TextView) convertView.findViewById(R.id.relation);
                holder.cBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }

            RelativeItem relativeItem = items.get(position);
            holder.cBox.setTag(R.id.data, relativeItem);

            holder.cBox.setVisibility(View.GONE);
            holder.name.setText(relativeItem.getmName());
            // The "本人" row is recognised by its name text and hides age and relation. Other rows
            // make them visible again, because a recycled row may have been hidden by an earlier
            // "本人" bind.
            if (relativeItem.getmName().equals("本人")) {
                holder.age.setVisibility(View.GONE);
                holder.relation.setVisibility(View.GONE);
            } else {
                holder.age.setVisibility(View.VISIBLE);
                holder.relation.setVisibility(View.VISIBLE);
                // Concatenating with "" turns the int age into text, since setText with a bare int
                // would treat it as a string resource id.
                holder.age.setText("" + relativeItem.getmAge());
                holder.relation.setText(relativeItem.getmRelativeName());
            }

            // The checkbox is hidden but still kept in step with the item's checked flag.
            holder.cBox.setChecked(relativeItem.isChecked());

            convertView.setTag(relativeItem);

            return convertView;
        }

        public final class ViewHolder {
            public TextView name;
            public TextView age;
            public TextView relation;
            public CheckBox cBox;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket the time this page is visible under
        // one shared name.
        MobclickAgent.onPageStart("SelectOneRelativeActivity"); // 统计页面
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SelectOneRelativeActivity");
    }
}
