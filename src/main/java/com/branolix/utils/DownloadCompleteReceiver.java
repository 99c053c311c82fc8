package com.branolix.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.branolix.activity.AttachmentViewActivity;

/**
 * Registered by GaiaApplication for DOWNLOAD_COMPLETE. Closes the attachment view's progress
 * dialog when the download it started has finished.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id == AttachmentViewActivity.mDownloadId && AttachmentViewActivity.mProgressDialog != null) {
            AttachmentViewActivity.mProgressDialog.dismiss();
        }
    }
}
