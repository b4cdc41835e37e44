/*
 * Displays a web page in a ProgressWebView, taking the URL and an optional title from intent
 * extras. It also holds string helpers for codes that start with "visiting:", which split such a
 * code on '?' or ':' to pick out a URL part, a query part or a code part. CodeFindMedicalListener
 * turns a successful JSON organisation record into a MedicalOrg. It then opens
 * MedicalOrgHomeActivity in place of this screen, and closes the screen on any request error.
 */
package com.sydanix.mobilehealth.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.ServerError;
import com.duowan.mobile.netroid.TimeoutError;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.news.MedicalOrg;
import com.sydanix.mobilehealth.ui.base.BaseActivity;
import com.sydanix.mobilehealth.ui.org.MedicalOrgHomeActivity;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.BasicResponseListener;
import com.sydanix.mobilehealth.widget.web.ProgressWebView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseActivity {

    private static final Log logger = LogFactory.getLog(WebActivity.class);
    public static final String PARAM_URL = "url";
    public static final String PARAM_TITLE = "title";
    // Visiting-card code helpers
    static final String VISTING_CARD_BASE = "visiting:";

    /**
     * Returns false for null as well as for any string not starting with the prefix.
     */
    public static boolean isVisitingCard(String code) {
        return (code != null && code.startsWith(VISTING_CARD_BASE));
    }


    /**
     * Splits on a literal '?' and returns the second piece, e.g. "visiting:abc?x=1" gives "x=1";
     * with "a?b?c" only "b" is returned. The input must contain a '?', since piece 1 is read. Both
     * pieces are printed to standard output.
     */
    public String VistingVardSplit(String visitingCard) {
        String str1[] = visitingCard.split("[?]");
        System.out.println(str1[0]);
        System.out.println(str1[1]);

        return str1[1];
    }

    /**
     * Returns the text before the first '?', e.g. "visiting:abc?x=1" gives "visiting:abc", prefix
     * included. It still reads piece 1 for printing, so a '?' must be present.
     */
    public String VistingVardGetUrl(String visitingCard) {
        String str1[] = visitingCard.split("[?]");
        System.out.println(str1[0]);
        System.out.println(str1[1]);

        return str1[0];
    }

    public String VistingVardGetCode(String visitingCard) {
        String str1[] = visitingCard.split(":");
        System.out.println(str1[0]);
        System.out.println(str1[1]);

        return str1[1];
    }

    private ProgressWebView mProgressWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        // Only a non-empty title replaces the activity's default one.
        String title = getIntent().getStringExtra(PARAM_TITLE);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        String url = getIntent().getStringExtra(PARAM_URL);
        mProgressWebView = (ProgressWebView) findViewById(R.id.web_pwv);
        // The URL is logged and passed as received, with no check on the extra.
        logger.debug("url=" + url);
        mProgressWebView.loadUrl(url);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("WebActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("WebActivity");
    }

    /**
     * Handles a JSON response carrying one organisation under "data". When "success" is true it
     * builds a MedicalOrg and opens its home screen; when it is false nothing visible happens.
     */
    private class CodeFindMedicalListener extends
            BasicResponseListener<JSONObject> {
        @Override
        public void onSuccess(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");
                if (success) {
                    JSONObject data = (JSONObject) response
                            .get("data");
                    MedicalOrg org = new MedicalOrg();
                    org.setOrgId(data.getString("opId"));
                    org.setName(data.getString("name"));
                    org.setOrgGrade(data.getString("grade"));
                    org.setFirstCover(data.getString("covers"));
                    org.setOrgGradeDesc(data.getString("gradeName"));
                    org.setDistance(data.getDouble("distance"));
                    org.setDoctorCount(data.getInt("doctorCount"));
                    // These four values are fixed here, not read from the response.
                    org.setOrgClass(0);
                    org.setOrgKind(0);
                    org.setDeptCount(25);
                    org.setCode(data.getString("code"));
                    org.setAddress(data.getString("address"));
                    org.setInfo(data.getString("info"));
                    org.setPhone(data.getString("phone"));
                    org.setBusLine(data.getString("busLine"));

                    // The JSON boolean is stored as 1 for focused and 0 otherwise.
                    boolean focused = data.getBoolean("focused");
                    if (focused == true) {
                        org.setIsFocus(1);
                    } else {
                        org.setIsFocus(0);
                    }

                    org.setLon(data.getDouble("lon"));
                    // Read from the "lan" key as the response names it.
                    org.setLan(data.getDouble("lan"));
                    Intent intent = new Intent(WebActivity.this,
                            MedicalOrgHomeActivity.class);
                    // The org travels in the "org" extra, and finishing means Back from the org
                    // home screen skips this page.
                    intent.putExtra("org", org);
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
                // A missing or wrongly typed key aborts the build silently; only the stack trace
                // is printed and the screen stays open.
                e.printStackTrace();
            }
            // Runs after either outcome, so false-success and malformed responses are at least
            // visible in the log.
            logger.debug("response==" + response.toString());
        }

        @Override
        public void onError(NetroidError error) {
            // Every error type shows a toast and closes the screen; only a timeout gets the
            // check-network message.
            logger.debug("error==" + error);
            if (error instanceof TimeoutError) {
                ToastUtil.toast(WebActivity.this, R.string.warn_check_network);
                finish();
            } else if (error instanceof ServerError) {
                ToastUtil.toast(WebActivity.this, R.string.warn_request_fail);
                finish();
            } else {
                ToastUtil.toast(WebActivity.this, R.string.warn_request_fail);
                finish();
            }
        }
    }
}
