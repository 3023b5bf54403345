/*
 * Checks through Robolectric that JoinActivity's channel list expands a group when its header row
 * is tapped. It then checks that tapping one of the revealed channels finishes the screen with
 * that channel as its result and records it as the device's last visited channel in the database.
 */
package com.lanronor.chuecamobile.activity;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.lanronor.chuecamobile.AppTest;
import com.lanronor.chuecamobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.lanronor.chuecamobile.fragment.ConversationChannelFragmentTest.rowWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class JoinActivityTest extends AppTest {

    @Test
    public void tappingAChannelOfAnExpandedGroupStoresAndReturnsIt() throws Exception {
        // The device id must be in prefs before the activity starts, because the last visited
        // channel is read back later under userlist/t6dev.
        prefs.edit().putString("deviceid", "t6dev").commit();
        JoinActivity activity = Robolectric.buildActivity(JoinActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        rowWith(list, R.id.category, "Generales").performClick();
        // Expanding "Generales" must leave exactly six adapter items; any other count means the
        // expansion added or lost rows.
        assertEquals(3 + 3, list.getAdapter().getItemCount());
        rowWith(list, R.id.channelname, "#amigos").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("#amigos", shadowOf(activity).getResultIntent().getStringExtra("channel"));
        assertEquals("#amigos", read("userlist/t6dev/lastchannelvisited").getValue());
    }
}
