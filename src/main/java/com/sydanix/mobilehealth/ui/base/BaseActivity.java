/*
 * Base screen for layouts that include a shared header view (base_header), with a title, a left
 * text or back icon, and right image or text buttons. The back button is wired once, in onStart,
 * from whatever layout is present then. reInitHeader redoes that after the content has been
 * replaced. It also holds paging request defaults and the analytics session hooks.
 */
package com.sydanix.mobilehealth.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * 基础Activity，实现基础的返回按钮，返回点击的Listener。
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Built with getClass(), so each subclass logs under its own class name.
     */
    public Log logger = LogFactory.getLog(getClass());

    protected static final String ACCESS_KEY = "accessKey";

    /**
     * Paging parameter names for list requests. The defaults fetch the first 20 rows, starting at
     * offset 0.
     */
    protected static final String PARAM_LIMIT = "limit";
    protected static final String PARAM_START = "start";

    protected static final int DEFAULT_LIMIT = 20;
    protected static final int DEFAULT_START = 0;

    /**
     * Guard that keeps initHeader from wiring the back button more than once for the same layout.
     */
    private boolean mInitHeader = false;

    /**
     * Current paging window, which subclasses change as they page through results.
     */
    protected int mLimit = DEFAULT_LIMIT;
    protected int mStart = DEFAULT_START;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Replaces Activity.setTitle without calling super, so only the header text changes. It does
     * nothing when the current layout has no base_header.
     */
    public void setTitle(CharSequence title) {
        View header = findViewById(R.id.base_header);
        if (header != null) {
            TextView titleTV = (TextView) header.findViewById(R.id.header_title_tv);
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(title);
        }
    }

    public void setLeftTitle(CharSequence title) {
        View header = findViewById(R.id.base_header);
        if (header != null) {
            TextView titleLeftTV = (TextView) header.findViewById(R.id.header_title_left_tv);
            titleLeftTV.setVisibility(View.VISIBLE);
            titleLeftTV.setText(title);
        }
    }

    /**
     * Changes only the image. Whether the button is visible is still decided in initHeader.
     */
    public void setLeftIcon(int drawable) {
        View header = findViewById(R.id.base_header);
        if (header != null) {
            ImageButton btn = (ImageButton) header.findViewById(R.id.header_left_ib);
            btn.setImageResource(drawable);
        }
    }

    @Override
    public void setTitle(int titleId) {
        View header = findViewById(R.id.base_header);
        if (header != null) {
            TextView titleTv = (TextView) header.findViewById(R.id.header_title_tv);
            titleTv.setVisibility(View.VISIBLE);
            titleTv.setText(getString(titleId));
        }
    }

    /**
     * Override and return false to keep the back button hidden.
     */
    protected boolean onBackable() {
        return true;
    }

    public interface OnBackClickListener {
        void onClick(View view);
    }

    /**
     * When no listener is set, pressing the back button finishes the activity.
     */
    private OnBackClickListener mOnBackClickListener;

    public void setOnBackClickListener(OnBackClickListener onBackClickListener) {
        mOnBackClickListener = onBackClickListener;
    }

    /**
     * Call this after setContentView has swapped in a new header. Otherwise the new back button
     * stays hidden and unwired, because the flag is already set.
     */
    public void reInitHeader() {
        mInitHeader = false;
        initHeader();
    }

    @Override
    protected void onStart() {
        // Runs before super.onStart, using whatever content the subclass set in onCreate.
        initHeader();
        super.onStart();
    }

    private void initHeader() {
        if (!mInitHeader) {
            View header = findViewById(R.id.base_header);
            if (header != null && onBackable()) {
                ImageButton backImageButton = (ImageButton) header
                        .findViewById(R.id.header_left_ib);
                backImageButton.setVisibility(View.VISIBLE);
                backImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnBackClickListener != null) {
                            mOnBackClickListener.onClick(v);
                        } else {
                            finish();
                        }
                    }
                });
            }
            // Set even when no header was found. A layout loaded later therefore needs
            // reInitHeader to get its back button.
            mInitHeader = true;
        }
    }

    /**
     * Unlike the title setters, this assumes the current layout contains base_header.
     */
    protected void setOnHeaderRightClickListener(int resId, View.OnClickListener listener) {
        View header = findViewById(R.id.base_header);
        ImageButton rightIb = (ImageButton) header.findViewById(R.id.header_right_ib);
        rightIb.setVisibility(View.VISIBLE);
        rightIb.setImageResource(resId);
        rightIb.setOnClickListener(listener);
    }

    /**
     * res is a string resource id, shown as the text of the right button.
     */
    protected void setOnHeaderRightTextClickListener(int res, View.OnClickListener listener) {
        View header = findViewById(R.id.base_header);
        Button rightIb = (Button) header.findViewById(R.id.header_right_btn);
        rightIb.setVisibility(View.VISIBLE);
        rightIb.setText(res);
        rightIb.setOnClickListener(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
