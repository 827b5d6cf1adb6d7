/*
 * Binds to the advertising-id service, waits on a latch for its binder, makes two raw binder calls
 * for the id and the limit-tracking flag, then unbinds. getAdvertisingIdInfo owns the connection
 * and passes each call to transact, which builds the request parcel and checks the reply for a
 * remote exception. The caller reads each reply and recycles it.
 */
package com.calsario.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service over its binder.
 * Blocks until the service answers, so it runs off the main thread (ChannelProvider.getAdInfo).
 */
public class AdvertisingIdClient {

    /**
     * The action and the interface descriptor must match what the service declares, or the bind or
     * the remote side's descriptor check fails.
     */
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    /**
     * Transaction codes of the two service methods; the reply layouts read in getAdvertisingIdInfo
     * depend on which code is sent.
     */
    private static final int CODE_GET_ID = 1;
    private static final int CODE_IS_LIMIT_AD_TRACKING = 2;

    public static final class AdInfo {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    /* Throws when the service is missing or does not answer within 10 s. */
    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // The connection callback arrives on the main thread, so this latch is what the calling
        // thread waits on; on the main thread the wait could only end by the timeout.
        final CountDownLatch connected = new CountDownLatch(1);
        final IBinder[] service = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = binder;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION);
        intent.setPackage(Constants.GOOGLE_SERVICE_PACKAGENAME);
        // When the bind is refused nothing is bound, so this throws before the try and skips
        // unbindService.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("advertising id service not found");
        }
        try {
            // A null binder counts as a failed connection too.
            if (!connected.await(10, TimeUnit.SECONDS) || service[0] == null) {
                throw new IOException("advertising id service did not connect");
            }
            Parcel reply = transact(service[0], CODE_GET_ID, false);
            String id = reply.readString();
            reply.recycle();
            // The flag comes back as an int, and any nonzero value means true.
            reply = transact(service[0], CODE_IS_LIMIT_AD_TRACKING, true);
            boolean limit = reply.readInt() != 0;
            reply.recycle();
            return new AdInfo(id, limit);
        } finally {
            // Runs on success and on every throw after the bind, so the connection is released.
            context.unbindService(connection);
        }
    }

    /* The limit query carries one boolean argument. */
    private static Parcel transact(IBinder binder, int code, boolean withArgument) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            if (withArgument) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (Exception e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

}
