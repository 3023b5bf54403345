/*
 * Lets the user change their profile picture and shows the current one. While resumed it listens
 * to "userlist/<deviceId>" in Firebase Realtime Database and loads any non-empty profile URL into
 * the circular image with Glide. Tapping the image or the camera view checks storage read
 * permission, then opens the system image picker. After a pick and a confirmation dialog, the file
 * is uploaded to Firebase Storage, and its download URL is written both to the user's "profile"
 * child and to the "profilepicture" preference. deviceId keys both the storage path and the
 * database node.
 */
package com.lanronor.chuecamobile.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.lanronor.chuecamobile.ChuecaApplication;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.model.firebase.User;

import de.hdodenhof.circleimageview.CircleImageView;

public class MyProfileFragment extends Fragment {

    /**
     * Request code used to recognise the picker result in onActivityResult.
     */
    private static final int SELECT_PHOTO = 0;
    /**
     * Not assigned in this class, so it keeps the int default of 0.
     */
    public int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE;
    /**
     * Kept as a field because the upload runs later, from the dialog's yes button.
     */
    Uri selectedImage;

    SharedPreferences sharedPreferences;
    /**
     * Set in onResume and used by the upload success callback, so an upload relies on the fragment
     * having resumed at least once.
     */
    DatabaseReference databaseReference;
    String deviceId;
    final FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();

    CircleImageView image;
    CheckBox checkDirectos;
    FirebaseStorage storage;
    StorageReference storageRef;
    UploadTask uploadTask;
    Uri downloadUrl;
    StorageReference imageRef;


    private FirebaseAnalytics firebaseAnalytics;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate because onCreateView reads "deviceid" from these preferences.
        sharedPreferences = NetModule.providesSharedPreferences(requireActivity().getApplication());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.my_profile_fragment, container, false);
        // The application context is cast to ChuecaApplication to reach its shared analytics
        // instance.
        firebaseAnalytics = ((ChuecaApplication) requireActivity().getApplicationContext()).getFirebaseAnalytics();
        image = view.findViewById(R.id.profile_image);
        // Read here, before onResume builds the database path from it.
        deviceId = sharedPreferences.getString("deviceid", "");

        view.findViewById(R.id.cameraback).setOnClickListener(onClickListenerImage);
        image.setOnClickListener(onClickListenerImage);

        return view;
    }


    /**
     * Shared by the picture and the camera-back view, so either one starts the same flow.
     */
    final View.OnClickListener onClickListenerImage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // Without permission, both branches below make the same request and the picker does
            // not open on this tap; it opens on a later tap once permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);


                } else {

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }

            } else {
                // selectImage only launches the picker and returns, so the image is enabled again
                // right away.
                image.setEnabled(false);
                selectImage();
                image.setEnabled(true);
            }


        }
    };


    /**
     * Logs an analytics event, then opens the system picker for any image type; the result comes
     * back to onActivityResult with SELECT_PHOTO.
     */
    public void selectImage() {
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("clickButtonAddImageProfile", bundle);

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks stop here, so only the request code still decides below.
        if (resultCode != Activity.RESULT_OK) return;

        if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
            // The returned intent may carry no URI, hence the null check.
            selectedImage = data.getData();

            if (selectedImage != null) {
                // Created now but shown only once the user confirms the upload.
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle("Guardando...");

                // Not cancelable, so the user must choose yes or cancel; only yes uploads.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.dialog_profile)
                        .setCancelable(false)
                        .setPositiveButton(R.string.si,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        progressDialog.show();


                                        storage = FirebaseStorage.getInstance();
                                        storageRef = storage.getReference();
                                        // The path is chueca/profiles/<deviceId>/<last URI
                                        // segment>; for example, a URI ending in "/media/42" is
                                        // stored as chueca/profiles/<deviceId>/42.
                                        imageRef = storageRef.child("chueca/profiles/" + deviceId + "/" + selectedImage.getLastPathSegment());

                                        // The continuation rethrows an upload failure so the
                                        // chained task fails too; on success it asks the same
                                        // reference for its download URL, which is what the later
                                        // listeners receive.
                                        imageRef.putFile(selectedImage).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                            @Override
                                            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                                                if (!task.isSuccessful()) {
                                                    throw task.getException();
                                                }
                                                return imageRef.getDownloadUrl();
                                            }

                                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Uri> task) {
                                                if (task.isSuccessful()) {
                                                }
                                                // This listener runs on success and on failure
                                                // alike, so the progress dialog closes either way;
                                                // errors from dismiss are only printed.
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).addOnSuccessListener(new OnSuccessListener<Uri>() {

                                            @Override
                                            public void onSuccess(Uri uri) {


                                                Bundle b = new Bundle();
                                                firebaseAnalytics.logEvent("imageProfileUploaded", b);
                                                // Stores the URL under the user's node; while the
                                                // ValueEventListener from onResume is attached, it
                                                // receives this change and reloads the picture.
                                                databaseReference.child("profile").setValue(uri.toString());
                                                // Also keeps the URL locally under "profilepicture".
                                                sharedPreferences.edit().putString("profilepicture", uri.toString()).apply();
                                                try {
                                                    // Both listeners dismiss the dialog; whichever runs
                                                    // second finds it already closed.
                                                    progressDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            }


                                        });


                                    }
                                })
                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // nothing to do, the dialog closes on its own
                            }
                        }).create().show();
            }
        }
    }

    /**
     * Returns a new bitmap of the whole source turned by angle degrees, with filtering; for 90
     * degrees, a 200x100 source gives a 100x200 result because createBitmap sizes the output to
     * the rotated bounds.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The "userlist/<deviceId>" reference is rebuilt on each resume and kept for onPause and
        // for the upload callback.
        databaseReference = firebaseDatabase.getReference("userlist").child(deviceId);
        // Firebase calls the listener once with the current value, then again on every change
        // until onPause removes it.
        databaseReference.addValueEventListener(valueEventListener);
    }

    /**
     * Held in a field so the same object can be removed in onPause.
     */
    final ValueEventListener valueEventListener = new ValueEventListener() {
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Maps the node onto User; a missing node yields null.
            User user = dataSnapshot.getValue(User.class);
            if (user != null) {
                if (user.getProfile() != null) {
                    // Only non-empty URLs are loaded; otherwise the image keeps whatever it
                    // already shows.
                    if (!user.getProfile().equals(""))
                        Glide.with(getActivity())
                                .load(user.getProfile()).
                                listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false lets Glide go on with its normal failure
                                        // handling.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // Shows the image once a picture has loaded; returning
                                        // false lets Glide still set the drawable on the view.
                                        image.setVisibility(View.VISIBLE);
                                        return false;
                                    }
                                }).into(image);

                }


            }

        }

        public void onCancelled(DatabaseError error) {
            // Failed to read value
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Null if onResume never ran.
        if (databaseReference != null)
            databaseReference.removeEventListener(valueEventListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


}
