/*
 * Loads the logged-in user's relatives from the server and shows them in a grid. It starts on a
 * loading layout, and loadRelativeData posts the accessKey; on success the response's data array
 * is mapped to RelativeItems, an extra item named "添加亲友" is appended as the add tile, and
 * initViews swaps to the grid layout. Every failure puts the LoadingView in state 2, whose click
 * listener reloads. Tapping a relative opens RelativeInfoActivity with its item, the add tile
 * opens RelativeAddActivity, and the static instance lets the detail screen close this list.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.RelativeItem;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家庭成员/亲友账号
 *
 */
public class RelativeListActivity extends LoggedActivity {
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mDisplayImageOptions;

    private UserInfo mUserInfo;

    private View mEmptyView;
    private LoadingView mLoadingView;
    //添加按钮
    private ImageView mEmptyAddBtn;
    private GridView mRelativeGv;
    //单例
    public static RelativeListActivity instance = null;


    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        initLoadingViews();
    }

    /**
     * The loading layout must be set before the LoadingView is looked up under android.R.id.empty.
     */
    private void initLoadingViews() {

        mUserInfo = UserInfo.getUserInfo(this);
        instance = this;
        setContentView(R.layout.activity_loading);
        setTitle(R.string.title_relative);


        mLoadingView = (LoadingView) findViewById(android.R.id.empty);

        // Tapping the failed state reruns the same request.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                loadRelativeData();
            }
        });

        loadRelativeData();


    }

    /**
     * Replacing the content view removes the loading layout, so mLoadingView is no longer on
     * screen once the grid is shown.
     */
    private void initViews(List<RelativeItem> items) {
        setContentView(R.layout.activity_relative_list);
        setTitle(R.string.title_relative);
        reInitHeader();

        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_empty_contact)
                .showImageOnFail(R.mipmap.ic_empty_contact)
                .cacheOnDisc()
                .displayer(new CircleDisplayer())
                .build();

        mRelativeGv = (GridView) findViewById(R.id.relative_gv);


        mEmptyView = findViewById(R.id.empty_add_ll);
        mEmptyAddBtn = (ImageView) mEmptyView.findViewById(R.id.add_btn);
        mEmptyAddBtn.setOnClickListener(new DispatchAddRelative());

        mRelativeGv.setEmptyView(mEmptyView);
        RelativeAdapter adapter = new RelativeAdapter(this,items);
        mRelativeGv.setAdapter(adapter);
    }

    private void loadRelativeData() {
        Map<String, Object> params = new HashMap<String, Object>();
        //设置访问密钥
        params.put("accessKey", mUserInfo.getAccessKey());

        //请求地址
        JsonObjectPostRequest request = new JsonObjectPostRequest(AppConfig.NetWork.URI_GET_RELATIVE_ACCOUNT, params,
                new RelativeResponseListener());
        Netroid.addRequest(request);

    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("RelativeListActivity"); //统计页面
    }

    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("RelativeListActivity");
    }

    private class RelativeResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onError(NetroidError error) {
            // State 2 is set on every failure path, network error, success false, or a parse
            // exception alike.
            mLoadingView.setLoadingState(2);
        }


        @Override
        public void onSuccess(final JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    //数据内容
                    JSONArray dataJsonArray = response.getJSONArray("data");

                    List<RelativeItem> items = new ArrayList<RelativeItem>();
                    RelativeItem item;
                    // A missing key or wrong type in any entry throws, and the catch below fails
                    // the whole list rather than skipping that entry.
                    for (int i = 0; i < dataJsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) dataJsonArray.get(i);
                        item = new RelativeItem();
                        item.setmRelationId(obj.getString("relativeId"));
                        item.setmName(obj.getString("name"));
                        item.setmIconUrl(obj.getString("icon"));
                        item.setmAge(obj.getInt("age"));
                        item.setmSex(obj.getInt("sex"));
                        item.setmPhone(obj.getString("phone"));
                        item.setmIdCard(obj.getString("idCard"));
                        item.setmBirthday(obj.getString("birthday"));
                        //关系
                        item.setmRelativeName(obj.getString("relationName"));
                        items.add(item);
                    }


                    //添加按钮
                    item = new RelativeItem();
                    // The adapter and the click listener both compare names with this string, so a
                    // real relative with exactly this name would also be treated as the add tile.
                    item.setmName("添加亲友");

                    items.add(item);


                    initViews(items);

                } else {
                    mLoadingView.setLoadingState(2);
                }
            } catch (Exception e) {
                mLoadingView.setLoadingState(2);
            }
        }
    }


    private class RelativeAdapter extends BaseAdapter {
        public List<RelativeItem> items;
        public LayoutInflater mLayoutInflater;

        public RelativeAdapter(final Context context,
                               final List<RelativeItem> items) {
            this.mLayoutInflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public RelativeItem getItem(final int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            // Rows are reused, so each branch resets sex, age, background and icon click handling;
            // without the resets a recycled add tile would keep its add icon and click action.
            View rootView = (convertView == null) ? mLayoutInflater.inflate(
                    R.layout.item_relative_grid_view, parent, false)
                    : convertView;

            TextView sexTv=(TextView)rootView.findViewById(R.id.sex_tv);
            TextView ageTv=(TextView)rootView.findViewById(R.id.age_tv);
            ImageView iconIb = (ImageView) rootView.findViewById(R.id.icon_ib);
            TextView nameTv = (TextView) rootView.findViewById(R.id.name_tv);


            RelativeItem item = getItem(position);
            nameTv.setText(item.getmName());
            //是否是添加按钮
            if(item.getmName().equals("添加亲友")){
                iconIb.setBackgroundResource(R.drawable.btn_addpic);
                sexTv.setText("");
                ageTv.setText("");

                // The add tile's click is on the icon itself; a tap elsewhere on the row is
                // ignored by RelativeInfoListener.
                iconIb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(RelativeListActivity.this,RelativeAddActivity.class);
                        startActivity(intent);
                    }
                });
            }
            else{
                if(item.getmSex()==1){
                    sexTv.setText("男");
                }else{
                    sexTv.setText("女");
                }
                ageTv.setText(item.getmAge() + "岁");
                iconIb.setBackgroundResource(0);
                iconIb.setOnClickListener(null);
                iconIb.setClickable(false);
                mImageLoader.displayImage(item.getmIconUrl(), iconIb,
                        mDisplayImageOptions);

                //设置点击事件
                mRelativeGv.setOnItemClickListener(new RelativeInfoListener());

            }

            // RelativeInfoListener reads this tag to know which item was tapped.
            rootView.setTag(item);
            return rootView;
        }
    }


    private class RelativeInfoListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The add tile is skipped because its own icon listener already handles it.
            if ("添加亲友".equals(((RelativeItem) view.getTag()).getmName())) {
                return;
            }
            Intent intent=new Intent(RelativeListActivity.this,RelativeInfoActivity.class);
            logger.debug("view==="+view);

            logger.debug("view==tag="+(RelativeItem) view.getTag());
            // The item is sent under the detail screen's key, which it reads back as a
            // RelativeItem.
            intent.putExtra(RelativeInfoActivity.ADD_RELATIVE,(RelativeItem) view.getTag());
            startActivity(intent);
        }
    }

    /**
     * Handles the add button inside the grid's empty view.
     */
    private class DispatchAddRelative implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            //跳转到添加亲友界面
            Intent intent = new Intent(RelativeListActivity.this, RelativeAddActivity.class);
            startActivity(intent);
        }

    }
}
