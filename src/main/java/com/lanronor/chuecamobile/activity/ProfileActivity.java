/*
 * Nickname setup screen shown before NewMainActivity. onCreate reads the stored device id and nick
 * from shared preferences, records the device model under userlist/<deviceId> in Firebase Realtime
 * Database, and fills the field with the saved nick or a generated one. refreshName replaces the
 * field with another generated name. onSave validates the name, stores it with fixed connection
 * settings and under the same device node, then opens the main screen with the nick as an extra.
 * The click handlers rely on sharedPreferences, firebaseAnalytics and deviceId having been set in
 * onCreate.
 */
package com.lanronor.chuecamobile.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanronor.chuecamobile.ChuecaApplication;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

public class ProfileActivity extends AppCompatActivity {

    String deviceId;

    @BindView(R.id.nickname)
    TextInputEditText nickName;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = NetModule.providesSharedPreferences(this.getApplication());
        // Window features must be requested before setContentView, so this order cannot change.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.intro_activity);
        // Binding has to follow setContentView. It fills nickName and toolbar and attaches the
        // refresh and save click handlers.
        ButterKnife.bind(this);
        firebaseAnalytics = ((ChuecaApplication) this.getApplication()).getFirebaseAnalytics();
        firebaseAnalytics.setCurrentScreen(this, this.getClass().getName(), null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView toolbarTextView = toolbar.findViewById(R.id.toolbar_title);
        toolbarTextView.setText(R.string.toolbar_configurar_perfil);
        final CircleImageView imageView = toolbar.findViewById(R.id.image);
        imageView.setVisibility(View.GONE);
        deviceId = sharedPreferences.getString("deviceid", "");
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("userlist");
        // Rewritten on every onCreate with the manufacturer, model and SDK level, followed by a
        // fixed suffix.
        ref.child(deviceId).child("model").setValue(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.SDK_INT + " 92");
        String nick = sharedPreferences.getString("nick", "");
        if (nick.equals("")) {
            // generate
            String userName = randomWord(200) + randomNumberAndWord(200);
            nickName.setText(userName);
        } else {
            nickName.setText(nick);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @OnClick(R.id.refresh)
    public void refreshName() {
        Bundle params = new Bundle();
        firebaseAnalytics.logEvent("clickButtomRefreshUserName", params);
        String userName = randomWord(200) + randomNumberAndWord(200);
        nickName.setText(userName);
    }

    /**
     * size must be positive or nextInt throws. With 200 the number runs from 200 to 399, and its
     * remainder by the seven words picks the word, so the result is three digits followed by that
     * word.
     */
    public static String randomNumberAndWord(int size) {
        ArrayList<String> words = new ArrayList<>(Arrays.asList("ran", "love", "dis", "amo", "lobi", "furry", "blas"));
        String numString = Integer.toString(new Random(System.currentTimeMillis()).nextInt(size) + 200);
        return numString + words.get(Integer.parseInt(numString) % words.size());
    }

    /**
     * Same draw as randomNumberAndWord, but returns only the picked word, without the number.
     */
    public static String randomWord(int size) {
        ArrayList<String> words = new ArrayList<>(Arrays.asList("ran", "love", "dis", "amo", "lobi", "furry", "blas"));
        String numString = Integer.toString(new Random(System.currentTimeMillis()).nextInt(size) + 200);
        return words.get(Integer.parseInt(numString) % words.size());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.save)
    public void onSave() {
        String nickname = Objects.requireNonNull(nickName.getText()).toString();
        // All three checks must pass: the name is not blank, has more than five characters counted
        // before trimming, and is accepted by Utils.isUserNameValid.
        if (!nickname.trim().equals("") && nickname.length() > 5 && Utils.isUserNameValid(this, nickname)) {
            Bundle params = new Bundle();
            firebaseAnalytics.logEvent("clickButtonSaveNickName", params);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The host is copied from the ip preference, with a built-in default when none is
            // saved; the encoding and port are fixed values.
            String host = sharedPreferences.getString("ip", "irc.irc-hispano.org");
            editor.putString("nick", nickname);
            editor.putString("host", host);
            editor.putString("encode", "ISO-8859-1");
            editor.putString("port", "6667");
            editor.apply();
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference("userlist");
            ref.child(deviceId).child("nick").setValue(nickname);
            Intent intent = new Intent(this, NewMainActivity.class);
            intent.putExtra("nick", nickName.getText().toString());
            startActivity(intent);
            finish();
        } else {
            // The same length message is shown whichever of the three checks failed.
            nickName.setError("Debe tener m\u00e1s de 5 caracteres");
        }
    }

    FirebaseAnalytics firebaseAnalytics;
    SharedPreferences sharedPreferences;

}
