/*
 * Starts the login screen with no saved preferences and checks that the login button, the terms
 * check box and the container that holds them are all visible.
 */
package com.lanronor.chuecamobile.activity;

import android.view.View;

import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class LoginActivityTest extends AppTest {

    @Test
    public void launcherShowsLoginButtonAndTerms() {
        // setup() drives the activity through create, start and resume, so the visibilities are
        // the ones shown on first display.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkBox).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_container).getVisibility());
    }
}
