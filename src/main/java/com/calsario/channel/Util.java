package com.calsario.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
	private static final String TAG = "Channel_Util";

	private static String sAuthority;

	/* 设备ID: the device's Android id */
	public static String getADWId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/* The installed package's version code, 0 when it cannot be read. */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			LogUtil.w(TAG, "getVersionCode:" + e);
			return 0;
		}
	}

	/* 0 for null or bad text */
	public static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/* 0 for null or bad text */
	public static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/* The authority that the manifest gives ChannelProvider, null when it declares none. */
	public static String getAuthority(Context context) {
		if (sAuthority == null) {
			try {
				sAuthority = context.getPackageManager().getProviderInfo(
						new ComponentName(context, ChannelProvider.class), 0).authority;
			} catch (Exception e) {
				LogUtil.w(TAG, "getAuthority:" + e);
			}
		}
		return sAuthority;
	}

	public static Uri getUri(Context context, String table) {
		return Uri.parse("content://" + getAuthority(context) + "/" + table);
	}

	/* The config's keys object as key -> entry text; empty for empty or bad text. */
	public static HashMap<String, String> parserToHashMap(String keys) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jo = new JSONObject(keys);
			Iterator<String> it = jo.keys();
			while (it.hasNext()) {
				String key = it.next();
				map.put(key, jo.optString(key));
			}
		} catch (Exception e) {
			map.clear();
		}
		return map;
	}

	/* A key with no entry is open; an entry is open unless its "open" is 0. */
	public static boolean getOpen(JSONObject obj) {
		return obj == null || obj.optInt(Constants.JSON_KEY_CONFIG_KEY_OPEN, 1) != 0;
	}

	public static boolean getOpen(String entry) {
		try {
			return getOpen(new JSONObject(entry));
		} catch (Exception e) {
			return true;
		}
	}

	public static long getSendTime(JSONObject obj) {
		return obj == null ? Constants.DEFAULT_TIME
				: obj.optLong(Constants.JSON_KEY_CONFIG_KEY_TIME, Constants.DEFAULT_TIME);
	}

	public static int getNet(JSONObject obj) {
		return obj == null ? Constants.DEFAULT_NET
				: obj.optInt(Constants.JSON_KEY_CONFIG_KEY_NET, Constants.DEFAULT_NET);
	}

	/* The server's time minus the device's, as stored after the last upload. */
	public static long getCorrectionTime(Context context) {
		return parseLong(ChannelSQL.quryKeyConfigData(context, "sql_offset_time"));
	}

	/* The start of today, local time, in ms: the day of a count. */
	public static long getDate() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static String getStringByMap(Map<String, String> map) {
		return map == null ? "" : new JSONObject(map).toString();
	}

	public static String getStringByMaps(List<Map<String, String>> maps) {
		JSONArray array = new JSONArray();
		if (maps != null) {
			for (Map<String, String> map : maps) {
				array.put(map == null ? new JSONObject() : new JSONObject(map));
			}
		}
		return array.toString();
	}

	/* The asset's text, null when it is missing. */
	public static String loadFromAssetsFile(String name, Resources resources) {
		InputStream in = null;
		try {
			in = resources.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			LogUtil.w(TAG, "loadFromAssetsFile:" + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/* The index into Constants.NET_STATE: 0 no network, 1 wifi, 2 2G, 3 3G, 4 4G. */
	public static int getNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return 1;
		}
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_IWLAN:
			case TelephonyManager.NETWORK_TYPE_NR:
				return 4;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
				return 3;
			default:
				return 2;
		}
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/* One upload record: the six fields joined by Constants.DATA_SPLIT, ended by a newline. */
	public static String getDataFormat(int eventNet, int type, long date, String key, String value, String ext) {
		return eventNet + Constants.DATA_SPLIT + type + Constants.DATA_SPLIT + date + Constants.DATA_SPLIT
				+ key + Constants.DATA_SPLIT + value + Constants.DATA_SPLIT + (ext == null ? "" : ext) + "\n";
	}

}
