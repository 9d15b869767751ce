/*
 * Failure callback for a Google Play services Task. It shows the upload-unsuccessful string as a
 * long toast on MainActivity and then dismisses the progress dialog it was given, so the dialog
 * closes after a failed upload.
 */
package com.telrebex.litemessenger.facebook.activity;

import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.telrebex.litemessenger.facebook.R;

class UploadFailureListener implements OnFailureListener {

    final MainActivity mainActivity;
    final ProgressDialog progressDialog;

    UploadFailureListener(final MainActivity mainActivity, final ProgressDialog progressDialog) {
        this.mainActivity = mainActivity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        Toast.makeText(mainActivity, R.string.upload_file_unsuccessful_message, Toast.LENGTH_LONG).show();
        progressDialog.dismiss();
    }
}
