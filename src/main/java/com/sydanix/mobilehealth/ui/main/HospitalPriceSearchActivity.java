/*
 * Shows the price list of one medical organization, which arrives in the intent as a MedicalOrg.
 * On start it posts the org id to the parent-category endpoint, and ParentResponseListener fills
 * ListName and buildings row by row in the same order. It then builds one radio button per
 * category and requests the prices of the first category. A button click, load-more and refresh
 * all post to the all-price endpoint with the shared parentId, and PriceResponseListener parses
 * the rows into the adapter. A true cookie on that listener replaces the list and a false one
 * appends a page, with the inherited mStart counting rows loaded so far.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.PriceInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某个医院的价目查询
 *
 */
public class HospitalPriceSearchActivity extends BaseActivity implements
        XListView.IXListViewListener {
    /**
     * Intent key constants; onCreate reads the organization with PARAM_MEDICAL_ORG.
     */
    public static final String EXTRA_ORG = "org";
    public static final String PARAM_MEDICAL_ORG = "org";

    private XListView mXListView;
    private LoadingView mLoadingView;
    private Handler mHandler;
    private MedicalPriceAdapter mMedicalPriceAdapter;
    /**
     * Category id sent with every price request; set when the first category's prices are
     * requested and again on each radio button click.
     */
    private String parentId;
    /**
     * Category names in server order, one per row of the parent response; addview makes one radio
     * button per entry.
     */
    private List<String> ListName = new ArrayList<String>();
    /**
     * Category rows, kept at the same index as ListName, so a radio button id (its index) finds
     * its opId here.
     */
    private List<PriceInfo> buildings = new ArrayList<PriceInfo>();
    private String FirstId;// 默认显示的父类ID
    private MedicalOrg mMedicalOrg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_price);
        setTitle("价目查询");
        // Every request below reads orgId from this object, so the intent must carry it under
        // PARAM_MEDICAL_ORG.
        mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(PARAM_MEDICAL_ORG);
        mXListView = (XListView) findViewById(android.R.id.list);
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        mXListView.setEmptyView(mLoadingView);// 对于没有数据的listview可以设置一个占位view。
        mXListView.setXListViewListener(this);
        mMedicalPriceAdapter = new MedicalPriceAdapter(this);
        // Load-more starts enabled; PriceResponseListener turns it on or off once the first page's
        // total is known.
        mXListView.setPullLoadEnable(true);
        mXListView.setPullRefreshEnable(false);
        mXListView.setAdapter(mMedicalPriceAdapter);
        mXListView.setOnItemClickListener(new XListListener());
        // Starts the chain: parent categories first, then prices for the first category.
        loadParentPrice();
    }

    private void loadParentPrice() {
        Map<String, Object> param = new HashMap<String, Object>();
        // Sends only orgId; the response rows become the category buttons.
        param.put("orgId", mMedicalOrg.getOrgId());
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_PRICE_PARENTS_BY_ORG, param,
                new ParentResponseListener()));
    }

    /**
     * listview的的监听时间
     *
     *
     */
    private class XListListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    /**
     * 价目明细list集合
     *
     *
     */
    private class MedicalPriceAdapter extends BaseAdapter {

        /**
         * Backing list the adapter's getters read, rather than a copy; PriceResponseListener edits
         * it through getItems.
         */
        private List<PriceInfo> mItems;

        private LayoutInflater mLayoutInflater;

        /**
         * Starts with an empty list, so getCount is 0 until the first price response fills it.
         */
        public MedicalPriceAdapter(Context context) {
            this(context, new ArrayList<PriceInfo>());
        }

        public MedicalPriceAdapter(Context context, List<PriceInfo> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Creates the list if it is null and returns that live list, so callers can clear or
         * append to it directly.
         */
        public List<PriceInfo> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<PriceInfo>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public PriceInfo getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, since PriceInfo rows carry no numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the list has no recycled row, so every field below must be set
            // each time to overwrite old values.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_price_child, parent, false);
            }
            // 获取到实体数据。
            PriceInfo price = mItems.get(position);
            // The row's view keeps its PriceInfo as the tag for code that handles the view.
            convertView.setTag(price);// 设置tag。
            TextView name = (TextView) convertView.findViewById(R.id.name_item_tv);
            name.setText(price.getName());
            TextView norms = (TextView) convertView.findViewById(R.id.norms);
            norms.setText(price.getNorms());
            TextView producer = (TextView) convertView.findViewById(R.id.producer);
            producer.setText(price.getProducer());
            TextView priceTv = (TextView) convertView.findViewById(R.id.price);
            // Joins price and unit with a slash, for example price 12.5 and unit box give
            // "12.5/box".
            priceTv.setText(price.getPrice()+"/"+price.getUnit());
            return convertView;
        }
    }

    /**
     * 绘制方法！
     */
    public void initViewTwo() {
        // Looks up the RadioGroup from the layout and fills it with buttons for the loaded
        // categories.
        RadioGroup radiogroup = (RadioGroup) findViewById(R.id.gadiogroup);
        addview(radiogroup);
    }

    /**
     * 添加父类
     *
     * @param radiogroup
     */
    public void addview(RadioGroup radiogroup) {
        // Running index that becomes each button's id, so ID 0 is the first category and matches
        // buildings.get(0).
        int ID = 0;
        for (Iterator<String> ratio1 = this.ListName.iterator(); ratio1.hasNext(); ++ID) {
            String ss = ratio1.next();
            RadioButton radioButton = new RadioButton(this);
            setRaidBtnAttribute(radioButton, ss, ID);
            radiogroup.addView(radioButton);
            // The cast holds because setRaidBtnAttribute already gave the button LinearLayout
            // params; this only adds a 10dp right margin.
            LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) radioButton
                    .getLayoutParams();
            // Converts 10dp to pixels; at density 2.0 that is 20px.
            int btn4_bot_margin_px = dip2px(this, 10);
            btnParams.setMargins(0, 0, btn4_bot_margin_px, 0);
            radioButton.setLayoutParams(btnParams);
        }
    }

    /**
     * radiobutton的属性和监听事件
     *
     * @param codeBtn
     * @param btnContent
     * @param Id
     */
    private void setRaidBtnAttribute(final RadioButton codeBtn, String btnContent, final int Id) {
        if (codeBtn != null) {
            codeBtn.setBackgroundResource(R.drawable.radio_group_selector);
            codeBtn.setTextColor(getResources().getColorStateList(R.color.ali_feedback_color_white));
            // A transparent drawable hides the radio circle, so only the selector background shows
            // the checked state.
            codeBtn.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            codeBtn.setId(Id);
            // Checks the first button, matching the first category whose prices
            // ParentResponseListener.onFinish requests.
            if (Id == 0) {
                codeBtn.setChecked(true);
            }
            codeBtn.setText(btnContent);
            codeBtn.setPadding(5, 0, 5, 0);
            codeBtn.setGravity(Gravity.CENTER);
            codeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(HospitalPriceSearchActivity.this, codeBtn.getText().toString(), Toast.LENGTH_SHORT)
                            .show();
                    // Stores the clicked category so later load-more and refresh requests use it.
                    parentId = buildings.get(Id).getOpId();
                    Map<String, Object> params = new HashMap<>();
                    params.put("orgId", mMedicalOrg.getOrgId());
                    // Sends only orgId and parentId, with no start or limit, and the true cookie
                    // makes the reply replace the list.
                    params.put("parentId", buildings.get(Id).getOpId());
                    Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_ALL_PRICE_BY_ORG, params,
                            new PriceResponseListener(true)));
                }
            });
            // Every button wraps its text in width and has a fixed height of 25dp.
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dip2px(this, 25));
            codeBtn.setLayoutParams(rlp);
        }
    }

    /**
     * Converts dp to whole pixels by scaling with screen density and rounding half up: density 1.5
     * and 25dp give 37.5 + 0.5 = 38.0, cast to 38.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public void onLoadMore() {
        logger.debug("onLoadMore...");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("start", "" + mStart);
        params.put("limit", "" + mLimit);
        params.put("parentId", parentId);
        params.put("orgId", mMedicalOrg.getOrgId());
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_ALL_PRICE_BY_ORG, params,
                new PriceResponseListener(false)));
    }

    @Override
    public void onRefresh() {
        logger.debug("onRefresh...");
        Map<String, Object> params = new HashMap<String, Object>();
        mStart = 0;
        params.put("start", "" + mStart);
        params.put("limit", "" + mLimit);
        params.put("parentId", parentId);
        params.put("orgId", mMedicalOrg.getOrgId());
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_ALL_PRICE_BY_ORG, params,
                new PriceResponseListener(true)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics: session timing, then page tracking under the given page name.
        MobclickAgent.onResume(this); // 统计时长
        MobclickAgent.onPageStart("MedicalOrgActivity"); // 统计页面
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the timing and page tracking started in onResume.
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("MedicalOrgActivity");
    }

    /**
     * 设置handler。
     *
     * @param handler
     */
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Parses the parent-category reply into ListName and buildings and triggers the first price
     * load.
     */
    private class ParentResponseListener extends BasicResponseListener<JSONObject> {

        /**
         * 父级列表加载结束后，加载第一个父类下的价目
         */
        @Override
        public void onFinish() {
            // 获取第一条。
            parentId = FirstId;
            Map<String, Object> params = new HashMap<String, Object>();
            // Sends start, limit, orgId and parentId, and the true cookie makes the reply replace
            // the adapter's items.
            params.put("start", "" + mStart);
            params.put("limit", "" + mLimit);
            params.put("orgId", mMedicalOrg.getOrgId());
            params.put("parentId", FirstId);
            Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_ALL_PRICE_BY_ORG, params,
                    new PriceResponseListener(true)));
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // Reads total first; with 0 or fewer, no rows are read and the empty view gets
                // state 1.
                int total = response.getInt("total");
                if (total > 0) {
                    JSONArray jsonArray = response.getJSONArray("rows");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        PriceInfo visit = new PriceInfo();
                        // Only the first row's opId is kept as the default category, matching the
                        // button that setRaidBtnAttribute checks.
                        if (i == 0) {
                            FirstId = obj.getString("opId");
                        }
                        visit.setName(obj.getString("name"));
                        // Adding the name here and the row to buildings below, in one pass, keeps
                        // both lists index-aligned.
                        ListName.add(obj.getString("name"));
                        visit.setOpId(obj.getString("opId"));
                        visit.setLeaf(obj.getInt("leaf"));
                        visit.setNorms(obj.getString("norms"));
                        visit.setSort(obj.getInt("sort"));
                        visit.setPrice(obj.getString("price"));
                        visit.setParentId(obj.getString("parentId"));
                        visit.setProducer(obj.getString("producer"));
                        visit.setUnit(obj.getString("unit"));
                        buildings.add(visit);
                    }
                    // Buttons are built only after every row has been parsed, so each button id
                    // has a matching buildings entry.
                    initViewTwo();
                } else {
                    mLoadingView
                            .setLoadingState(1);
                }
            } catch (JSONException e) {
                // Any missing or mistyped field aborts the loop; rows already added stay in the
                // lists, no buttons are built, and the empty view gets state 2.
                e.printStackTrace();
                mLoadingView
                        .setLoadingState(2);
            }
        }
    }

    /**
     * Turns one price page into adapter rows; the constructor cookie picks whether the page
     * replaces or extends the list.
     */
    private class PriceResponseListener extends BasicResponseListener<JSONObject> {

        public PriceResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onSuccess(JSONObject response) {
            // With no cookie the reply is treated as a further page and appended.
            boolean isRefresh = false;// 是否为刷新
            if (getCookie() != null) {
                isRefresh = (Boolean) getCookie();
            }
            try {
                int total = response.getInt("total");
                if (total > 0) {
                    if (isRefresh) {
                        // When total is DEFAULT_LIMIT or less the first page is assumed to hold
                        // everything, so load-more is disabled.
                        if (total <= DEFAULT_LIMIT) {
                            mXListView.setPullLoadEnable(false);
                        } else {
                            mXListView.setPullLoadEnable(true);
                        }
                        JSONArray jsonArray = response.getJSONArray("rows");
                        // After a replace, mStart becomes the number of rows received, for example
                        // 20, which onLoadMore sends as the next start.
                        mStart = jsonArray.length();// 设置下当前已经加载的item数量。
                        List<PriceInfo> visits = new ArrayList<PriceInfo>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            PriceInfo visit = new PriceInfo();
                            visit.setName(obj.getString("name"));
                            visit.setOpId(obj.getString("opId"));
                            visit.setLeaf(obj.getInt("leaf"));
                            visit.setNorms(obj.getString("norms"));
                            visit.setSort(obj.getInt("sort"));
                            visit.setPrice(obj.getString("price"));
                            visit.setParentId(obj.getString("parentId"));
                            visit.setProducer(obj.getString("producer"));
                            visit.setUnit(obj.getString("unit"));
                            visits.add(visit);
                        }
                        // Invalidates before clearing and refilling, then notifies the change so
                        // the list redraws from the new rows.
                        mMedicalPriceAdapter.notifyDataSetInvalidated();
                        mMedicalPriceAdapter.getItems().clear();
                        mMedicalPriceAdapter.getItems().addAll(visits);
                        mMedicalPriceAdapter.notifyDataSetChanged();
                    } else {
                        JSONArray jsonArray = response.getJSONArray("rows");
                        // Adds this page to the running count and turns load-more off once it
                        // reaches total: total 45 with pages of 20, 20 and 5 gives 20, 40 and 45,
                        // and load-more stops only after the third.
                        mStart = mStart + jsonArray.length();
                        if (mStart >= total) {
                            mXListView.setPullLoadEnable(false);
                        }
                        List<PriceInfo> visits = new ArrayList<PriceInfo>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            PriceInfo visit = new PriceInfo();
                            visit.setName(obj.getString("name"));
                            visit.setOpId(obj.getString("opId"));
                            visit.setLeaf(obj.getInt("leaf"));
                            visit.setNorms(obj.getString("norms"));
                            visit.setSort(obj.getInt("sort"));
                            visit.setPrice(obj.getString("price"));
                            visit.setParentId(obj.getString("parentId"));
                            visit.setProducer(obj.getString("producer"));
                            visit.setUnit(obj.getString("unit"));
                            visits.add(visit);
                        }
                        // The new page is appended after the existing rows, so the list keeps its
                        // scroll content.
                        mMedicalPriceAdapter.notifyDataSetInvalidated();
                        mMedicalPriceAdapter.getItems().addAll(visits);
                        mMedicalPriceAdapter.notifyDataSetChanged();
                    }
                } else {
                    // An empty reply clears the list only when replacing; an empty further page
                    // leaves the shown rows alone.
                    if (isRefresh) {
                        mMedicalPriceAdapter.getItems().clear();
                        mMedicalPriceAdapter.notifyDataSetChanged();
                        mLoadingView
                                .setLoadingState(1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A field missing from any row skips all rows of this reply, since they are only
                // added to the adapter after the loop.
                mLoadingView.setLoadingState(2);
            } finally {
                // Runs on every path, including a JSON failure, so the load-more footer always
                // leaves its loading state.
                mXListView.stopLoadMore();
            }
            // Logs the whole raw reply at debug level after the list is updated.
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Timeouts get the network warning, while server and all other errors get the same
            // request-failed message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HospitalPriceSearchActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HospitalPriceSearchActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HospitalPriceSearchActivity.this, R.string.warn_request_fail);
            }
            // Any error puts the empty view in state 2 and stops the load-more footer, whichever
            // kind of error it was.
            mLoadingView.setLoadingState(2);
            mXListView.stopLoadMore();
        }
    }
}
