/*
 * Lets a logged-in user pick one of their bound cards at a medical organisation, choose a date
 * range, and query that card's hospital payment records, shown one row per bill. onLoggedCreate
 * runs initView, which wires the views and then calls resetTitle and defaultCheck. defaultCheck
 * asks the server for the user's cards at this organisation and preselects the one flagged as
 * default. The chosen card is kept in mPatientCard and mCardType, whether it comes from that
 * default or from the card-picker dialog; submit and the row-detail dialog both read them. The
 * caller must pass a MedicalOrg under PARAM_MEDICAL_ORG, and each network reply is handled by one
 * of the inner listener classes on the activity's own fields.
 */
package com.sydanix.mobilehealth.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.HospitalPaymentList;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.CardInfoVO;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.ui.health.HospitalPaymentDetailPage;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询住院费用
 */
public class HospitalPaymentActivity extends LoggedActivity implements
        XListView.IXListViewListener {

    /**
     * Intent extra key for the MedicalOrg; initView reads it, its org id goes into both card
     * queries, and its name is passed on to the detail page.
     */
    public static final String PARAM_MEDICAL_ORG = "org";
    public static final String PARAM_CARD_INFO = "card";

    // 请求代码-----------------------------------------------------------------
    public static final int REQUEST_CODE_SELECT_ASSAY_CATEGORY = 0x01;

    /**
     * Loaded in initView; a non-empty access key enables the card picker in resetTitle, and the
     * key is sent with every card query.
     */
    private UserInfo mUserInfo;
    /**
     * Must be present in the launching intent, because initView calls defaultCheck at once and
     * defaultCheck calls getOrgId on it.
     */
    private MedicalOrg mMedicalOrg;
    // 标题 ----------------------------------------------------------------
    private ImageView mBack;
    private TextView mTitleTv;

    // 下拉刷新-------------------------------------------------------------
    private XListView mXListView;
    /**
     * Backs mXListView with the payment rows; each successful query replaces its whole contents
     * rather than appending.
     */
    private MyAdapter mAdapter;
    /**
     * Belongs to the card-picker dialog, not the main layout; onRefreshRelation rebinds it each
     * time the dialog opens.
     */
    private ListView mListView;
    /**
     * Rebuilt by CardResponseListener on every successful card reply; the dialog's item clicks
     * read the chosen card from it.
     */
    private TitleAdapter mTitleAdapter;
    /**
     * The picker dialog's empty/loading view; CardResponseListener shows, hides and sets its
     * state, always on the most recently opened dialog.
     */
    private LoadingView mLoadingView;
    private LoadingDialog mLoadingDialog;
    private TextView startTime;
    private TextView endTime;
    private Button confirmSubmitBTN;
    private Animation shake;
    /**
     * One Calendar is shared by both date pickers, so each picker opens on the last date chosen in
     * either field; if the start is set first, the end picker opens on that same day.
     */
    private Calendar mCalendar;
    // 默认查询
    private int mCardType = 0;
    /**
     * Null means no card has been chosen, and submit refuses to query until defaultCheck's reply
     * or a picker click sets it; mCardType above starts at 0 and changes alongside it.
     */
    private String mPatientCard = null;
    private LinearLayout titleLL;
    private ImageView titleIV;
    /**
     * Holds the open card dialog so that a click on one of its rows can dismiss it.
     */
    private AlertDialog mAlertDialog;

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_health_check_payment_hospital);
        initView();
    }

    /**
     * Order matters: the user, org, adapter, loading dialog and calendar are set up first, then
     * the views and their listeners, and resetTitle and defaultCheck run last because both use
     * mUserInfo, mMedicalOrg, mTitleTv and mLoadingDialog.
     */
    private void initView() {
        mUserInfo = UserInfo.getUserInfo(this);
        mMedicalOrg = (MedicalOrg) getIntent().getSerializableExtra(
                PARAM_MEDICAL_ORG);
        mAdapter = new MyAdapter(this);
        mLoadingDialog = new LoadingDialog(this);
        mCalendar = Calendar.getInstance();

        startTime = (TextView) findViewById(R.id.start_time);
        endTime = (TextView) findViewById(R.id.end_time);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        titleLL = (LinearLayout) findViewById(R.id.title_ll);
        titleIV = (ImageView) findViewById(R.id.title_iv);
        confirmSubmitBTN = (Button) findViewById(R.id.confirm_submit_btn);
        shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        // Pull-to-refresh and load-more are both switched off, so rows only arrive through submit.
        mXListView = (XListView) findViewById(android.R.id.list);
        mXListView.setXListViewListener(this);
        mXListView.setPullLoadEnable(false);
        mXListView.setPullRefreshEnable(false);
        mXListView.setAdapter(mAdapter);
        mBack = (ImageView) findViewById(R.id.back_iv);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        confirmSubmitBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });

        startTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(
                        HospitalPaymentActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // The picked date goes into the shared calendar before it is
                                // formatted, so the same value drives both the text shown and the
                                // initial date of the next picker.
                                mCalendar.set(year, monthOfYear, dayOfMonth);
                                // This text is what submit later sends as startTime, exactly as it
                                // is displayed.
                                startTime.setText(DateFormat.format(
                                        "yyy-MM-dd", mCalendar));
                            }
                        }, mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        endTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(
                        HospitalPaymentActivity.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                mCalendar.set(year, monthOfYear, dayOfMonth);
                                // Same as the start field: this text becomes submit's endTime.
                                endTime.setText(DateFormat.format("yyy-MM-dd",
                                        mCalendar));
                            }
                        }, mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });

        // Sets the placeholder title first; the asynchronous reply to defaultCheck may later
        // overwrite it with the default card's account and name.
        resetTitle();
        defaultCheck();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Posts the card-account query for this organisation with the blocking loading dialog; the
     * reply only selects a default card and does not fill the picker list.
     */
    private void defaultCheck() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        params.put("orgId", mMedicalOrg.getOrgId());
        // Same type value and keys as onRefreshRelation sends, so the default lookup and the
        // picker run the same query.
        params.put("type", 3);
        Netroid.addRequest(new JsonObjectPostRequest(
                AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY,
                params, new defaultCheckResponseListener(true)));
    }

    /**
     * Checks start date, then end date, then card, in that order; the first one missing shakes its
     * view with a toast and nothing is sent. For example, with both dates set but no default card
     * and none picked, the title area shakes. The request carries cardType, card and both dates,
     * and its reply goes to JsonResponseListener.
     */
    private void submit() {
        final String reportStartTime = startTime.getText().toString();
        final String reportEndTime = endTime.getText().toString();
        if (TextUtils.isEmpty(reportStartTime)) {
            ToastUtil.shakeAndToast(this, startTime, "请选择范围开始日期");
        } else if (TextUtils.isEmpty(reportEndTime)) {
            ToastUtil.shakeAndToast(this, endTime, "请选择范围结束日期");
        } else if (mPatientCard == null) {
            ToastUtil.shakeAndToast(this, titleLL, "请选择已绑定的卡号");
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("cardType", mCardType);
            params.put("card", mPatientCard);
            // Reads the text views again; these are the same values captured in the finals above.
            params.put("startTime", startTime.getText().toString());
            params.put("endTime", endTime.getText().toString());
            Netroid.addRequest(new JsonObjectPostRequest(
                    AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_PAYMENT_LIST, params,
                    new JsonResponseListener()));
        }
    }

    /**
     * With a non-empty access key, tapping the title opens the card dialog; otherwise the title
     * shows a login prompt and taps do nothing. The arrow icon is hidden in both branches.
     */
    private void resetTitle() {
        String accessKey = mUserInfo.getAccessKey();
        boolean isLogin = !TextUtils.isEmpty(accessKey);
        mTitleTv.setText("点击选择卡号");
        if (isLogin) {
            titleIV.setVisibility(View.GONE);
            titleLL.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A fresh list layout is inflated on every tap, so onRefreshRelation rebinds
                    // mListView and mLoadingView and fetches the cards again each time the dialog
                    // opens.
                    View listView = getLayoutInflater().inflate(
                            R.layout.listview_default, null);
                    onRefreshRelation(listView);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            HospitalPaymentActivity.this);
                    builder.setTitle("选择卡号");
                    builder.setView(listView);
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    // Stored so that the item-click listener set in onRefreshRelation can dismiss
                    // this dialog.
                    mAlertDialog = builder.show();
                }
            });
        } else {
            titleIV.setVisibility(View.GONE);
            titleLL.setOnClickListener(null);
            mTitleTv.setText("请先登录用户");
        }
    }

    /**
     * Binds the given dialog view's list and loading view, makes the loading view the list's empty
     * view, registers a retry and an item-click listener, then posts the card query straight away.
     * Replies go to CardResponseListener, which fills mTitleAdapter.
     */
    public void onRefreshRelation(View view) {
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("accessKey", mUserInfo.getAccessKey());
        params.put("orgId", mMedicalOrg.getOrgId());
        params.put("type", 3);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        mListView.setEmptyView(mLoadingView);
        // The retry reuses the captured params map, so it repeats the same query with the same
        // access key and org id.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                Netroid.addRequest(new JsonObjectPostRequest(
                        AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY,
                        params, new CardResponseListener(true)));
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows exist only after CardResponseListener has set mTitleAdapter, so any
                // clickable position refers to that adapter.
                CardInfoVO authCard = mTitleAdapter.getItem(position);
                // The title shows the account followed directly by the name, the same form
                // defaultCheck's reply uses.
                mTitleTv.setText(authCard.getAccount() + authCard.getName());
                mAlertDialog.dismiss();
                // These two fields are what submit sends and what the detail dialog passes on as
                // the card.
                mPatientCard = authCard.getAccount();
                mCardType = authCard.getType();
                // onRefresh only logs, so choosing a card does not re-query; the user still has to
                // press submit.
                onRefresh();
            }
        });
        Netroid.addRequest(new JsonObjectPostRequest(
                AppConfig.NetWork.URI_READ_HOSPITAL_CARD_ACCOUNT_QUERY,
                params, new CardResponseListener(true)));
    }


    @Override
    public void onLoadMore() {
        // Load-more is disabled in initView, so this is reached only if the list itself triggers
        // it.
        logger.debug("onLoadMore...");
    }

    @Override
    public void onRefresh() {
        logger.debug("onRefresh...");
    }

    /**
     * Handles the default-card lookup; it shows the blocking loading dialog for the whole request
     * and dismisses it in onFinish.
     */
    private class defaultCheckResponseListener extends
            BasicResponseListener<JSONObject> {

        public defaultCheckResponseListener(Object cookie) {
            super(cookie);
        }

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
            // Reads total first; zero or less leaves the placeholder title and mPatientCard null.
            // Every row is scanned, so if several rows carry isDefault "1" the last one wins. A
            // row missing a read key throws and ends the loop, keeping any card already taken from
            // earlier rows.
            try {
                int total = response.getInt("total");
                if (total > 0) {
                    JSONArray jsonArray = response.getJSONArray("rows");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        if (obj.getString("isDefault").equals("1")) {
                            mCardType = obj.getInt("type");
                            mPatientCard = obj.getString("account");
                            mTitleTv.setText(mPatientCard + obj.getString("name"));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(NetroidError error) {
            // Timeouts get the check-network message; every other error, server or not, gets the
            // generic request-failed toast.
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_request_fail);
            }
        }
    }

    /**
     * Handles the payment-list query from submit. The reply's "datas" array is turned into
     * HospitalPaymentList rows that replace the adapter's contents.
     */
    private class JsonResponseListener extends
            BasicResponseListener<JSONObject> {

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

                JSONArray jsonArray = response.getJSONArray("datas");
                // The count is the array's own length, not a server-supplied total.
                int total = jsonArray.length();
                if (total > 0) {
                    List<HospitalPaymentList> records = new ArrayList<HospitalPaymentList>();

                    JSONObject obj;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        obj = (JSONObject) jsonArray.get(i);
                        // Each row must have all five keys; one missing throws JSONException,
                        // which aborts the whole parse and leaves the rows already shown
                        // unchanged.
                        HospitalPaymentList record = new HospitalPaymentList();
                        record.setAmount(obj.getString("amount"));
                        record.setBillDate(obj.getString("billDate"));
                        record.setDeptLocation(obj.getString("deptLocation"));
                        record.setDeptName(obj.getString("deptName"));
                        record.setDoctorName(obj.getString("doctorName"));
                        records.add(record);
                    }
                    // A new query replaces the rows already shown.
                    mAdapter.notifyDataSetInvalidated();
                    // getItems returns the adapter's live list, so clearing and refilling it
                    // changes the adapter's data directly, and notifyDataSetChanged then redraws
                    // the rows.
                    mAdapter.getItems().clear();
                    mAdapter.getItems().addAll(records);
                    mAdapter.notifyDataSetChanged();

                } else {
                    // An empty result clears the rows from any earlier query, so an old range's
                    // bills do not stay on screen, then tells the user nothing was found.
                    mAdapter.getItems().clear();
                    mAdapter.notifyDataSetChanged();
                    ToastUtil.toast(HospitalPaymentActivity.this, "未查询到本院该时段的报告记录");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_request_fail);
            }
        }
    }

    /**
     * Reads a boolean "success" from the reply; when it is true, it toasts, returns RESULT_OK to
     * the caller and finishes; otherwise it only toasts.
     */
    private class AddResponseListener extends BasicResponseListener<JSONObject> {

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
                boolean result = response.getBoolean("success");
                if (result) {
                    ToastUtil.toast(HospitalPaymentActivity.this, "报告记录已添加成功");
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    ToastUtil.toast(HospitalPaymentActivity.this, "该报告添加失败或已经添加");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_request_fail);
            }
        }
    }

    /**
     * Drives the picker dialog's LoadingView: it is shown before the request and hidden in
     * onFinish unless the reply left it showing an empty or failure state.
     */
    private class CardResponseListener extends BasicResponseListener<JSONObject> {

        /**
         * Starts false for each new listener, which means for each request; it is set true when
         * the view must stay visible to show the no-data or load-failed state.
         */
        private boolean mKeepLoadingView;

        public CardResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFinish() {
            if (!mKeepLoadingView) {
                mLoadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // Zero or negative total keeps the loading view in its no-data state; otherwise
                // every row becomes a CardInfoVO. All eleven keys are required, and any missing
                // one drops into the catch and the failure state.
                int total = response.getInt("total");
                if (total > 0) {
                    JSONArray jsonArray = response.getJSONArray("rows");

                    CardInfoVO cardInfo;
                    JSONObject obj;
                    List<CardInfoVO> orgs = new ArrayList<CardInfoVO>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        obj = (JSONObject) jsonArray.get(i);
                        cardInfo = new CardInfoVO();
                        cardInfo.setAccount(obj.getString("account"));
                        cardInfo.setChannel(obj.getInt("channel"));
                        cardInfo.setHospitalOrgId(obj.getString("hospitalOrgId"));
                        cardInfo.setInnerAccountId(obj.getString("innerAccountId"));
                        cardInfo.setIsStop(obj.getInt("isStop"));
                        cardInfo.setIsValidate(obj.getInt("isValidate"));
                        cardInfo.setMark(obj.getString("mark"));
                        cardInfo.setOpId(obj.getString("opId"));
                        cardInfo.setName(obj.getString("name"));
                        cardInfo.setPatientId(obj.getString("patientId"));
                        cardInfo.setType(obj.getInt("type"));
                        orgs.add(cardInfo);
                    }

                    // A new adapter replaces any earlier one on the list, and the item clicks then
                    // read from it.
                    mTitleAdapter = new TitleAdapter(
                            HospitalPaymentActivity.this, orgs);
                    mListView.setAdapter(mTitleAdapter);

                } else {
                    // 无数据状态
                    mKeepLoadingView = true;
                    mLoadingView.setLoadingState(1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // 加载失败状态
                mKeepLoadingView = true;
                // Because mKeepLoadingView is set, onFinish leaves this failure state visible
                // instead of hiding the view.
                mLoadingView.setLoadingState(2);
            }

            logger.debug("response==" + response.toString());

        }

        @Override
        public void onError(NetroidError error) {
            // Network errors only toast; mKeepLoadingView stays false, so onFinish hides the
            // loading view and the dialog shows an empty list.
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_request_fail);
            } else {
                ToastUtil.toast(HospitalPaymentActivity.this,
                        R.string.warn_request_fail);
            }
        }
    }

    /**
     * Lists the user's cards in the picker, each row showing the name and the account. A row's
     * holder is cached on the view under R.id.holder so recycled rows skip the view lookups.
     */
    private class TitleAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<CardInfoVO> mItems;

        public TitleAdapter(Context context) {
            this(context, new ArrayList<CardInfoVO>());
        }

        public TitleAdapter(Context context, List<CardInfoVO> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Creates the list on first use if it is null; getCount and getItem use mItems directly
         * instead.
         */
        public List<CardInfoVO> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<CardInfoVO>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public CardInfoVO getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.item_select_relative_list, parent, false);

                holder = new ViewHolder();
                holder.nameTV = (TextView) convertView
                        .findViewById(R.id.name_tv);
                holder.relationTV = (TextView) convertView
                        .findViewById(R.id.relation_tv);
                convertView.setTag(R.id.holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }
            CardInfoVO auth = mItems.get(position);
            holder.nameTV.setText(auth.getName());
            // The card is also tagged on the name view under R.id.data, overwritten on every bind
            // so recycled rows carry their current card.
            holder.nameTV.setTag(R.id.data, auth);
            holder.relationTV.setText(auth.getAccount());
            return convertView;
        }

        private class ViewHolder {

            private TextView nameTV;
            private TextView relationTV;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics page timer; onPause ends it under the same page name, so the two
        // calls stay paired across resume and pause.
        MobclickAgent.onPageStart("HealthAddReportActivity");
    }

    /**
     * 友盟统计
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HealthAddReportActivity");
    }

    /**
     * Shows one payment row per HospitalPaymentList, with the amount, department name and bill
     * date. Rows are recycled through a holder tagged under R.id.holder.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private List<HospitalPaymentList> mItems;

        public MyAdapter(Context context) {
            this(context, new ArrayList<HospitalPaymentList>());
        }

        public MyAdapter(Context context, List<HospitalPaymentList> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        public List<HospitalPaymentList> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<HospitalPaymentList>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public HospitalPaymentList getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.item_health_report_two, parent, false);
                holder = new ViewHolder();
                holder.nameTV = (TextView) convertView
                        .findViewById(R.id.report_name_tv);
                holder.createTimeTV = (TextView) convertView
                        .findViewById(R.id.create_time_tv);
                holder.categoryTV = (TextView) convertView
                        .findViewById(R.id.category_tv);
                holder.status = (TextView) convertView
                        .findViewById(R.id.status_tv);
                convertView.setTag(R.id.holder, holder);
                // The click listener is attached only when a row view is first inflated and stays
                // with it when recycled, so it finds its record through the view's R.id.data tag
                // rather than a captured position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final HospitalPaymentList recordVO = (HospitalPaymentList) v
                                .getTag(R.id.data);
                        new AlertDialog.Builder(HospitalPaymentActivity.this)
                                .setTitle("提示")
                                .setMessage("是否要查询当天消费明细？")
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // The detail page receives the row's bill date and
                                                // amount, the hospital's name, and mPatientCard as
                                                // it stands when the user confirms.
                                                Intent intent = new Intent(
                                                        HospitalPaymentActivity.this,
                                                        HospitalPaymentDetailPage.class);
                                                intent.putExtra("billDate",
                                                        recordVO.getBillDate());
                                                intent.putExtra("card",
                                                        mPatientCard);
                                                intent.putExtra("hospitalName",
                                                        mMedicalOrg.getName());
                                                intent.putExtra("dayBill",
                                                        recordVO.getAmount());
                                                startActivity(intent);
                                            }
                                        }).setNegativeButton("取消", null).show();
                    }
                });

            } else {
                holder = (ViewHolder) convertView.getTag(R.id.holder);
            }
            HospitalPaymentList payItem = mItems.get(position);
            // The amount string gets a yuan suffix; for example, "12.5" is shown as "12.5元".
            holder.nameTV.setText(payItem.getAmount() + "元");
            holder.createTimeTV.setText(payItem.getDeptName());
            holder.categoryTV.setText(payItem.getBillDate());
            // Re-tagged on every bind, not just on inflation, so a recycled row opens the record
            // it currently shows.
            convertView.setTag(R.id.data, payItem);
            return convertView;
        }

        private class ViewHolder {

            private TextView nameTV;
            private TextView createTimeTV;
            private TextView categoryTV;
            private TextView status;
        }

    }
}
