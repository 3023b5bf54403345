/*
 * Shows a single image in a fragment, with Glide loading the address given by the "url" argument
 * into the layout's ImageView. Each time the view is created it also opens the shared preferences
 * and decodes the stored user through NetModule.
 */
package com.lanronor.chuecamobile.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.model.firebase.User;

public class DemoParallaxFragment extends Fragment {

    SharedPreferences sharedPreferences;
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        sharedPreferences = NetModule.providesSharedPreferences(requireActivity().getApplication());
        user = NetModule.providesUser(sharedPreferences);

        View view = inflater.inflate(R.layout.demo_fragment_parallax, container, false);
        ImageView img = view.findViewById(R.id.image);
        // The fragment must have been given arguments with a "url" entry before it is shown;
        // without arguments, args is null and the next line throws.
        Bundle args = getArguments();
        Glide.with(getContext()).load(args.getString("url")).into(img);

        return view;
    }
}
