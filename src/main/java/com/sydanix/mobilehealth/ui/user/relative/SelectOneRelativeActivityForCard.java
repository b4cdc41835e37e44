/*
 * Shows the signed-in user's relatives, fetched from the server, in a list headed by a self entry,
 * and returns the one tapped row to the caller as the activity result. onLoggedCreate builds the
 * views and starts the request. RelativeResponseListener parses the reply into RelativeItem
 * objects and hands them to initViews, which installs MyAdapter and the click handler. MyAdapter
 * tags each row view with its RelativeItem, and the click handler reads that tag to fill the
 * result extras, so the two must stay in step. The loading view is also the list's empty view, and
 * tapping its failure state sends the request again.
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

public class SelectOneRelativeActivityForCard extends LoggedActivity {
    private UserInfo mUserInfo;
    private Map<String, Boolean> mCheckedMap;
    private LoadingView mLoadingView;
    private ListView mRelativeLv;
    private Button mConfirm;

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        initLoadingViews();
    }

    private void initLoadingViews() {
        // mUserInfo must be set before loadRelativeData runs: the request reads its access key,
        // and the reply handler uses its customer id as the self entry's relation id.
        mUserInfo = UserInfo.getUserInfo(this);
        setContentView(R.layout.activity_user_select_family);
        setTitle(R.string.title_relative);

        mRelativeLv = (ListView) findViewById(R.id.listview);
        mConfirm = (Button) findViewById(R.id.confirm);
        // The view with the platform empty id shows both progress and failure. setEmptyView makes
        // the list show it while no adapter or no rows are present, which covers the time before
        // the first reply.
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        mRelativeLv.setEmptyView(mLoadingView);
        // Tapping the failure state sends the same request again, and each successful reply builds
        // a fresh adapter through initViews.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

            @Override
            public void onClick() {
                loadRelativeData();
            }
        });
        // The confirm button stays hidden because a single tap on a row already returns the
        // result, and nothing in this class shows it again.
        mConfirm.setVisibility(View.INVISIBLE);
        loadRelativeData();
    }

    private void initViews(List<RelativeItem> items) {
        reInitHeader();
        final MyAdapter adapter = new MyAdapter(
                SelectOneRelativeActivityForCard.this, items);
        mRelativeLv.setAdapter(adapter);
        mRelativeLv.setItemsCanFocus(false);
        mRelativeLv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mRelativeLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                final StringBuffer idSB = new StringBuffer();
                final StringBuffer relativeOpid = new StringBuffer();
                final StringBuffer nameSB = new StringBuffer();
                final StringBuffer phoneSB = new StringBuffer();
                // The row's RelativeItem comes from the plain view tag set in MyAdapter.getView.
                // That tag is a separate slot from the R.id.holder tag, so both can live on one
                // view.
                RelativeItem relativeItem = (RelativeItem) view.getTag();
                idSB.append(relativeItem.getmIdCard());
                nameSB.append(relativeItem.getmName());
                phoneSB.append(relativeItem.getmPhone());
                relativeOpid.append(relativeItem.getmRelationId());

                Intent intent = new Intent();
                Bundle mBundle = new Bundle();
                // Every value is stored as a String under fixed keys that the caller reads back
                // from the result intent. For the self row, opid is the user's customer id.
                mBundle.putSerializable("patienName", nameSB.toString());
                mBundle.putSerializable("idCard", idSB.toString());
                mBundle.putSerializable("phone", phoneSB.toString());
                mBundle.putSerializable("opid", relativeOpid.toString());
                intent.putExtras(mBundle);
                // Finishing right after setResult ends the screen on the first tap, so exactly one
                // relative is returned.
                SelectOneRelativeActivityForCard.this.setResult(RESULT_OK, intent);
                SelectOneRelativeActivityForCard.this.finish();
            }
        });
    }

    private void loadRelativeData() {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("accessKey", mUserInfo.getAccessKey());
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_RELATIVE_ACCOUNT, param, new RelativeResponseListener()));
    }

    private boolean findInChecked(String relationId) {
        return mCheckedMap != null && mCheckedMap.get(relationId) != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and end are reported under the same name in onResume and onPause so the
        // analytics calls pair up.
        MobclickAgent.onPageStart("SelectOneRelativeActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SelectOneRelativeActivity");
    }

    /**
     * Turns the server reply into list items. A transport error, a false success flag or any
     * exception during parsing sets the loading view to state 2, where a tap starts the request
     * again.
     */
    private class RelativeResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onError(NetroidError error) {
            mLoadingView.setLoadingState(2);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // getBoolean and the getString and getInt calls below throw when a key is missing
                // or has the wrong type. The catch turns that into the failure state, so one
                // malformed relative hides the whole list.
                boolean success = response.getBoolean("success");
                if (success) {
                    JSONArray dataJsonArray = response.getJSONArray("data");
                    final List<RelativeItem> items = new ArrayList<RelativeItem>();

                    int total = dataJsonArray.length();
                    // The self entry is always added, so the user can pick themselves even when the
                    // server returns no relatives.
                    if (total >= 0) {
                        // 加入本人在列表
                        RelativeItem relativeItem = new RelativeItem();
                        relativeItem.setmRelationId(mUserInfo.getCustomerId());
                        relativeItem.setmName("本人");
                        items.add(relativeItem);

                        // Relatives follow the self row in server order, so position 0 is always
                        // the user.
                        for (int i = 0; i < total; i++) {
                            JSONObject obj = (JSONObject) dataJsonArray.get(i);
                            RelativeItem item = new RelativeItem();
                            String opId = obj.getString("relativeId");
                            item.setmRelationId(opId);
                            item.setmName(obj.getString("name"));
                            item.setmIconUrl(obj.getString("icon"));
                            item.setmAge(obj.getInt("age"));
                            item.setmSex(obj.getInt("sex"));
                            item.setmCode(obj.getString("relationCode"));
                            item.setmPhone(obj.getString("phone"));
                            item.setmIdCard(obj.getString("idCard"));
                            item.setmBirthday(obj.getString("birthday"));
                            item.setmRelativeName(obj.getString("relationName"));
                            //已经选择
                            item.setChecked(findInChecked(opId));
                            items.add(item);
                        }
                        // initViews runs on every successful reply and replaces the adapter, so a
                        // retry rebuilds the list instead of adding to it.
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

    /**
     * Binds RelativeItem objects to rows of item_select_relative_list_view and reuses recycled row
     * views through a ViewHolder stored under R.id.holder.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public List<RelativeItem> items;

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

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RelativeItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they do not identify a relative across list rebuilds.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row view is inflated only when none is recycled. A recycled view keeps its holder
            // tag, so the findViewById lookups run once per view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.item_select_relative_list_view, null);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.age = (TextView) convertView.findViewById(R.id.age);
                holder.relation = (TextView) convertView
                        .findViewById(R.id.relation);
                holder.cBox = (CheckBox) convertView
                        .findViewById(R.id.checkbox);
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }

            RelativeItem relativeItem = items.get(position);
            // The checkbox carries the item under R.id.data, but on this screen the checkbox is
            // hidden and the click handler reads the row's plain tag instead.
            holder.cBox.setTag(R.id.data, relativeItem);
            holder.cBox.setVisibility(View.GONE);
            holder.name.setText(relativeItem.getmName());
            // Any item whose name equals this literal is laid out as the self row. The else branch
            // must restore visibility, because a recycled view may come from the self row with
            // those fields gone.
            if (relativeItem.getmName().equals("本人")) {
                holder.age.setVisibility(View.GONE);
                holder.relation.setVisibility(View.GONE);
            } else {
                holder.age.setVisibility(View.VISIBLE);
                holder.relation.setVisibility(View.VISIBLE);
                // Age is an int, so it is concatenated with an empty string to make text; setText
                // given a bare int would treat it as a resource id.
                holder.age.setText(relativeItem.getmAge() + "");
                holder.relation.setText(relativeItem.getmRelativeName());
            }
            holder.cBox.setChecked(relativeItem.isChecked());

            // onItemClick casts this plain tag to RelativeItem, so it must be set on every bind,
            // whether the view is new or recycled.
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
}
