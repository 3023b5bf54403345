/*
 * Shows a channel picker built from a bundled JSON resource that maps each category name to an
 * array of channel objects. Each category becomes an expandable group of ChannelItem children in a
 * RecyclerView. Tapping a child logs an analytics event and stores the channel as this device's
 * last visited channel under userlist in Firebase. It then returns the channel to the caller as
 * the "channel" extra with RESULT_OK. If parsing yields no categories, the activity shows a toast,
 * logs an error event and finishes without setting a result.
 */
package com.lanronor.chuecamobile.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import com.lanronor.chuecamobile.ChuecaApplication;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.ChannelItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JoinActivity extends AppCompatActivity {
	DatabaseReference databaseReference;
	private FirebaseAnalytics firebaseAnalytics;
	List<Genre> genres;
	String deviceId;
	GenreAdapter mAdapter;
	private FirebaseDatabase database = FirebaseDatabase.getInstance();
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	
	public JoinActivity() {
		super();
		// The reference is built at construction time; clickChannel writes to
		// userlist/<deviceId>/lastchannelvisited under it.
		databaseReference = FirebaseDatabase.getInstance().getReference("userlist");
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.join);
		
		firebaseAnalytics = ((ChuecaApplication)getApplication()).getFirebaseAnalytics();
		// Tags the analytics screen with this class's name.
		firebaseAnalytics.setCurrentScreen(this, this.getClass().getName(), null);
		
		mRecyclerView = findViewById(R.id.my_recycler_view);
		
		mRecyclerView.setHasFixedSize(false);
		
		// LinearLayoutManager is used here, this will layout the elements
		// in a similar fashion to the way ListView would.
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		genres = new ArrayList<>();
		String jsonString = getAssetJsonData(this);
		
		Gson gson = new Gson();
		
		// Parsing into a raw HashMap makes each value a list of LinkedTreeMap objects, one per
		// JSON object. For example, {"A":[{"name":"x"},{"name":"y"}]} yields one Genre titled A
		// with children x and y.
		HashMap<String, ArrayList> hashMap = gson.fromJson(jsonString, HashMap.class);
		
		// Categories appear in HashMap iteration order, not in file order.
		for(Object  key : hashMap.keySet()) {
			int channelCount = hashMap.get(key).size();
			ArrayList<ChannelItem> lst = new ArrayList<>();
			
			for(int i = 0; i != channelCount; i++) {
				// Only each object's name field is read, and it is passed as both the first and
				// third ChannelItem arguments.
				String item = ((LinkedTreeMap)hashMap.get(key).get(i)).get("name").toString();
				lst.add(new ChannelItem(item, "", item));
			}
			genres.add(new Genre(key.toString(), lst));
		}
		
		if(genres == null || genres.size() <= 0) {
			Bundle params = new Bundle();
			firebaseAnalytics.logEvent("errorLoadingChannel", params);
			Toast.makeText( this,
					"Hubo un problema al recibir la lista de canales en su dispositivo. Inténtalo de nuevo o ponte en contacto con nosotros para poder solucionarlo", Toast.LENGTH_LONG)
					.show();
			try {
				final Exception throwable = new Exception("Hubo un problema al recibir la lista de canales en su dispositivo");
				
				throwable.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
			finish();
		} else {
			Bundle params = new Bundle();
			firebaseAnalytics.logEvent("loadingChannelSuccessful", params);
			mAdapter = new GenreAdapter(genres);
			mRecyclerView.setAdapter(mAdapter);
		}
		// The id comes from the "chueca" preferences and is used by clickChannel as the Firebase
		// child key.
		deviceId = getSharedPreferences("chueca", Context.MODE_PRIVATE).getString("deviceid", "");
	}
	
	/**
	 * Called with the text of the tapped child row. Setting the result and finishing hands the
	 * channel back to the caller's onActivityResult.
	 */
	public void clickChannel(String channel) {
		Bundle params = new Bundle();
		firebaseAnalytics.logEvent("clickButtonSelectedChannel", params);
		databaseReference.child(deviceId).child("lastchannelvisited").setValue(channel);
		
		Intent intent = new Intent();
		intent.putExtra("channel", channel);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Reads the whole raw channel resource into one buffer sized by available() and decodes it as
	 * UTF-8. It returns null if an IOException occurs.
	 */
	public static String getAssetJsonData(Context context) {
		String json = null;
		try {

			// Open the raw channel list resource as the input stream
			InputStream myInput = context.getResources().openRawResource(R.raw.channel);

			int size = myInput.available();
			byte[] buffer = new byte[size];
			myInput.read(buffer);
			myInput.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}
	
	/**
	 * Groups are Genre objects and children are ChannelItem objects. Group rows inflate
	 * channel_header and child rows inflate channel_child, while the library handles expanding and
	 * collapsing groups.
	 */
	public class GenreAdapter extends ExpandableRecyclerViewAdapter<GenreViewHolder, ArtistViewHolder> {
		
		public GenreAdapter(List<? extends ExpandableGroup> groups) {
			super(groups);
		}
		
		@Override
		public GenreViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_header, parent, false);
			return new GenreViewHolder(view);
		}
		
		@Override
		public ArtistViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_child, parent, false);
			return new ArtistViewHolder(view);
		}
		
		@Override
		public void onBindChildViewHolder(ArtistViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
			// childIndex counts from the start of its own group, so it indexes group.getItems()
			// directly.
			final ChannelItem artist = (ChannelItem)group.getItems().get(childIndex);
			holder.setName(artist.getName());
		}
		
		@Override
		public void onBindGroupViewHolder(GenreViewHolder holder, int flatPosition, ExpandableGroup group) {
			holder.setGenreTitle(group);
		}
	}
	
	/**
	 * The holder is a non-static inner class so that its click listener can call the enclosing
	 * activity's clickChannel.
	 */
	public class ArtistViewHolder extends ChildViewHolder {
		
		private TextView channelName;
		
		public ArtistViewHolder(View itemView) {
			super(itemView);
			channelName = itemView.findViewById(R.id.channelname);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The text read here is the channel name that setName bound to this row.
					clickChannel(channelName.getText().toString());
				}
			});
		}
		
		public void setName(String name) {
			channelName.setText(name);
		}
	}
	
	/**
	 * Pairs a category title with its channels so the expandable adapter can show them as a group.
	 */
	public static class Genre extends ExpandableGroup<ChannelItem> {
		
		public Genre(String title, List<ChannelItem> items) {
			super(title, items);
		}
	}
	
	/**
	 * Static holder for a group row; it only displays the group's title.
	 */
	public static class GenreViewHolder extends GroupViewHolder {
		
		private TextView category;
		
		public GenreViewHolder(View itemView) {
			super(itemView);
			category = itemView.findViewById(R.id.category);
		}
		
		public void setGenreTitle(ExpandableGroup genre) {
			category.setText(genre.getTitle());
		}
	}
}
