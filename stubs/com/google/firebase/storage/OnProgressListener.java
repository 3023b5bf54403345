// Stand-in for Firebase Storage's OnProgressListener: told on the main looper how far an UploadTask is.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
