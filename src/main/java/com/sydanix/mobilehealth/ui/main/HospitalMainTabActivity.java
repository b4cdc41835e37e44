/*
 * Shows one medical org as a header plus four tabbed pages, and lets the user follow or unfollow
 * it and make it the default home. The org either comes ready in the arguments under EXTRA_ORG or
 * is fetched by EXTRA_ORG_CODE. In the fetch case, FirstHomeResponseListener parses the reply and
 * calls renderPageUI. renderPageUI fills the header, wires the buttons and builds the pager.
 * switchFocus sends the follow or unfollow request, and the two focus listeners change
 * mFocusStatus and the icon only after the server replies. The success callbacks return early once
 * the fragment has no activity.
 */
package com.sydanix.mobilehealth.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.AppPreference;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.dialog.LoadingView;
import com.sydanix.mobilehealth.widget.smarttablayout.SmartTabLayout;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItem;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.sydanix.mobilehealth.widget.smarttablayout.utils.v4.FragmentPagerItems;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HospitalMainTabActivity extends Fragment {
    public static final String EXTRA_ORG = "org";
    public static final String EXTRA_ORG_CODE = "orgCode";
    public static final String OPEN_TYPE = "type";
    /**
     * One title resource per pager page, looked up by tab position in createTabView. It must keep
     * the same count and order as the four pages added in renderPageUI, or a tab lookup falls
     * outside the array.
     */
    private static final int[] TAB_TITELS = new int[]{R.string.hospital_home_mainpage,
            R.string.hospital_home_introduce, R.string.hospital_home_department,
            R.string.hospital_home_doctor};
    private Log logger = LogFactory.getLog(HospitalMainTabActivity.class);
    private LayoutInflater mLayoutInflater;
    private LoadingView mLoadingView;
    private SmartTabLayout mSmartTabLayout;
    private View mHeaderView;
    private ImageView mBack;
    private TextView mHospitalName;
    private TextView mOrgGrade;
    private TextView mMedicare;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mDisplayImageOptions;
    private View mBackHome_tv;
    private View mSetHome;
    private ImageView mFocusSwitch;
    /**
     * Mirrors the server's focusCount for the shown org: 0 means not followed, and the click
     * handler treats any other value as followed. It changes only in the focus callbacks after a
     * successful reply, so a second click while a request is pending sends the same request again.
     */
    private int mFocusStatus;
    /**
     * Logged-in user, read once in initView; its access key goes into every request this screen
     * sends.
     */
    private UserInfo mInfo;
    private View mTitlebar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_hospital_doctor_tab, container,
                false);
        logger.debug("HospitalMainTabActivity...onCreateView");
        initView(view);
        return view;
    }

    /**
     * Wires the load-fail retry and the back arrow, then picks the data source. A MedicalOrg in
     * the arguments renders at once; otherwise the org is fetched by code and rendered from the
     * callback. With neither, only a debug line is logged and the loading view stays up.
     */
    private void initView(final View view) {
        mInfo = UserInfo.getUserInfo(getActivity());
        mLayoutInflater = LayoutInflater.from(getActivity());
        mLoadingView = (LoadingView) view.findViewById(android.R.id.empty);
        // Retry repeats the same fetch by code as the else branch below. It hands the root view to
        // the listener so the later render can find its child views.
        mLoadingView.setOnLoadFailClickListener(new LoadingView.OnLoadFailClickListener() {
            @Override
            public void onClick() {
                String orgCode = getArguments().getString(EXTRA_ORG_CODE);
                if (!TextUtils.isEmpty(orgCode)) {
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("orgCode", orgCode);
                    param.put("accessKey", mInfo.getAccessKey());
                    Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_ORG_GET_BY_CODE, param, new FirstHomeResponseListener(view)));
                } else {
                    logger.debug("参数有误！");
                }
            }
        });
        mHospitalName = (TextView) view.findViewById(R.id.hospital_name_tv);
        mTitlebar = view.findViewById(R.id.titlebar);
        mFocusSwitch = (ImageView) view.findViewById(R.id.switch_focus);
        mHeaderView = view.findViewById(R.id.header_view);
        mBack = (ImageView) view.findViewById(R.id.ic_back);
        // The back arrow acts only when this fragment is hosted by FirstPageFragment; under any
        // other parent a tap does nothing.
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() instanceof FirstPageFragment) {
                    FirstPageFragment firstPageFragment = (FirstPageFragment) getParentFragment();
                    firstPageFragment.home();
                }
            }
        });
        final MedicalOrg medicalOrg = (MedicalOrg) getArguments().getSerializable(EXTRA_ORG);
        if (medicalOrg != null) {
            mTitlebar.setVisibility(View.GONE);
            renderPageUI(medicalOrg, view);
        } else {
            String orgCode = getArguments().getString(EXTRA_ORG_CODE);
            if (!TextUtils.isEmpty(orgCode)) {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("orgCode", orgCode);
                param.put("accessKey", mInfo.getAccessKey());
                Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_ORG_GET_BY_CODE, param, new FirstHomeResponseListener(view)));
            } else {
                logger.debug("参数有误！");
            }
        }
    }

    /**
     * Fills the header from the org and builds the tabs, called either straight from initView or
     * from the fetch callback. It relies on mLoadingView, mTitlebar, mHospitalName and
     * mFocusSwitch already having been found in initView.
     */
    private void renderPageUI(final MedicalOrg medicalOrg, View view) {
        mLoadingView.setVisibility(View.GONE);
        mTitlebar.setVisibility(View.GONE);
        mHospitalName.setText(medicalOrg.getName());
        mOrgGrade = (TextView) view.findViewById(R.id.org_grade_tv);
        mMedicare = (TextView) view.findViewById(R.id.medicare_tv);
        mOrgGrade.setText(medicalOrg.getOrgGrade());
        String type = null;
        // Medicare types 0, 1 and 2 map to three labels; any other value leaves type null, so the
        // text view shows nothing.
        if (medicalOrg.getMedicareType() == 0) {
            type = "省医保";
        } else if (medicalOrg.getMedicareType() == 1) {
            type = "市医保";
        } else if (medicalOrg.getMedicareType() == 2) {
            type = "新农合";
        }
        mMedicare.setText(type);
        // Only a focusCount of exactly 1 swaps in the liked icon; otherwise the layout's own icon
        // stays.
        if (medicalOrg.getFocusCount() == 1) {
            mFocusSwitch.setImageDrawable(getResources().getDrawable(R.mipmap.ic_like));
        }
        mFocusStatus = medicalOrg.getFocusCount();
        // The handler reads mFocusStatus at click time, not the org's initial count: 0 sends a
        // follow request, anything else an unfollow.
        mFocusSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFocusStatus == 0) {
                    switchFocus(false, medicalOrg.getOrgId());
                } else {
                    switchFocus(true, medicalOrg.getOrgId());
                }
            }
        });
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .showImageOnFail(R.mipmap.ic_launcher)
                .cacheOnDisc()
                .displayer(new RoundedBitmapDisplayer(10)).build();
        mBackHome_tv = view.findViewById(R.id.back_home);
        // Arguments without a type, or any exception while reading them, leave openType null and
        // fall to the parent-home branch. Only the exact value "normal" finishes the host activity
        // instead.
        String openType = null;
        try {
            openType = getArguments().getString(OPEN_TYPE);
        } catch (Exception e) {
        }
        if (openType != null && openType.equals("normal")) {
            mBackHome_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });
        } else {
            mBackHome_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getParentFragment() instanceof FirstPageFragment) {
                        FirstPageFragment firstPageFragment = (FirstPageFragment) getParentFragment();
                        firstPageFragment.home();
                    }
                }
            });
        }
        String iconUrl = medicalOrg.getFirstCover();
        if (iconUrl != null) {
            // The cover loads off the main thread; a failed load keeps the layout's background.
            ImageLoader.getInstance().loadImage(iconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
                    BitmapDrawable d = new BitmapDrawable(bitmap);
                    mHeaderView.setBackgroundDrawable(d);
                }
            });
        }
        // Setting the default home stores the org code under the publish_org_code preference. When
        // the org is not yet followed, it also sends a follow request; an already followed org
        // gets no request.
        mSetHome = view.findViewById(R.id.set_home);
        mSetHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppPreference.putString("publish_org_code", medicalOrg.getCode());
                Toast.makeText(getActivity(), "已设定为默认首页", Toast.LENGTH_SHORT).show();
                if (mFocusStatus == 0) {
                    switchFocus(false, medicalOrg.getOrgId());
                }
            }
        });
        mSmartTabLayout = (SmartTabLayout) view.findViewById(R.id.smart_tab_layout);
        // Tabs use a custom view whose text comes from TAB_TITELS by position, not from the titles
        // given to FragmentPagerItem.
        mSmartTabLayout
                .setCustomTabView(new SmartTabLayout.TabProvider() {
                    @Override
                    public View createTabView(ViewGroup container, int position,
                                              PagerAdapter adapter) {
                        View view = mLayoutInflater.inflate(R.layout.item_hospital_text_tab, container,
                                false);
                        TextView textView = (TextView) view.findViewById(R.id.custom_text);
                        textView.setText(TAB_TITELS[position]);
                        return view;
                    }
                });
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(null);
        FragmentPagerItems pages = new FragmentPagerItems(getActivity());
        Bundle args = new Bundle();
        // All four pages share one Bundle holding the same org, which each reads under EXTRA_ORG.
        args.putSerializable(EXTRA_ORG, medicalOrg);
        logger.debug("^^^^^^^^" + args);
        pages.add(FragmentPagerItem.of("首页", HospitalHomeFragment.class, args));
        pages.add(FragmentPagerItem.of("简介", HospitalDetailFragment.class, args));
        pages.add(FragmentPagerItem.of("科室", HospitaldepartmentFragment.class, args));
        pages.add(FragmentPagerItem.of("医生", HospitalRecommendDoctorFragment.class, args));
        // The child fragment manager makes the page fragments children of this fragment rather
        // than of the activity.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getChildFragmentManager(), pages);
        viewPager.setAdapter(adapter);
        mSmartTabLayout.setViewPager(viewPager);
    }

    /**
     * 关注或取消关注
     */
    private void switchFocus(boolean focus, String orgId) {
        // A true focus means the org counts as followed, so an unfollow is sent; false sends a
        // follow. The request carries orgId and the access key, and the state change happens only
        // in the matching listener.
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("orgId", orgId);
        param.put("accessKey", mInfo.getAccessKey());
        if (focus) {
            Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_UNFOCUS, param, new UnFocusDoctorListener()));
        } else {
            Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_HOSPITAL_FOCUS, param, new FocusDoctorListener()));

        }
    }

    /**
     * 关注回调
     */
    private class FocusDoctorListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onSuccess(JSONObject response) {
            if (getActivity() == null) {
                return;
            }
            // Marks the org followed, shows the liked icon and broadcasts the ORG_FOCUS action so
            // receivers of that action learn of the change.
            mFocusStatus = 1;
            mFocusSwitch.setImageDrawable(getResources().getDrawable(R.mipmap.ic_like));
            Toast.makeText(getActivity(), "已关注", Toast.LENGTH_LONG).show();
            Intent intent = new Intent("A.BROADCAST.UI.ORG_FOCUS");
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * 取消关注回调
     */
    private class UnFocusDoctorListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onSuccess(JSONObject response) {
            if (getActivity() == null) {
                return;
            }
            // Reverses the follow: status 0, the not-liked icon and the same ORG_FOCUS broadcast.
            mFocusStatus = 0;
            mFocusSwitch.setImageDrawable(getResources().getDrawable(R.mipmap.ic_likenot));
            Toast.makeText(getActivity(), "已取消关注", Toast.LENGTH_LONG).show();
            Intent intent = new Intent("A.BROADCAST.UI.ORG_FOCUS");
            getActivity().sendBroadcast(intent);
        }

    }

    /**
     * 医院数据的回调
     *
     */
    private class FirstHomeResponseListener extends
            BasicResponseListener<JSONObject> {
        /**
         * Root view of this screen, kept so renderPageUI can look up views after the request
         * completes.
         */
        private View view;

        public FirstHomeResponseListener(View view) {
            this.view = view;
        }

        @Override
        public void onSuccess(JSONObject response) {
            if (getActivity() == null) {
                return;
            }
            try {
                // A response with "success" false sends the user back to the parent's home when
                // the parent is FirstPageFragment.
                boolean success = response.getBoolean("success");
                if (success) {
                    // The data object must carry every key read below. A missing key or a wrong
                    // type throws JSONException and lands in the catch, which shows the failed
                    // state instead of rendering.
                    JSONObject orgJSON = (JSONObject) response.get("data");
                    MedicalOrg medicalOrg = new MedicalOrg();
                    medicalOrg.setOrgId(orgJSON.getString("opId"));
                    medicalOrg.setName(orgJSON.getString("name"));
                    medicalOrg.setInfo(orgJSON.getString("info"));
                    medicalOrg.setFirstCover(orgJSON.getString("covers"));
                    medicalOrg.setPhone(orgJSON.getString("phone"));
                    medicalOrg.setAddress(orgJSON.getString("address"));
                    medicalOrg.setBusLine(orgJSON.getString("busLine"));
                    medicalOrg.setCode(orgJSON.getString("code"));
                    // focusCount seeds mFocusStatus in renderPageUI, and medicareType picks the
                    // medicare label there.
                    medicalOrg.setFocusCount(orgJSON.getInt("focusCount"));
                    medicalOrg.setMedicareType(orgJSON.getInt("medicareType"));
                    medicalOrg.setOrgGrade(orgJSON.getString("gradeName"));
                    medicalOrg.setOrgEmail(orgJSON.getString("orgEmail"));
                    renderPageUI(medicalOrg, view);
                } else if (getParentFragment() instanceof FirstPageFragment) {
                    FirstPageFragment firstPageFragment = (FirstPageFragment) getParentFragment();
                    firstPageFragment.home();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // State 2 marks a reply that could not be parsed, distinct from the network-error
                // state 3 set in onError.
                mLoadingView.setLoadingState(2);
                Toast.makeText(getActivity(), "加载失败，点击重试", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onError(NetroidError error) {
            // Any network failure sets state 3 and shows no toast.
            mLoadingView.setLoadingState(3);
        }
    }
}
