package com.lanronor.chuecamobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanronor.chuecamobile.R;
import com.lanronor.chuecamobile.model.Conversation;
import com.lanronor.chuecamobile.model.Server;

import java.util.ArrayList;

/**
 * One page per conversation: page 0 is the server conversation "", then one page per added
 * channel. The adapters and views of a page live as long as the page. Names are compared ignoring
 * case.
 */
public class ConversationPagerAdapter extends ViewPagerAdapter {

    public static class ConversationInfo {
        private Conversation conv;
        public MessageListAdapter adapter;
        public ViewSwitcher switcher;
        public RecyclerView view;
        public PeopleAdapter peopleAdapter;
        public RecyclerView peopleGrid;
        public LinearLayout visitLayout;
        public RecyclerView visitantesGrid;
        public VisitsAdapter visitsAdapter;
        // True while the message list shows its last row, so new messages may scroll it.
        public boolean canScrollDown;
    }

    private Context ctx;
    private Server server;
    private ArrayList<ConversationInfo> conversations = new ArrayList<>();

    public ConversationPagerAdapter(Context ctx, Server server) {
        this.ctx = ctx;
        this.server = server;
        clearConversations();
    }

    /**
     * Leaves only page 0, holding the server's current "" conversation.
     */
    public void clearConversations() {
        conversations.clear();
        addConversation(server.getConversation(""));
    }

    public void addConversation(Conversation conversation) {
        ConversationInfo info = new ConversationInfo();
        info.conv = conversation;
        info.adapter = new MessageListAdapter(conversation, ctx);
        info.peopleAdapter = new PeopleAdapter(ctx);
        info.visitsAdapter = new VisitsAdapter(ctx);
        createViews(info);
        conversations.add(info);
        notifyDataSetChanged();
    }

    /**
     * Later pages move one place to the left.
     */
    public void removeConversation(int position) {
        conversations.remove(position);
        notifyDataSetChanged();
    }

    public Conversation getItem(int position) {
        ConversationInfo info = getItemInfo(position);
        return info != null ? info.conv : null;
    }

    public ConversationInfo getItemInfo(int position) {
        return position >= 0 && position < conversations.size() ? conversations.get(position) : null;
    }

    public ConversationInfo getItemInfo(String name) {
        int position = getPositionByName(name);
        return position != -1 ? conversations.get(position) : null;
    }

    public int getPositionByName(String name) {
        if (name == null)
            return -1;
        for (int i = 0; i < conversations.size(); i++)
            if (name.equalsIgnoreCase(conversations.get(i).conv.getName()))
                return i;
        return -1;
    }

    public MessageListAdapter getItemAdapter(String name) {
        ConversationInfo info = getItemInfo(name);
        return info != null ? info.adapter : null;
    }

    @Override
    public String getPageTitle(int position) {
        Conversation conversation = getItem(position);
        return conversation != null ? conversation.getName() : null;
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    /**
     * A page view that no longer belongs to a conversation is dropped; the others follow theirs.
     */
    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < conversations.size(); i++)
            if (conversations.get(i).switcher == object)
                return i;
        return POSITION_NONE;
    }

    @Override
    public View getView(int position, ViewPager viewPager) {
        return conversations.get(position).switcher;
    }

    /**
     * Built with the page, as the screen reads a page's views as soon as the service is bound,
     * which may be before the pager first lays the page out. Child 0 of the switcher is the
     * message list; child 1 the menu with the visits panel (hidden until there are visits) and
     * the people grid.
     */
    private void createViews(final ConversationInfo info) {
        info.switcher = (ViewSwitcher) LayoutInflater.from(ctx).inflate(R.layout.conv_page, null, false);

        info.view = info.switcher.findViewById(R.id.conv_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        layoutManager.setStackFromEnd(true);
        info.view.setLayoutManager(layoutManager);
        info.view.setAdapter(info.adapter);
        info.canScrollDown = true;
        info.view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                info.canScrollDown = !recyclerView.canScrollVertically(1);
            }
        });

        info.peopleGrid = info.switcher.findViewById(R.id.conv_people);
        info.peopleGrid.setLayoutManager(new GridLayoutManager(ctx, 3));
        info.peopleGrid.setAdapter(info.peopleAdapter);

        info.visitLayout = info.switcher.findViewById(R.id.conv_visits);
        info.visitantesGrid = info.switcher.findViewById(R.id.conv_visitors);
        info.visitantesGrid.setLayoutManager(new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false));
        info.visitantesGrid.setAdapter(info.visitsAdapter);
    }
}
