/*
 * Application subclass that sets up process-wide services once: MultiDex first, then the
 * NetModule, Firebase Analytics, offline Firebase Database persistence and the Mobile Ads SDK.
 * Activities reach the analytics instance and network module by casting getApplication() and
 * calling the getters.
 */
package com.lanronor.chuecamobile;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.FirebaseDatabase;
import com.lanronor.chuecamobile.di.NetModule;

public class ChuecaApplication extends Application {
	private FirebaseAnalytics mFirebaseAnalytics;
	private NetModule netModule;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex has to be installed here, before onCreate, so classes in secondary dex files
		// can load.
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		netModule = NetModule.getInstance(this);
		
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		// Persistence must be enabled before any other use of the database instance, so it is set
		// during application start.
		FirebaseDatabase.getInstance().setPersistenceEnabled(true);
		
		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
	}
	
	public FirebaseAnalytics getFirebaseAnalytics() {
		return mFirebaseAnalytics;
	}
	
	public NetModule getNetModule() {
		return netModule;
	}
	
	public void setNetModule(NetModule netModule) {
		this.netModule = netModule;
	}
}
