/*
 * Shows an update log from an UpdateModel in a full-width, non-cancelable dialog and drives
 * downloading and installing the update. Pressing the button installs an already downloaded file,
 * or else registers this dialog as the download listener for the model's path and either binds
 * DownloadService or hands the intent to the bound instance. Download callbacks switch between
 * button mode and progress mode. On success the service is unbound and stopped and the installer
 * is launched. updateModel must be called before the dialog is first shown, because onCreate reads
 * it.
 */
package com.dalvatra.lib.update.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blankj.utilcode.util.IntentUtils;
import com.dalvatra.lib.net.callback.FileDownloadListener;
import com.dalvatra.lib.service.download.DownloadService;
import com.dalvatra.lib.update.R;
import com.dalvatra.lib.update.UpdateAgent;
import com.dalvatra.lib.update.model.UpdateModel;

import java.io.File;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class UpdateDialog extends Dialog implements ServiceConnection, FileDownloadListener {
    private TextView updateContent;
    private Button updateButton;
    private TextView downloadHint;
    private ProgressBar downloadProgress;
    private Intent intent;
    private DownloadService service;
    private UpdateModel updateModel;
    /**
     * Together with downloadFile, decides whether a button click installs or downloads;
     * startDownload resets it to false.
     */
    private boolean downloadSuccess;
    private File downloadFile;

    public UpdateDialog(@NonNull Context context) {
        super(context, R.style.UpdateDialog);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_old);
        if (getWindow() != null) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(attributes);
        }
        initView();
        setCancelable(false);
    }

    private void initView() {
        this.updateContent = findViewById(R.id.update_content);
        this.updateButton = findViewById(R.id.update_confirm);
        this.downloadHint = findViewById(R.id.in_download);
        this.downloadProgress = findViewById(R.id.download_progress);
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The button stays disabled until a cancel or failure callback, or one second
                // after the installer is launched.
                UpdateDialog.this.updateButton.setEnabled(false);
                if (UpdateDialog.this.downloadSuccess && UpdateDialog.this.downloadFile != null) {
                    UpdateDialog.this.startInstall(UpdateDialog.this.downloadFile);
                } else {
                    UpdateDialog.this.startDownload();
                }
            }
        });
        // updateModel is read here during onCreate, so it must already be set.
        this.updateContent.setText(this.updateModel.getUpdateLog());
    }

    private void inDownload(boolean inDownload) {
        if (inDownload) {
            this.updateButton.setVisibility(View.GONE);
            this.downloadProgress.setVisibility(View.VISIBLE);
            this.downloadHint.setVisibility(View.VISIBLE);
            return;
        }
        this.updateButton.setVisibility(View.VISIBLE);
        this.downloadProgress.setVisibility(View.GONE);
        this.downloadHint.setVisibility(View.GONE);
    }

    public void updateModel(UpdateModel updateModel) {
        this.updateModel = updateModel;
    }

    private void startDownload() {
        this.downloadSuccess = false;
        this.intent = UpdateAgent.getDownloadIntent(this.updateModel);
        // The listener is keyed by the model's path and set before the service is bound or given
        // the intent.
        DownloadService.setListeners(this.updateModel.getPath(), this);
        // With no connected service the first click binds with BIND_AUTO_CREATE; once connected,
        // later clicks pass the new intent straight to parseIntent.
        if (this.service == null) {
            getContext().bindService(this.intent, this, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            this.service.parseIntent(this.intent);
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = ((DownloadService.DownloadBinder) service).getService();
    }

    public void onServiceDisconnected(ComponentName name) {
        this.service = null;
    }

    public boolean isAutoCacheFile() {
        return false;
    }

    public void onFileDownLoadStart() {
        inDownload(true);
    }

    public void onFileDownLoadCancel() {
        inDownload(false);
        this.updateButton.setText(R.string.download_cancel);
        this.updateButton.setEnabled(true);
    }

    public void onFileDownLoadFailed(Throwable throwable) {
        inDownload(false);
        this.updateButton.setText(R.string.download_failed);
        this.updateButton.setEnabled(true);
    }

    public void onFileDownLoadSuccess(File file) {
        this.downloadSuccess = true;
        this.downloadFile = file;
        inDownload(false);
        this.updateButton.setText(R.string.download_success);
        // intent is only non-null after startDownload ran, so unbinding and stopping happen only
        // when this dialog started the download.
        if (this.intent != null) {
            getContext().unbindService(this);
            getContext().stopService(this.intent);
        }
        startInstall(file);
    }

    public void onProgress(long current, long total, boolean done) {
        // total and current are cast to int, so the bar is only exact for sizes up to
        // Integer.MAX_VALUE.
        if (this.downloadProgress.getMax() != total) {
            this.downloadProgress.setMax((int) total);
        }
        // Progress arriving without a prior start callback still switches the dialog into progress
        // mode.
        if (this.downloadProgress.getVisibility() != View.VISIBLE) {
            inDownload(true);
        }
        this.downloadProgress.setProgress((int) current);
        // On completion the bar is forced to total, e.g. current 990 and total 1000 with done
        // shows 1000.
        if (done) {
            this.downloadProgress.setProgress((int) total);
        }
    }

    private void startInstall(File file) {
        // The file-provider authority is the package name plus ".download", e.g. com.example.app
        // gives com.example.app.download.
        Intent install = IntentUtils.getInstallAppIntent(file, String.format("%s.download", getContext().getPackageName()));
        getContext().startActivity(install);
        // Re-enable the button shortly after the installer has been launched
        Observable.timer(1000L, TimeUnit.MILLISECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Long>() {
            // Runs on the main thread because of observeOn, so the view can be touched here.
            public void call(Long aLong) {
                UpdateDialog.this.updateButton.setEnabled(true);
            }
        }, new Action1<Throwable>() {
            // Timer errors are ignored; the button then stays disabled.
            public void call(Throwable throwable) {
            }
        });
    }
}
