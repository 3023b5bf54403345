/*
 * Runs a one-to-one chat screen with a single user. It binds to IRCService, finds or creates that
 * user's Query conversation on the shared Server, and lists its messages in a RecyclerView. Typed
 * text, uploaded photo links and location links are sent through the bound connection. Incoming
 * ConversationMessage events arrive on the main thread and refresh the list only when they name
 * this user. Photos go to Firebase Storage and their download URL is sent as a message, while
 * blocking the user is gated behind a BillingProcessor purchase. onCreate sets userId, server and
 * sharedPreferences, which later callbacks read, and onDestroy undoes its EventBus registration
 * and service binding.
 */
package com.lanronor.chuecamobile.fragment;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.lanronor.chuecamobile.ChuecaApplication;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.activity.ChuecaActivity;
import com.lanronor.chuecamobile.activity.ParallaxDetailActivity;
import com.lanronor.chuecamobile.adapter.MessagePrivateListAdapter;
import com.lanronor.chuecamobile.command.CommandParser;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.eb.ConversationMessage;
import com.lanronor.chuecamobile.eb.ConversationMessageUpdateBudget;
import com.lanronor.chuecamobile.irc.IRCBinder;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Message;
import com.lanronor.chuecamobile.model.Query;
import com.lanronor.chuecamobile.model.Scrollback;
import com.lanronor.chuecamobile.model.Server;
import com.lanronor.chuecamobile.model.Settings;
import com.lanronor.chuecamobile.model.firebase.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own ServiceConnection, so onServiceConnected and onServiceDisconnected keep
 * the binder field current. As the billing handler, it receives the purchase callbacks that gate
 * user blocking.
 */
public class ConversationPrivateFragment extends AppCompatActivity implements ChuecaActivity, BillingProcessor.IBillingHandler, ServiceConnection {
    public final static String TRANSACTION_TAG = "fragment_conversation";
    /**
     * Request code passed to startActivityForResult by selectImage and matched again in
     * onActivityResult.
     */
    private static final int SELECT_PHOTO = 0;
    public static String KEY = "YOUR_BILLING_LICENSE_KEY";
    private static final String MERCHANT_ID = null; //TODO: set your merchant id
    public static final String PRODUCT_ID_SEND_PICTURE = "com.lanronor.chuecamobile.sendpicture";
    /**
     * Product that must be purchased before the block/unblock menu item does anything besides
     * starting the purchase flow.
     */
    public static final String PRODUCT_ID_BLOQUE_USER = "com.lanronor.chuecamobile.bloqueusers";
    Uri downloadUrl;
    User user;
    FirebaseStorage storage;
    StorageReference storageRef;
    StorageReference imageRef;
    ProgressDialog progressDialog;
    UploadTask uploadTask;
    Uri selectedImage;
    /**
     * Read from preferences with an empty default; it forms the folder part of the Storage path
     * for uploaded photos.
     */
    String deviceId;
    Server server;
    SharedPreferences sharedPreferences;
    @BindView(R.id.image)
    CircleImageView image;
    AdRequest adRequest;
    View splash, takePicture;
    ImageButton sendLocation;
    private RecyclerView mRecyclerView;
    /**
     * Null until onServiceConnected runs and null again after onServiceDisconnected; sendMessage
     * checks it before every use.
     */
    private IRCBinder binder;
    /**
     * Sent-message history navigated by the up/down keys in inputKeyListener.
     */
    private Scrollback scrollback;
    /**
     * Becomes true only in onBillingInitialized; until then purchase and suscribe return without
     * doing anything.
     */
    private boolean readyToPurchase = false;
    /**
     * Nick of the other user with leading prefix characters stripped; it is the conversation key
     * and toolbar title, and in lowercase it is used for the blocked-user set and preference keys.
     */
    private String userId;
    private int serverId;
    private EditText input;
    private BillingProcessor bp;
    boolean fromConversationchannel;
    /**
     * Left at Java's default of 0, while the location request code is 1, so the two permission
     * requests use different codes.
     */
    public int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE;
    public int MY_PERMISSIONS_REQUEST_READ_LOCATION = 1;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private Snackbar snackbar;
    private FirebaseAnalytics firebaseAnalytics;
    private InterstitialAd mInterstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_conversations_private);
        // Must follow setContentView so the toolbar and image views exist when the generated
        // ViewBinder looks them up.
        ButterKnife.bind(this);

        sharedPreferences = NetModule.providesSharedPreferences(getApplication());

        server = ((ChuecaApplication) getApplication()).getNetModule().getServer();

        user = NetModule.providesUser(sharedPreferences);

        firebaseAnalytics = ((ChuecaApplication) getApplication()).getFirebaseAnalytics();
        firebaseAnalytics.setCurrentScreen(this, getClass().getName(), null);

        // Flags of 0 leave out BIND_AUTO_CREATE, so the connection comes up only if IRCService is
        // running for some other reason; onServiceConnected then fills binder.
        bindService(new Intent(this, IRCService.class), this, 0);

        // The processor reports readiness through onBillingInitialized, which is what enables
        // purchase().
        bp = new BillingProcessor(this, KEY, MERCHANT_ID, this);
        // Registers the @Subscribe method onConversationMessage; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // On a fresh instance this is still null, because bindService delivers onServiceConnected
        // later on the main thread.
        binder = getBinder();

        serverId = server.getId();
        userId = Uri.decode(getIntent().getStringExtra("userid"));
        fromConversationchannel = getIntent().getBooleanExtra("fromconversationChannel", false);

        deviceId = sharedPreferences.getString("deviceid", "");
        // Removes leading '@', '+', '.' or '%' characters one at a time, so "@+bob" becomes "+bob"
        // and then "bob".
        while (userId.startsWith("@") ||
                userId.startsWith(("+")) ||
                userId.startsWith((".")) ||
                userId.startsWith("%")) {
            userId = userId.substring(1);
        }
        // A Query is created for an unknown user here, as the binder is not connected yet, and
        // takes its history size from the same chat settings the service reads.
        if (server.getConversation(userId) == null) {
            Conversation conversation = new Query(userId);

            conversation.setHistorySize(new Settings(this).getHistorySize());

            server.addConversation(conversation);
        }
        // ButterKnife already filled toolbar, and getToolbar returns that same field, so this
        // assignment keeps the bound view.
        toolbar = getToolbar();
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        }
        // The default title is hidden just above, so this custom TextView in the toolbar is where
        // the user's name shows.
        TextView textView = toolbar.findViewById(R.id.toolbar_title);
        textView.setText(userId);

        //Interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ADMOB_AD_UNIT_BANNER_FOTO));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Reloading after each close keeps an ad ready for the next photo pick, where
        // onActivityResult shows it only if isLoaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });

        scrollback = new Scrollback();

        // Removes the preference stored under the exact-case userId when the chat opens; onDestroy
        // removes a separate lowercased "unread" key.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(userId);
        editor.apply();

        ((ViewGroup) findViewById(R.id.root)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        adRequest = new AdRequest.Builder().build();

        splash = findViewById(R.id.splash);
        // Hides the splash overlay 300 ms after creation.
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                splash.setVisibility(View.GONE);
            }
        }, 300);

        Settings settings = new Settings(this);


        // True only in landscape; it is combined with the imeExtract setting to choose the input
        // type below.
        boolean extractUI = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        boolean autoCapSentences = settings.autoCapSentences();

        input = findViewById(R.id.input);
        // Runs on any editor action even when the field is empty; sendMessage returns early for an
        // empty string.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                sendCurrentMessage();
                // Allow the keyboard to be dismissed
                return false;
            }
        });

        mRecyclerView = findViewById(R.id.pager);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Stacking from the end keeps the newest messages at the bottom of the list, next to the
        // input field.
        linearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHorizontalScrollBarEnabled(true);
        takePicture = findViewById(R.id.takepicture);
        sendLocation = findViewById(R.id.sendlocation);

        takePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches make the same permission request, so no separate rationale is
                // shown; after a grant the user has to tap again to open the picker.
                if (ContextCompat.checkSelfPermission((Activity) ConversationPrivateFragment.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(ConversationPrivateFragment.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {

                        ActivityCompat.requestPermissions((Activity) ConversationPrivateFragment.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

                    } else {
                        ActivityCompat.requestPermissions((Activity) ConversationPrivateFragment.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    }
                } else {
                    // selectImage only launches the picker intent and returns, so the button is
                    // enabled again right away rather than after the pick.
                    takePicture.setEnabled(false);
                    selectImage();
                    takePicture.setEnabled(true);
                }
            }

        });

        // The block above adds a Query when none exists, so this lookup normally succeeds; the
        // adapter, input flags and send button are set up only inside this branch.
        Conversation conversation = server.getConversation(userId);
        if (conversation != null) {
            // Status 2 is kept while the screen is shown, is set again in onResume and is reset to
            // Conversation.STATUS_DEFAULT in onPause.
            conversation.setStatus(2);
            messagePrivateListAdapter = new MessagePrivateListAdapter(conversation, this);

            conversation.clearBuffer();

            mRecyclerView.setAdapter(messagePrivateListAdapter);
            mRecyclerView.smoothScrollToPosition(messagePrivateListAdapter.getItemCount());

            // Flags are ORed onto the existing input type; for example, with auto-capitalisation
            // on, landscape and IME extract enabled, the result adds AUTO_CORRECT | CAP_SENTENCES
            // | SHORT_MESSAGE.
            int mode = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
            if (autoCapSentences)
                mode |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
            if (extractUI && settings.imeExtract())
                mode |= InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;

            // Without IME extract, NO_EXTRACT_UI keeps the keyboard from replacing the screen with
            // a full-screen editor in landscape.
            if (!settings.imeExtract()) {
                input.setImeOptions(input.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }
            input.setInputType(input.getInputType() | mode);
            ImageButton send = findViewById(R.id.send);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input is ignored here, so tapping send with no text changes nothing.
                    if (input.getText().length() > 0) {
                        sendCurrentMessage();
                    }
                }
            });
            send.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press without any action, which stops it
                    // from also registering as a click.
                    return true;
                }
            });
        }
        sendLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (ContextCompat.checkSelfPermission((Activity) ConversationPrivateFragment.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    if (ActivityCompat.shouldShowRequestPermissionRationale(ConversationPrivateFragment.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

                        ActivityCompat.requestPermissions((Activity) ConversationPrivateFragment.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_READ_LOCATION);

                    } else {
                        ActivityCompat.requestPermissions((Activity) ConversationPrivateFragment.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_READ_LOCATION);
                    }
                } else {
                    // Asks for confirmation before the last known location is sent; cancelling
                    // does nothing.
                    new AlertDialog.Builder(ConversationPrivateFragment.this)
                            .setMessage(R.string.location)
                            .setPositiveButton(R.string.enviar_foto, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendLocation();
                                }
                            })
                            .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create()
                            .show();

                }
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with setIsForeground(false) in onPause, so the Server knows whether this chat is
        // visible.
        server.setIsForeground(true);
        // Re-evaluated on every resume, so the input is disabled whenever the server is not
        // connected at that moment.
        input.setEnabled(server.isConnected());
        Conversation conversation = server.getConversation(userId);
        if (conversation != null) {
            conversation.setStatus(2);
            // When the conversation has unread mentions, IRCService is started with an acknowledge
            // action carrying serverId and userId as the conversation title.
            if (conversation != null && conversation.getNewMentions() > 0) {
                Intent intent = new Intent(ConversationPrivateFragment.this, IRCService.class);
                intent.setAction("com.lanronor.chuecamobile.service.ack_new_mentions");
                intent.putExtra("com.lanronor.chuecamobile.service.ack_serverid", serverId);
                intent.putExtra("com.lanronor.chuecamobile.service.ack_convtitle", userId);
                startService(intent);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        server.setIsForeground(false);
        Conversation conversation = server.getConversation(userId);
        if (conversation != null) {
            conversation.setStatus(Conversation.STATUS_DEFAULT);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_private_fragment, menu);

        // Names are stored in lowercase, so userId "Bob" is looked up as "bob" and the first menu
        // item is labelled for unblocking or blocking to match.
        Set<String> bloqued = sharedPreferences.getStringSet("bloqued", new HashSet<String>());
        if (bloqued.contains(userId.toLowerCase())) {
            menu.getItem(0).setTitle("Desbloquear");
        } else {
            menu.getItem(0).setTitle("Bloquear");
        }
        return true;
    }

    private MessagePrivateListAdapter messagePrivateListAdapter;


    @Override
    public void setToolbarTitle(String title) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.bloqueuser:

                // The action toggles by reading the current title: a title containing "Des" means
                // the user is blocked and gets removed. A copy of the set is edited and written
                // back, because SharedPreferences does not allow the returned set to be modified.
                if (isPurchased(PRODUCT_ID_BLOQUE_USER)) {
                    if (item.getTitle().toString().contains("Des")) {
                        Set<String> stringSetOther = new HashSet<>(sharedPreferences.getStringSet("bloqued", new HashSet<String>()));
                        stringSetOther.remove(userId.toLowerCase());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putStringSet("bloqued", stringSetOther);
                        editor.apply();
                        item.setTitle("Bloquear");
                        Snackbar.make(toolbar, "Usuario desbloqueado", Snackbar.LENGTH_SHORT).show();
                    } else {
                        Set<String> stringSetOther = new HashSet<>(sharedPreferences.getStringSet("bloqued", new HashSet<String>()));
                        stringSetOther.add(userId.toLowerCase());
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putStringSet("bloqued", stringSetOther);
                        editor.apply();
                        item.setTitle("Desbloquear");
                        Snackbar.make(toolbar, "Usuario bloqueado", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    // Without the purchase this starts the billing flow, which silently does
                    // nothing if billing has not been initialized yet.
                    purchase(PRODUCT_ID_BLOQUE_USER);
                }

                break;
        }

        // Every item, including home after finish(), is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    public Server getServer() {
        return server;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationMessage(ConversationMessage message) {
        // Ignores events with an empty name and channel names starting with '#', and compares
        // names without regard to case, so an event for "BOB" refreshes a chat whose userId is
        // "bob".
        String bufferId = message.getName();
        if (!bufferId.equals("") && !bufferId.startsWith("#")) {
            if (bufferId.toLowerCase().equals(this.userId.toLowerCase())) {
                messagePrivateListAdapter.notifyDataSetChanged();
                mRecyclerView.smoothScrollToPosition(messagePrivateListAdapter.getItemCount());
            }
        }
    }

    @Override
    public void OnCancelChatdueToNickDuplicatedORBan() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // A cancelled result returns at once; RESULT_OK and any other code go on to the request
        // switch, where the photo branch checks for RESULT_OK again.
        switch (resultCode) {
            case RESULT_OK:
                break;
            case RESULT_CANCELED:
                return;
        }

        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    selectedImage = imageReturnedIntent.getData();

                    // The interstitial is shown before the confirmation dialog, and only if one
                    // has finished loading.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                    if (selectedImage != null) {
                        new AlertDialog.Builder(ConversationPrivateFragment.this)
                                .setMessage(R.string.dialog_enviar_foto_title)
                                .setCancelable(false)
                                .setPositiveButton(R.string.enviar_foto, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        storage = FirebaseStorage.getInstance();
                                        storageRef = storage.getReference();

                                        // The object path is "chueca/fotos/" followed by deviceId
                                        // and the picked Uri's last path segment; a Uri ending in
                                        // "1234" with deviceId "d1" gives "chueca/fotos/d1/1234".
                                        imageRef = storageRef.child("chueca/fotos/" + deviceId + "/" + selectedImage.getLastPathSegment());

                                        progressDialog = new ProgressDialog(ConversationPrivateFragment.this);
                                        progressDialog.setMax(100);
                                        progressDialog.setMessage(getString(R.string.enviando));
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.show();
                                        // Not cancelable, so the dialog stays up until one of the
                                        // listeners below dismisses it.
                                        progressDialog.setCancelable(false);

                                        uploadTask = imageRef.putFile(selectedImage);

                                        // Rethrowing the upload's exception makes urlTask fail
                                        // too; otherwise the chain goes on to fetch the download
                                        // URL of the stored object.
                                        Task<Uri> urlTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                            @Override
                                            public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                                                if (!task.isSuccessful()) {
                                                    throw task.getException();
                                                }

                                                // Continue with the task to get the download URL
                                                return imageRef.getDownloadUrl();
                                            }
                                        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                                            @Override
                                            public void onComplete(Task<Uri> task) {
                                                // Only failures are handled here; the success case
                                                // is handled by the separate listener that sends the
                                                // URL.
                                                if (!task.isSuccessful()) {
                                                    try {
                                                        progressDialog.dismiss();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });

                                        urlTask.addOnSuccessListener(new OnSuccessListener<Uri>() {
                                            @Override
                                            public void onSuccess(Uri downloadUrl) {
                                                ConversationPrivateFragment.this.downloadUrl = downloadUrl;
                                                // The URL passes through sendMessage's rewriting for
                                                // storage links before it is sent to the user.
                                                sendMessage(downloadUrl.toString());
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });

                                        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                                            @Override
                                            public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                                // Converts bytes to a percentage for a dialog whose
                                                // maximum is 100; for example, 512000 of 2048000
                                                // bytes gives 25.0, shown as 25.
                                                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                                                progressDialog.setProgress((int) progress);
                                            }
                                        });

                                        // A failed upload also makes urlTask fail, so dismiss can
                                        // be reached from both listeners; each call is wrapped in
                                        // try/catch.
                                        uploadTask.addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception exception) {
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create()
                                .show();
                    }
                }
        }
    }

    /**
     * Rotates about the origin and filters while resampling; createBitmap sizes the result to the
     * rotated bounds, so 90 degrees on a 400x300 bitmap gives 300x400.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Sends the field's text and then empties the field, whether or not sendMessage actually
     * delivered anything.
     */
    private void sendCurrentMessage() {
        String message = input.getText().toString();
        sendMessage(message);
        input.setText("");
        TextKeyListener.clear(input.getText());  // clear the text and with it the spans
    }

    @Override
    public boolean isFotofree() {
        return false;
    }

    private void sendMessage(String message) {

        // Empty text is never sent or echoed.
        if (message.equals("")) {
            return;
        }

        // For a storage link on the server whose stored name matches this value, the URL is
        // rebuilt as host plus path plus query, with dots in the host written as "{.}". Every
        // "com" in the result is then spaced out, so host a.b.com with path /p and query x=1
        // becomes "a{.}b{.}c o m/p?x=1".
        if (message.contains("firebase") && this.sharedPreferences.getString("servername", "").equalsIgnoreCase("chatzona")) {
            try {
                URL url = new URL(message);
                message = url.getHost().replace(".", "{.}") + url.getPath() + "?" + url.getQuery();
                message = message.replaceAll("com", "c o m");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            if (message.contains("firebase")) {
                message = message.toLowerCase().replace("//firebasestorage", "firebasestorage");
            } else {
                if (message.toLowerCase().contains("http") || message.toLowerCase().contains("https") || message.toLowerCase().contains("www.")) {
                    message = message.toLowerCase().replace("http://", "").replace("https://", "").replace("www.", "");
                }
            }
        }

        if (this.sharedPreferences.getString("servername", "").equalsIgnoreCase("chatzona")) {

            if (message.toLowerCase().contains("maps")) {
                message = message.replaceAll("com", "c o m");
            }
        }

        // Execution continues after the warning; the send below still depends on the binder and
        // the service being present.
        if (!this.server.isConnected()) {
            // Not connected: report it in the selected conversation
            Message m = new Message(getString(R.string.message_not_connected));
            m.setColor(0xfff44336);
            m.setIcon(R.drawable.error);
            this.server.getConversation(this.server.getSelectedConversation()).addMessage(m);
            onConversationMessage(new ConversationMessage(this.server.getSelectedConversation()));
        }

        // Text starting with '/' after trimming goes to CommandParser. Any other text is echoed
        // locally under the user's own nick and then sent to the conversation's name.
        Conversation conversation = server.getConversation(userId);
        if (conversation != null) {
            if (!message.trim().startsWith("/")) {

                // The server's conversation gets a warning message instead of being sent.
                if (conversation.getType() != Conversation.TYPE_SERVER) {
                    if (getBinder() != null && getBinder().getService() != null) {
                        // The nick comes from the connection for serverId, so the local echo shows
                        // the sender's current nick.
                        String nick = getBinder().getService().getConnection(serverId).getNick();
                        conversation.addMessage(new Message(message, nick));
                        getBinder().getService().getConnection(serverId).sendMessage(conversation.getName(), message);
                    }
                } else {
                    Message m = new Message(getString(R.string.chat_only_form_channel));
                    m.setColor(0xffffc107);
                    m.setIcon(R.drawable.warning);
                    conversation.addMessage(m);
                }

                // The refresh event is posted even if the binder was missing and nothing was sent.
                onConversationMessage(new ConversationMessage(conversation.getName()));
            } else {
                if (getBinder() != null && getBinder().getService() != null) {
                    CommandParser.getInstance().parse(message, server, conversation, getBinder().getService());
                }
            }
        }
    }

    /**
     * Asks the input method to show the keyboard for v; SHOW_IMPLICIT lets the system decline when
     * the user has not explicitly asked for it.
     */
    private void openSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Handles only key-down events. Up and down load the previous or next scrollback entry and
     * leave the text unchanged when there is none, enter sends the message, and search is consumed
     * without action.
     */
    private final View.OnKeyListener inputKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {

            EditText input = (EditText) view;
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP: {
                            String previous = scrollback.goBack();
                            if (previous != null) {
                                input.setText(previous);
                            }
                            return true;
                        }
                        case KeyEvent.KEYCODE_DPAD_DOWN: {
                            String next = scrollback.goForward();
                            if (next != null) {
                                input.setText(next);
                            }
                            return true;
                        }
                        case KeyEvent.KEYCODE_ENTER:
                            sendCurrentMessage();
                            return true;
                        case KeyEvent.KEYCODE_SEARCH:
                            return true;
                    }
            }
            return false;
        }
    };

    /**
     * Logs an analytics event and opens a picker limited to images; the chosen Uri comes back to
     * onActivityResult under SELECT_PHOTO.
     */
    public void selectImage() {
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("clickButtomSendImageToUser", bundle);

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    /**
     * The removed key is the lowercased userId followed by "unread", so "Bob" clears "bobunread".
     * Unregistering and unbinding match the register and bindService calls in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(userId.toLowerCase() + "unread");
        editor.apply();
        EventBus.getDefault().unregister(this);
        unbindService(this);
    }

    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Checks the permission again, because the dialog button can be pressed after it has been
     * revoked; without it the method returns silently.
     */
    private void sendLocation() {
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("clickButtomSendLocation", bundle);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The listener is tied to this activity, so it is removed when the activity stops; a null
        // last location sends nothing.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // Latitude 1.5 and longitude -2.25 give the query "q=1.5,-2.25",
                            // followed by fixed zoom and size parameters.
                            String link = "http://maps.google.com/?q="+location.getLatitude()+","+location.getLongitude()+"&zoom=15&size=200x200&sensor=false";
                            sendMessage(link);
                        }
                    }
                });
    }

    /**
     * The avatar is loaded here rather than in onCreate, so it appears once the service connection
     * is made.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = (IRCBinder) service;
        OnAddImage();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }

    @Override
    public IRCBinder getBinder() {
        return binder;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Shows a confirmation only; the blocked state changes on the next menu tap, once isPurchased
     * reports the product.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Snackbar.make(toolbar, R.string.compra_con_exito, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
        readyToPurchase = true;
    }

    /**
     * Does nothing until onBillingInitialized has set readyToPurchase.
     */
    public void purchase(String product) {
        if (!readyToPurchase) {
            return;
        }
        bp.purchase(this, product);
    }

    public void suscribe(String product) {
        if (!readyToPurchase) {
            return;
        }
        bp.subscribe(this, product);
    }

    /**
     * Asks the billing processor whether the product is recorded as purchased.
     */
    public boolean isPurchased(String product) {
        return bp.isPurchased(product);
    }

    public boolean isSuscribed(String product) {
        return bp.isSubscribed(product);
    }


    /**
     * After the default back handling, posts the lowercased userId so that other subscribers can
     * update for this chat.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        EventBus.getDefault().post(new ConversationMessageUpdateBudget(userId.toLowerCase()));
    }

    /**
     * Reads the avatar URL stored under "image#" plus the lowercased userId, for example
     * "image#bob". When it is non-empty, Glide loads it into the circular image, and a tap opens
     * ParallaxDetailActivity with the URL and a fade transition.
     */
    public void OnAddImage() {
        final String url = sharedPreferences.getString("image#" + userId.toLowerCase(), "");
        if (url != null && !url.isEmpty()) {
            Glide.with(getApplicationContext()).load(url).into(image);
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(ConversationPrivateFragment.this.getApplicationContext(), ParallaxDetailActivity.class);
                    i.putExtra("url", url);
                    ConversationPrivateFragment.this.startActivity(i);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

        }
    }

}
