/*
 * Shows a department's name, phone, address and HTML introduction, taken from a serialized
 * Department extra, beneath a header image that scrolls with a parallax effect. Without the extra,
 * the activity finishes at once and never inflates its layout. The action bar's home button acts
 * as back, and Umeng analytics tracks both the session and the page in onResume and onPause.
 */
package com.sydanix.mobilehealth.ui.service.doctor;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.Department;
import com.sydanix.mobilehealth.widget.parallax.ParallaxScrollView;
import com.umeng.analytics.MobclickAgent;

public class DepartmentInfoActivity extends ActionBarActivity {
    public static final String EXTRA_DEPARTMENT = "department";

    private Department mDepartment;
    private ParallaxScrollView mParallaxScrollView;
    private ImageView mTopBgIv;
    private TextView mInfoTv;
    private TextView mDeptPhoneTv;
    private TextView mAddressTv;
    private TextView mDeptmentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_department_info);

        mDepartment = (Department) getIntent().getSerializableExtra(EXTRA_DEPARTMENT);
        if (mDepartment == null) {
            // initViews is skipped here, so mDepartment is never dereferenced while null.
            finish();
        } else {
            setContentView(R.layout.department_info);
            initViews();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity and reports the item as handled. Every other item
        // goes to the superclass.
        boolean b;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    private void initViews() {
        // The home button is enabled and shows the up arrow, while the app icon is hidden. Its
        // clicks arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        mInfoTv = (TextView) findViewById(R.id.info_tv);
        // Lets the info TextView scroll long text inside its own bounds.
        mInfoTv.setMovementMethod(ScrollingMovementMethod.getInstance());

        mParallaxScrollView = (ParallaxScrollView) findViewById(R.id.parallax_scroll_view);
        mTopBgIv = (ImageView) findViewById(R.id.top_bg_iv);
        // The scroll view is given the header image that it moves in the parallax effect.
        mParallaxScrollView.setImageViewToParallax(mTopBgIv);

        mDeptmentTv = (TextView) findViewById(R.id.dept_tv);
        mDeptPhoneTv = (TextView) findViewById(R.id.dept_phone_tv);
        mAddressTv = (TextView) findViewById(R.id.address_tv);

        mDeptmentTv.setText(mDepartment.getName());
        mDeptPhoneTv.setText(mDepartment.getPhone());
        mAddressTv.setText(mDepartment.getAddress());
        // Null or empty info shows blank text, and anything else is rendered from HTML.
        mInfoTv.setText(TextUtils.isEmpty(mDepartment.getInfo()) ? "" : Html.fromHtml(mDepartment.getInfo()));
    }

	@Override
	protected void onResume() {
		super.onResume();
        // Session tracking via onResume/onPause is paired with page tracking, and each start here
        // has a matching end in onPause.
        MobclickAgent.onResume(this);
	    MobclickAgent.onPageStart("DepartmentInfoActivity");
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
	    MobclickAgent.onPageEnd("DepartmentInfoActivity");
	}
}
