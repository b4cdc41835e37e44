/*
 * Shows a doctor team's services for signing up, lets the logged-in user tick services, choose
 * self or a relative, a term of one to three years and a service address, then pays and posts the
 * sign request. onRefresh fetches the service rows, JsonResponseListener flattens them into
 * parent-then-child order for the adapter, and the row checkboxes add to or subtract from
 * choseSum. setAllFee turns choseSum, year and people into sum, which both the payment dialog and
 * the request read. confirmDialog only opens once a service list has loaded and an address has
 * come back. The sign request is sent only after the pay password screen returns RESULT_OK.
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
import com.sydanix.mobilehealth.ui.user.wallet.UserWalletActivity;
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
 * 签约详情界面
 *
 */
@SuppressWarnings("deprecation")
public class SignUpOnlineTypeActivity extends LoggedActivity implements XListView.IXListViewListener {

    /**
     * Key under which the pay password screen returns its result; onActivityResult reads it for
     * the CHECK_PAY_PSW request.
     */
    public static final String PAY_PSW = "payPassword";
    /**
     * Key for the Doctor extra read in onLoggedCreate; initView and onRefresh dereference that
     * Doctor, so a caller must always supply it.
     */
    public static final String PARAM_EXTRA_DOCTOR_SIGN_UP = "doctorSignUp";
    /**
     * Keys for the relative's name, opId and code returned by SelectRelativeActivity; the opId key
     * is also sent to that screen when editing members.
     */
    public static final String PARAM_EXTRA_SELECT_FAMILY = "selectFamily";
    public static final String PARAM_EXTRA_OPID_FAMILY = "familyOpId";
    public static final String PARAM_EXTRA_CODE_FAMILY = "familyCode";
    public static final String PARAM_EXTRA_SERVICE_ADDRESS = "ServiceAddress"; // 服务地址参数
    /**
     * The three relative fields stay null while signing for oneself; the "myself" row clears them,
     * so the sign request then carries nulls for them.
     */
    private String mFamilyName;
    private String mFamilyOpid;
    private String mFamilyCode;
    private String mPayPassword;

    private static final int REQUEST_CODE_SW
            = 1; // 切换城市***********************************************************************************************************************************

    private Doctor mDoctor;
    private String departmentName;
    private UserInfo mInfo;
    private Location mLocation;
    private TextView signObjectTV;
    private TextView Sumtv;
    private TextView mYear;
    private TextView mPeople;
    private TextView mItem;
    private TextView mSelectFamily;
    private TextView mAllsumTv;
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private XListView mXListView;
    private LoadingView mLoadingView;
    private TextView confirm;
    private View mMyself;
    private View mMyFamily;
    private View mSignYear;
    private ImageView mOneYear;
    private ImageView mTwoYear;
    private ImageView mThreeYear;
    private ImageView mMyselfIV;
    private ImageView mMyFamilyIV;
    private LinearLayout oneYearLL;
    private LinearLayout twoYearLL;
    private LinearLayout threeYearLL;
    /**
     * Set to 0 until the address screen returns a result, then to 1; confirmDialog refuses to open
     * the payment dialog while it is 0.
     */
    private int mIsAddress = 0;
    private String mIsChecked;
    private int mItemSum;

    private RelativeLayout mAddressRL; // 点击地址RelativeLayout
    private TextView mAddressTV; // 显示地址
    /**
     * Kept so that reopening the address screen hands the current address back to it.
     */
    private SignServiceAddress mSignServiceAddress;// 服务地址对象
    private static final int REQUEST_CODE_ADDRESS_INFO = 0;// 请求服务地址的requestCode

    /**
     * Sent as customerCategory in the sign request: 0 after the "myself" row is chosen, 1 once a
     * relative with a non-empty opId is returned.
     */
    private int customerCategory = 0;
    /**
     * Becomes 1 when a refresh reports total > 0; while it is 0, confirmDialog only shows a toast
     * saying the team has no services yet.
     */
    private int serveseItem = 0;
    private MedicalOrgPaginationAdapter mMedicalOrgPaginationAdapter;

    private LoadingDialog mLoadingDialog;

    /**
     * Running total of the prices of the ticked child services, changed only by the two row click
     * handlers in the adapter.
     */
    int choseSum = 0;// 选择的总费用*************************************************************
    int status = 0;
    int choseItem = 0;// 选择的支付项*************************************************************
    /**
     * Recomputed by setAllFee as choseSum × year × people; the dialog shows it and the request
     * sends it multiplied by 100.
     */
    int sum = 0;// 支付的总费用*************************************************************
    int year = 1;// 支付的年数*************************************************************
    int people = 1;// 支付的人数*************************************************************

    /**
     * Flattened service list, with each parent followed by its children, built in onSuccess and
     * copied into the adapter, so its indices match the list positions.
     */
    private List<DoctorService> doctors = new ArrayList<DoctorService>();

    private static final int REQUEST_CODE_SELECT_INFO = 1;
    /**
     * Request code for the pay password screen; the sign request is posted only after a RESULT_OK
     * for it.
     */
    private static final int CHECK_PAY_PSW = 2;// 检查支付密码*************************************************************
    /**
     * Three parallel arrays indexed by list position: the service opId, its parentId, and "1"/"0"
     * for ticked or unticked. They are filled only when the list has at most 20 rows.
     */
    private String[] chosedItem = new String[20];// 服务Id*************************************************************
    private String[] chosedItemParent = new String[20];// 服务父Id*************************************************************
    private String[] chosedItemId = new String[20];// 服务是否选中（"1"选中，"0"未选中）
    private DecimalFormat mDecimalFormat = new DecimalFormat("0");
    private DecimalFormat mDecimalFormat2 = new DecimalFormat("0.00");

    @Override
    protected void onLoggedCreate(Bundle savedInstanceState) {
        // The doctor extra is read before initView, which shows the doctor's name and then calls
        // onRefresh with the doctor's ids.
        setContentView(R.layout.activity_sign_up);
        setTitle(R.string.action_choose_sign_doctor);

        mDoctor = (Doctor) getIntent().getSerializableExtra(PARAM_EXTRA_DOCTOR_SIGN_UP);

        initView();
    }

    private void initView() {
        mLoadingDialog = new LoadingDialog(this);

        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_contact)
                .showImageOnFail(R.mipmap.ic_contact).cacheOnDisk(true)
                .displayer(new CircleDisplayer()).build();

        // The cached user info is loaded here; confirmDialog loads it again so that the balance it
        // shows is current.
        mInfo = UserInfo.getUserInfo(SignUpOnlineTypeActivity.this);
        mLocation = Location.getLocation(SignUpOnlineTypeActivity.this);

        Sumtv = (TextView) findViewById(R.id.sum);
        mSelectFamily = (TextView) findViewById(R.id.select_family);
        mPeople = (TextView) findViewById(R.id.people);
        mItem = (TextView) findViewById(R.id.item);
        mYear = (TextView) findViewById(R.id.year);
        mAllsumTv = (TextView) findViewById(R.id.allsumTv);
        mXListView = (XListView) findViewById(android.R.id.list);
        mLoadingView = (LoadingView) findViewById(android.R.id.empty);
        confirm = (TextView) findViewById(R.id.comfirm);
        // Lets the list sit inside an outer scrolling layout; setListViewHeightBasedOnChildren
        // later expands it so that every row is visible without the list scrolling itself.
        ListViewStopSlide();
        // While the adapter is empty the LoadingView stands in for the list; its load-fail click
        // below retries through onRefresh.
        mXListView.setEmptyView(mLoadingView);

        signObjectTV = (TextView) findViewById(R.id.sign_object_tv);
        signObjectTV.setText(mDoctor.getName());

        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {

            @Override
            public void onClick() {
                SignUpOnlineTypeActivity.this.onRefresh();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog(SignUpOnlineTypeActivity.this);

            }
        });

        mMedicalOrgPaginationAdapter = new MedicalOrgPaginationAdapter(SignUpOnlineTypeActivity.this);
        mXListView.setXListViewListener(this);
        // Pull-up loading starts on and pull-to-refresh is off; onSuccess switches pull-up loading
        // on or off by comparing total with the page size.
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

        // Switches the sign target back to the user and drops any chosen relative, so that a later
        // request does not send the old relative's data.
        mMyself.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                customerCategory = 0;
                mMyselfIV.setBackgroundResource(R.mipmap.ic_radio_selected);
                mMyFamilyIV.setBackgroundResource(R.mipmap.ic_radio_normal);
                mFamilyName = null;
                mFamilyOpid = null;
                mFamilyCode = null;
                mSelectFamily.setText("编辑成员");
            }
        });

        // Only opens the selector; the radio switches to "family" in onActivityResult, and only
        // when a non-empty opId comes back.
        mMyFamily.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpOnlineTypeActivity.this, SelectRelativeActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SELECT_INFO);
            }
        });
        // Tapping the three-year icon itself behaves like tapping its row below: year is set
        // first, so setAllFee uses the new term before the radios and label update.
        mThreeYear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                year = 3;
                setAllFee();
                mOneYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mTwoYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mThreeYear.setBackgroundResource(R.mipmap.ic_radio_selected);
                mYear.setText(year + "年");

            }
        });

        // Each year row sets year and then calls setAllFee, so the total follows at once; for
        // example choseSum 120 with year 3 gives sum 360.
        oneYearLL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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
            public void onClick(View v) {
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
            public void onClick(View v) {
                year = 3;
                setAllFee();
                mOneYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mTwoYear.setBackgroundResource(R.mipmap.ic_radio_normal);
                mThreeYear.setBackgroundResource(R.mipmap.ic_radio_selected);
                mYear.setText(year + "年");
            }
        });

        // Passes the current relative opId to the selector under PARAM_EXTRA_OPID_FAMILY; the
        // result arrives under REQUEST_CODE_SELECT_INFO, the same as the "my family" row.
        mSelectFamily.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpOnlineTypeActivity.this, SelectRelativeActivity.class);
                intent.putExtra(PARAM_EXTRA_OPID_FAMILY, mFamilyOpid);
                startActivityForResult(intent, REQUEST_CODE_SELECT_INFO);

            }
        });

        // 选择服务地址
        mAddressRL = (RelativeLayout) findViewById(R.id.rl_service_address);
        // Passes the previously chosen address as an extra when there is one; the returned address
        // is read in onActivityResult under REQUEST_CODE_ADDRESS_INFO.
        mAddressRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), SignServiceAddressActivity.class);
                if (mSignServiceAddress != null) {
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable(PARAM_EXTRA_SERVICE_ADDRESS, mSignServiceAddress);
                    intent.putExtras(mBundle);
                }
                startActivityForResult(intent, REQUEST_CODE_ADDRESS_INFO);
            }
        });
        mAddressTV = (TextView) findViewById(R.id.tv_service_address);

        // Called last, after the adapter, listeners and views exist, because the response listener
        // fills the adapter and resizes the list.
        onRefresh();

    }

    // 设置ListView在ScrollView中不能滚动
    private void ListViewStopSlide() {
        // Returning true for ACTION_MOVE consumes drag events so the list does not scroll on its
        // own; every other action returns false, so taps still reach the rows.
        mXListView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean disallowIntercept = true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        disallowIntercept = true;
                        break;
                    default:
                        disallowIntercept = false;
                        break;
                }
                return disallowIntercept;
            }
        });
    }

    /**
     * The product of three fields, so every handler that changes one of them calls this
     * afterwards; for example choseSum 50, year 2, people 1 gives 100.
     */
    private void setAllFee() {
        sum = choseSum * year * people;
        Sumtv.setText(sum + "");
    }

    /**
     * Checks run in order: first that services have loaded (serveseItem), then that an address has
     * been picked (mIsAddress); only then is the bottom payment sheet built.
     */
    private void confirmDialog(Context context) {

        mInfo = UserInfo.getUserInfo(SignUpOnlineTypeActivity.this);

        if (serveseItem == 0) {
            ToastUtil.toast(this, "该团队尚未添加服务，暂时无法签约");

        } else if (mIsAddress == 0) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("请输入签约地址").setPositiveButton("确定", null).show();
        } else {
            // 对话框
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            // show() comes before setContentView, because an AlertDialog installs its own layout
            // when it is first shown and would replace content set earlier.
            dlg.show();
            Window window = dlg.getWindow();
            WindowManager wm = getWindowManager();

            window.setContentView(R.layout.activity_sign_doctor_confirm);

            Display display = wm.getDefaultDisplay(); // 为获取屏幕宽
            // The sheet spans the full display width with a fixed height of 800 pixels, and is
            // anchored to the bottom with the given window animation.
            int height = 800;
            int width = display.getWidth();

            window.setLayout(width, height); // 设置对话框宽高

            window.setGravity(Gravity.BOTTOM); // 此处可以设置对话框显示的位置

            window.setWindowAnimations(R.style.mystyle);

            TextView orderMoney = (TextView) window.findViewById(R.id.orderMoney);
            TextView leftMoney = (TextView) window.findViewById(R.id.leftMoney);
            ImageView cancel = (ImageView) window.findViewById(R.id.imageCancel);
            TextView orderConfirm = (TextView) window.findViewById(R.id.orderConfirm);
            View mywallet = window.findViewById(R.id.mywallet);

            // The balance is kept in units 100 times smaller than sum, as the check below shows;
            // integer division drops the remainder, so 12345 is shown as 123.
            leftMoney.setText(mInfo.getAmount() / 100L + "");
            orderMoney.setText(sum + "");

            mywallet.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SignUpOnlineTypeActivity.this, UserWalletActivity.class);
                    Bundle mBundle = new Bundle();
                    startActivity(intent);
                }
            });

            // Confirming opens the pay password screen for a result; the actual sign request is
            // built in onActivityResult once CHECK_PAY_PSW returns RESULT_OK.
            orderConfirm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (enoughMoney()) {
                        Intent intent = new Intent(SignUpOnlineTypeActivity.this, PayPwdConfirmActivity.class);
                        startActivityForResult(intent, CHECK_PAY_PSW);
                    }
                }
            });

            // Compares in the balance's units; for example sum 240 becomes 24000, and a balance of
            // 20000 disables the button and relabels it.
            if (sum * 100 > mInfo.getAmount()) {
                orderConfirm.setText("余额不足");

                orderConfirm.setEnabled(false);

            }
            // 取消
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dlg.cancel();
                }
            });

            dlg.show();
        }
    }

    /**
     * Restarts paging at 0 and posts the first page for this doctor, team and category; the
     * listener's cookie of true marks the response as a refresh rather than an append.
     */
    @Override
    public void onRefresh() {

        logger.debug("onRefresh...");
        Map<String, Object> params = new HashMap<String, Object>();
        mStart = 0; // 从0开始
        params.put("start", "" + mStart);
        params.put("limit", "" + mLimit); // 默认
        params.put("doctorId", mDoctor.getDoctorId());
        params.put("teamId", mDoctor.getTeamId());
        params.put("category", mDoctor.getCategory());

        // The cookie is read back in onSuccess as the isRefresh flag, which decides between
        // rebuilding the list and appending to it.
        JsonResponseListener mResponseListener = new JsonResponseListener(true);
        JsonObjectPostRequest mPostRequest = new JsonObjectPostRequest(AppConfig.NetWork.URI_DOCTOR_SERVICE, params,
                mResponseListener);
        Netroid.addRequest(mPostRequest);
    }

    @Override
    public void onLoadMore() {

    }

    private boolean enoughMoney() {
        boolean enough = true;

        return enough;
    }

    /**
     * Collects the opIds of rows whose flag is "1" into a working array in list order, appends
     * parent ids, and returns the non-null entries as a compact array.
     */
    private String[] getService() {
        DoctorService service = new DoctorService();
        int j = 20;
        String[] chosedService = new String[j];
        String[] chosedParentService = new String[j];
        int k = 0;

        int i;
        for (i = 0; i < 20; i++) {

            // Entries stay null until a row is first tapped, hence the null check; only "1" counts
            // as selected.
            if (chosedItemId[i] != null && chosedItemId[i].equals("1")) {
                chosedService[k] = chosedItem[i];
                chosedParentService[k] = chosedItemParent[i];
                k++;
            }
        }

        for (int l = 0; l < k; l++) {
            if (chosedParentService[l] != null) {// 把不为null的父Id找出来
                if (chosedParentService[l].equals(chosedService[k - 1])) {
                    System.out.println("******");
                } else {
                    chosedService[k] = chosedParentService[l];
                    k++;
                }
            }
        }

        // The working array is filled from index 0 without gaps, so counting its non-null entries
        // gives the length of the prefix copied out below.
        int m = 0;
        for (i = 0; i < 20; i++) {

            if (chosedService[i] != null) {
                m++;
            }
        }

        String[] returnChosedService = new String[m];

        for (i = 0; i < returnChosedService.length; i++) {
            returnChosedService[i] = chosedService[i];

        }

        return returnChosedService;

    }

    /**
     * Joins the ids with a comma after each one, so {"a","b"} gives "a,b," and an empty array
     * gives "".
     */
    private static String createServiceTeam(String[] dis) {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < dis.length; i++)
            stringbuffer.append(dis[i] + ",");
        String param = stringbuffer.toString();
        return param;
    }

    /**
     * Each request code is handled on its own; only RESULT_OK results are used, and every branch
     * reads from the returned Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 选择地址
        if (requestCode == REQUEST_CODE_ADDRESS_INFO && resultCode == RESULT_OK) {
            mSignServiceAddress = (SignServiceAddress) data.getSerializableExtra(
                    PARAM_EXTRA_SERVICE_ADDRESS);
            mAddressTV.setText(mSignServiceAddress.getResAddress());
            // Marks the address as chosen, which unlocks confirmDialog; the text shown here is
            // also what the sign request sends as the address.
            mIsAddress = 1;
        }

        if (REQUEST_CODE_SELECT_INFO == requestCode && resultCode == RESULT_OK) {
            mFamilyName = data.getStringExtra(PARAM_EXTRA_SELECT_FAMILY);
            mFamilyOpid = data.getStringExtra(PARAM_EXTRA_OPID_FAMILY);
            mFamilyCode = data.getStringExtra(PARAM_EXTRA_CODE_FAMILY);

            // An empty or missing opId leaves the current choice unchanged; otherwise commas in
            // the returned names become spaces for display, so "A,B" is shown as "A B".
            if (!TextUtils.isEmpty(mFamilyOpid)) {
                mSelectFamily.setText(mFamilyName.replaceAll(",", " "));
                customerCategory = 1;
                mMyFamilyIV.setBackgroundResource(R.mipmap.ic_radio_selected);
                mMyselfIV.setBackgroundResource(R.mipmap.ic_radio_normal);

            }
        }

        if (CHECK_PAY_PSW == requestCode && resultCode == RESULT_OK) {
            mPayPassword = data.getStringExtra(PAY_PSW);

            // Everything is taken from the current screen state: year, the sum scaled by 100 (240
            // becomes "24000"), the relative fields, the address text, and the ticked ids joined
            // by createServiceTeam.
            Map<String, Object> Payparams = new HashMap<String, Object>();
            Payparams.put("doctorId", mDoctor.getDoctorId());
            Payparams.put("orgId", mDoctor.getOrgId());
            Payparams.put("accessKey", mInfo.getAccessKey());
            Payparams.put("teamId", mDoctor.getTeamId());
            Payparams.put("signYear", year);
            Payparams.put("sum", sum * 100 + "");
            Payparams.put("signRelativeName", mFamilyName);
            Payparams.put("signRelativeOpid", mFamilyOpid);
            Payparams.put("signRelativeCode", mFamilyCode);
            Payparams.put("category", mDoctor.getCategory());
            Payparams.put("customerCategory", customerCategory);
            Payparams.put("address", mAddressTV.getText());
            Payparams.put("chosedItemId", createServiceTeam(getService()));

            // On success the listener opens the success screen and finishes this one, so the user
            // cannot sign a second time from here.
            ConfirmResponseListener mConfirmResponseListener = new ConfirmResponseListener();
            JsonObjectPostRequest mPostRequest = new JsonObjectPostRequest(
                    AppConfig.NetWork.URI_DOCTOR_SERVICE_SIGN, Payparams, mConfirmResponseListener);
            Netroid.addRequest(mPostRequest);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The cookie passed in carries the refresh flag; a null cookie is treated as an append.
     */
    private class JsonResponseListener extends BasicResponseListener<JSONObject> {

        public JsonResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
            // The blocking dialog appears only when rows are already shown; on the first load the
            // empty LoadingView plays that role.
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

            boolean isRefresh = false;
            if (getCookie() == null) {
                isRefresh = false;
            } else {
                isRefresh = (Boolean) getCookie();
            }
            try {
                int total = response.getInt("total");
                // Any positive total marks the team as having services, which confirmDialog checks
                // before opening the payment sheet.
                if (total > 0) {
                    serveseItem = 1;
                    if (isRefresh) {
                        // If the whole result fits in one page, pull-up loading is turned off;
                        // otherwise it stays on.
                        if (total <= DEFAULT_LIMIT) {
                            mXListView.setPullLoadEnable(false);
                        } else {
                            mXListView.setPullLoadEnable(true);
                        }
                        JSONArray jsonArray = response.getJSONArray("rows");
                        mStart = jsonArray.length();
                        mItemSum = mStart;
                        // Builds parent-then-children order: for each row with an empty parentId,
                        // that row is added and then every row whose parentId equals its opId.
                        // Rows P(opId p), C1(parent p), Q(opId q), C2(parent p) give P, C1, C2, Q.
                        // Child rows get no code.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            DoctorService service = new DoctorService();
                            // Each getString or getInt throws JSONException when a field is
                            // missing; the catch below then puts the LoadingView into state 2.
                            if (jsonObject.getString("parentId").equals("")) {
                                service.setName(jsonObject.getString("name"));
                                service.setPrice(jsonObject.getInt("price"));
                                service.setOpId(jsonObject.getString("opId"));
                                service.setCode(jsonObject.getString("code"));
                                service.setParentId(jsonObject.getString("parentId"));
                                doctors.add(service);

                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jsonsubObject = (JSONObject) jsonArray.get(j);
                                    DoctorService subService = new DoctorService();
                                    if (jsonObject.getString("opId").equals(jsonsubObject.getString("parentId"))) {
                                        subService.setName(jsonsubObject.getString("name"));
                                        subService.setPrice(jsonsubObject.getInt("price"));
                                        subService.setOpId(jsonsubObject.getString("opId"));
                                        subService.setParentId(jsonsubObject.getString("parentId"));
                                        doctors.add(subService);
                                    }
                                }
                            }
                        }

                        // The opIds and parentIds are copied into the fixed arrays only when every
                        // row fits in their 20 slots; the selection flags use the same positions.
                        if (chosedItem.length >= doctors.size()) {
                            for (int i = 0; i < doctors.size(); i++) {
                                chosedItem[i] = doctors.get(i).getOpId();
                                chosedItemParent[i] = doctors.get(i).getParentId();
                            }
                        }

                        logger.debug("===" + doctors.size());
                        // 重置列表
                        mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
                        mMedicalOrgPaginationAdapter.getItems().clear();
                        mMedicalOrgPaginationAdapter.getItems().addAll(doctors);
                        mMedicalOrgPaginationAdapter.notifyDataSetChanged();
                    } else {
                        JSONArray jsonArray = response.getJSONArray("rows");
                        // On an append, mStart advances by the size of the returned page, and
                        // pull-up loading stops once it reaches total.
                        mStart += jsonArray.length();
                        if (mStart >= total) {
                            mXListView.setPullLoadEnable(false);
                        }
                        List<DoctorService> doctors = new ArrayList<DoctorService>();
                        for (int i = 0; i < 2; i++) {
                            DoctorService service = new DoctorService();
                            service.setName(mDoctor.getName());
                            service.setPrice(250);
                            doctors.add(service);
                        }

                        logger.debug("===" + doctors.size());
                        mMedicalOrgPaginationAdapter.notifyDataSetInvalidated();
                        mMedicalOrgPaginationAdapter.getItems().addAll(doctors);
                        mMedicalOrgPaginationAdapter.notifyDataSetChanged();
                    }

                } else {
                    // When a refresh reports no rows, the old rows are cleared so that the empty
                    // LoadingView shows, and it is set to state 1.
                    if (isRefresh) {
                        // 清除已有的列表项，并通知刷新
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
            // Runs after every successful response, so the list's fixed height always matches its
            // current rows inside the outer scroll.
            setListViewHeightBasedOnChildren(mXListView);

        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SignUpOnlineTypeActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SignUpOnlineTypeActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SignUpOnlineTypeActivity.this, R.string.warn_request_fail);
            }

            mLoadingView.setLoadingState(2);
        }
    }

    /**
     * Has no cookie and no loading dialog; any success response, whatever its content, counts as a
     * completed sign-up.
     */
    private class ConfirmResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onSuccess(JSONObject response) {
            Intent intent = new Intent(SignUpOnlineTypeActivity.this, SignUpSuccess.class);
            startActivity(intent);
            SignUpOnlineTypeActivity.this.finish();

        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SignUpOnlineTypeActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SignUpOnlineTypeActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SignUpOnlineTypeActivity.this, R.string.warn_request_fail);
            }
        }
    }

    private class MedicalOrgPaginationAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private List<DoctorService> mItems;

        public MedicalOrgPaginationAdapter(Context context) {
            this(context, new ArrayList<DoctorService>());
        }

        public MedicalOrgPaginationAdapter(Context context, List<DoctorService> items) {
            mLayoutInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Lazily creates the list, so callers can clear or add to it without a null check.
         */
        public List<DoctorService> getItems() {
            if (mItems == null) {
                mItems = new ArrayList<DoctorService>();
            }
            return mItems;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public DoctorService getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_sign_service, parent, false);
            }

            DoctorService doc = mItems.get(position);

            TextView itemNameTv = (TextView) convertView.findViewById(R.id.item_tv);
            TextView itemFeeTv = (TextView) convertView.findViewById(R.id.fee_tv);
            final View equal_check_box = convertView.findViewById(R.id.equal_check_box);
            final TextView status = (TextView) convertView.findViewById(R.id.status);
            final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.check_box);

            // Rows with code "1" or "2" skip all setup and keep whatever the inflated or recycled
            // view shows. Children built in onSuccess get no code, so a null code is treated as
            // neither value.
            if ("1".equals(doc.getCode()) || "2".equals(doc.getCode()))
                ;
            else {
                // A parent row shows only its indented name, with no price or checkbox; its status
                // text "1" means a tap on the row area does nothing.
                if (doc.getParentId().equals("")) {
                    itemFeeTv.setVisibility(View.GONE);
                    checkbox.setVisibility(View.GONE);
                    itemNameTv.setText(doc.getName());
                    itemNameTv.setPadding(30, 0, 0, 0);
                    status.setText("1");
                    status.setVisibility(View.GONE);

                } else {
                    itemNameTv.setText(doc.getName());
                    // For child rows the price goes through a string resource, and the price and
                    // position are copied into finals for the two click handlers below.
                    itemFeeTv.setText(getString(R.string.sign_serivce_price_unit, doc.getPrice()));
                    status.setVisibility(View.GONE);
                    final int i = doc.getPrice();
                    final int itemPositon = position;
                    // A CheckBox toggles before its click listener runs, so isChecked already
                    // gives the new state. Ticking rows priced 50 and 70 makes choseSum 120, the
                    // count "2项", and sets both flags to "1".
                    checkbox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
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

                    // Tapping the row area toggles the checkbox by hand and applies the same
                    // bookkeeping. setChecked does not fire the OnClickListener, so the price is
                    // counted only once; nothing happens unless the status text reads "0".
                    equal_check_box.setOnClickListener(new View.OnClickListener() {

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

                            } else
                                ;

                        }
                    });

                }
            }

            // Each row view carries its DoctorService as its tag.
            convertView.setTag(doc);
            return convertView;
        }

        private String getDistanceStr(double distance) {
            String distanceStr = null;
            if (distance > 500 * 1000) {
                distanceStr = getString(R.string.distance_very_far);
            } else if (distance < 1000) {
                distanceStr = getString(R.string.distance_meter, mDecimalFormat.format(distance));
            } else {
                distanceStr = getString(R.string.distance_kilometer,
                        mDecimalFormat2.format(distance / 1000));
            }
            return distanceStr;
        }
    }

    /**
     * Measures every row with an unspecified spec, sums the heights and adds one divider between
     * each pair of rows; three rows of 100 px with a 2 px divider give 304.
     */
    public void setListViewHeightBasedOnChildren(XListView myListView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = myListView.getAdapter();

        if (listAdapter != null) {
            int totalHeight = 0;
            for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()
                // 返回数据项的数目
                View listItem = listAdapter.getView(i, null, myListView);
                listItem.measure(0, 0); // 计算子项View 的宽高
                totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
            }

            ViewGroup.LayoutParams params = myListView.getLayoutParams();
            params.height = totalHeight
                    + (myListView.getDividerHeight() * (listAdapter.getCount() - 1)); // listAdapter.getCount()
            // 返回数据项的数目
            myListView.setLayoutParams(params);
        }
    }

    /**
     * Page tracking for analytics: onPageStart here and onPageEnd in onPause use the same page
     * name, so each visit is recorded as one start and end pair.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SignUpActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SignUpActivity");
    }
}
