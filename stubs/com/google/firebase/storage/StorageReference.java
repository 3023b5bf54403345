// Stand-in for Firebase Storage's StorageReference: an object path inside FirebaseStorage's local folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Starts copying the bytes behind uri (file: or content:) to this object's file. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri);
    }

    /** A file: Uri of the stored copy; fails if nothing has been stored here. */
    public Task<Uri> getDownloadUrl() {
        File file = getFile();
        if (!file.isFile())
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        return Tasks.forResult(Uri.fromFile(file));
    }

    File getFile() {
        return new File(storage.folder, path);
    }
}
