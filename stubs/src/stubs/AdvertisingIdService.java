package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import org.robolectric.Shadows;

/**
 * Stand-in for Google Play services' advertising-id service: a binder that answers the id and the
 * limit-ad-tracking flag it holds. install() has Robolectric's shadow application hand it to
 * bindService, where AdvertisingIdClient reaches it.
 */
public class AdvertisingIdService extends Binder {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String mId;
    private final boolean mLimitAdTracking;

    public AdvertisingIdService(String id, boolean limitAdTracking) {
        mId = id;
        mLimitAdTracking = limitAdTracking;
    }

    public static void install(Application app, AdvertisingIdService service) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        if (code == 1) {
            reply.writeNoException();
            reply.writeString(mId);
            return true;
        }
        if (code == 2) {
            data.readInt();
            reply.writeNoException();
            reply.writeInt(mLimitAdTracking ? 1 : 0);
            return true;
        }
        return false;
    }

}
