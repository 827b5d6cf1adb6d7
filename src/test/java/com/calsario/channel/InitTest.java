/*
 * Checks what one init stores, whom it tells about the new user id, and how a refused user-id
 * request is retried, by advancing the SDK clock with run and reading storage and the server's
 * recorded requests.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norbelor.sdk.HolaAnalysis;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** HolaAnalysis.init. */
public class InitTest extends SdkTestCase {

    @Test
    public void initStoresIdsGetsUserIdAndConfigAndReadsHolaConf() throws Exception {
        // Collects the id from both notice paths, the registered listener and the DEVICE_ID_CHANGE
        // broadcast, to check that each fires once.
        final List<String> told = new ArrayList<String>();
        final List<String> broadcast = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra("com.norbelor.analysis.extra.DEVICE_ID"));
            }
        }, new IntentFilter("com.norbelor.analysis.action.DEVICE_ID_CHANGE"));
        ChannelS.getInstance().registGetUserIdListener(new HolaAnalysis.GetUerIdListener() {
            @Override
            public void onSuccess(String userId) {
                told.add(userId);
            }
        });
        // The server will hand out this keys object, which must come back stored verbatim under
        // sql_keys.
        server.setKeys("{\"LV\":{\"open\":1,\"time\":0,\"net\":9}}");

        HolaAnalysis.init(app, "prod1", "chan1");
        run(1000);

        // Matches the key the SDK stores under, spelled as it is.
        assertEquals("prod1", stored("prodouctId"));
        assertEquals("chan1", stored("channelId"));
        assertEquals("_CI", stored("checkin_key"));
        assertEquals("U1", ChannelS.getInstance().getUserId(app));
        assertEquals("1", stored("is_new_user"));
        assertEquals("[U1]", told.toString());
        assertEquals("[U1]", broadcast.toString());
        assertEquals("device-1", server.userIdRequests.get(0).get("device_id"));
        assertEquals("prod1", server.userIdRequests.get(0).get("product_id"));
        assertEquals("{\"LV\":{\"open\":1,\"time\":0,\"net\":9}}", stored("sql_keys"));
        assertEquals("PK7", ChannelS.getInstance().getPromotionId(app));
        assertEquals("SUBC3", ChannelS.getInstance().getPromotionSubc(app));
        assertEquals("0", stored("is_promotion_package"));
    }

    @Test
    public void refusedUserIdIsAskedAgain() throws Exception {
        // The first request to the server is refused, so no user id is stored after the first
        // second.
        server.failNext(1);
        HolaAnalysis.init(app, "prod1", "chan1");
        run(1000);
        assertNull(stored("userId"));
        // Three minutes cover the retry and an upload; both attempts then appear as _UR records.
        run(180000L);
        assertEquals("U1", stored("userId"));
        List<String> results = new ArrayList<String>();
        for (stubs.ChannelServer.Record record : uploaded("_UR")) {
            results.add(record.value);
        }
        // Sorted so the check does not rely on the order in which the two results were uploaded.
        java.util.Collections.sort(results);
        assertEquals("[fail, success]", results.toString());
    }

}
