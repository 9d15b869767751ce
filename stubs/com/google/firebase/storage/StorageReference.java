// Stand-in for cloud storage of shared images (a server that can't be had here): the bytes are kept
// in the app's files folder, and the answer is a real Task holding the stored file's Uri, or the
// exception that stopped the upload.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final File file;

    public StorageReference(Context context, String path) {
        file = new File(context.getFilesDir(), path);
    }

    public Task<Uri> putStream(InputStream stream) {
        try {
            file.getParentFile().mkdirs();
            try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, read);
                }
            }
            return Tasks.forResult(Uri.fromFile(file));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
