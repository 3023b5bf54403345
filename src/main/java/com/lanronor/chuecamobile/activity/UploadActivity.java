/*
 * Publishes a party listing: the user picks an image from the gallery, fills in title, description
 * and locality, and confirms. The image is uploaded to Firebase Storage under a folder for this
 * device while a progress dialog shows the percentage. Once its download URL is fetched, a Party
 * record is pushed under parties in the Realtime Database and the activity finishes. selectedImage
 * carries the pick from onActivityResult to uploadImage, and selectImage and uploadImage take a
 * View, the shape of layout onClick handlers. Pressing back asks for confirmation whenever
 * anything has been entered.
 */
package com.lanronor.chuecamobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.fragment.PartyListFragment;
import com.lanronor.chuecamobile.model.firebase.Party;

import java.util.Date;

public class UploadActivity extends AppCompatActivity {

	private UploadTask uploadTask;

	private EditText title, descripcion, localidad;
	private ImageView preview;
	private ProgressDialog progressDialog;
	/**
	 * Request code that lets onActivityResult recognise the gallery pick.
	 */
	private static final int SELECT_PHOTO = 100;
	SharedPreferences sharedPreferences;
	private String deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_upload);
		sharedPreferences = NetModule.providesSharedPreferences(this.getApplication());
		title = findViewById(R.id.title);
		descripcion = findViewById(R.id.descripcion);
		localidad = findViewById(R.id.localidad);
		preview = findViewById(R.id.preview);
		// deviceId names this device's storage folder and is saved in each Party.
		deviceId = sharedPreferences.getString("deviceid", "");
		// Create a storage reference from our app
		storage = FirebaseStorage.getInstance();
		// storageRef is the bucket root; the upload path is built from it when the user confirms.
		storageRef = storage.getReference();
	}

	private Uri selectedImage;
	private FirebaseStorage storage;
	private StorageReference storageRef;
	private StorageReference imageRef;

	@SuppressLint("IntentReset")
	public void selectImage(View view) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		// The picked image comes back through onActivityResult under SELECT_PHOTO.
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Only the gallery request is handled. A cancelled pick leaves any earlier image and
		// preview as they were.
		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, R.string.imagen_selected, Toast.LENGTH_SHORT).show();
				// A new pick replaces the previous one.
				selectedImage = imageReturnedIntent.getData();
				preview.setImageURI(selectedImage);
			}
		}
	}

	public void uploadImage(View view) {

		// The image and all three texts are required; otherwise only a toast asks the user to fill
		// them in.
		if (selectedImage != null && !TextUtils.isEmpty(title.getText()) && !TextUtils.isEmpty(descripcion.getText()) && !TextUtils.isEmpty(localidad.getText())) {

			new AlertDialog.Builder(UploadActivity.this)
				.setMessage(R.string.dialog_publicar_anuncio)
				.setPositiveButton(R.string.estoy_seguro, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The object name is the URI's last path segment, kept under this device's
						// folder, so only a pick with the same segment on the same device maps
						// to the same storage path.
						imageRef = storageRef.child("images/chueca/parties/" + deviceId + "/" + selectedImage.getLastPathSegment());
						progressDialog = new ProgressDialog(UploadActivity.this);
						progressDialog.setMax(100);
						progressDialog.setMessage(getString(R.string.publicando));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.show();
						// The dialog is not cancelable, so it stays up until a failure or success
						// handler dismisses it.
						progressDialog.setCancelable(false);
						uploadTask = imageRef.putFile(selectedImage);
						uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {

							@Override
							public void onProgress(final UploadTask.TaskSnapshot taskSnapshot) {
								// Percentage of bytes sent: 512 of 2048 bytes gives 25.0, shown as
								// 25 on the 0 to 100 bar.
								double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
								progressDialog.setProgress((int) progress);
							}
						});
						// Register observers to listen for when the upload is done or if it fails
						uploadTask.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception exception) {
								Toast.makeText(UploadActivity.this, "Error!", Toast.LENGTH_SHORT).show();
								progressDialog.dismiss();
							}
						}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
							@Override
							public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {
								// Get a URL to the uploaded content
								Task<Uri> downloadUrl = taskSnapshot.getStorage().getDownloadUrl();
								// Fetching the URL is a second asynchronous step, and the dialog
								// closes only when that step ends.
								downloadUrl.addOnSuccessListener(new OnSuccessListener<Uri>() {
									@Override
									public void onSuccess(Uri uriimage) {
										Toast.makeText(UploadActivity.this, R.string.publicado, Toast.LENGTH_SHORT).show();
										progressDialog.dismiss();
										DatabaseReference ref = FirebaseDatabase.getInstance().getReference("parties");
										// push creates a child with a fresh key, and that key is
										// stored inside the Party so the record carries its own
										// id.
										DatabaseReference partyRef = ref.push();
										// The date is Date.toString in the device's default zone.
										Party partyModel = new Party(uriimage.toString(), title.getText().toString(), new Date().toString(), descripcion.getText().toString(), localidad.getText().toString(), "0", partyRef.getKey(), deviceId);
										partyRef.setValue(partyModel);
										// If PartyListFragment.bp consumes the PRODUCT_ID
										// purchase, the caller gets result code 44; otherwise the
										// result stays at the default RESULT_CANCELED.
										if(PartyListFragment.bp.consumePurchase(PartyListFragment.PRODUCT_ID)){
											setResult(44);
										}
										finish();
									}
								}).addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(@NonNull Exception exception) {
										// When this runs, the image is already in storage but no
										// party record has been written.
										Toast.makeText(UploadActivity.this, "Error!", Toast.LENGTH_SHORT).show();
										progressDialog.dismiss();
									}
								});
							}
						});
					}
				})
				.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.create()
				.show();
		} else {
			Toast.makeText(this, R.string.rellenar_datos, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Any one filled input or a picked image triggers the confirmation; with nothing entered,
		// back behaves as usual.
		if (selectedImage != null || !TextUtils.isEmpty(title.getText()) || !TextUtils.isEmpty(descripcion.getText()) || !TextUtils.isEmpty(localidad.getText())) {
			new AlertDialog.Builder(UploadActivity.this)
				.setMessage(R.string.salir_edicion)
				.setPositiveButton(R.string.salir, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.seguir_editando, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.create()
				.show();
		} else {
			super.onBackPressed();
		}
	}


}
