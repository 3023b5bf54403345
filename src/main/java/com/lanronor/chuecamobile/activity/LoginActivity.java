/*
 * Runs the login screen. Once the terms are accepted, it identifies the device by its advertising
 * id and looks that id up under "userlist" in the Firebase Realtime Database. The id is fetched on
 * a background task and held in deviceId, and clickLogin only calls findUser while that field is
 * non-empty. findUser then calls onSignUp for an unknown id, goToRenew when the free period has
 * passed with no subscription, and otherwise opens ProfileActivity or NewMainActivity. Purchases
 * go through a BillingProcessor, and suscribe does nothing until onBillingInitialized has fired.
 */
package com.lanronor.chuecamobile.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.lanronor.chuecamobile.ChuecaApplication;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.model.firebase.User;
import com.lanronor.chuecamobile.view.CookieThumperSample;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import su.levenetc.android.textsurface.TextSurface;

public class LoginActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    private static final int REQUEST_CODE_EMAIL = 10;
    /**
     * Subscription product that isNeedRenewSuscription checks and that suscribe buys after the
     * renewal screen returns.
     */
    public static final String PRODUCT_ID = "chueca.trimestral";
    private static final String MERCHANT_ID = null;
    public static String KEY = "YOUR_PLAY_LICENSE_KEY";
    /**
     * Written only by onBillingInitialized; while it is false, suscribe returns without starting a
     * purchase.
     */
    private boolean readyToPurchase = false;

    /**
     * Parent node of the user records, each stored under its device id as child key.
     */
    DatabaseReference userDataBaseReference = FirebaseDatabase.getInstance().getReference("userlist");
    /**
     * Advertising id of this device, or the copy saved under "deviceid". It stays null if the
     * lookup fails or has not finished.
     */
    private String deviceId;
    SharedPreferences sharedPreferences;
    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Node read once in onCreate, with its value copied into the "ip" preference.
     */
    DatabaseReference ipConfigDataBaseReference = FirebaseDatabase.getInstance().getReference("ip");
    private Button btnLoginIn;
    private CheckBox checkBox;
    private View loginContainer;
    private ProgressBar progressBar;
    private FirebaseAnalytics firebaseAnalytics;
    private BillingProcessor bp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.login);
        sharedPreferences = NetModule.providesSharedPreferences(getApplication());
        firebaseAnalytics = ((ChuecaApplication) getApplication()).getFirebaseAnalytics();
        firebaseAnalytics.setCurrentScreen(this, LoginActivity.class.getName(), null/* class override */);
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        task.getResult().getToken();
                    }
                });
        final TextSurface textSurface = findViewById(R.id.text_surface);

        textSurface.postDelayed(new Runnable() {
            @Override
            public void run() {
                textSurface.reset();
                CookieThumperSample.play(textSurface, LoginActivity.this);
            }
        }, 1000);
        // Passes this activity as the billing handler, so the callbacks further down receive the
        // processor's results.
        bp = new BillingProcessor(this, KEY, MERCHANT_ID, this);
        progressBar = findViewById(R.id.progressbar);
        btnLoginIn = findViewById(R.id.login);
        loginContainer = findViewById(R.id.login_container);

        checkBox = findViewById(R.id.checkBox);
        checkBox.setVisibility(View.VISIBLE);

        // Mirrors the checkbox into the "termsandconditions" key. Checking stores true and
        // unchecking removes the key, which is why callers test whether the key exists rather than
        // its value.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("termsandconditions", isChecked);
                        editor.apply();
                    }else{
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("termsandconditions");
                        editor.apply();
                    }
            }
        });
        // Hides login_container on start when the terms were already accepted earlier.
        if(sharedPreferences.contains("termsandconditions")){
            loginContainer.setVisibility(View.INVISIBLE);
        }
        // The "deviceid" key is written only by onSignUp and by a successful findUser, so first
        // launches always fetch the advertising id.
        if (!sharedPreferences.contains("deviceid")) {
            determineAdvertisingInfo();
        }else{

            deviceId = sharedPreferences.getString("deviceid", "");
        }
        // A long press on the cheatmode view shows the current deviceId in a snackbar that stays
        // until dismissed.
        findViewById(R.id.cheatmode).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Snackbar.make(btnLoginIn, deviceId, Snackbar.LENGTH_INDEFINITE).show();
                return true;
            }
        });
        Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.bounce_conversation_in);
        View view = findViewById(R.id.textView);
        view.setAnimation(scaleAnim);

        Animation scaleAnim2 = AnimationUtils.loadAnimation(this, R.anim.bounce_conversation_in);
        View view2 = findViewById(R.id.textview2);
        view2.setAnimation(scaleAnim2);

        // A missing billing service is only logged; setup carries on and suscribe will just never
        // see readyToPurchase become true.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            FirebaseCrashlytics.getInstance().log("app billing not available");
        }

        ipConfigDataBaseReference.addListenerForSingleValueEvent(ipvalueEventListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees the result first; results it does not handle are passed to
        // the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
        // A result code of 33 starts the subscription purchase and re-enables the button.
        // goToRenew uses the same number as its request code when opening the renewal screen.
        if(resultCode == 33){
          suscribe(PRODUCT_ID);
          btnLoginIn.setEnabled(true);
        }


    }

    @Override
    public void onDestroy() {
        // Releases the billing processor's service connection before the activity is destroyed.
        if (bp != null)
            bp.release();
        super.onDestroy();
    }


    /**
     * Takes the clicked view, which it casts to Button. Login only goes ahead when "check" (set
     * after sign-up or a found user) or "termsandconditions" is present; otherwise it shows the
     * terms notice.
     */
    public void clickLogin(View v){
        crashlytics.log("click login buttom");
        v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bounce_conversation_in));
        //checkbox activado o terminos y condiciones aceptados
        if(sharedPreferences.contains("check") || sharedPreferences.contains("termsandconditions")){
            Button button = (Button) v;
            button.setText(R.string.log_in);


                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("clickButtonLogin", bundle);
                // The button stays disabled until findUser leaves the screen or fails. If renewal
                // is needed, it stays disabled until the renewal screen returns result 33.
                progressBar.setVisibility(View.VISIBLE);
                btnLoginIn.setEnabled(false);
                if(deviceId != null && !deviceId.isEmpty()){

                    findUser(deviceId);
                }else{
                    // No advertising id yet: look it up again, which ends with the button enabled.
                    determineAdvertisingInfo();
                }



        }else{
            Snackbar.make(btnLoginIn ,R.string.term_cond_check,Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the progress bar on every resume, including a return from the renewal screen.
        progressBar.setVisibility(View.INVISIBLE);
        // Auto-login runs only when "acceso" is stored. Off the main thread it disables the
        // button, waits 200 ms, then re-enables it and clicks it when a device id is known, which
        // runs clickLogin. Each view change is posted with runOnUiThread because views may only be
        // touched on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(sharedPreferences.contains("acceso")){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnLoginIn.setEnabled(false);
                        }
                    });
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                btnLoginIn.setEnabled(true);
                                if(deviceId != null && !deviceId.isEmpty()){
                                    btnLoginIn.performClick();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and is reported as handled; any other key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            this.finish();

        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Creates the record for a device id that has no user yet, using today's date formatted as
     * day/month/year as its sign-up date.
     */
    private void onSignUp() {
        progressBar.setVisibility(View.VISIBLE);
        btnLoginIn.setEnabled(false);
        crashlytics.log("onsignUp method ");
        Calendar calendar = new GregorianCalendar(Locale.ENGLISH);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String date = sdf.format(calendar.getTime());


        User user = new User(false,"",deviceId,date);
        // Writes to userlist/<deviceId> without waiting for completion, then saves the id, the
        // "check" flag and the user as JSON, so later launches skip the id lookup and may log
        // straight in.
        userDataBaseReference.child(deviceId).setValue(user);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("deviceid", deviceId);
        editor.putBoolean("check", true);
        user.setDeviceId(deviceId);
        editor.putString("user", new Gson().toJson(user));
        editor.apply();
        crashlytics.log("user created");
        Intent nuevoIntent = new Intent(LoginActivity.this, ProfileActivity.class);
        startActivity(nuevoIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the login screen from the back stack once ProfileActivity is started.
        finish();

    }

    /**
     * Billing errors are ignored, so a failed purchase leaves the screen as it is.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Snackbar.make(btnLoginIn, R.string.compra_con_exito, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * From here on, suscribe may start purchases.
     */
    @Override
    public void onBillingInitialized() {

        readyToPurchase = true;
    }

    /**
     * Before billing has initialised, this returns silently with no purchase and no message.
     */
    public void suscribe(String productId) {
        if (!readyToPurchase) {
          return;
        }
        bp.subscribe(this, productId);

    }

    /**
     * Asks the billing processor whether the given product is currently subscribed.
     */
    public boolean isSuscribed(String productId) {
        boolean isOk = bp.isSubscribed(productId);
        return isOk;
    }
    /**
     * Stores the "ip" node's value as a string preference; the cast assumes the node holds text. A
     * cancelled read is ignored.
     */
    private final ValueEventListener ipvalueEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            String ip = (String) dataSnapshot.getValue();
            sharedPreferences.edit().putString("ip",ip).apply();
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Clears "acceso", "username", "check" and "password", so onResume no longer auto-logs in. It
     * keeps "termsandconditions", so clickLogin still proceeds. It then opens RenovacionActivity
     * for request 33.
     */
    private void goToRenew() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("acceso");
        editor.remove("username");
        editor.remove("check");
        editor.remove("password");
        editor.apply();
        final Intent i = new Intent(getApplicationContext(), RenovacionActivity.class);
        startActivityForResult(i, 33);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Counts whole days between two day/month/year strings by dividing the millisecond difference
     * by 86,400,000, truncating toward zero. For example, 36 hours apart gives 1. A parse failure
     * is printed and yields 0.
     */
    private int getDays(String desde, String hasta) throws ParseException {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        long days = 0;
        try
        {
            Date date1 = myFormat.parse(desde);
            Date date2 = myFormat.parse(hasta);
            long diff = date2.getTime() - date1.getTime();
            days = (diff / (1000*60*60*24));

        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return (int) days;
    }

    /**
     * Returns true only after it has already called goToRenew, so callers must not navigate
     * elsewhere when it is true.
     */
    private boolean isNeedRenewSuscription(User user) {
        String signupdate;

        Calendar calendar = new GregorianCalendar(Locale.ENGLISH);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        String date = sdf.format(calendar.getTime());
        // A record with no sign-up date gets today's date, both locally and in the database, so it
        // counts as 0 days old and needs no renewal this time.
        if(user.getSignupdate() == null){
            user.setSignupdate(date);
            userDataBaseReference.child(deviceId).setValue(user);
            signupdate = date;
        }else{
             signupdate = user.getSignupdate();
        }
        // Users flagged appfree never need renewal, whatever their sign-up date.
        if(user.isAppfree()){
            return false;
        }else{

        // Renewal is needed only past 7 days with no active subscription: 8 days unsubscribed
        // renews, while exactly 7 days does not.
        if(getDays(signupdate, date) > 7 && !  isSuscribed(LoginActivity.PRODUCT_ID) ){
            goToRenew();
            return  true;
        }else{
            return false;
        }
        }
    }

    /**
     * Loads the record stored under the given device id and routes the user from it; a null value
     * means no record exists yet.
     */
    private void findUser(final String uid) {
        crashlytics.log("find user method");
        DatabaseReference user = userDataBaseReference.child(uid);
        // Keeps this user's node synced in the local cache, so the single read below can be served
        // from cache.
        user.keepSynced(true);
        user.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                crashlytics.log("user found");
                User user = dataSnapshot.getValue(User.class);
                if (user != null) {

                    // When renewal is needed, goToRenew has already opened the renewal screen, so
                    // this activity stays open rather than finishing.
                    if(!isNeedRenewSuscription(user)){
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("deviceid", uid);
                        editor.putBoolean("check", true);
                        user.setDeviceId(uid);
                        editor.putString("user", new Gson().toJson(user));
                        editor.apply();
                        // A missing or empty "nick" sends the user to ProfileActivity first;
                        // otherwise they go to NewMainActivity.
                        if(sharedPreferences.getString("nick","").equals("")){
                            Intent nuevoIntent = new Intent(LoginActivity.this, ProfileActivity.class);
                            startActivity(nuevoIntent);
                        }else{
                            Intent nuevoIntent = new Intent(LoginActivity.this, NewMainActivity.class);
                            startActivity(nuevoIntent);
                        }

                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                } else {
                    // No record exists for this id, so a new user is created.
                    onSignUp();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                    // On a failed read the user sees a generic error and can retry, since the
                    // button and progress bar are restored.
                    Snackbar.make(btnLoginIn, R.string.error_generic, Snackbar.LENGTH_LONG).show();

                    btnLoginIn.setEnabled(true);
                    progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Disables login while the advertising id is fetched. The id is not saved to preferences here;
     * that happens only after findUser or onSignUp succeeds.
     */
    private void determineAdvertisingInfo() {

        progressBar.setVisibility(View.VISIBLE);
        btnLoginIn.setEnabled(false);
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // The advertising id client must not be called on the main thread, hence the
                    // background task.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String id = null;
                // Any earlier failure leaves adInfo null; catching the resulting
                // NullPointerException turns that case into a null id.
                try {
                    id = adInfo.getId();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return id;
            }

            @Override
            protected void onPostExecute(String advertId) {
                // Runs on the main thread. deviceId may be null here, in which case clickLogin
                // will start a new lookup.
                deviceId = advertId;
                progressBar.setVisibility(View.INVISIBLE);
                btnLoginIn.setEnabled(true);

                Bundle bundle = new Bundle();
                firebaseAnalytics.logEvent("getUserIdSuccessful", bundle);

            }
        }.execute();
    }

}
