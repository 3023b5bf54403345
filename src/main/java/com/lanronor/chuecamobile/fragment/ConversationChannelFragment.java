/*
 * Runs the channel chat screen as an activity: a ViewPager of channel conversations with tab and
 * dot indicators, a message input, a user list panel, a banner ad, and a per-page people grid with
 * visits read from Firebase. onCreate builds pages from the server's channel conversations and
 * binds to IRCService. onServiceConnected stores the binder, fills the current page's grid and
 * starts watching this device's visit records. IRC events arrive over EventBus on the main thread
 * and add messages, pages, unread marks and joins. Sent lines and activity results go to the IRC
 * connection and the Firebase "userlist" tree, mostly after checking that the service is bound.
 */
package com.lanronor.chuecamobile.fragment;

import android.animation.LayoutTransition;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.lanronor.chuecamobile.ChuecaApplication;
import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.activity.ChuecaActivity;
import com.lanronor.chuecamobile.activity.UsersActivity;
import com.lanronor.chuecamobile.adapter.ConversationPagerAdapter;
import com.lanronor.chuecamobile.adapter.MessageListAdapter;
import com.lanronor.chuecamobile.adapter.PeopleAdapter;
import com.lanronor.chuecamobile.adapter.VisitsAdapter;
import com.lanronor.chuecamobile.command.CommandParser;
import com.lanronor.chuecamobile.di.NetModule;
import com.lanronor.chuecamobile.eb.ConversationMessage;
import com.lanronor.chuecamobile.eb.ConversationNewMessage;
import com.lanronor.chuecamobile.eb.ConversationNewMessageOnClick;
import com.lanronor.chuecamobile.eb.ConversationRemoveMessage;
import com.lanronor.chuecamobile.eb.OnJoinUser;
import com.lanronor.chuecamobile.eb.ServerStatusMessage;
import com.lanronor.chuecamobile.irc.IRCBinder;
import com.lanronor.chuecamobile.irc.IRCConnection;
import com.lanronor.chuecamobile.irc.IRCService;
import com.lanronor.chuecamobile.model.Channel;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Message;
import com.lanronor.chuecamobile.model.Scrollback;
import com.lanronor.chuecamobile.model.Server;
import com.lanronor.chuecamobile.model.Settings;
import com.lanronor.chuecamobile.model.firebase.MessagesInfo;
import com.lanronor.chuecamobile.model.firebase.User;
import com.lanronor.chuecamobile.model.firebase.Visit;
import com.lanronor.chuecamobile.view.ConversationTabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides being the screen, it receives user-list selections, people-grid and visits-grid clicks,
 * and the IRCService connection callbacks.
 */
public class ConversationChannelFragment extends AppCompatActivity implements ChuecaActivity, UsersActivity.UserSelectedListener, ServiceConnection,
        PeopleAdapter.ItemClickListener, VisitsAdapter.ItemClickListener {

    public static final String TRANSACTION_TAG = "fragment_conversation";
    public static final int REQUEST_CODE_JOIN = 1;
    public static final int REQUEST_CODE_USERS = 2;
    /**
     * Results for this code are handled before the RESULT_OK check in onActivityResult, so
     * returning from a private chat clears unread state whatever the result code.
     */
    private static final int REQUEST_CODE_USER_VIEW = 5;
    /**
     * Expects a "user" extra, then records and opens a private conversation after a one-second
     * delay.
     */
    private static final int REQUEST_CODE_USER = 3;
    private static final int REQUEST_CODE_NICK_COMPLETION = 4;
    private ConversationTabLayout tabLayout;
    Server server;
    IRCBinder binder;
    EditText input;
    DotsIndicator dotsIndicator;
    private ViewPager pager;
    private ConversationPagerAdapter pagerAdapter;
    Toolbar myToolbar;
    /**
     * Index of the last page selected through the tab listener, starting at 0; onServiceConnected
     * and onConversationMessage read it.
     */
    int tabPosition = 0;
    /**
     * tabName starts from the "tabname" intent extra and is overwritten in onPause so onResume can
     * reselect the same page. deviceId is read from preferences and keys this device's Firebase
     * nodes.
     */
    String tabName, deviceId;
    private AdView mAdView;
    /**
     * List panel shown inside viewUserContainer, refreshed for the current channel on demand.
     */
    UsersActivity userFragment;
    private View viewUserContainer;
    User user;
    /**
     * Receives every non-empty line that is sent, commands included.
     */
    private Scrollback scrollback;
    private int serverId;
    /**
     * True while the alternate view mode is on. The mode button toggles it, and selecting any page
     * resets it to false.
     */
    private boolean menuIsVisible = false;
    /**
     * These two fields stay null until onServiceConnected copies them from the current page's
     * info, and valueEventListenerVisits fills them.
     */
    VisitsAdapter visitantesAdapter;
    RecyclerView visitantesGrid;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Points at userlist/<deviceId>/views. queryVisits keeps the query the listener is attached
     * to, so it can be detached on reconnect or destroy.
     */
    private DatabaseReference databaseReferenceVisits;
    private Query queryVisits;
    /**
     * Follows the current page's visit section and is reassigned in onServiceConnected and
     * onPageSelected.
     */
    LinearLayout visitLayout;
    private View splash;
    SharedPreferences sharedPreferences;
    /**
     * Both of these are set by the generated ViewBinder during ButterKnife.bind in onCreate.
     */
    LinearLayout toolTip;
    FloatingActionButton changeModeActionButton;
    RelativeLayout dotContainer;

    // Check if visit exist
    final ValueEventListener valueEventListenerVisits = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Each child of the snapshot holds one Visit, and the list gets all of them.
            ArrayList<Visit> arrayList = new ArrayList<>();
            for (DataSnapshot ds : snapshot.getChildren())
                arrayList.add(ds.getValue(Visit.class));
            // Sorting by time and then reversing gives newest first. For example, times 100, 300,
            // 200 become 300, 200, 100.
            Collections.sort(arrayList, new Comparator<Visit>() {
                @Override
                public int compare(Visit o1, Visit o2) {
                    return o1.getTime().compareTo(o2.getTime());
                }
            });

            Collections.reverse(arrayList);
            // Duplicates are dropped as Visit's equals and hashCode define them. A HashSet keeps
            // no order, so the list is sorted and reversed again below to restore newest first.
            HashSet<Visit> uniqueVisits = new HashSet<>(arrayList);
            arrayList.clear();
            arrayList.addAll(uniqueVisits);

            Collections.sort(arrayList, new Comparator<Visit>() {
                @Override
                public int compare(Visit o1, Visit o2) {
                    return o1.getTime().compareTo(o2.getTime());
                }
            });
            Collections.reverse(arrayList);

            // The visit section is shown only when at least one visit exists and the service is
            // bound. Otherwise it is animated out and hidden.
            if (arrayList.size() > 0 && getBinder() != null && getBinder().getService() != null) {
                visitantesGrid.setAdapter(visitantesAdapter);
                visitantesAdapter.setData(arrayList);
                visitantesAdapter.setClickListener(ConversationChannelFragment.this);
                // Age of the newest visit. For example, if it was 16 days ago, days is 16 and the
                // whole views node is removed, though the list just loaded is still shown.
                long ultimaVisita = Calendar.getInstance().getTimeInMillis() - arrayList.get(0).getTime();
                long days = TimeUnit.MILLISECONDS.toDays(ultimaVisita);
                if (days > 15) {
                    databaseReferenceVisits.removeValue();
                }
                visitLayout.setAnimation(AnimationUtils.loadAnimation(ConversationChannelFragment.this, R.anim.bounce_conversation_in));
                visitLayout.setVisibility(View.VISIBLE);
                // onPageSelected reads this flag back to decide whether a newly selected page
                // shows its visit section.
                sharedPreferences.edit().putBoolean("showvisits", true).apply();
            } else {
                visitLayout.setAnimation(AnimationUtils.loadAnimation(ConversationChannelFragment.this, R.anim.bounce_conversation_out));
                visitLayout.setVisibility(View.GONE);
                sharedPreferences.edit().putBoolean("showvisits", false).apply();
            }
        }

        // Read failures are ignored and leave the visit section as it was.
        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.fragment_conversations);
        // Fills toolTip and changeModeActionButton, which the click listener set up at the end of
        // this method needs.
        ButterKnife.bind(this);

        sharedPreferences = NetModule.providesSharedPreferences(getApplication());
        server = ((ChuecaApplication) getApplication()).getNetModule().getServer();
        user = NetModule.providesUser(sharedPreferences);

        firebaseAnalytics = ((ChuecaApplication) getApplication()).getFirebaseAnalytics();
        firebaseAnalytics.setCurrentScreen(this, getClass().getName(), null /* class override */);

        // The check prevents a second registration, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Banners
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Intent intent = new Intent(this, IRCService.class);
        // Flag 0 binds without creating the service, so onServiceConnected runs only once
        // IRCService is running. Until then binder stays null.
        bindService(intent, this, 0);
        tabName = getIntent().getStringExtra("tabname");
        // Cached for sendMessage and for the mention-ack intents in onResume.
        serverId = server.getId();
        scrollback = new Scrollback();
        deviceId = sharedPreferences.getString("deviceid", "");

        ViewGroup root = findViewById(R.id.root);
        // Animates size changes of children inside root, such as the panels toggled below.
        root.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        // Splash
        splash = findViewById(R.id.splash);
        dotContainer = findViewById(R.id.dots_indicator_container);

        //Pager Indicator
        dotsIndicator = findViewById(R.id.dots_indicator);

        Settings settings = new Settings(this);
        int orientation = getResources().getConfiguration().orientation;
        // True in landscape. It only gates the short-message input variation below.
        boolean verticalLayout = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        input = findViewById(R.id.input);

        // Any editor action triggers a send, and an empty line is ignored by sendMessage.
        // Returning false also lets the default action handling run.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                sendCurrentMessage();
                return false;
            }
        });

        pager = findViewById(R.id.pager);
        pagerAdapter = new ConversationPagerAdapter(this, server);
        pager.setAdapter(pagerAdapter);
        // Up to five pages on each side of the current one stay built, so their views and
        // ConversationInfo survive swiping.
        pager.setOffscreenPageLimit(5);

        dotsIndicator.setViewPager(pager);

        tabLayout = new ConversationTabLayout(this);

        tabLayout.setViewPager(pager);
        tabLayout.setDividerColors(Color.TRANSPARENT);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.accent));
        // Tabs are inflated from item_tab_layout with the title in channelname. The layout-change
        // scroll below measures that view's width.
        tabLayout.setCustomTabView(R.layout.item_tab_layout, R.id.channelname);

        androidx.appcompat.widget.Toolbar.LayoutParams tabParams = new androidx.appcompat.widget.Toolbar.LayoutParams(androidx.appcompat.widget.Toolbar.LayoutParams.MATCH_PARENT,
                androidx.appcompat.widget.Toolbar.LayoutParams.MATCH_PARENT);
        tabParams.gravity = Gravity.BOTTOM;

        myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // The tab strip sits inside the toolbar, full size and bottom-aligned. The toolbar starts
        // hidden, so the tabs appear only when the mode button shows it.
        getToolbar().addView(tabLayout, tabParams);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        myToolbar.setVisibility(View.GONE);

        // With the server disconnected, both the server and the pager drop their conversations
        // before the loop below rebuilds pages. getConversation("") must return non-null here.
        if (server.getStatus() == Server.STATUS_DISCONNECTED) {
            server.clearConversations();
            pagerAdapter.clearConversations();
            server.getConversation("").setHistorySize(settings.getHistorySize());
        }

        Collection<Conversation> conversations = server.getConversations();
        // Only Channel conversations get pages. Status 2 channels go through onNewConversation,
        // which adds a page only if none exists, selects the last page and clears sticky events.
        // Other channels are added straight to the pager.
        for (Conversation item : conversations) {
            if (item instanceof Channel) {
                if (item.getStatus() == 2)
                    onNewConversation(new ConversationNewMessage(item.getName()));
                else
                    createNewConversation(item.getName());
            }
        }

        // Inputs
        int flags = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        // Auto-correct is always on. Sentence capitalisation depends on Settings, and the
        // short-message variation only applies in landscape with IME extract enabled.
        if (settings.autoCapSentences())
            flags |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

        if (verticalLayout) {
            if (settings.imeExtract())
                flags |= InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
        }

        // When IME extract is disabled, the full-screen extract editor is suppressed.
        if (!settings.imeExtract())
            input.setImeOptions(input.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The flags are ORed into the existing input type, keeping whatever the layout set.
        input.setInputType(input.getInputType() | flags);

        ImageButton send = findViewById(R.id.send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button never sends an empty field.
                if (input.getText().length() > 0)
                    sendCurrentMessage();
            }
        });


        // A long press is consumed with no action, so no click follows it.
        send.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // The list panel starts with no users and no channel name. onPageSelected and onShowUsers
        // refresh it later.
        String users[] = {};

        Bundle args = new Bundle();
        args.putStringArray("users", users);
        args.putString("channelname", "");

        userFragment = new UsersActivity();
        userFragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in,
                        android.R.anim.fade_out, android.R.anim.fade_in,
                        android.R.anim.fade_out)
                .replace(R.id.usercontainer, userFragment, "userlist")
                .commit();

        // Container of the user list. It is hidden on every page change and by OnBack.
        viewUserContainer = findViewById(R.id.otrolinear);
        tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                try {
                    if (tabLayout.getChildCount() > 0) {
                        // Assumes every tab has the same width: the first tab title's width times
                        // the current index gives the scroll offset. For example, 120 px at index
                        // 3 scrolls to 360. Failures are logged and ignored.
                        int location = tabLayout.getChildAt(0).findViewById(R.id.channelname).getWidth() * pager.getCurrentItem();
                        tabLayout.scrollTo(location, 0);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int selectedPosition) {
                // Every page change hides the user list and shows the splash. The splash stays
                // until the people grid's next layout pass or an event hides it.
                viewUserContainer.setVisibility(View.GONE);
                splash.setVisibility(View.VISIBLE);

                Animation animation = AnimationUtils.loadAnimation(ConversationChannelFragment.this, R.anim.bounce_conversation_in);
                animation.setDuration(300);
                splash.setAnimation(animation);
                // Stored before any service check, so tabPosition follows selections even while
                // unbound.
                tabPosition = selectedPosition;
                Conversation item = pagerAdapter.getItem(selectedPosition);

                // Page 0 never refreshes the user list. Other named pages load their channel's
                // users from the live connection when the service is bound.
                if (item != null && item.getName() != null && selectedPosition != 0 && getBinder() != null && getBinder().getService() != null)
                    userFragment.refresh(item.getName(), getBinder().getService().getConnection(server.getId()).getUsersAsStringArray(item.getName()));
                else
                    viewUserContainer.setVisibility(View.GONE);

                if (getBinder() != null && getBinder().getService() != null) {

                    ConversationPagerAdapter.ConversationInfo info = pagerAdapter.getItemInfo(pager.getCurrentItem());
                    final Conversation conversation = pagerAdapter.getItem(pager.getCurrentItem());

                    // Both the page info and the conversation must exist. A page whose view is not
                    // built yet skips all steps below.
                    if (info != null && conversation != null) {
                        dotsIndicator.setVisibility(View.VISIBLE);
                        dotContainer.setVisibility(View.VISIBLE);
                        // Selecting a page leaves the alternate mode: the flag is reset, the dots
                        // are shown, and a visible toolbar is hidden after 500 ms.
                        menuIsVisible = false;
                        if (myToolbar.isShown()) {
                            myToolbar.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    myToolbar.setVisibility(View.GONE);
                                }
                            }, 500);
                        }
                        // After 100 ms the page's switcher advances, but only if the page view is
                        // on screen by then.
                        info.switcher.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (info.view.isShown())
                                    info.switcher.showNext();
                            }
                        }, 100);

                        // Grid data comes from the service's users for this conversation, and grid
                        // taps go to onItemClick.
                        info.peopleAdapter.setData(getBinder().getService().getUserConnectedForPeopleGrid(conversation.getName()));
                        info.peopleAdapter.setClickListener(ConversationChannelFragment.this);
                        // The splash is hidden on the first global layout after the grid gets its
                        // data.
                        info.peopleGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                splash.setVisibility(View.GONE);
                                splash.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });

                        // A conversation with history passes a copy of it to the grid. One without
                        // history only moves unread entries to the top and refreshes.
                        if (item != null && item.history.size() > 0) {
                            info.peopleAdapter.addHistoric(new LinkedList<>(item.history));
                        } else {
                            info.peopleAdapter.putUnReadMessageOnTop();
                            info.peopleAdapter.notifyDataSetChanged();
                        }

                        try {
                            // The section follows the "showvisits" flag last written by the visits
                            // listener. visitLayout is retargeted so the next listener update
                            // animates this page's section.
                            if (sharedPreferences.getBoolean("showvisits", false))
                                info.visitLayout.setVisibility(View.VISIBLE);
                            else
                                info.visitLayout.setVisibility(View.GONE);
                            visitLayout = info.visitLayout;
                            info.visitantesGrid.setAdapter(visitantesAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        // Toggles the alternate mode for the current page, but only when that page has a
        // conversation.
        changeModeActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (pagerAdapter.getItem(pager.getCurrentItem()) != null) {
                    viewUserContainer.setVisibility(View.GONE);
                    // Trace from the normal mode: menuIsVisible is false, so the icon becomes
                    // view_split and the dots hide. The flag then flips to true, and after 500 ms
                    // the dot container hides, the toolbar shows and the ad hides.
                    changeModeActionButton.setImageResource(!menuIsVisible ? R.drawable.view_split : R.drawable.ic_baseline_format_align_center_24);
                    dotsIndicator.setVisibility(menuIsVisible ? View.VISIBLE : View.GONE);
                    dotContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dotContainer.setVisibility(menuIsVisible ? View.GONE : View.VISIBLE);
                            myToolbar.setVisibility(menuIsVisible ? View.VISIBLE : View.GONE);
                            mAdView.setVisibility(!menuIsVisible ? View.VISIBLE : View.GONE);
                        }
                    }, 500);
                    // The flip happens before the delayed runnable runs, so the runnable reads the
                    // new value.
                    menuIsVisible = !menuIsVisible;
                    // Advances the current page's switcher to its other view.
                    pagerAdapter.getItemInfo(pager.getCurrentItem()).switcher.showNext();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();

        // Input is enabled only while connected, and onStatusUpdate keeps this in step afterwards.
        input.setEnabled(server.isConnected());
        // Stays true until onPause.
        server.setIsForeground(true);

        // Firstly cancel any new mention notification for this server.
        Collection<Conversation> conversations = server.getConversations();
        for (Conversation item : conversations) {
            if (item instanceof Channel) {
                String title = item.getName();
                // One startService call is made per status 2 channel with pending mentions. It
                // carries the server id and channel name, and IRCService does the acknowledging.
                if (item.getStatus() == 2) {
                    if (item.getNewMentions() > 0) {
                        Intent ack_intent = new Intent(this, IRCService.class);
                        ack_intent.setAction("com.lanronor.chuecamobile.service.ack_new_mentions");
                        ack_intent.putExtra("com.lanronor.chuecamobile.service.ack_serverid", serverId);
                        ack_intent.putExtra("com.lanronor.chuecamobile.service.ack_convtitle", title);
                        startService(ack_intent);
                    }
                }
            }
        }

        // If conversations were removed while this activity was stopped,
        // remove them from the view pager.
        int nConvs = pagerAdapter.getCount();
        if (nConvs > conversations.size()) {
            // After a removal the same index is checked again: i steps back and nConvs shrinks.
            // For example, removing page 2 of 5 rechecks the page that moved into index 2, with 4
            // pages left. The loop runs only when the pager holds more pages than the server has
            // conversations.
            for (int i = 0; i < nConvs; i++) {
                if (!conversations.contains(pagerAdapter.getItem(i))) {
                    pagerAdapter.removeConversation(i);
                    nConvs -= 1;
                    i -= 1;
                }
            }
        }

        // Reselects the page named in tabName. When no page has that name, an index one past the
        // end is passed, and ViewPager clamps it to the last page.
        int index = pagerAdapter.getPositionByName(tabName);
        if (index != -1) {
            pager.setCurrentItem(index);
        } else {
            pager.setCurrentItem(pagerAdapter.getCount());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null)
            mAdView.pause();
        server.setIsForeground(false);
        try {
            // Saves the current page's name for onResume. If the pager has no current item, the
            // lookup fails, the failure is only logged, and tabName keeps its old value.
            tabName = pagerAdapter.getItem(pager.getCurrentItem()).getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.conversation_groups_fragment, menu);
        return true;
    }


    /**
     * Home acts as back and showuser toggles the user list. Every item also reaches the superclass
     * handler.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.showuser:
                onShowUsers();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public Server getServer() {
        return server;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The nick stored by onItemClick names the preference key to remove: "Bob" gives
        // "bobunread". The current page's grid then drops its unread mark. Failures are logged.
        if (requestCode == REQUEST_CODE_USER_VIEW) {
            try {
                sharedPreferences.edit().remove(sharedPreferences.getString("nickselected", "").toLowerCase() + "unread").apply();
                pagerAdapter.getItemInfo(pager.getCurrentItem()).peopleAdapter.removeUnread(sharedPreferences.getString("nickselected", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // All other request codes act only on RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_USER:
                String nickname = data.getExtras().getString("user");
                IRCConnection conn = getBinder().getService().getConnection(server.getId());
                String conv = server.getSelectedConversation();

                final String finalNickname = nickname;
                Handler h = new Handler();
                // Runs off the main thread after a one-second pause. The Firebase write and the
                // conversation creation happen here, and the new page is requested through
                // EventBus, whose subscriber runs on the main thread.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }

                        // Strip leading status prefixes from the nick
                        String lowerCase = finalNickname;
                        // Every leading @, +, . and % is removed, unlike in removeStatusChar. For
                        // example, "@+Bob" becomes "Bob" and then "bob".
                        while (lowerCase.startsWith("@") ||
                                lowerCase.startsWith("+") ||
                                lowerCase.startsWith(".") ||
                                lowerCase.startsWith("%"))
                            lowerCase = lowerCase.substring(1);

                        lowerCase = lowerCase.toLowerCase();

                        DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference("userlist");
                        // Records the private chat under this device's messages, keyed by the
                        // URI-encoded nick and stamped with the current date text.
                        mDatabaseReference.child(deviceId).child("messages").child(Uri.encode(lowerCase)).setValue(new MessagesInfo(lowerCase, lowerCase, new Date().toString()));
                        // A Query conversation is added only when the server has none for the nick
                        // and the service is bound.
                        boolean exists = server.getConversation(lowerCase) != null;
                        if (!exists && getBinder() != null && getBinder().getService() != null) {
                            Conversation conversation = new com.lanronor.chuecamobile.model.Query(lowerCase);
                            conversation.setHistorySize(getBinder().getService().getSettings().getHistorySize());
                            server.addConversation(conversation);
                            EventBus.getDefault().post(new ConversationNewMessage(lowerCase));
                        }
                    }
                }.start();

                break;

            case REQUEST_CODE_NICK_COMPLETION:
                // The nick picked from the list replaces the current input selection.
                String nick = data.getExtras().getString("user");
                insertNickCompletion(input, nick);
                break;

            default:
                break;
        }
    }

    private void sendCurrentMessage() {
        // The field is cleared after sending, and TextKeyListener.clear also resets any pending
        // shift or alt state on the text.
        sendMessage(input.getText().toString());
        input.setText("");
        TextKeyListener.clear(input.getText());
    }

    private void sendMessage(String message) {
        if (message.equals(""))
            return;

        // When disconnected, a warning is added to the selected conversation and displayed. The
        // method then still goes on to record and dispatch the line.
        if (!server.isConnected()) {
            Message m = new Message(getString(R.string.message_not_connected));
            m.setColor(0xfff44336);
            m.setIcon(R.drawable.error);
            server.getConversation(server.getSelectedConversation()).addMessage(m);
            onConversationMessage(new ConversationMessage(server.getSelectedConversation()));
        }

        // Commands are recorded here too, before any dispatch.
        scrollback.addMessage(message);
        Conversation conv = pagerAdapter.getItem(pager.getCurrentItem());
        if (conv != null) {
            // Text that starts with "/" after trimming goes to CommandParser. Other text is sent
            // unless the conversation is the server's, which gets a warning instead. The own message
            // is added locally under the own nick before sending.
            if (!message.trim().startsWith("/")) {
                if (conv.getType() != Conversation.TYPE_SERVER) {
                    if (getBinder() != null && getBinder().getService() != null) {
                        // The own message is shown under the nick the connection currently holds,
                        // then sent to the conversation's name.
                        String nick = getBinder().getService().getConnection(serverId).getNick();
                        conv.addMessage(new Message(message, nick));
                        getBinder().getService().getConnection(serverId).sendMessage(conv.getName(), message);
                    }
                } else {
                    Message m = new Message(getString(R.string.chat_only_form_channel));
                    m.setColor(0xffffc107);
                    m.setIcon(R.drawable.warning);
                    conv.addMessage(m);
                }
                // The conversation view is refreshed whether the line was sent or a warning was
                // added.
                onConversationMessage(new ConversationMessage(conv.getName()));
            } else if (getBinder() != null && getBinder().getService() != null)
                CommandParser.getInstance().parse(message, server, conv, getBinder().getService());
        }
    }

    @SuppressWarnings("unused")
    private void doNickCompletion(EditText input) {
        String inputText = input.getText().toString();
        if (inputText.length() <= 0)
            return;
        String[] words = inputText.split("[\\s,.-]+");
        if (words.length <= 0)
            return;

        String firstWord = words[words.length - 1].toLowerCase();
        words[words.length - 1] = null;
        String lastWord = firstWord;

        int selStart = input.getSelectionStart();
        int selEnd = input.getSelectionEnd();

        int startSel = Math.min(selStart, selEnd);
        int endSel = Math.max(selStart, selEnd);

        boolean hasSelection = (startSel != endSel);
        if (hasSelection)
            lastWord = inputText.substring(startSel, endSel);
        else {
            startSel--;
            while (startSel > 0 && inputText.charAt(startSel) != ' ') {
                startSel--;
            }
            if (startSel < 0)
                startSel = 0;
            if (inputText.charAt(startSel) == ' ')
                startSel++;
            endSel = inputText.indexOf(' ', startSel);
            if (endSel == -1)
                endSel = inputText.length();

            lastWord = inputText.substring(startSel, endSel);
        }

        Conversation conv = pagerAdapter.getItem(pager.getCurrentItem());
        String[] users = null;

        if (conv.getType() == Conversation.TYPE_CHANNEL) {
            users = getBinder().getService().getConnection(server.getId()).getUsersAsStringArray(conv.getName());
        }

        if (users != null) {
            List<Integer> matchedUsers = new ArrayList<>();
            for (int i = 0; i < users.length; i++) {
                if (removeStatusChar(users[i].toLowerCase()).startsWith(lastWord.toLowerCase())) {
                    matchedUsers.add(i);
                }
            }

            if (matchedUsers.size() == 1) {
                input.setSelection(startSel, endSel);
                insertNickCompletion(input, users[matchedUsers.get(0)]);
            } else if (matchedUsers.size() > 0) {
                Intent listIntent = new Intent(this, UsersActivity.class);
                String[] userList = new String[matchedUsers.size()];
                int k = 0;
                for (int j : matchedUsers)
                    userList[k++] = users[j];
                input.setSelection(startSel, endSel);
                listIntent.putExtra("users", userList);
                startActivityForResult(listIntent, REQUEST_CODE_NICK_COMPLETION);
            }
        }
    }

    private void insertNickCompletion(final EditText input, String nick) {
        int startSel = input.getSelectionStart();
        int endSel = input.getSelectionEnd();
        nick = removeStatusChar(nick);
        if (startSel == 0)
            nick += ":";
        nick += " ";

        input.getText().replace(startSel, endSel, nick, 0, nick.length());
        input.setSelection(startSel + nick.length());
        input.clearComposingText();
        input.post(new Runnable() {
            public void run() {
                openSoftKeyboard(input);
            }
        });
        input.requestFocus();
    }

    private void openSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Removes a single leading @, + or %, so "@+bob" yields "+bob". A "." prefix is kept.
     */
    private String removeStatusChar(String nick) {
        if (nick.startsWith("@") ||
                nick.startsWith("+") ||
                nick.startsWith("%"))
            return nick.substring(1);
        else
            return nick;
    }

    public void onShowUsers() {
        Conversation conv = pagerAdapter.getItem(pager.getCurrentItem());
        // The list exists only for channel conversations. Others get a snackbar.
        if (conv == null || conv.getType() != Conversation.TYPE_CHANNEL) {
            Snackbar.make(pager, R.string.estas_en_ventana_de_estado, Snackbar.LENGTH_SHORT).show();
            return;
        }

        if (viewUserContainer.isShown())
            viewUserContainer.setVisibility(View.GONE);
        else {
            // The list is filled and shown only when the service is bound. Otherwise the tap does
            // nothing.
            if (getBinder() != null && getBinder().getService() != null) {
                userFragment.refresh(conv.getName(), getBinder().getService().getConnection(server.getId()).getUsersAsStringArray(conv.getName()));
                viewUserContainer.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * The binder is stored first so getBinder() works for the rest of this method and for later
     * listeners. The current page, if it has a non-empty name and built info, then gets the same
     * grid setup as in onPageSelected.
     */
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.binder = (IRCBinder) binder;
        try {
            Conversation item = pagerAdapter.getItem(pager.getCurrentItem());
            ConversationPagerAdapter.ConversationInfo info = pagerAdapter.getItemInfo(pager.getCurrentItem());
            if (item != null && !item.getName().isEmpty() && info != null) {

                info.peopleAdapter.setData(getBinder().getService().getUserConnectedForPeopleGrid(item.getName()));
                info.peopleAdapter.setClickListener(this);
                info.peopleGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        splash.setVisibility(View.GONE);
                        splash.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                // History is taken from the page at tabPosition, which onPageSelected sets from
                // the selected page.
                Conversation conversation = pagerAdapter.getItem(tabPosition);
                if (conversation != null && conversation.history.size() > 0) {
                    info.peopleAdapter.addHistoric(new LinkedList<>(conversation.history));
                } else {
                    info.peopleAdapter.putUnReadMessageOnTop();
                    info.peopleAdapter.notifyDataSetChanged();
                }

                // The shared visit fields point at this page's views, so valueEventListenerVisits
                // fills this page.
                visitLayout = info.visitLayout;
                visitantesAdapter = info.visitsAdapter;
                visitantesGrid = info.visitantesGrid;

                databaseReferenceVisits = FirebaseDatabase.getInstance().getReference("userlist").child(deviceId).child("views");
                // Only the last 10 visits by "time" are watched. The listener gets that whole
                // window on every change; one left from an earlier connection is removed first.
                if (queryVisits != null)
                    queryVisits.removeEventListener(valueEventListenerVisits);
                queryVisits = databaseReferenceVisits.orderByChild("time").limitToLast(10);
                queryVisits.addValueEventListener(valueEventListenerVisits);

            }
        } catch (Exception e) {
            // Any failure is logged and the splash is hidden, so the screen is not left covered.
            e.printStackTrace();
            splash.setVisibility(View.GONE);
        }
    }

    /**
     * Every service-backed path checks getBinder() for null before use.
     */
    public void onServiceDisconnected(ComponentName name) {
        this.binder = null;
    }

    public void setToolbarTitle(String title) {

    }

    public IRCBinder getBinder() {
        return binder;
    }

    public Toolbar getToolbar() {
        return myToolbar;
    }

    /**
     * Called from the user list. It logs an analytics event, adds a Query conversation if the
     * server has none for the nick, and opens the private chat screen; both of the last two steps
     * need the bound service.
     */
    @Override
    public void OnSelectedUser(String nick) {
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent("clickButtomSelectUserFromChannel", bundle);


        if (server.getConversation(nick) == null && getBinder() != null && getBinder().getService() != null) {
            Conversation conversation = new com.lanronor.chuecamobile.model.Query(nick);
            conversation.setHistorySize(getBinder().getService().getSettings().getHistorySize());
            server.addConversation(conversation);
            EventBus.getDefault().post(new ConversationNewMessage(nick));
        }

        if (getBinder() != null && getBinder().getService() != null) {
            Intent intent = new Intent(getApplicationContext(), ConversationPrivateFragment.class);
            intent.putExtra("userid", nick);
            intent.putExtra("fromconversationChannel", true);
            startActivity(intent);
        }

    }

    @Override
    public void OnBack() {
        viewUserContainer.setVisibility(View.GONE);
    }

    public void goToConference() {

    }

    @Override
    public void OnCancelChatdueToNickDuplicatedORBan() {

    }

    /**
     * After the default back handling, the current conversation's lowercased name is posted as a
     * plain String event and the activity leaves EventBus. A missing current item is only logged.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            Conversation item = pagerAdapter.getItem(pager.getCurrentItem());
            EventBus.getDefault().post(item.getName().toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationMessage(ConversationMessage messageEvent) {
        // Lowercased, since pages and conversations are looked up by lowercased name.
        String target = messageEvent.getName().toLowerCase();

        Conversation conversation = server.getConversation(target);

        // Names that are non-empty, do not start with # and have no dot are treated as private
        // chats. For example, "bob" qualifies, while "#chat" and "a.b" do not.
        if (!target.equals("") && !target.startsWith("#") && !target.contains(".")) {

            // The record carries the last message text and an id made of this device id followed
            // by the nick. The nick is then marked unread on the current page's grid.
            MessagesInfo messagesInfo = new MessagesInfo(target, user.getDeviceId() + (target), new Date().toString());
            messagesInfo.setLastMessage(messageEvent.getMessage());

            DatabaseReference mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference("userlist");
            mFirebaseDatabaseReference.child(user.getDeviceId()).child("messages").child(Uri.encode(target)).setValue(messagesInfo);
            try {
                pagerAdapter.getItemInfo(pager.getCurrentItem()).peopleAdapter.addUnread(target);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Without a conversation for the target, the Firebase write above is the only effect.
        if (conversation == null) {
            return;
        }
        MessageListAdapter adapter = pagerAdapter.getItemAdapter(target);


        try {
            // Buffered messages are polled until none remain, even when the page has no adapter,
            // so the buffer is emptied either way.
            while (conversation != null && conversation.hasBufferedMessages()) {
                Message msg = conversation.pollBufferedMessage();
                if (adapter != null && msg != null) {
                    adapter.addMessage(msg);
                    // The list scrolls to the newest row only while canScrollDown is set for that
                    // page.
                    if (pagerAdapter.getItemInfo(target).canScrollDown)
                        pagerAdapter.getItemInfo(target).view.scrollToPosition(adapter.getItemCount() - 1);

                    PeopleAdapter peopleAdapter = pagerAdapter.getItemInfo(pager.getCurrentItem()).peopleAdapter;
                    if ((peopleAdapter != null) && (msg.hasSender())) {
                        // Senders reach the people grid only when the target is the title of the
                        // page at tabPosition and the service is bound.
                        if (binder != null && binder.getService() != null)
                            if (target.equalsIgnoreCase(pagerAdapter.getPageTitle(tabPosition)))
                                peopleAdapter.addMessageToUser(msg.getSender(), msg.getText(), binder.getService().getUserFromFirebase(msg.getSender()));
                    }
                    // Misc messages set status 5; any other type sets 3.
                    conversation.setStatus(msg.getType() != Message.TYPE_MISC ? 3 : 5);
                }
            }
        } catch (Exception e) {
            // A failure stops the draining loop. It is logged and the splash is hidden.
            e.printStackTrace();
            splash.setVisibility(View.GONE);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewConversation(ConversationNewMessage messageEvent) {
        String name = messageEvent.getName().toLowerCase();
        try {
            // A channel name gets a page only if none exists, and the last page is then selected
            // through the clamped one-past-end index. The splash is hidden either way.
            if (name.startsWith("#")) {
                MessageListAdapter adapter = pagerAdapter.getItemAdapter(name);
                if (adapter == null) {
                    createNewConversation(name);
                    pager.setCurrentItem(pagerAdapter.getCount());
                }
                splash.setVisibility(View.GONE);
            } else if (!name.contains(".")) {
                toolTip.setVisibility(View.VISIBLE);
                toolTip.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toolTip.setVisibility(View.GONE);
                    }
                }, 1500);
                MessagesInfo messagesInfo = new MessagesInfo(name, user.getDeviceId() + name, new Date().toString());
                messagesInfo.setLastMessage(messageEvent.getMessage());

                DatabaseReference mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference("userlist");
                mFirebaseDatabaseReference.child(user.getDeviceId()).child("messages").child(Uri.encode(name)).setValue(messagesInfo);
                PeopleAdapter peopleAdapter = pagerAdapter.getItemInfo(pager.getCurrentItem()).peopleAdapter;
                if ((peopleAdapter != null) && (binder != null && binder.getService() != null)) {
                    peopleAdapter.addUnread(name);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All sticky events are removed after every call, whichever branch ran.
        EventBus.getDefault().removeAllStickyEvents();

    }


    /**
     * A tapped name without # opens the private chat screen after its chat record is written.
     * Names with a dot only clear sticky events, and channel names do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewConversationOnClick(ConversationNewMessageOnClick messageEvent) {

        String name = messageEvent.getName().toLowerCase();

        if (!name.startsWith("#")) {
            if (!name.contains(".")) {

                MessagesInfo messagesInfo = new MessagesInfo(name, user.getDeviceId() + name, new Date().toString());
                DatabaseReference mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference("userlist");
                mFirebaseDatabaseReference.child(user.getDeviceId()).child("messages").child(Uri.encode(name)).setValue(messagesInfo);

                Intent intent = new Intent(getApplicationContext(), ConversationPrivateFragment.class);
                intent.putExtra("userid", name);
                startActivity(intent);
            }
            EventBus.getDefault().removeAllStickyEvents();

        }
    }


    /**
     * A join is added to the grid only when its channel matches the current page's name, ignoring
     * case. The user is built with the nick only, and failures such as a missing current page are
     * logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJoinUser(OnJoinUser user) {
        try {
            PeopleAdapter peopleAdapter = pagerAdapter.getItemInfo(pager.getCurrentItem()).peopleAdapter;
            if ((peopleAdapter != null) && (user.getChannel().equalsIgnoreCase(pagerAdapter.getItem(pager.getCurrentItem()).getName()))) {
                peopleAdapter.addUserJoin(new User(false, user.getName(), "", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The conversation must already exist on the server under the lowercased name. The pager
     * receives whatever getConversation returns, and the tab strip is rebuilt.
     */
    public void createNewConversation(String name) {
        name = name.toLowerCase();
        Conversation conversation = server.getConversation(name);
        pagerAdapter.addConversation(conversation);
        tabLayout.update();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveConversation(ConversationRemoveMessage messageEvent) {
        try {
            String name = messageEvent.getName();
            // Null or empty names are ignored. A name with no page leaves the pager unchanged, but
            // the tabs still update.
            if (name == null || name.equals(""))
                return;
            int index = pagerAdapter.getPositionByName(name);
            if (index != -1)
                pagerAdapter.removeConversation(index);
            tabLayout.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStatusUpdate(ServerStatusMessage messageEvent) {
        splash.setVisibility(View.GONE);
        if (server.isConnected()) {
            input.setEnabled(true);
        } else {
            input.setEnabled(false);
            // Status 1 returns after input is disabled. Other disconnected states, when the
            // service and its settings exist, show a snackbar and pop the fragment back stack.
            if (server.getStatus() == 1) {
                return;
            } else if (getBinder() != null && getBinder().getService() != null && getBinder().getService().getSettings() != null) {
                View mainLayout = pager;
                Snackbar.make(mainLayout, R.string.no_conectado_al_chat, Snackbar.LENGTH_SHORT).show();
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public boolean isFotofree() {
        return false;
    }

    @Override
    public void onItemClick(String userName, int position) {
        // The tapped nick is saved so onActivityResult can clear its unread state when the private
        // screen returns.
        sharedPreferences.edit().putString("nickselected", userName).apply();
        Bundle bundle = new Bundle();

        firebaseAnalytics.logEvent("clickButtomSelectUserFromChannel", bundle);
        String nickMyUser = sharedPreferences.getString("nick", "");
        Conversation conversation = server.getConversation(userName);
        // Tapping one's own nick, compared ignoring case with the stored "nick", does nothing
        // beyond the preference write and the analytics event.
        if (!nickMyUser.equalsIgnoreCase(userName) && conversation == null && getBinder() != null && getBinder().getService() != null) {
            Conversation conv = new com.lanronor.chuecamobile.model.Query(userName);
            conv.setHistorySize(getBinder().getService().getSettings().getHistorySize());
            server.addConversation(conv);
            EventBus.getDefault().post(new ConversationNewMessage(userName));
        }
        if (!nickMyUser.equalsIgnoreCase(userName) && getBinder() != null && getBinder().getService() != null) {
            // The visit is written before the private screen opens, and its result returns as
            // REQUEST_CODE_USER_VIEW.
            markUserAsVisited(userName);
            Intent intent = new Intent(getApplicationContext(), ConversationPrivateFragment.class);
            intent.putExtra("userid", userName);
            intent.putExtra("fromconversationChannel", true);
            startActivityForResult(intent, REQUEST_CODE_USER_VIEW);

        }
    }

    /**
     * Each call pushes a new Visit under the tapped user's views node, the node their
     * valueEventListenerVisits reads. It writes only when the user is in the service's connected
     * map, keyed by lowercased nick, and has a device id, and only when this device's id is
     * non-empty.
     */
    private void markUserAsVisited(String userName) {

        String nicknameChanged;
        String device;
        String foto;

        nicknameChanged = sharedPreferences.getString("nick", "");
        device = sharedPreferences.getString("deviceid", "");
        foto = sharedPreferences.getString("profilepicture", "");

        HashMap<String, User> users = getBinder().getService().getFirebaseUserConected();
        User user = users.get(userName.toLowerCase());
        if (user != null && !device.isEmpty() && user.getDeviceId() != null) {
            // The time is in epoch milliseconds, which the visits listener sorts by, and an empty
            // picture is stored as null.
            Visit visit = new Visit(deviceId, nicknameChanged, new Date().getTime(), foto.isEmpty() ? null : foto);
            DatabaseReference mDatabaseReference = FirebaseDatabase.getInstance().getReference("userlist");
            mDatabaseReference.child(user.getDeviceId()).child("views").push().setValue(visit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released whether or not a connection was delivered.
        unbindService(this);
        // Detaches the visits listener so Firebase no longer calls into this finished activity.
        if (queryVisits != null)
            queryVisits.removeEventListener(valueEventListenerVisits);
        EventBus.getDefault().unregister(this);
    }
}
