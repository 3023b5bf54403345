/*
 * Builds the about screen entirely in code with the AboutPage library, then sets it as the whole
 * content. The screen has a description, the launcher image, an item showing the version name and
 * version code separated by a space (here "2.5 92"), and a contact group with an email row.
 */
package com.lanronor.chuecamobile.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.lanronor.chuecamobile.BuildConfig;
import com.lanronor.chuecamobile.R;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

public class AboutActivity extends AppCompatActivity {
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature must be requested before setContentView, so this runs first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Element promoGooglePlayElement = new Element();
		promoGooglePlayElement.setTitle(getString(R.string.google_play_promo));
		promoGooglePlayElement.setIconNightTint(android.R.color.white);
		promoGooglePlayElement.setGravity(Gravity.CENTER);
		
		View aboutPage = new AboutPage(this)
				.isRTL(false)
				.setDescription(getString(R.string.google_play_promo))
				.setImage(R.drawable.ic_launcher)
				.addItem(new Element().setTitle(BuildConfig.VERSION_NAME + " " + Integer.toString(BuildConfig.VERSION_CODE)))
				.addGroup(getString(R.string.dudas))
				.addEmail("contacto@mail.example")
				.create();
		
		setContentView(aboutPage);
	}
}
