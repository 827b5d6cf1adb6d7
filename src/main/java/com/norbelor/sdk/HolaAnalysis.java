/*
 * Static facade that the host app calls to start the SDK and record events, forwarding each call
 * to the ChannelS singleton. init stores product, channel and version, sets the checkin key and
 * the debug switch, then applies hola.conf last, so its non-empty values override the ids passed
 * in.
 */
package com.norbelor.sdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calsario.channel.ChannelS;
import com.calsario.channel.Util;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HolaAnalysis{

	/** Told the device's user id once the server has given it (ChannelS.registGetUserIdListener). */
	public interface GetUerIdListener {
		void onSuccess(String userId);
	}

	/**
	 * Debug mode is on exactly when an entry named hola_analysis_debug exists in the root of
	 * external storage.
	 */
	public static void init(Context context,String product_id,String channel_id){
		ChannelS.getInstance().init(context, product_id, channel_id,Util.getVersionCode(context));
		ChannelS.getInstance().setCheckinKey(context, "_CI");
        String path_extStorage = "" + Environment.getExternalStorageDirectory() + "/hola_analysis_debug";
        File file = new File(path_extStorage);
        boolean isDeBug = file.exists();
        if(isDeBug){
        	Log.w("Channel_Warring", "发现hola_analysis_debug文件，转为debug模式！！！");
        }
        ChannelS.getInstance().setDebug(isDeBug);
		ChannelS.getInstance().getConfig(context);		
	}
	
	/**
	 * Stored with type 3 and no label.
	 */
	public static void log(Context context,String event){
		ChannelS.getInstance().onEvent(context, event);
	}

	/**
	 * Type 4, with the label encrypted before storage.
	 */
	public static void log(Context context,String event,String labels){
		ChannelS.getInstance().onEvent(context, event, labels);
	}
	
	/**
	 * The single map becomes a one-element list, stored as type 5.
	 */
	public static void log(Context context,String event,Map<String,String> map){
		ChannelS.getInstance().onEvent(context, event, map);
	}

	public static void log(Context context,String event,List<Map<String, String>> list){
		ChannelS.getInstance().onEvent(context, event, list);
	}
	
    /**
     * Counter that bypasses the sql_keys check.
     */
    public static void count(Context context, String event) {
    	ChannelS.getInstance().onCountEvent(context, event);
    }
    
	public static void setExtra(Context context,Map<String,String> map){
		ChannelS.getInstance().setExtra(context, map);
	}

}
