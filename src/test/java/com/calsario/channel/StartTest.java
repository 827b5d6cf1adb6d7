package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class StartTest extends SdkTestCase {

    @Test
    public void providerStartsFromTheManifest() throws Exception {
        Constants.sOpenLog = true; org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("uptime " + android.os.SystemClock.uptimeMillis() + " loopers " + org.robolectric.shadows.ShadowLooper.getAllLoopers());
        run(100);
        boolean connectivity = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            connectivity |= w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(connectivity);
        await(() -> "ad-1".equals(stored("advertising_id")));
        assertEquals("0", stored("optoutenabled"));

        ChannelSQL.insertEvent(app, NOW, "E1", "", 60000L, Constants.EVENT_TYPE_3, Constants.DEFAULT_NET);
        run(5000);
        assertTrue(server.records.isEmpty());
        run(120000);
        assertEquals("[E1]", server.keys().toString());
    }
}
