/*
 * Robolectric tests of the Audio309883 screen started through Host. One test checks that the list
 * shows the titles of R.array.Audio309883_track_titles in order; the other checks the state of the
 * service connections after the screen is torn down early.
 */
package com.obmeno.Nightingalebirdsounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio309883Test {

    @Test
    public void launchShowsOneRowPerBundledTrack() {
        Host host = new Host();
        Audio309883 activity = host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio309883_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThem() {
        Host host = new Host();
        // The whole lifecycle runs in one chain with no pump in between, so stop and destroy come
        // before any queued work.
        Robolectric.buildActivity(Audio309883.class).create().start().stop().destroy();
        assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
        // Exactly two connections must have been released, and none left bound.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
    }
}
