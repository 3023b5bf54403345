package com.lanronor.chuecamobile.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.adapter.PrivateMessageInfoAdapter;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.eb.ConversationMessageUpdateBudget;
import com.lanronor.chuecamobile.model.firebase.MessagesInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Tab with the private chats stored under userlist/<deviceId>/messages. Each record change that
 * carries a new message goes through PrivateMessageInfoAdapter.addElement, which raises that
 * chat's unread count. Rows are swiped away to remove a chat.
 */
public class PrivatesRecyclerViewFragment extends Fragment implements PrivateMessageInfoAdapter.OnSelectedPrivateChatListener {

    public interface PrivateCallBack {
        void hideSplash();
    }

    private PrivateCallBack callback;
    private SharedPreferences sharedPreferences;
    private DatabaseReference messagesRef;
    private DatabaseReference usersRef;
    // Element 0 is the adapter's header placeholder.
    private ArrayList<MessagesInfo> chats;
    private PrivateMessageInfoAdapter adapter;
    private boolean loaded;
    // Lowercased nick -> profile picture url, from the userlist nodes.
    private HashMap<String, String> pictures = new HashMap<>();

    public static PrivatesRecyclerViewFragment newInstance() {
        return new PrivatesRecyclerViewFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        callback = (PrivateCallBack) context;
    }

    /**
     * The chat screen posts ConversationMessageUpdateBudget from onBackPressed, while this tab's
     * activity is still stopped, so the bus registration spans onCreate..onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = (RecyclerView) inflater.inflate(R.layout.frag_privates, container, false);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        sharedPreferences = NetModule.providesSharedPreferences(getActivity().getApplication());
        chats = new ArrayList<>();
        chats.add(new MessagesInfo());
        loaded = false;
        adapter = new PrivateMessageInfoAdapter(this, getActivity(), chats);
        list.setAdapter(adapter);

        // Swiping a chat row removes the chat; the header and the filler row do not swipe.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                if (position <= 0 || position >= adapter.getItemCount() - 1)
                    return 0;
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                OnRemoveChat((String) viewHolder.itemView.getTag());
            }
        }).attachToRecyclerView(list);

        String deviceId = sharedPreferences.getString("deviceid", "");
        usersRef = FirebaseDatabase.getInstance().getReference("userlist");
        messagesRef = usersRef.child(deviceId).child("messages");
        messagesRef.addValueEventListener(messagesListener);
        usersRef.addValueEventListener(usersListener);
        return list;
    }

    @Override
    public void onDestroyView() {
        messagesRef.removeEventListener(messagesListener);
        usersRef.removeEventListener(usersListener);
        super.onDestroyView();
    }

    private MessagesInfo findChat(String name) {
        for (int i = 1; i < chats.size(); i++) {
            if (Uri.decode(chats.get(i).getUsername()).equalsIgnoreCase(name))
                return chats.get(i);
        }
        return null;
    }

    private final ValueEventListener messagesListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            for (DataSnapshot ds : snapshot.getChildren()) {
                MessagesInfo record = ds.getValue(MessagesInfo.class);
                if (record == null || record.getUsername() == null)
                    continue;
                MessagesInfo chat = findChat(Uri.decode(record.getUsername()));
                boolean newMessage = !TextUtils.isEmpty(record.getLastMessage());
                if (chat == null) {
                    // A chat that appears after the first load with a message is one unread.
                    if (loaded && newMessage && record.getNumberMessage().equals("0"))
                        record.setNumberMessage("1");
                    String url = pictures.get(Uri.decode(record.getUsername()).toLowerCase());
                    if (url != null) {
                        record.setUrl(url);
                        OnAddImage(record);
                    }
                    adapter.addElement(record);
                } else if (newMessage && (!TextUtils.equals(chat.getDate(), record.getDate())
                        || !TextUtils.equals(chat.getLastMessage(), record.getLastMessage()))) {
                    // A rewritten record is a new message: addElement adds one to the count.
                    adapter.addElement(record);
                }
            }
            if (!loaded) {
                loaded = true;
                callback.hideSplash();
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    private final ValueEventListener usersListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            HashSet<String> online = new HashSet<>();
            pictures = new HashMap<>();
            for (DataSnapshot ds : snapshot.getChildren()) {
                String nick = ds.child("nick").getValue(String.class);
                if (nick == null || nick.isEmpty())
                    continue;
                if (Boolean.TRUE.equals(ds.child("conected").getValue(Boolean.class)))
                    online.add(nick.toLowerCase());
                String profile = ds.child("profile").getValue(String.class);
                if (profile != null && !profile.isEmpty())
                    pictures.put(nick.toLowerCase(), profile);
            }
            for (int i = 1; i < chats.size(); i++) {
                MessagesInfo chat = chats.get(i);
                String url = pictures.get(Uri.decode(chat.getUsername()).toLowerCase());
                if (url != null && !url.equals(chat.getUrl())) {
                    chat.setUrl(url);
                    adapter.publishImage(chat);
                    OnAddImage(chat);
                }
            }
            adapter.refreshUserConnected(online);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };

    @Override
    public void OnSelectedChat(String username) {
        Intent intent = new Intent(getActivity(), ConversationPrivateFragment.class);
        intent.putExtra("userid", username);
        startActivity(intent);
    }

    @Override
    public void OnRemoveChat(String username) {
        messagesRef.child(Uri.encode(username)).removeValue();
        MessagesInfo chat = findChat(username);
        if (chat != null)
            adapter.removeElement(chat);
    }

    /**
     * The chat screen reads the avatar from the "image#" + lowercased nick preference.
     */
    @Override
    public void OnAddImage(MessagesInfo message) {
        sharedPreferences.edit().putString("image#" + Uri.decode(message.getUsername()).toLowerCase(), message.getUrl()).apply();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateBudget(ConversationMessageUpdateBudget event) {
        MessagesInfo chat = findChat(event.getName());
        if (chat != null) {
            adapter.updateBudget(chat);
            messagesRef.child(Uri.encode(event.getName())).child("numberMessage").setValue("0");
        }
    }
}
