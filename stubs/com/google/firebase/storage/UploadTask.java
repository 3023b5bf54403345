// Stand-in for Firebase Storage's UploadTask: on a background thread, reads the picked Uri through the
// application's ContentResolver and writes it in chunks to the object's file in FirebaseStorage's folder,
// reporting progress. As a Task it completes (callbacks on the main looper) once the copy is in place.
package com.google.firebase.storage;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Reads the Uri's bytes into memory on a background thread, then writes them in 64 KiB chunks to
 * the reference's local file. After each chunk it posts a snapshot to the progress listeners then
 * registered, on the main looper. It then completes its TaskCompletionSource with the final
 * snapshot, or with the exception thrown. All Task methods answer from that source's task. Unlike
 * Firebase Storage, nothing is sent to a Cloud Storage bucket. There is also no pause, resume or
 * cancel, so isCanceled stays false.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private static final int CHUNK = 64 * 1024;

    private final StorageReference ref;
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private TaskSnapshot lastProgress;

    UploadTask(StorageReference ref, final Uri uri) {
        this.ref = ref;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(copy(uri));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }, "upload " + uri).start();
    }

    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }

        public StorageReference getStorage() {
            return ref;
        }
    }

    /** Called on the main looper after each written chunk; a listener added late first gets the latest progress. */
    public UploadTask addOnProgressListener(final OnProgressListener<? super TaskSnapshot> listener) {
        synchronized (progressListeners) {
            progressListeners.add(listener);
            if (lastProgress != null)
                postProgress(listener, lastProgress);
        }
        return this;
    }

    private TaskSnapshot copy(Uri uri) throws Exception {
        byte[] bytes;
        InputStream in = application().getContentResolver().openInputStream(uri);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] b = new byte[CHUNK];
            int n;
            while ((n = in.read(b)) != -1)
                buffer.write(b, 0, n);
            bytes = buffer.toByteArray();
        } finally {
            in.close();
        }

        File target = ref.getFile();
        target.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(target);
        try {
            int written = 0;
            do {
                int n = Math.min(CHUNK, bytes.length - written);
                out.write(bytes, written, n);
                written += n;
                progress(new TaskSnapshot(written, bytes.length));
            } while (written < bytes.length);
        } finally {
            out.close();
        }
        return new TaskSnapshot(bytes.length, bytes.length);
    }

    private void progress(TaskSnapshot snapshot) {
        synchronized (progressListeners) {
            lastProgress = snapshot;
            for (OnProgressListener<? super TaskSnapshot> l : progressListeners)
                postProgress(l, snapshot);
        }
    }

    private static void postProgress(final OnProgressListener<? super TaskSnapshot> listener, final TaskSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(snapshot);
            }
        });
    }

    // There is no Context here: the running application is asked for (it owns the ContentResolver).
    private static Context application() throws Exception {
        Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        if (app == null)
            throw new IllegalStateException("No application to read the file with");
        return (Context) app;
    }

    // ---- Task: its abstract members and continueWithTask, all answered by the TaskCompletionSource's task ----

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TaskSnapshot, Task<R>> continuation) {
        return task.continueWithTask(continuation);
    }
}
