package com.calsario.channel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.AdvertisingIdService;
import stubs.ChannelServer;
import stubs.PaymentServer;

/**
 * Starts each test as the game would find the SDK: Android has created ChannelProvider from the
 * manifest, the stand-ins answer for the SDK's servers, and Robolectric's clock reads a real date.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    /** 2026-12-16 12:00 UTC. */
    static final long NOW = 1797508800000L;

    protected Application app;
    protected ChannelServer server;
    protected PaymentServer payments;

    @Before
    public void startSdk() throws Exception {
        Field instance = ChannelS.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SystemClock.setCurrentTimeMillis(NOW);
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server = ChannelServer.start();
        payments = PaymentServer.start();
        AdvertisingIdService.install(app, new AdvertisingIdService("ad-1", false));
        // Android creates the provider as the app starts; Robolectric at the first use of its authority.
        app.getContentResolver().acquireContentProviderClient(Util.getAuthority(app)).close();
    }

    /** Runs the SDK's threads for ms of Robolectric's clock, task by task. */
    protected void run(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (true) {
            idle();
            long next = Long.MAX_VALUE;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Duration at = shadowOf(looper).getNextScheduledTaskTime();
                if (at.toMillis() > 0) {
                    next = Math.min(next, at.toMillis());
                }
            }
            if (next > end) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(next - SystemClock.uptimeMillis(), 0)));
        }
        long left = end - SystemClock.uptimeMillis();
        if (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left));
        }
        idle();
    }

    private void idle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Waits, in real time, for work off the loopers (the advertising id's AsyncTask). */
    protected void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** The stored events of a key, as their decoded labels or counts. */
    protected List<String> events(String key) {
        List<String> values = new ArrayList<String>();
        Cursor cursor = app.getContentResolver().query(Util.getUri(app, "EventTable"), null, "key=?",
                new String[] { key }, "ID");
        while (cursor.moveToNext()) {
            values.add(Php2EncryptOperate.deencryptByte(cursor.getString(cursor.getColumnIndex("value"))));
        }
        cursor.close();
        return values;
    }

    /** The uploaded records of a key. */
    protected List<ChannelServer.Record> uploaded(String key) {
        List<ChannelServer.Record> found = new ArrayList<ChannelServer.Record>();
        synchronized (server.records) {
            for (ChannelServer.Record record : server.records) {
                if (record.key.equals(key)) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    protected String stored(String key) {
        return ChannelSQL.quryKeyConfigData(app, key);
    }

}
