/*
 * Checks when ChannelS uploads stored events to ChannelServer's /events/upload and how it handles
 * the reply. Rows stay after an HTTP 500 and are deleted after "ok", and the server's clock offset
 * is stored. Check-in (_CI) repeats only after about six hours, each time with the SDK broadcast.
 * An oversized row goes without holding others back, and the key config's time and net settings
 * change when an event leaves.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norbelor.sdk.HolaAnalysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The upload, and the SDK broadcast on check-in. */
public class UploadTest extends SdkTestCase {

    @Test
    public void dueEventsGoWithTheExtraAndAreDeletedOnOk() throws Exception {
        HolaAnalysis.init(app, "prod1", "chan1");
        run(10000);
        // Only the upload reply's date runs ahead, so the sql_offset_time of 3600000 asserted at
        // the end is this skew.
        server.setClockSkew(3600000L);
        HolaAnalysis.setExtra(app, Collections.singletonMap("PI", "p9"));
        HolaAnalysis.log(app, "E", "x");
        run(1000);
        // The next upload attempt gets HTTP 500, so E stays stored; the following attempt, within
        // 65000 ms more, succeeds.
        server.failNext(1);
        run(130000);
        assertTrue(uploaded("E").isEmpty());
        assertEquals(1, events("E").size());

        run(65000);
        // The extra set before logging travels as a JSON object in the record's ext field.
        assertEquals("{\"PI\":\"p9\"}", uploaded("E").get(0).ext);
        assertTrue(events("E").isEmpty());
        assertEquals("3600000", stored("sql_offset_time"));
    }

    @Test
    public void checkInGoesAtMostEverySixHoursWithTheBroadcast() throws Exception {
        final List<String> broadcast = new ArrayList<String>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getStringExtra(Constants.SDK_BROADCAST_KEY));
            }
        }, new IntentFilter(Constants.SDK_BROADCAST_ACTION));
        // Turned on before init, so the very first check-in already produces the broadcast with
        // _CI as its extra.
        ChannelS.getInstance().setNeedSendBroadcast(app, true);
        HolaAnalysis.init(app, "prod1", "chan1");
        run(10000);
        assertEquals(1, uploaded("_CI").size());
        assertEquals("[_CI]", broadcast.toString());

        // Timeline: one _CI at 10000 ms and still one at 10000 + 3·3600000 = 10,810,000 ms. A
        // second arrives by 21,670,000 ms, which places the next check-in after 3 h and by 6 h
        // plus a minute.
        HolaAnalysis.log(app, "E");
        run(3 * 3600000L);
        assertEquals(1, uploaded("_CI").size());
        run(3 * 3600000L + 60000L);
        assertEquals(2, uploaded("_CI").size());
        assertEquals(2, broadcast.size());
    }

    @Test
    public void anEventAsLargeAsABatchGoesAloneAndHoldsNothingBack() throws Exception {
        HolaAnalysis.init(app, "prod1", "chan1");
        run(10000);
        // ChannelS caps labels at 10240 chars; a row stored without that cap (SDK 1021) fills a batch alone.
        char[] label = new char[100000];
        Arrays.fill(label, 'a');
        ChannelSQL.insertEvent(app, NOW, "BIG", Php2EncryptOperate.encryptStr(new String(label)),
                Constants.DEFAULT_TIME, 4, Constants.DEFAULT_NET);
        // E is logged after the 100000-char row; both must arrive within 190000 ms, so the big row
        // does not stall later ones.
        HolaAnalysis.log(app, "E", "x");
        run(190000);
        // ChannelServer.Record decodes the value with Php2EncryptOperate.deencryptByte, so the
        // upload must hold the full label unchanged.
        assertEquals(new String(label), uploaded("BIG").get(0).value);
        assertEquals(1, uploaded("E").size());
    }

    @Test
    public void anEventWithSendTimeZeroGoesAtOnce() throws Exception {
        // setKeys also bumps config_ver. With time 0, NOW must be uploaded within the next 1000 ms
        // instead of waiting for the usual delay.
        server.setKeys("{\"NOW\":{\"time\":0}}");
        HolaAnalysis.init(app, "prod1", "chan1");
        run(1000);
        HolaAnalysis.log(app, "NOW", "x");
        run(1000);
        assertEquals("x", uploaded("NOW").get(0).value);
    }

    @Test
    public void anEventForWifiWaitsOnMobileNetworks() throws Exception {
        // With net 1, W must wait for 130000 ms on Robolectric's default mobile network. It goes
        // within 65000 ms once the active network is connected Wi-Fi.
        server.setKeys("{\"W\":{\"net\":1}}");
        HolaAnalysis.init(app, "prod1", "chan1");
        run(1000);
        HolaAnalysis.log(app, "W", "x");
        run(130000);
        assertTrue(uploaded("W").isEmpty());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        run(65000);
        assertEquals(1, uploaded("W").size());
    }

}
