/*
 * Builds the personal account tab: it inflates the layout, wires each row to open an activity or
 * to run share, feedback, update or logout, and sends two background requests. onCreateView
 * creates the loading dialog and then runs initView. initView posts a follow-up query and checks
 * the stored version. onResume and refreshLog both call freshUserInfo, which redraws name,
 * account, avatar and balance from UserInfo. Replies come back in the inner listener classes: one
 * recolours mDoctorVisitTv, the other shows a version dialog using mLoadingDialog, which must
 * already exist.
 */
package com.sydanix.mobilehealth.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.data.VersionInfo;
import com.sydanix.mobilehealth.data.VisitInfo;
import com.sydanix.mobilehealth.onekeyshare.OnekeyShare;
import com.sydanix.mobilehealth.service.IMChatService;
import com.sydanix.mobilehealth.ui.HelpCenterActivity;
import com.sydanix.mobilehealth.ui.base.UserLogFragment;
import com.sydanix.mobilehealth.ui.service.doctor.DoctorVisitTabActivity;
import com.sydanix.mobilehealth.ui.setting.SettingActivity;
import com.sydanix.mobilehealth.ui.setting.VersionUpdateDialog;
import com.sydanix.mobilehealth.ui.user.UserInfoActivity;
import com.sydanix.mobilehealth.ui.user.focus.MyFocusActivity;
import com.sydanix.mobilehealth.ui.user.myConsult.MyConsultActivity;
import com.sydanix.mobilehealth.ui.user.relative.RelativeListActivity;
import com.sydanix.mobilehealth.ui.user.signOrder.MySignOrderActivity;
import com.sydanix.mobilehealth.util.JsonUtil;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.image.CircleDisplayer;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.JsonObjectPostRequest;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.circleimageview.CircleImageView;
import com.sydanix.mobilehealth.widget.dialog.LoadingDialog;
import com.sydanix.mobilehealth.widget.parallax.ParallaxScrollView;
import com.sydanix.mobilehealth.xmpp.XmppConnectionManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment implements UserLogFragment {

    private static final Log logger = LogFactory.getLog(HomeFragment.class);
    private ParallaxScrollView mParallaxScrollView;
    private ImageView mTopBgIv;
    private CircleImageView mIconIv;
    private TextView mNameTv;
    private TextView mAccountTv;
    private TextView mAccountAmountTv;
    private TextView mRelativeAccountTv;
    private TextView mMyFocusTv;
    private TextView mMySignOrderTv;
    private TextView mMyConsultTv;
    private TextView mDoctorVisitTv;
    private Button mExitAccountBtn;
    private UserInfo mUserInfo;
    private View mMyAccountLL;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private DisplayImageOptions mDisplayImageOptions;
    private DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
    private LinearLayout ll_mine_share;
    private LinearLayout ll_mine_feedback;
    private LinearLayout ll_mine_help;
    private LoadingDialog mLoadingDialog;
    private VersionUpdateDialog mVersionUpdateDialog;
    private ImageView imgvVersionTip; //版本提示
    private TextView tvFindNewVersion; //发现新版本
    private TextView mMydoctor;
    private TextView logoutTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_mine, container, false);
        // Created before initView so the update listener's onPreExecute and onFinish always have a
        // dialog to show and dismiss.
        mLoadingDialog = new LoadingDialog(getContext());
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        logger.debug("MineFragment onDestroyView....");
    }

    private void initView(View view) {
        // An empty or failing avatar URL shows the empty-contact placeholder. Images are cached on
        // disc and drawn round by CircleDisplayer.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.mipmap.ic_empty_contact)
                .showImageOnFail(R.mipmap.ic_empty_contact)
                .cacheOnDisc()
                .displayer(new CircleDisplayer()).build();
        mParallaxScrollView = (ParallaxScrollView) view.findViewById(R.id.parallax_scroll_view);
        mTopBgIv = (ImageView) view.findViewById(R.id.top_bg_iv);
        // The scroll view is handed the header image so that it can move that image as the page
        // scrolls.
        mParallaxScrollView.setImageViewToParallax(mTopBgIv);
        mIconIv = (CircleImageView) view.findViewById(R.id.icon);
        mDoctorVisitTv = (TextView) view.findViewById(R.id.doctorVisit_tv);
        mNameTv = (TextView) view.findViewById(R.id.name_tv);
        mAccountTv = (TextView) view.findViewById(R.id.account_tv);

        imgvVersionTip = (ImageView) view.findViewById(R.id.imgv_mine_verion_tip);
        tvFindNewVersion = (TextView) view.findViewById(R.id.tv_mine_find_new_version);
        View mMyAccountLL = view.findViewById(R.id.my_account_ll);
        View myWalletView = view.findViewById(R.id.my_wallet);
        View updateView = view.findViewById(R.id.update);//升级

        mMyAccountLL.setOnClickListener(new UserInfoListener());
        myWalletView.setOnClickListener(new MyWalletListener());
        updateView.setOnClickListener(new UpdateListener());//升级


        View settingView = view.findViewById(R.id.setting);
        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineFragment.this.getActivity(), SettingActivity.class);
                MineFragment.this.startActivity(intent);
            }
        });


        mAccountAmountTv = (TextView) view.findViewById(R.id.account_amount_tv);
        mRelativeAccountTv = (TextView) view.findViewById(R.id.relative_account_tv);
        mRelativeAccountTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MineFragment.this.getActivity(), RelativeListActivity.class);
                MineFragment.this.startActivity(intent);
            }
        });
        mMyFocusTv = (TextView) view.findViewById(R.id.my_focus_tv);
        mMyFocusTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MineFragment.this.getActivity(), MyFocusActivity.class);
                MineFragment.this.startActivity(intent);
            }
        });
//我的医生点击事件
        mMydoctor = (TextView) view.findViewById(R.id.my_doctor);
        mMydoctor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MineFragment.this.getActivity(), MyDoctorActivity.class);
                MineFragment.this.startActivity(intent);
            }
        });


        mMySignOrderTv = (TextView) view.findViewById(R.id.my_sign_order_tv);
        mMySignOrderTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MineFragment.this.getActivity(), MySignOrderActivity.class);
                MineFragment.this.startActivity(intent);
            }
        });
        mMyConsultTv = (TextView) view.findViewById(R.id.my_consult_tv);
        mMyConsultTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineFragment.this.getActivity(), MyConsultActivity.class);
                MineFragment.this.startActivity(intent);
            }
        });

        // Tapping resets the label to the default text and dark colour before opening the visit
        // list. This clears the red "pending" state set by DoctorResponseListener without a new
        // request.
        mDoctorVisitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDoctorVisitTv.setText("医生随访");
                mDoctorVisitTv.setTextColor(Color.rgb(20, 20, 20));
                Intent intent = new Intent(MineFragment.this.getActivity(), DoctorVisitTabActivity.class);
                MineFragment.this.startActivity(intent);
            }
        });
        mExitAccountBtn = (Button) view.findViewById(R.id.btn_exit_account);
        // Shows a confirm dialog first. Logout runs only from the button labelled R.string.yes,
        // which is set as the negative button. The R.string.no button has a null listener and just
        // closes the dialog.
        mExitAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.title_tip);
                builder.setMessage(R.string.tip_logout_confirm);
                builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //关闭IM推送
                        XmppConnectionManager.closeConnection();

                        MineFragment.this.getActivity().stopService(new Intent(MineFragment.this.getActivity(), IMChatService.class));
                        //清除用户信息
                        UserInfo.clearUserInfo();
                        //发送广播
                        Intent logoutIntent = new Intent("A.BROADCAST.DATA.USER.LOG");
                        MineFragment.this.getActivity().sendBroadcast(logoutIntent);
                    }
                });
                builder.setPositiveButton(R.string.no, null);
                builder.create().show();
            }
        });
        ll_mine_share = (LinearLayout) view.findViewById(R.id.ll_mine_share);
        ll_mine_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShare();
            }
        });
        ll_mine_feedback = (LinearLayout) view.findViewById(R.id.ll_mine_feedback);
        ll_mine_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback SDK returns an error string when it cannot open its page. A null or
                // empty result means it opened, so a toast appears only on failure.
                String errorMsg = FeedbackAPI.openFeedbackActivity(MineFragment.this.getActivity());
                if (!TextUtils.isEmpty(errorMsg)) {

                    Toast.makeText(MineFragment.this.getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        ll_mine_help = (LinearLayout) view.findViewById(R.id.ll_mine_help);//帮助
        ll_mine_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MineFragment.this.getActivity(), HelpCenterActivity.class);
                MineFragment.this.startActivity(intent);
            }
        });
        //查询医生随访
        mUserInfo = UserInfo.getUserInfo(getActivity());
        Map<String, Object> params = new HashMap<>();
        params.put("accessKey", mUserInfo.getAccessKey());
        // The reply is handled by DoctorResponseListener, which may turn the doctor-visit label
        // red.
        Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_FOLLOW_APPLY, params, new DoctorResponseListener()));
        //检查更新
        if (VersionInfo.hasNewVersion(getContext())) {
            tvFindNewVersion.setVisibility(View.VISIBLE);
            imgvVersionTip.setVisibility(View.VISIBLE);
            mVersionUpdateDialog = new VersionUpdateDialog(getContext(), VersionInfo.getVersionInfo());
            mVersionUpdateDialog.setVersionInfo(VersionInfo.getVersionInfo());
            mVersionUpdateDialog.show();
        } else {
            tvFindNewVersion.setVisibility(View.GONE);
            imgvVersionTip.setVisibility(View.GONE);
        }
    }

    //分享
    private void showShare() {
        // The SDK is initialised on every share tap, before the OnekeyShare object is built and
        // shown.
        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        oks.setTitle(getString(R.string.share));
        // titleUrl是标题的网络链接
        oks.setTitleUrl("http://sharesdk.cn");
        // text是分享文本
        oks.setText("我是分享文本");
        oks.setUrl("http://sharesdk.cn");
        // comment是对这条分享的评论
        oks.setComment("我是测试评论文本");
        // site是分享此内容的网站名称
        oks.setSite(getString(R.string.app_name));

        oks.setSiteUrl("http://sharesdk.cn");
// 启动分享GUI
        oks.show(getActivity());
    }

    /**
     * An empty nickname is treated as logged out. In that case the exit button is hidden, the name
     * shows the no-login text and the account shows "--". The avatar and balance are drawn in both
     * cases from whatever UserInfo holds.
     */
    public void freshUserInfo() {
        mUserInfo = UserInfo.getUserInfo(getActivity());
        if (!TextUtils.isEmpty(mUserInfo.getNickname())) {
            mExitAccountBtn.setVisibility(View.VISIBLE);
            mNameTv.setText(mUserInfo.getNickname());
            mAccountTv.setText(getString(R.string.my_account, mUserInfo.getAccount()));
        } else {
            mExitAccountBtn.setVisibility(View.GONE);
            mNameTv.setText(getString(R.string.no_login));
            mAccountTv.setText(getString(R.string.my_account, "--"));
        }
        mImageLoader.displayImage(mUserInfo.getIconUrl(), mIconIv, mDisplayImageOptions);
        mAccountAmountTv.setText(getAmountDesc(mUserInfo.getAmount()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on each resume means changes made in the activities opened from here show up
        // when the user comes back.
        freshUserInfo();
        // The page start and end calls use the same name string so the analytics tool can pair
        // them.
        MobclickAgent.onPageStart("HospitalRecommendDoctorFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HospitalRecommendDoctorFragment");
    }

    /**
     * Divides the stored amount by 100 and formats it with two fixed decimals into the
     * personal_amount text. For example, 12345 gives "123.45", 7 gives "0.07" and 0 gives "0.00".
     */
    public String getAmountDesc(long amount) {
        double amountYuan = amount / 100.00D;
        String desc = mDecimalFormat.format(amountYuan);
        return getResources().getString(R.string.personal_amount, desc);
    }

    /**
     * The UserLogFragment hook simply redraws the user section.
     */
    @Override
    public void refreshLog() {
        freshUserInfo();
    }

    private class UserInfoListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MineFragment.this.getActivity(), UserInfoActivity.class);
            MineFragment.this.startActivity(intent);
        }
    }

    private class MyWalletListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The wallet row only shows a "not yet available" toast.
            ToastUtil.toast(getContext(), "功能尚未开放");
        }
    }


    /**
     * Handles the follow-up query. When "total" is above zero, it scans "rows" and keeps the
     * visits whose status is 0. If at least one is kept, the label turns red with the "pending
     * confirmation" text. If none is kept, the label gets the default text. When total is 0 or
     * less, the label is left as it was.
     */
    private class DoctorResponseListener extends BasicResponseListener<JSONObject> {

        @Override
        public void onSuccess(JSONObject response) {
            try {
                int total = response.getInt("total");
                if (total > 0) {
                    JSONArray jsonArray = response.getJSONArray("rows");
                    List<VisitInfo> visits = new ArrayList<VisitInfo>();
                    SimpleDateFormat if_format = new SimpleDateFormat("yyyy-MM-dd");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each getString and getInt throws if its key is missing. One incomplete
                        // row therefore jumps to the catch, and the label is not updated for that
                        // reply.
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        VisitInfo visit = new VisitInfo();
                        visit.setDoctorName(obj.getString("name"));
                        visit.setDateTime(obj.getString("plan_time"));
                        visit.setDoctorPhone(obj.getString("phone"));
                        visit.setPlace(obj.getString("place"));
                        visit.setPlanType(obj.getString("planType"));
                        visit.setPlanTitle(obj.getString("planTitle"));
                        visit.setDoctorId(obj.getString("doctorId"));
                        visit.setDoctorAdvice(obj.getString("notice"));
                        visit.setPlanId(obj.getString("opId"));
                        visit.setOrgName(obj.getString("orgName"));
                        visit.setDoctorImg(obj.getString("iconUrl"));
                        visit.setStatus(obj.getInt("status"));
                        // Only status 0 entries count as waiting for confirmation. All other
                        // statuses are parsed but dropped.
                        if (obj.getInt("status") == 0) {
                            visits.add(visit);
                        }
                    }
                    if (visits.size() > 0) {
                        mDoctorVisitTv.setText("随访待确认");
                        mDoctorVisitTv.setTextColor(Color.rgb(255, 0, 0));
                    } else {
                        mDoctorVisitTv.setText("医生随访");
                        mDoctorVisitTv.setTextColor(Color.rgb(20, 20, 20));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate MineFragment");

    }

    // 点击升级
    private class UpdateListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Map<String, Object> param = new HashMap<>();
            Netroid.addRequest(new JsonObjectPostRequest(AppConfig.NetWork.URI_FETCH_LAST_PATIENT_APP_INFO, param,
                    new FetchLastAppInfoResponseListener()));
        }
    }

    //请求最新版本
    private class FetchLastAppInfoResponseListener extends BasicResponseListener<JSONObject> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            mLoadingDialog.show();
        }

        @Override
        public void onFinish() {
            super.onFinish();
            mLoadingDialog.dismiss();
        }

        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            ToastUtil.toast(getContext(), R.string.warn_request_fail);
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                // "msg" is read before "success" is checked. A reply without "msg" therefore
                // throws and ends in the catch, so no toast or dialog is shown.
                String msg = response.getString("msg");
                if (success) {
                    // A successful reply without "data" does nothing visible.
                    if (response.has("data")) {
                        JSONObject dataObj = response.getJSONObject("data");
                        VersionInfo version = JsonUtil.toBean(dataObj, VersionInfo.class);
                        // The fetched version code is saved first so that hasNewVersion compares
                        // against it. That is how "newer available" and "already latest" are
                        // decided.
                        VersionInfo.saveLastVersion(version.getVersionCode());
                        if (VersionInfo.hasNewVersion(getContext())) {
                            mVersionUpdateDialog = new VersionUpdateDialog(getContext(), version);
                            mVersionUpdateDialog.setVersionInfo(version);
                            mVersionUpdateDialog.show();
                        } else {
                            ToastUtil.toast(getContext(), R.string.current_is_last_new_version);
                        }
                    }
                } else {
                    ToastUtil.toast(getContext(), msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
