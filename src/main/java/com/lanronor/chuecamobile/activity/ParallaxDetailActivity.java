/*
 * Shows one full-screen page, built from the url extra, in a ViewPager with a parallax page
 * transformer on a black background. onCreate removes the title and status bar before
 * setContentView, passes the url to a DemoParallaxFragment through its arguments and adds that
 * fragment to the adapter before attaching the adapter to the pager.
 */
package com.lanronor.chuecamobile.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.adapter.DemoParallaxAdapter;
import com.lanronor.chuecamobile.fragment.DemoParallaxFragment;
import com.xgc1986.parallaxPagerTransformer.ParallaxPagerTransformer;

public class ParallaxDetailActivity extends AppCompatActivity {

    ViewPager mPager;
    DemoParallaxAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.demo_activity_parallax);

        // A missing extra yields null, which is passed on to the fragment unchanged.
        String url = getIntent().getStringExtra("url");

        mPager = findViewById(R.id.pager);

        mPager.setBackgroundColor(Color.BLACK);

        // The transformer is given the id of the image view inside each page.
        ParallaxPagerTransformer pt = new ParallaxPagerTransformer(R.id.image);
        pt.setBorder(20);
        pt.setSpeed(0.6f);
        mPager.setPageTransformer(false, pt);
        mAdapter = new DemoParallaxAdapter(getSupportFragmentManager());
        mAdapter.setPager(mPager);

        DemoParallaxFragment fragment = new DemoParallaxFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        mAdapter.add(fragment);

        mPager.setAdapter(mAdapter);

    }
}
