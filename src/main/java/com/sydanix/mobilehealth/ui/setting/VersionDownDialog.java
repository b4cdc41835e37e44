/*
 * Dialog that downloads a new app package from the URL in the given VersionInfo, shows its
 * progress, then opens the system installer on the file. The download starts when the dialog is
 * shown and again whenever the retry button is tapped. AppDownListener drives the UI from the
 * downloader callbacks, switching between a running state with one cancel button and a failure
 * state with a retry button and a second cancel button. Both cancel buttons call clearAll on the
 * shared file downloader before dismissing.
 */
package com.sydanix.mobilehealth.ui.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.sydanix.mobilehealth.R;
import com.sydanix.mobilehealth.data.VersionInfo;
import com.sydanix.mobilehealth.util.FileManager;
import com.sydanix.mobilehealth.util.Log;
import com.sydanix.mobilehealth.util.LogFactory;
import com.sydanix.mobilehealth.util.ToastUtil;
import com.sydanix.mobilehealth.util.net.netroid.Netroid;
import com.sydanix.mobilehealth.widget.numberprogressbar.NumberProgressBar;

import java.io.File;

public class VersionDownDialog extends Dialog {

    private static final Log logger = LogFactory.getLog(VersionDownDialog.class);

    private VersionInfo mVersionInfo;

    private TextView mTipTv;
    private View mOptPanelView;
    private NumberProgressBar mNumberProgressBar;
    private View mCancelView;
    private View mCancel2View;
    private View mRetryView;

    public VersionDownDialog(Context context,
                             VersionInfo versionInfo) {
        super(context);
        this.mVersionInfo = versionInfo;
        initViews();
    }

    /**
     * requestWindowFeature is only accepted before setContentView, which is why it comes first
     * here.
     */
    public void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_version_down);

        mTipTv = (TextView) findViewById(R.id.tip_tv);
        mOptPanelView = findViewById(R.id.opt_panel);
        mNumberProgressBar = (NumberProgressBar) findViewById(R.id.number_progress_bar);
        mCancelView = findViewById(R.id.btn_cancel);
        mCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Netroid.getFileDownloader().clearAll();
                dismiss();
            }
        });
        mCancel2View = findViewById(R.id.btn_cancel_2);
        mCancel2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Netroid.getFileDownloader().clearAll();
                dismiss();
            }
        });
        mRetryView = findViewById(R.id.btn_retry);
        mRetryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownloadTask();
            }
        });

        // Back presses and outside taps cannot close the dialog, so it is closed through one of
        // the cancel buttons.
        setCancelable(false);

        // Starting the download in onShow means a new download begins each time the dialog is
        // shown.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                startDownloadTask();
            }
        });
    }

    private void startDownloadTask() {
        // Each attempt, retries included, asks FileManager for the target file and passes it to
        // the listener, so the success step opens that same file.
        File apkFile = FileManager.createAppFile(getContext());
        logger.debug("apkFile==" + apkFile);
        Netroid.getFileDownloader().add(apkFile.getAbsolutePath(), mVersionInfo.getAppUrl(),
                new AppDownListener(apkFile));
    }

    private class AppDownListener extends Listener<Void> {

        private File mApkFile;

        public AppDownListener(File storeFile) {
            this.mApkFile = storeFile;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            mTipTv.setText(R.string.is_updating);
            // Hides the retry panel and shows the single cancel button while the download runs.
            mOptPanelView.setVisibility(View.GONE);
            mCancelView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSuccess(Void response) {
            logger.debug("下载新版本文件成功！");
            mTipTv.setText(R.string.app_download_success);
            // ACTION_VIEW with the package-archive MIME type hands the downloaded file to the
            // system installer.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri apkUri = Uri.fromFile(mApkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            getContext().startActivity(intent);
        }

        @Override
        public void onError(NetroidError error) {
            super.onError(error);
            // The downloader's tasks are cleared before the retry panel is offered, and the plain
            // cancel button is hidden.
            Netroid.getFileDownloader().clearAll();
            mTipTv.setText(R.string.app_download_fail);
            ToastUtil.toast(getContext(), R.string.app_download_fail);
            mOptPanelView.setVisibility(View.VISIBLE);
            mCancelView.setVisibility(View.GONE);
        }

        @Override
        public void onProgressChange(long fileSize, long downloadedSize) {
            super.onProgressChange(fileSize, downloadedSize);
            // A finished download is set to 100 directly; otherwise the percentage is the
            // downloaded size divided by one hundredth of the total. For example, fileSize
            // 2,000,000 and downloadedSize 500,000 give a unit of 20,000 and 25 percent.
            if (downloadedSize == fileSize) {
                mNumberProgressBar.setProgress(100);
            } else {
                float uniteSize = fileSize / 100;
                float downSize = downloadedSize / uniteSize;
                int process = (int) downSize;
                // The result is clamped to the range 0 to 100 before it reaches the bar.
                if (process < 0) process = 0;
                if (process > 100) process = 100;
                mNumberProgressBar.setProgress(process);
            }
        }
    }
}
