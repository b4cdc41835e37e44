/*
 * Shows a full-screen, swipeable tour of feature images with a row of page dots, and closes when
 * the exit button is tapped. onCreate inflates one page per image from getFeatureImages and builds
 * the dots alongside them. It then hands the pages to a ViewPager whose adapter holds these
 * prebuilt views instead of inflating on demand. A page-change listener moves the highlighted dot.
 * Hardware keys are swallowed, so the exit button is the way out.
 */
package com.sydanix.mobilehealth.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydanix.mobilehealth.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class NewFeatureActivity extends Activity {

    private ViewPager mViewPager;
    private LinearLayout mDots;

    /**
     * Four images by default; subclasses can return a different set from getFeatureImages.
     */
    private int[] FEATURE_IMAGES =  {R.mipmap.new_01, R.mipmap.new_02,
            R.mipmap.new_03, R.mipmap.new_04};;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_new_feature);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mDots = (LinearLayout) findViewById(R.id.dots);

        List<View> mItems = buildPagerItemView();
        // An empty image set leaves nothing to show, so the activity closes at once.
        if (mItems.size() == 0) {
            finish();
        } else {
            mViewPager.setAdapter(new NewFeaturePagerAdapter(mItems));
            mViewPager.setOnPageChangeListener(new NewFeatureOnPageChangeListener());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, the back key included, is consumed, which keeps the user in the tour until
        // the exit button is used.
        return true;
    }

    protected int[] getFeatureImages() {
        return FEATURE_IMAGES;
    }

    private List<View> buildPagerItemView() {
        List<View> mItems = new ArrayList<View>();

        int len = getFeatureImages().length;
        View mItemView;
        ImageView mFeatureImg;

        for (int i = 0; i < len; i++) {
            mItemView = getLayoutInflater().inflate(R.layout.item_new_feature, null);
            mFeatureImg = (ImageView) mItemView.findViewById(R.id.feature_img);
            mFeatureImg.setImageResource(getFeatureImages()[i]);
            ImageButton exit = (ImageButton) mItemView.findViewById(R.id.exit);
            exit.setOnClickListener(new ExitListener());
            mItems.add(mItemView);
        }

        len = getFeatureImages().length;
        // The dots and the visible exit button are only added when there is more than one page;
        // with a single page neither is set up here.
        if (len > 1) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // All dots share these layout params, which give each dot 15 px of margin on the left
            // and right.
            lp.setMargins(15, 0, 15, 0);

            for (int i = 0; i < len; i++) {
                ImageView dot = new ImageView(this);
                dot.setLayoutParams(lp);
                // The first dot starts highlighted to match the page the pager opens on.
                if (i == 0) {
                    dot.setBackgroundResource(R.mipmap.feature_dot_hover);
                } else {
                    dot.setBackgroundResource(R.mipmap.feature_dot);
                }

                mDots.addView(dot);
            }

            // The exit button is made visible only on the last page.
            mItems.get(len - 1).findViewById(R.id.exit).setVisibility(View.VISIBLE);
        }

        return mItems;
    }

    private class NewFeaturePagerAdapter extends PagerAdapter {

        private List<View> mItems;

        public NewFeaturePagerAdapter(List<View> items) {
            this.mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Comparing by identity works because instantiateItem returns the page view itself as
            // the key.
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        /**
         * Pages are removed from the pager but kept in mItems, so the same view is added again
         * when its position comes back.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mItems.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mItems.get(position));
            return mItems.get(position);
        }

    }

    private class NewFeatureOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Every dot is reset first so that only the dot at the selected position ends up
            // highlighted.
            for (int i = 0; i < mDots.getChildCount(); i++) {
                mDots.getChildAt(i).setBackgroundResource(R.mipmap.feature_dot);
            }
            mDots.getChildAt(position).setBackgroundResource(R.mipmap.feature_dot_hover);
        }

    }

    private class ExitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            NewFeatureActivity.this.finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("NewFeatureActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd("NewFeatureActivity");
    }
}
