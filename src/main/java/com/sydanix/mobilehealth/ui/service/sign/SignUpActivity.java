/*
 * Lets a logged-in user sign up with a doctor's team: it loads the team's service items, lets the
 * user tick top-level items, choose themself or a family member, a term of one to three years and
 * a service address, then shows the running fee and posts a sign request. onRefresh fetches the
 * services, and JsonResponseListener flattens them into doctors as each parent row followed by its
 * own children; that list feeds both the adapter and three 20-slot arrays indexed by list
 * position. Checkbox clicks in the adapter update choseSum, choseItem and chosedItemId, and
 * setAllFee turns choseSum into sum. The confirm button leads through confirmDialog and, for a
 * nonzero fee, through PayPwdConfirmActivity back into onActivityResult; sendRequest then expands
 * the ticked parents with getService, and ConfirmResponseListener opens the success screen.
 */
package com.sydanix.mobilehealth.ui.service.sign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Doctor;
import com.sydanix.mobilehealth.data.DoctorService;
import com.sydanix.mobilehealth.data.Location;
import com.sydanix.mobilehealth.data.SignServiceAddress;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.LoggedActivity;
import com.sydanix.mobilehealth.ui.user.relative.SelectRelativeActivity;
import com.sydanix.mobilehealth.ui.user.wallet.PayPwdConfirmActivity;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the XListView listener so the list's retry and load callbacks come back to onRefresh
 * and onLoadMore; paging fields such as mStart, mLimit, DEFAULT_LIMIT and logger come from the
 * superclass.
 */
public class SignUpActivity extends LoggedActivity implements XListView.IXListViewListener {
    /** intent extra：签约医生 */
    public static final String PARAM_EXTRA_DOCTOR_SIGN_UP = "doctorSignUp";
    /**
     * These keys are used both to read results from SelectRelativeActivity and
     * SignServiceAddressActivity and to pass the current choice back to them.
     */
    public static final String PARAM_EXTRA_RELATION = "relation";// 关系
    public static final String PARAM_EXTRA_SELECT_FAMILY = "selectFamily";//家人名字
    public static final String PARAM_EXTRA_OPID_FAMILY = "familyOpId";//家人opId
    public static final String PARAM_EXTRA_CODE_FAMILY = "familyCode";//家人编码
    public static final String PARAM_EXTRA_SERVICE_ADDRESS = "ServiceAddress";//签约地址
    private static final int REQUEST_CODE_ADDRESS_INFO = 0;
    /**
     * Both the family row and the member-name text start the relative picker under this code, so
     * onActivityResult handles their results in one branch.
     */
    private static final int REQUEST_CODE_SELECT_INFO = 1;
    private static final int REQUEST_CODE_SWITCH_CITY = 1;
    /**
     * A RESULT_OK under this code means the pay password was confirmed, and onActivityResult then
     * posts the sign request.
     */
    private static final int CHECK_PAY_PSW = 2;
    /**
     * Extra key under which PayPwdConfirmActivity's result carries the entered password.
     */
    public static final String PAY_PSW = "payPassword";
    private String mFamilyName;
    private String mFamilyOpid;
    private String mFamilyCode;
    private String mFamilyRelation;
    private String mIsChecked;
    private String mPayPassword;
    private String departmentName;
    /**
     * Stays 0 until an address comes back from SignServiceAddressActivity; confirmDialog refuses
     * to open the payment dialog while it is 0.
     */
    private int mIsAddress = 0;
    /**
     * Sent to the server as customerCategory: 0 signs the user themself, 1 signs the chosen family
     * member.
     */
    private int customerCategory = 0;
    /**
     * Set to 1 once the service query reports a total above zero; while it is 0, confirmDialog
     * only shows a toast.
     */
    private int serveseItem = 0;
    private TextView mSelectFamily;
    private XListView mXListView;
    private LoadingView mLoadingView;
    private TextView Sumtv;
    private TextView confirm;
    private TextView mItem;
    private TextView mYear;
    private TextView mPeople;
    private TextView mAllsumTv;
    private View mMyself;
    private ImageView mMyselfIV;
    private View mMyFamily;
    private ImageView mMyFamilyIV;
    private ImageView mOneYear;
    private ImageView mTwoYear;
    private ImageView mThreeYear;
    private TextView signObjectTV;
    /** The lists medical organization pagination adapter. */
    private MedicalOrgPaginationAdapter mMedicalOrgPaginationAdapter;
    private LinearLayout oneYearLL;
    private LinearLayout twoYearLL;
    private LinearLayout threeYearLL;
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    /**
     * Running total of the prices of the ticked parent items, for one person and one year, before
     * setAllFee multiplies it.
     */
    int choseSum = 0;
    int status = 0;
    /**
     * Number of ticked parent items; the confirm button needs it to be nonzero before opening
     * confirmDialog.
     */
    int choseItem = 0;
    /**
     * Order total in yuan from setAllFee; it is multiplied by 100 to compare with the balance and
     * when it is sent to the server.
     */
    int sum = 0;
    /**
     * Term in years, set to 1, 2 or 3 by the year rows, and also sent as signYear.
     */
    int year = 1;
    /**
     * Third factor in setAllFee, starting at 1.
     */
    int people = 1;
    private RelativeLayout mAddressRL;
    private TextView mAddressTV;
    private UserInfo mInfo;
    private Location mLocation;
    private LoadingDialog mLoadingDialog;
    /**
     * Flat service list in display order, each parent followed by its children; it is filled on
     * refresh and not cleared here, so each later refresh appends to it.
     */
    private List<DoctorService> doctors = new ArrayList<DoctorService>();
    /**
     * Parallel arrays with one slot per list position, capped at 20: the item's opId, its
     * parentId, and the tick flag "1", "0" or null, which getService reads.
     */
    private String[] chosedItem = new String[20];
    private String[] chosedItemParent = new String[20];
    private String[] chosedItemId = new String[20];

    /** 距离格式化 */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0");
    /**
     * mDecimalFormat prints whole metres and this one prints kilometres with two decimals;
     * getDistanceStr uses both.
     */
    private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");
    /**
     * Doctor passed in by the caller; its doctorId, teamId, orgId and category go into both
     * requests.
     */
    private Doctor mDoctor;
    /**
     * Last address returned by SignServiceAddressActivity; it is passed back when the address row
     * is opened again.
     */
    private SignServiceAddress mSignServiceAddress;
    /** 当前列表item总数 */
    private int mItemSum;

    /**
     * The caller must supply a Doctor under PARAM_EXTRA_DOCTOR_SIGN_UP, because initView and
     * onRefresh dereference mDoctor straight away.
     */
    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sign_up);
        setTitle(R.string.action_choose_sign_doctor);
        mDoctor = (Doctor) getIntent().getSerializableExtra(PARAM_EXTRA_DOCTOR_SIGN_UP);
        initView();
    }

    /**
     * Binds views and click handlers, then ends by calling onRefresh, so the first service query
     * is sent as soon as the screen is built.
     */
    private void initView() {
        mLoadingDialog = new LoadingDialog(this);
        // Image options show the contact icon for a missing or failed image, cache on disk and
        // draw the image as a circle.
        mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.mipmap.ic_contact)
                .showImageOnFail(R.mipmap.ic_contact).cacheOnDisk(true).displayer(new CircleDisplayer()).build();
        mInfo = UserInfo.getUserInfo(this);
        mLocation = Location.getLocation(this);
        Sumtv = (TextView) findViewById(R.id.sum);
        mSelectFamily = (TextView) findViewById(R.id.select_family);
        mPeople = (TextView) findViewById(R.id.people);
        mItem = (TextView) findViewById(R.id.item);
        mYear = (TextView) findViewById(R.id.year);
        mAllsumTv = (TextView) findViewById(R.id.allsumTv);
        mXListView = (XListView) findViewById(android.R.id.list);
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        confirm = (TextView) findViewById(R.id.comfirm);
        // Blocks drag scrolling before the list gets its empty view and adapter.
        ListViewStopSlide();
        // The loading view stands in for the list while the adapter is empty, and it also carries
        // the retry action.
        mXListView.setEmptyView(mLoadingView);
        signObjectTV = (TextView) findViewById(R.id.sign_object_tv);
        signObjectTV.setText(mDoctor.getName());
        // Tapping the failed-load view re-runs onRefresh, which starts the query again from offset
        // 0.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

            @Override
            public void onClick() {
                onRefresh();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The toast asks the user to pick at least one service; later checks inside
                // confirmDialog still have to pass.
                if (choseItem != 0) {
                    confirmDialog(SignUpActivity.this);
                } else {
                    ToastUtil.toast(SignUpActivity.this, "请先选择至少一项服务项目");
                }
            }

        });
        mMedicalOrgPaginationAdapter = new MedicalOrgPaginationAdapter(SignUpActivity.this);
        mXListView.setXListViewListener(this);
        // Load-more starts enabled and pull-to-refresh disabled; onSuccess turns load-more off
        // once the total fits in one page or all rows have arrived.
        mXListView.setPullLoadEnable(true);
        mXListView.setPullRefreshEnable(false);
        mXListView.setAdapter(mMedicalOrgPaginationAdapter);
        mMyself = findViewById(R.id.myself);
        mMyFamily = findViewById(R.id.my_family);
        mMyselfIV = (ImageView) findViewById(R.id.myselfIV);
        mMyFamilyIV = (ImageView) findViewById(R.id.my_familyIV);
        mOneYear = (ImageView) findViewById(R.id.one_year);
        mTwoYear = (ImageView) findViewById(R.id.two_year);
        mThreeYear = (ImageView) findViewById(R.id.three_year);
        oneYearLL = (LinearLayout) findViewById(R.id.one_year_ll);
        twoYearLL = (LinearLayout) findViewById(R.id.two_year_ll);
        threeYearLL = (LinearLayout) findViewById(R.id.three_year_ll);
        mMyself.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Choosing self clears every family field, so sendRequest then sends null relative
                // values and customerCategory 0.
                customerCategory = 0;
                mMyselfIV.setBackgroundResource(R.mipmap.ic_radio_selected);
                mMyFamilyIV.setBackgroundResource(R.mipmap.ic_radio_normal);
                mFamilyName = null;
                mFamilyOpid = null;
                mFamilyCode = null;
                mFamilyRelation = null;
                mSelectFamily.setText("编辑成员");
            }
        });
        mMyFamily.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The family radio changes only when the picker returns a non-empty opId;
                // cancelling leaves the earlier choice in place.
                Intent intent = new Intent(SignUpActivity.this, SelectRelativeActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_INFO);
            }
        });

        mThreeYear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The three-year image has its own handler in addition to its row, and both give
                // the same result.
                year = 3;
                // Each year handler recalculates the fee before updating the radio images; for
                // example, choseSum 120 with year 2 and people 1 gives 240.
                setAllFee();
                mOneYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mTwoYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mThreeYear.setBackgroundResource(R.mipmap.ic_radio_selected);
                mYear.setText(year + "年");
            }
        });
        oneYearLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                year = 1;
                setAllFee();
                mOneYear.setBackgroundResource(R.mipmap.ic_radio_selected);
                mTwoYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mThreeYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mYear.setText(year + "年");
            }
        });
        twoYearLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                year = 2;
                setAllFee();
                mOneYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mTwoYear.setBackgroundResource(R.mipmap.ic_radio_selected);
                mThreeYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mYear.setText(year + "年");
            }
        });
        threeYearLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                year = 3;
                setAllFee();
                mOneYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mTwoYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mThreeYear.setBackgroundResource(R.mipmap.ic_radio_selected);
                mYear.setText(year + "年");
            }
        });

        mSelectFamily.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Passes the current family opId, which is null when none has been chosen yet.
                Intent intent = new Intent(SignUpActivity.this, SelectRelativeActivity.class);
                intent.putExtra(PARAM_EXTRA_OPID_FAMILY,
                        mFamilyOpid);
                startActivityForResult(intent, REQUEST_CODE_SELECT_INFO);
            }
        });
        mAddressRL = (RelativeLayout) findViewById(R.id.rl_service_address);
        mAddressRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SignServiceAddressActivity.class);
                // A saved address is passed only after one has been returned; before that, the
                // address screen opens without one.
                if (mSignServiceAddress != null) {
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable(PARAM_EXTRA_SERVICE_ADDRESS, mSignServiceAddress);
                    intent.putExtras(mBundle);
                }
                startActivityForResult(intent, REQUEST_CODE_ADDRESS_INFO);
            }
        });
        mAddressTV = (TextView) findViewById(R.id.tv_service_address);
        // First load of the doctor's services.
        onRefresh();
    }

    /**
     * Returning true for ACTION_MOVE consumes drags so the list never scrolls on its own, while
     * other actions return false so taps still reach the rows. The list instead gets its full
     * height from setListViewHeightBasedOnChildren.
     */
    private void ListViewStopSlide() {
        mXListView.setOnTouchListener(new View.OnTouchListener() {// 拦截列表的滑动事件


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    default:

                        return false;
                }

            }
        });
    }

    /**
     * 设置价格
     */
    private void setAllFee() {
        // For example, choseSum 80, year 3 and people 1 give sum 240, and the sum view shows
        // "240".
        sum = choseSum * year * people;
        Sumtv.setText("" + sum);
    }

    /**
     * 确认签约对话框
     */
    private void confirmDialog(Context context) {
        // Reloads the stored user info so that the balance shown and checked is the current one.
        mInfo = UserInfo.getUserInfo(this);
        // Checks run in this order: the team must offer services, then an address must be set, and
        // only then does the payment dialog open.
        if (serveseItem == 0) {
            ToastUtil.toast(this, "该团队尚未添加服务，暂时无法签约");
        } else if (mIsAddress == 0) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入签约地址").setPositiveButton("确定", null).show();
        } else {
            // show() runs before setContentView so that the custom layout replaces the dialog's
            // content in an already created window.
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            dlg.show();
            Window window = dlg.getWindow();
            WindowManager m = getWindowManager();
            window.setContentView(R.layout.activity_sign_doctor_confirm);
            // 设置对话框的大小
            Display d = m.getDefaultDisplay();

            // The sheet is fixed at 800 px high and the full display width, anchored to the bottom
            // with a slide animation style.
            int height = 800;
            int with = d.getWidth();
            window.setLayout(with, height);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.mystyle);

            TextView orderMoney = (TextView) window.findViewById(R.id.orderMoney);
            TextView leftMoney = (TextView) window.findViewById(R.id.leftMoney);
            ImageView cancel = (ImageView) window.findViewById(R.id.imageCancel);
            TextView orderConfirm = (TextView) window.findViewById(R.id.orderConfirm);
            View mywallet = window.findViewById(R.id.mywallet);
            // The balance is held in hundredths of a yuan and integer division drops the
            // remainder, so 12345 shows as "123元".
            leftMoney.setText(mInfo.getAmount() / 100L + "元");
            orderMoney.setText(sum + "元");
            mywallet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ToastUtil.toast(SignUpActivity.this, "钱包功能尚未开放");
                }
            });
            orderConfirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A free order goes straight to sendRequest; any other amount first needs the
                    // pay password, whose result then calls sendRequest.
                    if (sum == 0) {
                        sendRequest();
                    } else {
                        Intent intent = new Intent(SignUpActivity.this, PayPwdConfirmActivity.class);
                        startActivityForResult(intent, CHECK_PAY_PSW);
                    }
                }
            });
            // Compares in hundredths: a sum of 150 becomes 15000, and against a balance of 12000
            // the button reads "余额不足" and is disabled.
            if (sum * 100 > mInfo.getAmount()) {
                orderConfirm.setText("余额不足");
                orderConfirm.setEnabled(false);
            }
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.cancel();

                }
            });
            dlg.show();
        }
    }

    @Override
    public void onRefresh() {
        logger.debug("onRefresh...");
        Map<String, Object> params = new HashMap<String, Object>();
        mStart = 0;
        params.put("start", mStart + "");
        params.put("limit", mLimit + "");
        params.put("doctorId",
                mDoctor.getDoctorId());
        params.put("teamId",
                mDoctor.getTeamId());
        params.put("category", mDoctor.getCategory());

        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_SERVICE, params,
                new JsonResponseListener(true)));
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A returned address is shown and sets mIsAddress, which unblocks confirmDialog; the
        // object is kept for the next visit to the address screen.
        if (requestCode == REQUEST_CODE_ADDRESS_INFO
                && resultCode == RESULT_OK) {
            mSignServiceAddress = (SignServiceAddress) data.getSerializableExtra(PARAM_EXTRA_SERVICE_ADDRESS);
            mAddressTV.setText(mSignServiceAddress.getResAddress());
            mIsAddress = 1;
        }
        if (REQUEST_CODE_SELECT_INFO == requestCode
                && resultCode == RESULT_OK) {
            mFamilyName = data.getStringExtra(PARAM_EXTRA_SELECT_FAMILY);
            mFamilyOpid = data.getStringExtra(PARAM_EXTRA_OPID_FAMILY);
            mFamilyCode = data.getStringExtra(PARAM_EXTRA_CODE_FAMILY);
            mFamilyRelation = data.getStringExtra(PARAM_EXTRA_RELATION);
            // Switches to family mode only for a non-empty opId. The other fields are still
            // overwritten from the result, so an empty result clears them without changing the
            // radio.
            if (!TextUtils.isEmpty(mFamilyOpid)) {
                // Several member names come back comma-separated and are shown with spaces, so
                // "A,B" appears as "A B".
                mSelectFamily.setText(mFamilyName.replaceAll(",", " "));
                customerCategory = 1;
                mMyFamilyIV.setBackgroundResource(R.mipmap.ic_radio_selected);
                mMyselfIV.setBackgroundResource(R.mipmap.ic_radio_normal);
            }
        }
        if (CHECK_PAY_PSW == requestCode
                && resultCode == RESULT_OK) {
            // Stores the returned password and then posts the sign request.
            mPayPassword = data.getStringExtra(PAY_PSW);
            sendRequest();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * send request to sign doctor.
     */
    private void sendRequest() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("doctorId",
                mDoctor.getDoctorId());
        params.put("orgId", mDoctor.getOrgId());
        params.put("accessKey", mInfo.getAccessKey());
        params.put("teamId",
                mDoctor.getTeamId());
        params.put("signYear", year);
        params.put("sum", sum * 100 + "");
        params.put("signRelativeName", mFamilyName);
        params.put("signRelativeOpid", mFamilyOpid);
        params.put("signRelativeCode", mFamilyCode);
        params.put("signRelation", mFamilyRelation);
        params.put("category", mDoctor.getCategory());
        params.put("customerCategory", customerCategory);//1 is myFamily
        // Sends the address as the text currently shown in the address view, not the
        // mSignServiceAddress object.
        params.put("address", mAddressTV.getText());
        params.put("chosedItemId", createServiceTeam(getService()));

        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_SERVICE_SIGN, params,
                new ConfirmResponseListener()));
    }

    /**
     * Sets the list view height based on children.
     *
     * @param myListView
     *            the new list view height based on children
     */
    public void setListViewHeightBasedOnChildren(XListView myListView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = myListView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, myListView);
            // A measure spec of 0 is UNSPECIFIED, so each row reports its natural height and is
            // not limited by the parent.
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        params.height = totalHeight + (myListView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        myListView.setLayoutParams(params);
    }

    private boolean enoughMoney() {
        return true;
    }

    /**
     * 选中的父项及其子项的opId
     */
    private String[] getService() {
        DoctorService doc = new DoctorService();
        int j = 20;
        int k = 0;
        int m = 0;
        int i;
        String[] chosedService = new String[j];
        String[] chosedParentService = new String[j];
        // Only slots flagged "1" count, and their opIds are packed from index 0 upward in list
        // order.
        for (i = 0; i < 20; i++) {
            if (chosedItemId[i] != null) {
                if (chosedItemId[i].equals("1")) {
                    chosedService[k] = chosedItem[i];
                    chosedParentService[k] = chosedItemParent[i];
                    k++;
                }
            }
        }
        // The packed entries are contiguous, so this count m equals k.
        for (i = 0; i < 20; i++) {
            if (chosedService[i] != null) {
                m++;
            }
        }
        String[] returnChosedService = new String[m];
        for (i = 0; i < m; i++) {
            returnChosedService[i] = chosedService[i];
        }
        int sumSign = 0;
        for (i = 0; i < m; i++) {
            // First pass counts the children of every ticked parent, so the result array can be
            // sized to parents plus children.
            for (int count = 0; count < doctors.size(); count++) {
                if (returnChosedService[i].equals(doctors.get(count).getParentId())) {
                    sumSign++;
                }
            }
        }
        String[] editChosedService = new String[sumSign + m];
        int a = 0;
        // Second pass writes each parent and then its children straight after it, keeping the
        // parent-children grouping used by the list.
        for (i = 0; i < m; i++) {
            editChosedService[a] = returnChosedService[i];
            a++;
            for (int count = 0; count < doctors.size(); count++) {
                if (returnChosedService[i].equals(doctors.get(count).getParentId())) {
                    editChosedService[a] = doctors.get(count).getOpId();
                    a++;
                }
            }
        }
        return editChosedService;
    }

    /**
     * Joins the ids with a comma after each one, including the last; ["a","b"] becomes "a,b," and
     * an empty array becomes "".
     */
    private static String createServiceTeam(String[] args) {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            stringbuffer.append(args[i] + ",");
        }
        String param = stringbuffer.toString();
        return param;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page start here is paired with onPageEnd in onPause, so the page's visible time is
        // tracked.
        MobclickAgent.onPageStart("SignUpActivity"); // 统计页面
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SignUpActivity");
    }

    /**
     * The Class JsonResponseListener.
     */
    private class JsonResponseListener extends
            BasicResponseListener<JSONObject> {
        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
            // The blocking dialog appears only when rows are already shown; on an empty list the
            // empty view shows progress instead.
            if (mMedicalOrgPaginationAdapter.getCount() > 0) {
                mLoadingDialog.setLoadingText(getString(R.string.loading_processing));
                mLoadingDialog.show();
            }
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
                // A null cookie is treated as an append.
                boolean isRefresh = getCookie() == null ? false : (Boolean) getCookie();
                int total = response.getInt("total");
                if (total > 0) {
                    serveseItem = 1;
                    if (isRefresh) {
                        // If the whole result fits in one default page, load-more is switched off.
                        if (total <= DEFAULT_LIMIT) {
                            mXListView.setPullLoadEnable(false);
                        } else {
                            mXListView.setPullLoadEnable(true);
                        }
                        JSONArray rows = response.getJSONArray("rows");
                        mItemSum = rows.length();
                        // The next page offset is the number of rows received.
                        mStart = rows.length();
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject json = (JSONObject) rows.get(i);
                            //父团队
                            DoctorService doc = new DoctorService();
                            // Rows with an empty parentId are parents. Each parent is added and
                            // then every row naming it as parent, in row order. Rows whose parent
                            // is not in this response are never added.
                            if (json.getString("parentId").equals("")) {
                                doc.setName(json.getString("name"));
                                // JSONObject.getString turns a JSON null into the text "null",
                                // which is read here as a price of 0; any other value goes through
                                // getInt.
                                if (!json.getString("price").equals("null") && json.getString("price") != null) {
                                    doc.setPrice(json.getInt("price"));
                                } else {
                                    doc.setPrice(0);
                                }
                                doc.setOpId(json.getString("opId"));
                                doc.setInfo(json.getString("info"));
                                doc.setCode(json.getString("code"));
                                doc.setParentId(json.getString("parentId"));
                                doctors.add(doc);
                                //子团队
                                for (int n = 0; n < rows.length(); n++) {
                                    JSONObject childJson = (JSONObject) rows.get(n);
                                    DoctorService childDoc = new DoctorService();
                                    if (json.getString("opId").equals(childJson.getString("parentId"))) {
                                        childDoc.setName(childJson.getString("name"));
                                        if (!childJson.getString("price").equals("null") && childJson.getString("price") != null) {
                                            childDoc.setPrice(childJson.getInt("price"));
                                        } else {
                                            childDoc.setPrice(0);
                                        }
                                        childDoc.setOpId(childJson.getString("opId"));
                                        childDoc.setParentId(childJson.getString("parentId"));
                                        doctors.add(childDoc);
                                    }
                                }
                            }
                        }
                        // The three arrays are refilled only when the flat list fits in their 20
                        // slots, so slot z matches adapter position z.
                        if (chosedItem.length >= doctors.size()) {
                            for (int z = 0; z < doctors.size(); z++) {
                                chosedItem[z] = doctors.get(z).getOpId();
                                chosedItemParent[z] = doctors.get(z).getParentId();
                            }
                        }
                        logger.debug("===" + doctors.size());
                        // The adapter's list is replaced with the flat list in the same order,
                        // keeping positions aligned with the arrays.
                        mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
                        mMedicalOrgPaginationAdapter.getItems().clear();
                        mMedicalOrgPaginationAdapter.getItems().addAll(doctors);
                        mMedicalOrgPaginationAdapter.notifyDataSetChanged();
                    } else {
                        JSONArray rows = response
                                .getJSONArray("rows");
                        // Moves the offset forward by the rows received and stops load-more once
                        // it reaches the total, for example 20 of 20.
                        mStart += rows.length();
                        if (mStart >= total) {
                            mXListView.setPullLoadEnable(false);
                        }
                        // 追加两条固定的占位项
                        List<DoctorService> list = new ArrayList<DoctorService>();
                        for (int i = 0; i < 2; i++) {
                            DoctorService doctorService = new DoctorService();
                            doctorService.setName(mDoctor.getName());
                            doctorService.setPrice(250);
                            list.add(doctorService);
                        }

                        logger.debug("===" + list.size());
                        mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
                        mMedicalOrgPaginationAdapter.getItems().addAll(list);
                        mMedicalOrgPaginationAdapter.notifyDataSetChanged();

                    }
                } else {
                    // An empty result matters only on refresh: the list is cleared and the empty
                    // view set to state 1, while parse and network failures use state 2.
                    if (isRefresh) {
                        mMedicalOrgPaginationAdapter.getItems().clear();
                        mMedicalOrgPaginationAdapter.notifyDataSetChanged();
                        mLoadingView.setLoadingState(1);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mLoadingView.setLoadingState(2);
            }

            logger.debug("response==" + response.toString());
            // Runs after every successful response, even one that failed to parse, so the list
            // height always follows the current rows.
            setListViewHeightBasedOnChildren(mXListView);
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Timeouts ask the user to check the network, and every other error shows the generic
            // failure message.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SignUpActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SignUpActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SignUpActivity.this, R.string.warn_request_fail);
            }
            mLoadingView.setLoadingState(2);
        }
    }

    /**
     * Handles the sign reply: the server's message is always shown, and only success moves on to
     * SignUpSuccess and closes this screen.
     */
    private class ConfirmResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onSuccess(JSONObject response) {
            boolean success = false;
            try {
                success = response.getBoolean("success");
                // msg is read before success is checked, so a reply without msg throws here and
                // does not navigate even if success is true.
                String msg = response.getString("msg");
                ToastUtil.toast(SignUpActivity.this, msg);
                if (success) {
                    Intent intent = new Intent(SignUpActivity.this, SignUpSuccess.class);
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SignUpActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SignUpActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SignUpActivity.this, R.string.warn_request_fail);
            }
        }
    }

    /**
     * The Class MedicalOrgPaginationAdapter.
     */
    private class MedicalOrgPaginationAdapter extends BaseAdapter {
        /** The m layout inflater. */
        private LayoutInflater mLayoutInflater;

        /** The m items. */
        private List<DoctorService> mItems;

        /**
         * Instantiates a new medical org pagination adapter.
         *
         * @param context
         *            the context
         */
        public MedicalOrgPaginationAdapter(Context context) {
            this(context, new ArrayList<DoctorService>());
        }

        /**
         * Instantiates a new medical org pagination adapter.
         *
         * @param context
         *            the context
         * @param items
         *            the items
         */
        public MedicalOrgPaginationAdapter(Context context, List<DoctorService> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Gets the items.
         *
         * @return the items
         */
        public List<DoctorService> getItems() {
            // Creates the list on first use if null; getCount and getItem use mItems directly.
            if (mItems == null) {
                mItems = new ArrayList<DoctorService>();
            }
            return mItems;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return mItems.size();
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public DoctorService getItem(int position) {
            return mItems.get(position);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because the arrays are indexed by position.
            return position;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and each call binds the row for the current item.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_sign_service, parent, false);
            }
            final DoctorService doc = mItems.get(position);
            TextView itemNameTv = (TextView) convertView.findViewById(R.id.item_tv);
            final TextView itemFeeTv = (TextView) convertView.findViewById(R.id.fee_tv);
            View view = convertView.findViewById(R.id.equal_check_box);
            final TextView status = (TextView) convertView.findViewById(R.id.status);
            final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.check_box);
            TextView info = (TextView) convertView.findViewById(R.id.info_tv);
            // Parent rows show name, price, info and checkbox; child rows show only an indented
            // name.
            if (doc.getParentId().equals("")) {
                itemNameTv.setText(doc.getName());
                itemFeeTv.setText(getString(R.string.sign_serivce_price_unit, doc.getPrice()));
                status.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
                // Price and position are captured for the listeners. The position is the slot in
                // chosedItemId that getService reads.
                final int i = doc.getPrice();
                final int itemPositon = position;
                info.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(SignUpActivity.this).setTitle("详情介绍").setMessage(doc.getInfo()).setPositiveButton("确定", null).show();

                    }
                });
                checkbox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // By the time onClick runs, the CheckBox has already toggled, so isChecked
                        // is the new state; ticking an item priced 80 adds 80 to choseSum and 1 to
                        // choseItem.
                        if (checkbox.isChecked()) {
                            choseSum = choseSum + i;
                            setAllFee();
                            choseItem = choseItem + 1;
                            mItem.setText(choseItem + "项");
                            chosedItemId[itemPositon] = "1";
                        } else {
                            choseSum = choseSum - i;
                            setAllFee();
                            choseItem = choseItem - 1;
                            mItem.setText(choseItem + "项");
                            chosedItemId[itemPositon] = "0";
                        }
                    }
                });
                // The area around the checkbox toggles it by hand and keeps the totals in step. It
                // acts only while the hidden status view reads "0", and child rows set it to "1".
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (status.getText().equals("0")) {
                            if (checkbox.isChecked()) {
                                choseSum = choseSum - i;
                                setAllFee();
                                choseItem = choseItem - 1;
                                mItem.setText(choseItem + "项");
                                chosedItemId[itemPositon] = "0";
                                checkbox.setChecked(false);
                            } else {
                                choseSum = choseSum + i;
                                setAllFee();
                                choseItem = choseItem + 1;
                                mItem.setText(choseItem + "项");
                                chosedItemId[itemPositon] = "1";
                                checkbox.setChecked(true);
                            }
                        }
                    }
                });
            } else {
                // The checkbox is made INVISIBLE rather than GONE so it still takes up space, and
                // the name is indented 50 px to mark the row as a child.
                itemFeeTv.setVisibility(View.GONE);
                checkbox.setVisibility(View.INVISIBLE);
                itemNameTv.setText(doc.getName());
                itemNameTv.setPadding(50, 0, 0, 0);
                status.setText("1");
                status.setVisibility(View.GONE);
            }
            // The row keeps its item as its tag.
            convertView.setTag(doc);
            return convertView;
        }

        /**
         * Gets the distance str.
         *
         * @param distance
         *            the distance
         * @return the distance str
         */
        @SuppressWarnings("unused")
        private String getDistanceStr(double distance) {
            if (distance > 500 * 1000) {
                return getString(R.string.distance_very_far);
            } else if (distance < 1000) {
                return getString(R.string.distance_meter, mDecimalFormat.format(distance));
            } else {
                return getString(R.string.distance_kilometer, mDecimalFormat2.format(distance / 1000));
            }
        }
    }
}
