/*
 * Fragment listing the users of a channel, taking the names and the channel name from its
 * arguments. The names are sorted case-insensitively and shown by UserAdapter, which tints each
 * row's icon and calls onItemClick 500 ms after a tap. onItemClick strips leading @, +, . and %
 * characters from the name and hands it to the host through UserSelectedListener; the back view
 * calls that listener's OnBack. refresh swaps in a new channel name and list once the view exists.
 */
package com.lanronor.chuecamobile.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.Message;
import com.lanronor.chuecamobile.model.firebase.Party;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class UsersActivity extends Fragment {
    View back;

    public void onItemClick(int position) {
        // users is sorted before the adapter is built, so a row position indexes the same name
        // here.
        String usr = users[position];
        // Removes any number of leading prefix characters, so "@+nick" becomes "nick".
        while (usr.startsWith("@") || usr.startsWith("+") || usr.startsWith(".") || usr.startsWith("%"))
            usr = usr.substring(1);
        this.listener.OnSelectedUser(usr);
    }


    public interface UserSelectedListener {
        void OnSelectedUser(String user);

        void OnBack();
    }

    String channelName;
    TextView channelTextView;
    TextView numUserTextView;
    RecyclerView list;

    private UserSelectedListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement UserSelectedListener leaves listener null.
            listener = (UserSelectedListener) context;
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.users, container, false);
        // The arguments must hold the users array and channelname, and the array obtained here is
        // sorted in place below.
        users = getArguments().getStringArray("users");
        channelName = getArguments().getString("channelname");
        back = v.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.OnBack();
            }
        });
        channelTextView = v.findViewById(R.id.channel);
        channelTextView.setText(channelName);
        numUserTextView = v.findViewById(R.id.numuser);
        // The English locale keeps the count in plain digits.
        numUserTextView.setText(String.format(Locale.ENGLISH, "%d", users.length));
        list = v.findViewById(R.id.list);
        list.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        list.setLayoutManager(llm);
        ((TextView) v.findViewById(R.id.numuser)).setText(String.format(Locale.ENGLISH, "%d", users.length));
        Arrays.sort(users, String.CASE_INSENSITIVE_ORDER);
        list.setAdapter(new UserAdapter(getActivity(), users));
        return v;
    }

    String[] users;

    /**
     * Needs onCreateView to have run, since it writes to the views. The new array is sorted in
     * place and gets a fresh adapter.
     */
    public void refresh(String channelName, String[] users) {
        this.users = users;
        this.channelTextView.setText(channelName);
        this.numUserTextView.setText(String.format(Locale.ENGLISH, "%d", users.length));
        Arrays.sort(users, String.CASE_INSENSITIVE_ORDER);
        list.setAdapter(new UserAdapter(this.getActivity(), users));
    }

    public class UserAdapter extends RecyclerView.Adapter<UserAdapter.ViewHolder> {
        private ArrayList<Party> parties = new ArrayList<>();
        private Context ctx;
        private SharedPreferences sharedPreferences;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public ImageButton icon;
            public View view;

            public ViewHolder(final View v) {
                super(v);
                name = v.findViewById(R.id.username);
                icon = v.findViewById(R.id.icon);
                view = v;
            }
        }

        public UserAdapter(final Context ctx, String[] users) {
            this.ctx = ctx;
            // The adapter keeps the array it is given, and the fragment's users points to the same
            // array, so the rows and onItemClick agree.
            this.users = users;
        }

        @Override
        public UserAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Each row is inflated from user_item, and the holder keeps its username and icon
            // views.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false);
            return new ViewHolder(v);
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // getAdapterPosition gives the holder's current place rather than the one captured at
            // bind time.
            holder.name.setText(users[holder.getAdapterPosition()]);
            Drawable drawableBg = holder.icon.getDrawable();
            // The colour cycles by position: with n colours, row n reuses colors[0].
            DrawableCompat.setTint(drawableBg, Message.colors[position % Message.colors.length]);
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read again after the 500 ms delay. If the item was removed
                    // in between, getAdapterPosition returns NO_POSITION and the click is ignored.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                onItemClick(holder.getAdapterPosition());
                            }
                        }
                    }, 500L);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count is the length of the array passed to the constructor.
            return users.length;
        }

        String[] users;


    }

}
