package com.calsario.channel;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Takes Google Play's install referrer (com.android.vending.INSTALL_REFERRER) for promotion
 * attribution: stores it as it comes under "reffer" (its readers URL-decode it), marks
 * "receive_reffer", keeps its pid_c parameter, still encoded, under "pid_c", and asks
 * ChannelProvider for the install report.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        ChannelSQL.setFileData(context, "reffer", referrer);
        ChannelSQL.setFileData(context, "receive_reffer", "1");
        for (String pair : referrer.split("&")) {
            if (pair.startsWith("pid_c=")) {
                ChannelSQL.setFileData(context, "pid_c", pair.substring("pid_c=".length()));
            }
        }
        ContentValues call = new ContentValues();
        call.put("call", Constants.CALL_APPSFLYER);
        context.getContentResolver().insert(Util.getUri(context, Constants.FileDataTable.TABLE_NAME), call);
    }

}
