/*
 * Lets the user file a complaint about a sign order: a pop-up list fills the reason field, a
 * picker adds up to four gallery images to a flow layout, and the header's submit text uploads
 * everything as one multipart request. The order id comes in the launching intent under the same
 * key it is sent with. onActivityResult keeps the flow layout, the file list and the counter in
 * step, and submit reads the reason text and the file list at the moment of the tap. An inner
 * listener turns the response into a toast for success, for a server message or for a network
 * error.
 */
package com.sydanix.mobilehealth.ui.user.signOrder;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duowan.mobile.netroid.DefaultRetryPolicy;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.AppConfig;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.UserInfo;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.util.PictureUtil;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequest;
import com.sydanix.mobilehealth.util.net.netroid.mime.MultipartRequestParams;
import com.sydanix.mobilehealth.widget.flowLayout.FlowLayout;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignComplainActivity extends BaseActivity {

    /**
     * Key under which the order id arrives in the intent and goes out as a request field.
     */
    private static final String SIGN_REL_ID = "signRelId";
    /**
     * Request code for the gallery pick; onActivityResult ignores results with any other code.
     */
    private static final int REQUEST_CODE_OPEN_IMAGE = 1;

    private View view;
    private LayoutInflater mLayoutInflater;
    /**
     * Reason list pop-up, created once in initView and shown or hidden by taps on the reason
     * field.
     */
    private PopupWindow pop;
    /**
     * Anchor view whose window is used to place the pop-up at the bottom of the screen.
     */
    private TextView hideView;
    private TextView selectReasonTV;
    private ImageView addImageIV;
    private FlowLayout mFlowLayout;

    /**
     * Counts pictures added to the flow layout; it never decreases, so at most four can ever be
     * added on one screen.
     */
    private int imgCount;
    private List<File> images = new ArrayList<File>();

    /**
     * Tracks whether this screen last showed the pop-up, so a tap on the reason field toggles it.
     */
    private boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_complain);
        setTitle(R.string.module_sign_complain);
        setLeftIcon(R.mipmap.close);
        setOnHeaderRightTextClickListener(R.string.btn_submit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        initView();
    }

    /**
     * Must run after setContentView, since every handler it sets up is attached to a view looked
     * up in that layout.
     */
    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);
        view = mLayoutInflater.inflate(R.layout.pop_win_select_complain_reason, null);
        hideView = (TextView) findViewById(R.id.hideView);

        // Focusable pop-up, full width and as tall as its content; PopupWindow on older Android
        // versions handles back-key dismissal only when it has a background, hence the empty
        // BitmapDrawable below.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setAnimationStyle(R.style.MenuAnimationFade);
        pop.setOutsideTouchable(false);
        pop.setBackgroundDrawable(new BitmapDrawable());
        // Each reason row (after the title row) fills the reason field and closes the list.
        ViewGroup reasons = (ViewGroup) view;
        for (int i = 1; i < reasons.getChildCount(); i++) {
            if (reasons.getChildAt(i) instanceof TextView) {
                reasons.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen row's text becomes the reason that submit sends, because
                        // submit reads this field's text.
                        selectReasonTV.setText(((TextView) v).getText());
                        pop.dismiss();
                        isShow = false;
                    }
                });
            }
        }
        mFlowLayout = (FlowLayout) findViewById(R.id.question_imgs_fl);
        addImageIV = (ImageView) findViewById(R.id.add_img_iv);
        addImageIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Four is the upper limit of pictures; the fifth tap only shows the limit message.
                if (imgCount<4){
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_CODE_OPEN_IMAGE);
                }else {
                    ToastUtil.toast(SignComplainActivity.this, "最多上传4张图片");
                }
            }
        });

        selectReasonTV = (TextView) findViewById(R.id.select_complain_reason_tv);
        selectReasonTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShow) {
                    pop.dismiss();
                    isShow = false;
                } else {
                    // Bottom gravity with zero offsets places the list at the bottom edge of
                    // hideView's window.
                    pop.showAtLocation(hideView, Gravity.BOTTOM, 0, 0);
                    isShow = true;
                }
            }

        });
    }

    /**
     * Only a successful pick for REQUEST_CODE_OPEN_IMAGE adds a picture; a cancelled pick changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OPEN_IMAGE && resultCode == RESULT_OK) {
            // The picked content URI is turned into a file path, so the same File is shown now and
            // uploaded later.
            File file = new File(PictureUtil.getImageAbsolutePath(this, data.getData()));
            View imageView = mLayoutInflater.inflate(R.layout.item_sign_complain_question_img, mFlowLayout, false);
            ((ImageView) imageView.findViewById(R.id.image_iv)).setImageURI(Uri.fromFile(file));
            // View, file and count are added together here and nowhere else, so imgCount always
            // equals images.size() and the thumbnails appear in upload order.
            mFlowLayout.addView(imageView);
            images.add(file);
            imgCount++;
        }
    }

    /**
     * Sends the sign order the complaint is about, with the reason picked and the pictures added.
     * The screen closes right away, so the listener's success finish() runs on an activity that is
     * already finishing.
     */
    private void submit() {
        MultipartRequestParams params = new MultipartRequestParams();
        // Forwards the order id unchanged from the launching intent.
        params.put(SIGN_REL_ID, getIntent().getStringExtra(SIGN_REL_ID));
        params.put(ACCESS_KEY, UserInfo.getUserInfo(this).getAccessKey());
        // The reason is whatever text the field shows when submit is tapped.
        params.put("reason", selectReasonTV.getText().toString());
        // All picked files go as one array under "data"; with no pictures it is an empty array.
        params.put("data", images.toArray(new File[images.size()]));

        Request<JSONObject> request = new MultipartRequest(AppConfig.NetWork.URI_SAVE_CONSULT_EVALUATE, params, new SubmitResponseListener(false));
        // No retry, so a slow upload is never sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 0, 0));
        Netroid.addRequest(request);
        finish();
    }

    /**
     * Turns the server's JSON reply or a network error into a toast; the pre-execute and finish
     * hooks are left empty.
     */
    private class SubmitResponseListener extends BasicResponseListener<JSONObject> {

        public SubmitResponseListener(Object cookie) {
            super(cookie);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onSuccess(JSONObject response) {
            try {
                // A "success" of true closes the screen, and false shows the server's "msg" text;
                // a missing or non-boolean field lands in the catch with the generic failure
                // toast.
                boolean relust = response.getBoolean("success");
                if (relust) {
                    ToastUtil.toast(SignComplainActivity.this, "评价成功");
                    SignComplainActivity.this.finish();
                } else {
                    String errorMsg = response.getString("msg");
                    ToastUtil.toast(SignComplainActivity.this, errorMsg);
                }
            } catch (JSONException e) {
                ToastUtil.toast(SignComplainActivity.this, R.string.warn_request_fail);
                e.printStackTrace();
            }
            // Logged after the toast on every success path, including a JSON parse failure.
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            logger.debug("error==" + error);
            // Only a timeout gets the check-network text; server errors and all other errors show
            // the same failure text.
            if (error instanceof TimeoutError) {
                ToastUtil.toast(SignComplainActivity.this, R.string.warn_check_network);
            } else if (error instanceof ServerError) {
                ToastUtil.toast(SignComplainActivity.this, R.string.warn_request_fail);
            } else {
                ToastUtil.toast(SignComplainActivity.this, R.string.warn_request_fail);
            }
        }
    }

    /**
     * Starts the Umeng page timer; onPause ends it under the same page name.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SignComplainActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("SignComplainActivity");
    }
}
