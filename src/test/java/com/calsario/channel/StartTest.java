/*
 * Checks what starting the app alone does once SdkTestCase has created ChannelProvider. A
 * connectivity receiver is registered, the advertising id and its opt-out flag reach the config,
 * and a directly inserted event is uploaded and deleted only after a wait. When the advertising-id
 * service cannot be bound, optoutenabled becomes "-1".
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

/** The start, and the advertising id. */
public class StartTest extends SdkTestCase {

    @Test
    public void providerRegistersFetchesTheAdvertisingIdAndUploads() throws Exception {
        run(100);
        boolean connectivity = false;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Any registered receiver whose filter includes CONNECTIVITY_ACTION passes.
            connectivity |= receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(connectivity);
        // The id arrives off the loopers, so this polls in real time, up to 1000 rounds of 10 ms.
        await(() -> "ad-1".equals(stored("advertising_id")));
        assertEquals("0", stored("optoutenabled"));

        // Nothing may be uploaded within the first 5000 ms. Within 120000 ms more, E1 must be
        // uploaded and its row gone.
        ChannelSQL.insertEvent(app, NOW, "E1", "", 60000L, Constants.EVENT_TYPE_3, Constants.DEFAULT_NET);
        run(5000);
        assertTrue(server.records.isEmpty());
        run(120000);
        assertEquals("E1", server.records.get(0).key);
        assertEquals(0, ChannelSQL.countRecord(app));
    }

    @Test
    public void missingAdvertisingIdServiceStoresMinusOne() throws Exception {
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        run(100);
        await(() -> "-1".equals(stored("optoutenabled")));
        assertEquals(null, stored("advertising_id"));
    }

}
