/*
 * Shows the logged-in user's sign orders as a paged list, loading one page at a time from the
 * order-list endpoint and letting each row open related screens. onLoggedCreate builds the views
 * in initView, which ends by calling onRefresh for the first page. onRefresh and onLoadMore post
 * the same request and differ only in the start offset and in the Boolean cookie they give
 * JsonResponseListener. The listener uses that cookie to either replace or append the adapter's
 * rows and moves the shared mStart offset forward. SignDoctorPaginationAdapter draws each OrderVO,
 * shows action buttons by order and sign status, and stores on those buttons the values their
 * click handlers read.
 */
package com.sydanix.mobilehealth.ui.user.signOrder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Threads;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.ui.main.MainTabActivity;
import com.sydanix.mobilehealth.ui.message.MessageActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgHomeActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.circleimageview.CircleImageView;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 我的签约订单列表
 */
public class MySignOrderActivity extends LoggedActivity implements XListView.IXListViewListener {

    /**
     * One shared loader instance, used by getView for every row's avatar.
     */
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Built in initView before the first request goes out, so it is ready before getView first
     * needs it.
     */
    private DisplayImageOptions mDisplayImageOptions;
    /**
     * Keys for the extras passed to the screens opened from a row. The receiving screens must read
     * the same keys.
     */
    private static final String SIGN_REL_ID = "signRelId";
    private static final String REJECT_REMARK = "rejectRemark";
    private static final String SIGN_STATUS = "signStatus";
    private static final String PARAM_MEDICAL_ORG = "org";
    private static final String CATEGORY = "category";
    private static final String ENTITY_NAME = "entityName";
    private static final String HOSPITAL_NAME = "hospitalName";
    private static final String ENTITY_ICON = "entityIcon";
    /**
     * Text that org.json's getString returns for a JSON null value. Parsing compares against it
     * and turns such fields into an empty string.
     */
    private static final String STRING_NULL = "null";

    private XListView mXListView;
    private LoadingView mLoadingView;
    /**
     * Owns the list of rows that the response listener clears or extends.
     */
    private SignDoctorPaginationAdapter mSignDoctorPaginationAdapter;
    /**
     * Read once in initView. Its access key goes into every list request, and its IM account is
     * used when opening a chat.
     */
    private UserInfo mUserInfo;
    /**
     * 查询参数条件
     */
    private Condition mCondition;
    /**
     * Shown only while a request runs over a list that already has rows (see onPreExecute).
     */
    private LoadingDialog mLoadingDialog;
    private Resources resources;

    /**
     * Sets the layout before initView, because initView looks up the list and the empty view
     * inside it.
     */
    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_sign_order);
        setTitle(R.string.module_my_sign_order);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Uses the same default doctor image while loading and on failure, caches on disk, and
        // crops to a circle.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_default_doctor)
                .showImageOnLoading(R.mipmap.ic_default_doctor)
                .cacheOnDisc()
                .displayer(new CircleDisplayer()).build();
        // The list and its empty view use the platform list and empty ids. While the adapter has
        // no rows, the LoadingView is shown in place of the list.
        mXListView = (XListView) findViewById(android.R.id.list);

        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        mXListView.setEmptyView(mLoadingView);
        // Tapping the load-failed view retries from the first page.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                onRefresh();
            }
        });

        // Pull-up paging is on and pull-down refresh is off. A new first page therefore comes only
        // from initView and from the retry click.
        mSignDoctorPaginationAdapter = new SignDoctorPaginationAdapter(this);
        mXListView.setXListViewListener(this);
        mXListView.setPullLoadEnable(true);
        mXListView.setPullRefreshEnable(false);
        mXListView.setAdapter(mSignDoctorPaginationAdapter);

        // Must be set before onRefresh below, which reads the access key from it.
        mUserInfo = UserInfo.getUserInfo(MySignOrderActivity.this);
        mLoadingDialog = new LoadingDialog(this);
        resources = this.getBaseContext().getResources();

        // Requests the first page as soon as the views are ready.
        onRefresh();
    }

    /**
     * Starts over from offset 0 and tags the request with cookie true, so the response replaces
     * every row. Start and limit are sent as strings, for example start "0" and limit mLimit.
     */
    @Override
    public void onRefresh() {
        logger.debug("onRefresh...");
        Map<String, Object> params = new HashMap<String, Object>();
        // Reset before building the params, so a refresh after several pages does not reuse the
        // old offset.
        mStart = 0;
        params.put("start", "" + mStart);
        params.put("limit", "" + mLimit);
        params.put("accessKey", mUserInfo.getAccessKey());
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_SIGN_ORDER_LIST, params,
                new JsonResponseListener(true)));
    }

    /**
     * Requests the page that starts at mStart, which the previous successful response left just
     * past the rows already shown. The cookie false makes the response append. For example, after
     * a first page of 10 rows, start is "10".
     */
    @Override
    public void onLoadMore() {
        logger.debug("onLoadMore...");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("start", "" + mStart);
        params.put("limit", "" + mLimit);
        params.put("accessKey", mUserInfo.getAccessKey());
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_MY_SIGN_ORDER_LIST, params,
                new JsonResponseListener(false)));
    }

    /**
     * Page-start tracking for analytics. It is paired with the page-end call in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MySignOrderActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MySignOrderActivity");
    }

    /**
     * Handles the list response for both refresh and load-more. The Boolean cookie it is built
     * with picks between replacing and appending the rows.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        /**
         * For an empty list the LoadingView is already visible as the empty view, so the modal
         * dialog is used only when rows are on screen.
         */
        @Override
        public void onPreExecute() {
            if (mSignDoctorPaginationAdapter.getCount() > 0) {
                mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
                mLoadingDialog.show();
            }
        }

        /**
         * Runs after the request ends, so the dialog opened in onPreExecute is closed whatever the
         * outcome.
         */
        @Override
        public void onFinish() {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            // With no cookie, the response is treated as a load-more and appended.
            boolean isRefresh = false;
            if (getCookie() != null) {
                isRefresh = (Boolean) getCookie();
            }
            try {
                // A missing or non-numeric total throws JSONException. The catch below then puts
                // the loading view into state 2.
                int total = response.getInt("total");
                if (total > 0) {
                    if (isRefresh) {
                        // If the first page covers every record (for example total 15), pulling up
                        // for more is turned off.
                        if (total <= DEFAULT_LIMIT) {
                            mXListView.setPullLoadEnable(false);
                        } else {
                            mXListView.setPullLoadEnable(true);
                        }
                        // Refresh path. mStart becomes the number of rows received, so the next
                        // onLoadMore asks for the row after the last one shown.
                        JSONArray jsonArray = response.getJSONArray("rows");
                        mStart = jsonArray.length();
                        List<OrderVO> doctors = new ArrayList<OrderVO>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            OrderVO order = new OrderVO();
                            // Each text field that arrives as JSON null becomes "". A key that is
                            // absent makes getString throw, and the catch then abandons the whole
                            // page.
                            order.entityId = obj.getString("entityId").equals(STRING_NULL) ? "" : obj.getString("entityId");
                            order.entityName = obj.getString("entityName").equals(STRING_NULL) ? "" : obj.getString("entityName");
                            order.iconUrl = obj.getString("iconUrl").equals(STRING_NULL) ? "" : obj.getString("iconUrl");
                            order.signRelId = obj.getString("signRelId").equals(STRING_NULL) ? "" : obj.getString("signRelId");
                            order.orgName = obj.getString("orgName").equals(STRING_NULL) ? "" : obj.getString("orgName");
                            order.orgId = obj.getString("orgId").equals(STRING_NULL) ? "" : obj.getString("orgId");
                            order.createTime = obj.getString("createTime").equals(STRING_NULL) ? "" : obj.getString("createTime");
                            order.expireTime = obj.getString("expireTime").equals(STRING_NULL) ? "" : obj.getString("expireTime");
                            order.rejectRemark = obj.getString("rejectRemark").equals(STRING_NULL) ? "" : obj.getString("rejectRemark");
                            order.doctorIm = obj.getString("doctorIm").equals(STRING_NULL) ? "" : obj.getString("doctorIm");
                            // These numeric fields go through getInt. A null or non-numeric value
                            // throws, and the whole page then counts as a parse failure.
                            order.signStatus = obj.getInt("signStatus");
                            order.doctorCategory = obj.getInt("doctorCategory");
                            order.orderStatus = obj.getInt("orderStatus");
                            order.serviceCount = obj.getInt("serviceCount");
                            order.familyMemberCount = obj.getInt("familyMemberCount");
                            // Stored as text from the key resSignAmount and shown as is in the
                            // amount label.
                            order.signAmount = obj.getString("resSignAmount");

                            // Organisation data carried with the row, so tapping the hospital area
                            // can open the organisation home screen without another request. orgId
                            // and orgName are stored here without the "null" mapping used for the
                            // OrderVO fields.
                            MedicalOrg medicalOrg = new MedicalOrg();
                            medicalOrg.setOrgId(obj.getString("orgId"));
                            medicalOrg.setName(obj.getString("orgName"));
                            medicalOrg.setOrgGrade(obj.getString("orgGrade"));
                            medicalOrg.setFirstCover(obj.getString("firstCover"));
                            medicalOrg.setOrgGradeDesc(obj.getString("orgGradeDesc"));
                            // The refresh path allows "null" for these four organisation counts
                            // and falls back to 0. The load-more path further down does the same.
                            if (!obj.getString("orgDoctorCount").equals(STRING_NULL) && obj.getString("orgDoctorCount") != null) {
                                medicalOrg.setDoctorCount(obj.getInt("orgDoctorCount"));
                            } else {
                                medicalOrg.setDoctorCount(0);
                            }
                            if (!obj.getString("orgClass").equals(STRING_NULL) && obj.getString("orgClass") != null) {
                                medicalOrg.setOrgClass(obj.getInt("orgClass"));
                            } else {
                                medicalOrg.setOrgClass(0);
                            }
                            if (!obj.getString("orgKind").equals(STRING_NULL) && obj.getString("orgKind") != null) {
                                medicalOrg.setOrgKind(obj.getInt("orgKind"));
                            } else {
                                medicalOrg.setOrgKind(0);
                            }
                            if (!obj.getString("orgDeptCount").equals(STRING_NULL) && obj.getString("orgDeptCount") != null) {
                                medicalOrg.setDeptCount(obj.getInt("orgDeptCount"));
                            } else {
                                medicalOrg.setDeptCount(0);
                            }
                            medicalOrg.setAddress(obj.getString("orgAddress"));
                            medicalOrg.setInfo(obj.getString("orgInfo"));
                            medicalOrg.setPhone(obj.getString("orgPhone"));
                            medicalOrg.setBusLine(obj.getString("orgBusLine"));
                            // getDouble accepts a number or a numeric string. Anything else throws
                            // and fails the page.
                            medicalOrg.setLon(obj.getDouble("orgLon"));
                            medicalOrg.setLan(obj.getDouble("orgLan"));
                            order.medicalOrg = medicalOrg;

                            doctors.add(order);
                        }
                        logger.debug("===" + doctors.size());
                        // The whole list is replaced: invalidate, clear, fill, then notify. The
                        // list then shows only the new first page.
                        mSignDoctorPaginationAdapter.notifyDataSetInvalidated();
                        mSignDoctorPaginationAdapter.getItems().clear();
                        mSignDoctorPaginationAdapter.getItems().addAll(doctors);
                        mSignDoctorPaginationAdapter.notifyDataSetChanged();
                    } else {
                        // Load-more path. The offset grows by the rows received and paging stops
                        // once it reaches total. For example, with total 25 and mStart 10, a page
                        // of 10 gives 20 and paging stays on. The next page of 5 gives 25, which
                        // turns it off.
                        JSONArray jsonArray = response.getJSONArray("rows");
                        mStart += jsonArray.length();
                        // This check runs before the rows are parsed. If parsing then throws,
                        // mStart has already moved past this page.
                        if (mStart >= total) {
                            mXListView.setPullLoadEnable(false);
                        }

                        List<OrderVO> doctors = new ArrayList<OrderVO>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = (JSONObject) jsonArray.get(i);
                            OrderVO order = new OrderVO();
                            order.entityId = obj.getString("entityId").equals(STRING_NULL) ? "" : obj.getString("entityId");
                            order.entityName = obj.getString("entityName").equals(STRING_NULL) ? "" : obj.getString("entityName");
                            order.iconUrl = obj.getString("iconUrl").equals(STRING_NULL) ? "" : obj.getString("iconUrl");
                            order.signRelId = obj.getString("signRelId").equals(STRING_NULL) ? "" : obj.getString("signRelId");
                            order.orgName = obj.getString("orgName").equals(STRING_NULL) ? "" : obj.getString("orgName");
                            order.orgId = obj.getString("orgId").equals(STRING_NULL) ? "" : obj.getString("orgId");
                            order.createTime = obj.getString("createTime").equals(STRING_NULL) ? "" : obj.getString("createTime");
                            order.expireTime = obj.getString("expireTime").equals(STRING_NULL) ? "" : obj.getString("expireTime");
                            order.rejectRemark = obj.getString("rejectRemark").equals(STRING_NULL) ? "" : obj.getString("rejectRemark");
                            order.doctorIm = obj.getString("doctorIm").equals(STRING_NULL) ? "" : obj.getString("doctorIm");
                            order.signStatus = obj.getInt("signStatus");
                            order.doctorCategory = obj.getInt("doctorCategory");
                            order.orderStatus = obj.getInt("orderStatus");
                            order.serviceCount = obj.getInt("serviceCount");
                            order.familyMemberCount = obj.getInt("familyMemberCount");
                            order.signAmount = obj.getString("resSignAmount");

                            MedicalOrg medicalOrg = new MedicalOrg();
                            medicalOrg.setOrgId(obj.getString("orgId"));
                            medicalOrg.setName(obj.getString("orgName"));
                            medicalOrg.setOrgGrade(obj.getString("orgGrade"));
                            medicalOrg.setFirstCover(obj.getString("firstCover"));
                            medicalOrg.setOrgGradeDesc(obj.getString("orgGradeDesc"));
                            // As in the refresh path, a "null" value in these organisation counts
                            // falls back to 0.
                            medicalOrg.setDoctorCount(obj.getString("orgDoctorCount").equals(STRING_NULL) ? 0 : obj.getInt("orgDoctorCount"));
                            medicalOrg.setOrgClass(obj.getString("orgClass").equals(STRING_NULL) ? 0 : obj.getInt("orgClass"));
                            medicalOrg.setOrgKind(obj.getString("orgKind").equals(STRING_NULL) ? 0 : obj.getInt("orgKind"));
                            medicalOrg.setDeptCount(obj.getString("orgDeptCount").equals(STRING_NULL) ? 0 : obj.getInt("orgDeptCount"));
                            medicalOrg.setAddress(obj.getString("orgAddress"));
                            medicalOrg.setInfo(obj.getString("orgInfo"));
                            medicalOrg.setPhone(obj.getString("orgPhone"));
                            medicalOrg.setBusLine(obj.getString("orgBusLine"));
                            medicalOrg.setLon(obj.getDouble("orgLon"));
                            medicalOrg.setLan(obj.getDouble("orgLan"));
                            order.medicalOrg = medicalOrg;

                            doctors.add(order);
                        }
                        logger.debug("===" + doctors.size());
                        mSignDoctorPaginationAdapter.notifyDataSetInvalidated();
                        // The new rows are added after the existing ones, without clearing.
                        mSignDoctorPaginationAdapter.getItems().addAll(doctors);
                        mSignDoctorPaginationAdapter.notifyDataSetChanged();
                    }
                } else {
                    // When total is 0 or less, a refresh empties the list and puts the empty view
                    // into state 1. A load-more with no results leaves the current rows as they
                    // are.
                    if (isRefresh) {
                        mSignDoctorPaginationAdapter.getItems().clear();
                        mSignDoctorPaginationAdapter.notifyDataSetChanged();
                        mLoadingView.setLoadingState(1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure shows state 2 on the loading view, the same state onError sets.
                mLoadingView.setLoadingState(2);
            } finally {
                // This runs on both success and parse failure so the footer's load-more spinner
                // always stops. onError also calls stopLoadMore.
                mXListView.stopLoadMore();
            }
            logger.debug("response==" + response.toString());
        }

        /**
         * Network or server failure. A timeout shows the network warning, and every other error
         * shows the request-failed toast. The loading view is put into state 2 and the load-more
         * footer is stopped, as in onSuccess.
         */
        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(MySignOrderActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(MySignOrderActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(MySignOrderActivity.this, R.string.warn_request_fail);
            }
            mLoadingView.setLoadingState(2);
            mXListView.stopLoadMore();
        }

    }

    /**
     * 查询条件
     */
    private class Condition {
        private String query;
    }

    /**
     * 内部实体类
     */
    private class OrderVO {
        private String entityId;
        private String entityName;
        private String iconUrl;
        private String orgId;
        private String orgName;
        private String signRelId;
        private String createTime;
        private String expireTime;
        private String rejectRemark;
        private String doctorIm;
        private String signAmount;
        private Integer doctorCategory;
        private Integer orderStatus;
        private Integer signStatus;
        private Integer serviceCount;
        private Integer familyMemberCount;
        private MedicalOrg medicalOrg;
    }

    /**
     * Adapter over a mutable list of OrderVO. The response listener changes that list through
     * getItems and then calls the notify methods itself.
     */
    private class SignDoctorPaginationAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<OrderVO> mItems;

        public SignDoctorPaginationAdapter(Context context) {
            this(context, new ArrayList<OrderVO>());
        }

        /**
         * Keeps the given list as is. Rows added through getItems are therefore added to this same
         * list.
         */
        public SignDoctorPaginationAdapter(Context context, List<OrderVO> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Returns the live backing list, not a copy. A null list is replaced with a new empty one
         * before it is returned.
         */
        public List<OrderVO> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<OrderVO>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public OrderVO getItem(int position) {
            return mItems.get(position);
        }

        /**
         * The row's position serves as its id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view-holder pattern. The click listeners are attached only once, when a row
         * view is inflated, and they read their data from each button's tag. Each bind sets those
         * tags again, so a recycled row always acts on the order it currently shows.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // attachToRoot is false because the list itself attaches the returned row view.
                convertView = mLayoutInflater.inflate(R.layout.item_my_sign_order, parent, false);
                holder = new ViewHolder();
                holder.iconIV = (CircleImageView) convertView.findViewById(R.id.icon_iv);
                holder.nameTV = (TextView) convertView.findViewById(R.id.name_tv);
                holder.hospitalNameTV = (TextView) convertView.findViewById(R.id.hospital_name_tv);
                holder.mySignDetailLL = (LinearLayout) convertView.findViewById(R.id.my_sign_detail_ll);
                holder.hospitalLL = (LinearLayout) convertView.findViewById(R.id.hospital_detail_ll);
                holder.signStatusTV = (TextView) convertView.findViewById(R.id.sign_status_tv);
                holder.signTimeTV = (TextView) convertView.findViewById(R.id.sign_time_tv);
                holder.signCountTV = (TextView) convertView.findViewById(R.id.sign_count_tv);
                holder.signAmonutTV = (TextView) convertView.findViewById(R.id.sign_amonut_tv);
                holder.cancalSignTV = (TextView) convertView.findViewById(R.id.cancel_sign_btn);
                holder.payTV = (TextView) convertView.findViewById(R.id.pay_btn);
                holder.evaluateTV = (TextView) convertView.findViewById(R.id.evaluate_btn);
                holder.deleteOrderTV = (TextView) convertView.findViewById(R.id.delete_order_btn);
                holder.continueSignTV = (TextView) convertView.findViewById(R.id.continue_sign_btn);
                holder.complainTV = (TextView) convertView.findViewById(R.id.complain_btn);
                holder.examProcessTV = (TextView) convertView.findViewById(R.id.exam_process_btn);
                holder.onlineConsoltTV = (TextView) convertView.findViewById(R.id.online_consolt_btn);
////////////////////////////////////////////////////////////////////////////////////////////
                holder.hospitalLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MedicalOrg medicalOrg = (MedicalOrg) v.getTag();
                        logger.debug(medicalOrg.toString());
                        Intent intent = new Intent(v.getContext(), MedicalOrgHomeActivity.class);
                        intent.putExtra(PARAM_MEDICAL_ORG, medicalOrg);
                        startActivity(intent);
                    }
                });
////////////////////////////////////////////////////////////////////////////////////////////
                holder.mySignDetailLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String signRelId = (String) v.getTag();
                        Intent intent = new Intent(v.getContext(), SignDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString(SIGN_REL_ID, signRelId);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
////////////////////////////////////////////////////////////////////////////////////////////
                holder.cancalSignTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                    }
                });
////////////////////////////////////////////////////////////////////////////////////////////
                holder.payTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                    }
                });
////////////////////////////////////////////////////////////////////////////////////////////
                holder.cancalSignTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                    }
                });
////////////////////////////////////////////////////////////////////////////////////////////
                holder.examProcessTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OrderVO order = (OrderVO) v.getTag();
                        Intent intent = new Intent(v.getContext(), SignProcessDescActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt(SIGN_STATUS, order.signStatus);
                        bundle.putString(REJECT_REMARK, order.rejectRemark);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
////////////////////////////////////////////////////////////////////////////////////////////
                holder.evaluateTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OrderVO order = (OrderVO) v.getTag();
                        Intent intent = new Intent(v.getContext(), SignEvaluateActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString(MySignOrderActivity.SIGN_REL_ID, order.signRelId);
                        bundle.putInt(MySignOrderActivity.CATEGORY, order.doctorCategory);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
////////////////////////////////////////////////////////////////////////////////////////////
                holder.complainTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        Intent intent = new Intent(v.getContext(), SignComplainActivity.class);
                        intent.putExtra(SIGN_REL_ID, tag);
                        startActivity(intent);
                    }
                });
                holder.complainTV.setVisibility(View.GONE);
////////////////////////////////////////////////////////////////////////////////////////////
                holder.onlineConsoltTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OrderVO orderVO = (OrderVO) v.getTag();
                        if (TextUtils.isEmpty(orderVO.doctorIm)) {
                            ToastUtil.toast(MySignOrderActivity.this, "暂不支持团队咨询");
                        } else {
                            long threadId = Threads.getOrCreateActiveThreadId(v.getContext(), mUserInfo.getIm(),
                                    orderVO.doctorIm, orderVO.entityName);
                            Intent intent = new Intent(v.getContext(), MainTabActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("action", MessageActivity.class.getName());
                            intent.putExtra("thread_id", threadId);
                            intent.putExtra("address", orderVO.doctorIm);
                            startActivity(intent);
                        }
                    }
                });

                holder.deleteOrderTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                    }
                });
////////////////////////////////////////////////////////////////////////////////////////////
                holder.evaluateTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OrderVO orderVO = (OrderVO) v.getTag();
                        Intent intent = new Intent(MySignOrderActivity.this, SignEvaluateActivity.class);
                        intent.putExtra(SIGN_REL_ID, orderVO.signRelId);
                        intent.putExtra(ENTITY_NAME, orderVO.entityName);
                        intent.putExtra(HOSPITAL_NAME, orderVO.orgName);
                        intent.putExtra(ENTITY_ICON, orderVO.iconUrl);
                        startActivity(intent);
                    }
                });

                holder.continueSignTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                    }
                });

                // The holder is stored as the row view's own tag. The buttons inside it carry
                // separate per-row tags.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The item is read directly from the backing list, so the position must be below
            // getCount.
            OrderVO order = mItems.get(position);
////////////////////////////////////////////////////////////////////////////////////////////
            //医生头像
            if (TextUtils.isEmpty(order.iconUrl)) {
                if (order.doctorCategory == 0) {
                    holder.iconIV.setImageResource(R.mipmap.img_head_one);
                } else if (order.doctorCategory == 1) {
                    holder.iconIV.setImageResource(R.mipmap.img_head_team);
                }
            } else {
                mImageLoader.displayImage(order.iconUrl, holder.iconIV, mDisplayImageOptions);
            }
////////////////////////////////////////////////////////////////////////////////////////////
            //医生姓名
            holder.nameTV.setText(order.entityName);
////////////////////////////////////////////////////////////////////////////////////////////
            //医院
            holder.hospitalNameTV.setText(order.orgName);
            // This value is what the hospital click handler reads back.
            holder.hospitalLL.setTag(order.medicalOrg);
////////////////////////////////////////////////////////////////////////////////////////////
            //签约时间
            holder.signTimeTV.setText(getString(R.string.lab_sign_time, order.createTime, order.expireTime));
            //签约人数
            if (order.familyMemberCount == 0) {
                holder.signCountTV.setText(getString(R.string.lab_sign_count, "1", "" + order.serviceCount));
            } else {
                holder.signCountTV.setText(getString(R.string.lab_sign_count, "" + order.familyMemberCount, "" + order.serviceCount));
            }
            //签约金额
            holder.signAmonutTV.setText(getString(R.string.lab_sign_amount, "" + order.signAmount));
////////////////////////////////////////////////////////////////////////////////////////////
            //我的签约服务详情
            holder.mySignDetailLL.setTag(order.signRelId);
////////////////////////////////////////////////////////////////////////////////////////////
            //签约状态
            int signStatus = order.signStatus;
            int orderStatus = order.orderStatus;
            //先全部隐藏
            holder.cancalSignTV.setVisibility(View.GONE);
            holder.evaluateTV.setVisibility(View.GONE);
            holder.cancalSignTV.setVisibility(View.GONE);
            holder.continueSignTV.setVisibility(View.GONE);
            holder.complainTV.setVisibility(View.GONE);
            holder.payTV.setVisibility(View.GONE);
            holder.examProcessTV.setVisibility(View.GONE);
            holder.onlineConsoltTV.setVisibility(View.GONE);
            holder.deleteOrderTV.setVisibility(View.GONE);

            //未支付
            if (orderStatus == 0) {
                holder.signStatusTV.setText(R.string.sign_status_unpay);
                holder.cancalSignTV.setVisibility(View.VISIBLE);
                holder.cancalSignTV.setTag(order.signRelId);
                holder.payTV.setVisibility(View.VISIBLE);
                holder.payTV.setTag(order.signRelId);
            }
            //审核中
            if (signStatus == 0 || signStatus == 1) {
                holder.signStatusTV.setText(R.string.sign_status_examing);
                holder.cancalSignTV.setVisibility(View.VISIBLE);
                holder.cancalSignTV.setTag(order.signRelId);
                holder.examProcessTV.setVisibility(View.VISIBLE);
                holder.examProcessTV.setTag(order);
            }
            logger.debug("=========>" + signStatus);
            //审核失败
            if (signStatus == 2) {
                holder.signStatusTV.setText(R.string.sign_status_fail);
                holder.examProcessTV.setVisibility(View.VISIBLE);
                holder.examProcessTV.setTag(order);
            }
            //审核通过
            if (signStatus == 3) {
                holder.signStatusTV.setText(R.string.sign_status_success);
                holder.evaluateTV.setVisibility(View.VISIBLE);
                holder.evaluateTV.setTag(order);
                holder.complainTV.setVisibility(View.VISIBLE);
                holder.complainTV.setTag(order.signRelId);
                holder.onlineConsoltTV.setVisibility(View.VISIBLE);
                holder.onlineConsoltTV.setTag(order);
            }
            //过期
            if (signStatus == 4) {
                holder.signStatusTV.setText(R.string.sign_status_overdue);
                holder.signStatusTV.setTextColor(Color.parseColor("#9F9F9F"));
                holder.deleteOrderTV.setVisibility(View.VISIBLE);
                holder.deleteOrderTV.setTag(order.signRelId);
                holder.evaluateTV.setVisibility(View.VISIBLE);
                holder.evaluateTV.setTag(order);
                holder.continueSignTV.setVisibility(View.VISIBLE);
                holder.continueSignTV.setTag(order.signRelId);
            }

            return convertView;
        }

        /**
         * Caches the row's child views once per inflated row, so binding avoids repeated
         * findViewById calls.
         */
        private class ViewHolder {
            public CircleImageView iconIV;
            public TextView nameTV;
            public TextView hospitalNameTV;
            public LinearLayout mySignDetailLL;
            public LinearLayout hospitalLL;

            public TextView signStatusTV;
            public TextView signTimeTV;
            public TextView signCountTV;
            public TextView signAmonutTV;

            public TextView cancalSignTV;
            public TextView payTV;
            public TextView evaluateTV;
            public TextView deleteOrderTV;
            public TextView continueSignTV;
            public TextView complainTV;
            public TextView examProcessTV;
            public TextView onlineConsoltTV;

        }
    }
}
