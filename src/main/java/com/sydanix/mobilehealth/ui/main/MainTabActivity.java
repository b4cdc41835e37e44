/*
 * Builds the app's main screen as four tabs. Each tab comes from the same index in three parallel
 * arrays: a fragment class, a title string and an icon. It starts the chat service when the user
 * has an access key, and shows the new-feature screen once after first install. onResume reads the
 * current Intent, which onNewIntent replaces, to pick a tab and optionally launch another activity
 * by class name after a delay. It then removes those extras so a later resume does not repeat the
 * action. Back must be pressed twice within two seconds to finish, and the broadcast receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.sydanix.mobilehealth.ui.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.broadcast.UserLogReceiver;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.service.IMChatService;
import com.sydanix.mobilehealth.ui.health.HealthFragment;
import com.sydanix.mobilehealth.ui.setting.NewFeatureActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.widget.FragmentTabHost;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序主页
 *
 */
public class MainTabActivity extends FragmentActivity {

    private static final Log logger = LogFactory.getLog(MainTabActivity.class);
    /**
     * Static, so every instance shares it; the first back press sets it and a runnable posted for
     * 2000 ms clears it.
     */
    private static boolean isExit = false;

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_INTERVAL = "interval";
    public static final String EXTRA_TAB_TAG = "tab_tag";

    /**
     * 普通消息通知
     */
    public static final String PARAM_MSG_NOTIFICATION = "MSG_NOTIFICATION";

    public static final String SCAN_CODE = "code";

    private LayoutInflater mLayoutInflater;
    private FragmentTabHost mTabHost;
    private UserLogReceiver mUserLogReceiver;
    private UserInfo mUserInfo;
    private Handler handler = new Handler();

    /**
     * getTabItems reads this array and the two below at the same index, so all three must keep the
     * same length and order; a shorter title or icon array throws ArrayIndexOutOfBoundsException.
     */
    private static final Class[] TAB_NAV_CLASSES = {

            FirstPageFragment.class,
            ConversationFragment.class,
            HealthFragment.class,
            MineFragment.class


    };
    private static final int[] TAB_TITLE_RESES = {
            R.string.tab_home,
            R.string.tab_message,
            R.string.tab_health,
            R.string.tab_mine};
    private static final int[] TAB_DRAWABLE_RESES = {
            R.drawable.btn_ic_nav_home,
            R.drawable.btn_ic_nav_msg,
            R.drawable.btn_ic_nav_hly,
            R.drawable.btn_ic_nav_act};

    private LoadingDialog mLoadingDialog;
    private UserInfo mInfo;
    private TextView title;
    private ImageView imageView;

    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mInfo = UserInfo.getUserInfo(this);
        initView();
        logger.debug("MainTabActivity.onCreate");
        bindReceiver();


        // The preference defaults to true, so a fresh install opens NewFeatureActivity once; the
        // flag is written false right after the start, and later launches skip it.
        boolean isFirstInstall = AppPreference.getBoolean("app_first_install", true);
        if (isFirstInstall) {
            Intent intent = new Intent(this, NewFeatureActivity.class);
            startActivity(intent);
            AppPreference.putBoolean("app_first_install", false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back is always consumed by returning true, so the default behaviour never finishes the
        // activity; exit() alone decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            flag = true;
            exit();
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void exit() {
        if (!isExit) {
            isExit = true;
            ToastUtil.toast(MainTabActivity.this, "再按一次退出程序");
            // Example: a press at 0 ms sets the flag and shows the toast, and a second press at
            // 1500 ms finishes. If the second press comes at 2500 ms, the runnable has already
            // reset the flag, so the toast shows again.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);

        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logger.debug("MainTabActivity.onResume" + getIntent());
        // 判断是否普通消息通知
        boolean hasMsgNotify = getIntent().getBooleanExtra(
                PARAM_MSG_NOTIFICATION, false);

        if (hasMsgNotify) {
            logger.debug("hasMsgNotify=" + hasMsgNotify);
            // Tabs are tagged with their localized title in initView, so the message title string
            // selects the conversation tab.
            mTabHost.setCurrentTabByTag(getString(R.string.tab_message));
        }
        // Runs after the notification check, so an explicit tab tag overrides the message tab when
        // both extras are present.
        String tabTag = getIntent().getStringExtra(EXTRA_TAB_TAG);
        if (!TextUtils.isEmpty(tabTag)) {
            mTabHost.setCurrentTabByTag(tabTag);
        }

        final String action = getIntent().getStringExtra(EXTRA_ACTION);
        // Falls back to 1000 ms when the caller gave no interval.
        final int interval = getIntent().getIntExtra(EXTRA_INTERVAL, 1000);
        if (!TextUtils.isEmpty(action)) {
            // The extras are removed before the delayed launch, so a later onResume on the same
            // Intent does not start the target activity again.
            getIntent().removeExtra(EXTRA_ACTION);
            getIntent().removeExtra(EXTRA_INTERVAL);
            getIntent().removeExtra(EXTRA_TAB_TAG);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        Class actionCls = Class.forName(action);
                        // Copies the current Intent when the runnable runs, so its remaining
                        // extras are passed to the target activity, minus the ones removed above.
                        Intent intent = new Intent(getIntent());
                        intent.setClass(MainTabActivity.this, actionCls);
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }, interval);
        } else {
            getIntent().removeExtra(PARAM_MSG_NOTIFICATION);
            getIntent().removeExtra(EXTRA_TAB_TAG);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after onNewIntent, so replacing the Intent here makes it read the new
        // extras instead of the original launch Intent.
        setIntent(intent);
        logger.debug("MainTabActivity.onNewIntent===" + intent);
    }

    @SuppressLint("NewApi")
    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);

        mLoadingDialog = new LoadingDialog(this);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        // Zero means no divider is drawn between the tab indicators.
        mTabHost.getTabWidget().setShowDividers(0);
        for (TabItem item : getTabItems()) {
            TabHost.TabSpec tabSpec;
            tabSpec = mTabHost.newTabSpec(item.getTitle()).setIndicator(getTabItemView(item));
            // Each tab is registered with its fragment class and no arguments; the title string
            // doubles as the tab tag used by setCurrentTabByTag.
            mTabHost.addTab(tabSpec, item.getTabFragment(), null);
        }
        // The chat service only starts when the stored user has a non-empty access key.
        if (!(TextUtils.isEmpty(mInfo.getAccessKey()))) {
            Intent messageService = new Intent(this, IMChatService.class);
            startService(messageService);
        }
    }


    private List<TabItem> getTabItems() {
        List<TabItem> tabs = new ArrayList<TabItem>();

        for (int i = 0; i < TAB_NAV_CLASSES.length; i++) {
            // Example: i = 1 pairs the tab_message title, the btn_ic_nav_msg icon and
            // ConversationFragment.
            TabItem tabItem = new TabItem(getString(TAB_TITLE_RESES[i]), TAB_DRAWABLE_RESES[i], TAB_NAV_CLASSES[i]);
            tabs.add(tabItem);
        }
        return tabs;
    }

    private boolean checkHospitalPublish() {
        return false;
    }

    private View getTabItemView(TabItem item) {
        // Each tab gets its own inflated indicator view, filled with that item's icon and title.
        View view = mLayoutInflater.inflate(R.layout.item_tab, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
        imageView.setImageResource(item.getIconDrawable());

        TextView textView = (TextView) view.findViewById(R.id.textview);
        textView.setText(item.getTitle());
        return view;
    }


    /**
     * 更新日志
     */

    public void updateLog() {
        logger.debug("updateLog...");
    }

    /**
     * 绑定广播接收器
     */

    private void bindReceiver() {
        mUserLogReceiver = new UserLogReceiver(this);
        IntentFilter userLogReceiverFilter = new IntentFilter();
        // Only broadcasts with this exact action string reach the receiver, which is given this
        // activity.
        userLogReceiverFilter.addAction("A.BROADCAST.DATA.USER.LOG");
        registerReceiver(mUserLogReceiver, userLogReceiverFilter);
    }

    /**
     * 解绑广播接收器
     */

    private void unBindReceiver() {
        // Must follow the registration made in bindReceiver during onCreate; onDestroy is the only
        // caller.
        unregisterReceiver(mUserLogReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unBindReceiver();
    }

    public String getCode() {
        try {
            // Rereads the "code" extra on every call and overwrites the field. A value stored by
            // setCode is therefore replaced, and becomes null when the Intent has no such extra.
            code = getIntent().getStringExtra("code");
        } catch (Exception e) {
        }
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Holds one tab's title, icon resource and fragment class. initView uses the title both as the
     * tab's tag and as its visible label.
     */
    private class TabItem {
        private String title;
        private int iconDrawable;
        private Class tabFragment;

        public TabItem(String title, int iconDrawable, Class tabFragment) {
            super();
            this.title = title;
            this.iconDrawable = iconDrawable;
            this.tabFragment = tabFragment;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Class getTabFragment() {
            return tabFragment;
        }

        public void setTabFragment(Class tabFragment) {
            this.tabFragment = tabFragment;
        }

        public int getIconDrawable() {
            return iconDrawable;
        }

        public void setIconDrawable(int iconDrawable) {
            this.iconDrawable = iconDrawable;
        }

    }


}
