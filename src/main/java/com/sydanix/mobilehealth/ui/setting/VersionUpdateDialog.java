/*
 * Shows an untitled dialog with a version line and scrollable release notes, offering cancel or
 * confirm. Confirm closes it and opens a download dialog, which is built once in the constructor
 * from the same VersionInfo. The two text views stay empty until setVersionInfo is called. That
 * call must come after construction, because initViews is what looks the views up.
 */
package com.sydanix.mobilehealth.ui.setting;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.VersionInfo;

public class VersionUpdateDialog extends Dialog {

    private TextView mVersionTv;
    private TextView mInfoTv;

    private View mConfirmView;
    private View mCancelView;

    private VersionDownDialog mVersionDownDialog;
    private VersionInfo mVersionInfo;

    public VersionUpdateDialog(Context context, VersionInfo versionInfo) {
        super(context);
        mVersionInfo = versionInfo;
        initViews();
    }

    public void initViews() {

        // Built once, so every confirm click shows this same instance with the constructor's
        // VersionInfo.
        mVersionDownDialog = new VersionDownDialog(getContext(), mVersionInfo);

        // A window feature must be requested before content is added, so this has to precede
        // setContentView or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_version_update);

        mVersionTv = (TextView) findViewById(R.id.version_tv);
        mInfoTv = (TextView) findViewById(R.id.info_tv);
        // Lets release notes longer than the view's height scroll inside the TextView instead of
        // being cut off.
        mInfoTv.setMovementMethod(ScrollingMovementMethod.getInstance());

        mCancelView = findViewById(R.id.btn_cancel);
        mConfirmView = findViewById(R.id.btn_confirm);

        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first keeps just the download dialog on screen.
                dismiss();
                mVersionDownDialog.show();
            }
        });

    }

    /**
     * Updates only the two text views; mVersionInfo, and so the download dialog, keeps the value
     * given to the constructor.
     */
    public void setVersionInfo(VersionInfo versionInfo) {
        mVersionTv.setText(getContext().getString(R.string.last_version, versionInfo.getVersionName()));
        mInfoTv.setText(versionInfo.getInfo());
    }
}
