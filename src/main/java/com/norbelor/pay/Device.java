/*
 * Snapshot of device, SIM, network, screen and locale details, collected once in the public
 * constructor. It is output either as a dash-joined string or as a flat JSON object. HolaPay sends
 * the toJson output as a payment request's device_info field. No method shown changes the fields
 * after construction.
 */
package com.norbelor.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.calsario.channel.Util;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class Device implements Serializable {
    private static final long serialVersionUID = 6052268655231655894L;
    private String mDeviceId;
    private String mImei;
    private String mImsi;
    private String mSystemOsVersion;
    private String mProductModel;
    private String mPhoneModel;
    private String mNetStatus;
    private String mLocalCountry;
    private String mResolution;
    private String mLanguage;
    private String mTimeZone;

    private Device() {
    }

    /**
     * The telephony reads sit in a catch-all block, so a missing permission or telephony service
     * leaves imei, imsi and country null. An exception part-way through keeps the values already
     * read.
     */
    public Device(Context context) {
        this.mDeviceId = Util.getADWId(context);
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            this.mImei = tm.getDeviceId();
            this.mImsi = tm.getSubscriberId();
            this.mLocalCountry = tm.getSimCountryIso();
        } catch (Throwable ignored) {
        }

        // For example, "10:29" for release 10 at API level 29.
        this.mSystemOsVersion = Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT;
        this.mProductModel = Build.MODEL;
        this.mPhoneModel = Build.BRAND;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Null when no network is active.
        this.mNetStatus = info != null ? info.getTypeName() : null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width first, e.g. "1080x1920".
        this.mResolution = metrics.widthPixels + "x" + metrics.heightPixels;
        this.mLanguage = Locale.getDefault().getLanguage();
        TimeZone tz = TimeZone.getDefault();
        // Short display name without daylight time (style 0 is TimeZone.SHORT), followed by the
        // zone id.
        this.mTimeZone = "TimeZone " + tz.getDisplayName(false, 0) + " Timezone id " + tz.getID();
    }

    public String toString() {
        // Null fields appear as the text "null".
        return this.mDeviceId + "-" + this.mImei + "-" + this.mImsi + "-" + this.mSystemOsVersion + "-" + this.mProductModel + "-" + this.mPhoneModel + "-" + this.mNetStatus + "-" + this.mLocalCountry + "-" + this.mResolution + "-" + this.mLanguage + "-" + this.mTimeZone;
    }
    /* A JSON string, or null for a null value. */
    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    /**
     * Built by hand in a fixed key order. quote escapes each value, and null fields become JSON
     * null, e.g. "net_status":null when offline.
     */
    public String toJson(){
    	StringBuilder sb=new StringBuilder();
    	sb.append("{\"device_id\":").append(quote(this.mDeviceId)).append(",");
    	sb.append("\"imei\":").append(quote(this.mImei)).append(",");
    	sb.append("\"imsi\":").append(quote(this.mImsi)).append(",");
    	sb.append("\"system_os\":").append(quote(this.mSystemOsVersion)).append(",");
    	sb.append("\"product_model\":").append(quote(this.mProductModel)).append(",");
    	sb.append("\"phone_model\":").append(quote(this.mPhoneModel)).append(",");
    	sb.append("\"net_status\":").append(quote(this.mNetStatus)).append(",");
    	sb.append("\"local_country\":").append(quote(this.mLocalCountry)).append(",");
    	sb.append("\"resolution\":").append(quote(this.mResolution)).append(",");
    	sb.append("\"language\":").append(quote(this.mLanguage)).append(",");
    	sb.append("\"timezone\":").append(quote(this.mTimeZone)).append("}");
    	return sb.toString();
    }
}
