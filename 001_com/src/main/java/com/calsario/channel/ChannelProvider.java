/*
 * Runs a background channel SDK inside a content provider. It exposes two SQLite tables, events
 * and key/value file data, through query, insert, update and delete. It also drives repeating
 * network work from a single HandlerThread. onCreate builds the URI matcher, database helper,
 * handler and connectivity receiver, then posts the init message. Init registers the receiver,
 * starts the advertising-ID refresh and may arm the install-referrer report. Connectivity
 * broadcasts schedule event upload, and also a config fetch when the stored config is stale.
 * Outside callers start config, user-ID, referrer and account login/bind work through call().
 */
package com.calsario.channel;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.norbelor.sdk.HolaAnalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelProvider extends ContentProvider {

    /**
     * Log tag passed to every LogUtil call in this class.
     */
    private static final String TAG = "Channel_Provider";

    /**
     * Shared by all instances because it is static; only codes 0 and 1 are ever registered, and an
     * unmatched URI yields NO_MATCH (-1).
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private final static int URI_EVENT = 0;
    private final static int URI_FILEDATA = 1;

    /**
     * Index order must match URI_EVENT and URI_FILEDATA, because a matched URI code is used
     * directly as an index into this array.
     */
    private static final String[] TABLE_NAMES = {Constants.EventTable.TABLE_NAME,
        Constants.FileDataTable.TABLE_NAME,
    };

    private DBHelper mHelper;

    /**
     * Handler on the "channelSDK" thread; it stays null until createHandler runs and is nulled
     * again in onDestroy, which turns sendEmptyMessageDelayedP into a no-op.
     */
    private Handler mHandler = null;

    /**
     * In-memory guard so sendInstall arms the referrer message at most once per process, even if
     * the persisted flag is not yet set.
     */
    private boolean mIsSendInstall = false;

    /**
     * Number of failed referrer attempts so far; it is never reset, so retries stop for good once
     * it reaches CYCLE_TIME.length.
     */
    private int mRefferTryCount = 0;

    /**
     * Referrer retry delays in milliseconds, indexed by mRefferTryCount after it is incremented,
     * so entry 0 is never used by the retry path.
     */
    private static final Long[] CYCLE_TIME = {10000L, 30000L, 30000L, 120000L, 300000L, 1200000L, 3600000L, 21600000L, 86400000L};

    @Override
    public boolean onCreate() {
        LogUtil.v(TAG, "Provider onCreate.....");
        // With an empty authority no URI is registered, so every query, insert, update and delete
        // falls through to null or 0.
        String authority = Util.getAuthority(getContext());
        if (!TextUtils.isEmpty(authority)) {
            URI_MATCHER.addURI(authority, TABLE_NAMES[URI_EVENT], URI_EVENT);
            URI_MATCHER.addURI(authority, TABLE_NAMES[URI_FILEDATA], URI_FILEDATA);
        }
        mHelper = new DBHelper(getContext());
        // The handler must exist before the message below is posted, because
        // sendEmptyMessageDelayedP silently drops messages while mHandler is null.
        createHandler();
        createReceiver();
        // Heavier setup is deferred to the handler thread through a 50 ms message, which keeps
        // onCreate itself short.
        sendEmptyMessageDelayedP(MSG_INIT_SDK, DELAYED_INIT_SDK);
        return true;
    }

    /**
     * Forwards to attachInfo, so callers outside the framework can attach context and provider
     * info through this name.
     */
    public void channelAttachInfo(Context context, ProviderInfo providerInfo) {
        attachInfo(context, providerInfo);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo providerInfo) {
        LogUtil.v(TAG, "attachInfo.....");
        super.attachInfo(context, providerInfo);
    }

    /**
     * Runs on the handler thread from MSG_INIT_SDK. A failed receiver registration is only
     * printed, and the rest of the setup still runs.
     */
    private void initSDK() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called once here, before any send in this process can start.
        ChannelSQL.updateSendToNone(getContext());
        // Resets the shared upload cycle to 60 s; the first advertising-ID refresh reuses this
        // value as its delay.
        Constants.sTimeCycle = CYCLE_TIME_60SEC;
        sendEmptyMessageDelayedP(MSG_GET_AD_INFO, Constants.sTimeCycle);
        // The referrer report is armed either for a promotion install or when a "receive_reffer"
        // value is already stored.
        if(ChannelS.getInstance().isApkPromotion(getContext()) || !TextUtils.isEmpty(ChannelSQL.getFileData(getContext(), "receive_reffer"))) {
            sendInstall();
        }
    }

    /**
     * Message codes for the handler's switch; each code has at most one pending message, because
     * of sendEmptyMessageDelayedP.
     */
    private final static int MSG_GET_KEY_CONFIG = 300;
    private final static int MSG_SEND_DATA = 200;
    private final static int MSG_GET_REFFER = 500;
    private final static int MSG_INIT_SDK = 100;
    private final static int MSG_GET_AD_INFO = 600;
    private final static int MSG_GET_USER_ID = 400;
    private final static int MSG_ACCOUNT_LOGIN = 700;
    private final static int MSG_ACCOUNT_BIND = 800;

    /**
     * Delays in milliseconds: 60 s for the base upload and retry period, 30 min for the upload
     * backoff cap.
     */
    private final static int CYCLE_TIME_60SEC = 60000;
    private final static int CYCLE_TIME_30MIN = 1800000;
    private final static long DELAYED_INIT_SDK = 50L;
    private final static long DELAYED_TIME_10_SECO = 10000L;

    /**
     * Removes any pending message with the same code before posting. Calling it again replaces the
     * earlier timer rather than adding a second one: posting SEND_DATA at 60 s while one is due in
     * 10 s leaves only the 60 s one.
     */
    private void sendEmptyMessageDelayedP(int what, long delay) {
        if (mHandler != null) {
            LogUtil.d(TAG, "sendEmptyMessageDelayed:" + what + "," + delay);
            mHandler.removeMessages(what);
            mHandler.sendEmptyMessageDelayed(what, delay);
        }
    }

    private BroadcastReceiver mReceiver = null;

    private void createReceiver() {
        try {
            // Kept in a field so initSDK can register it and onDestroy can unregister it; on each
            // connectivity change it may trigger a config fetch and always restarts the upload
            // timer.
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, "mReceiver: " + intent.getAction());
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        try {
                            long nowTime = System.currentTimeMillis();
                            String pastTime = ChannelSQL.getFileData(context, "configResquestTime");
                            // A missing or unparsable request time gives a value of 0 or less
                            // here, so no config fetch is forced; that case relies on call() or
                            // the config cycle instead.
                            long timeL = Util.parseLong(pastTime);
                            if (timeL > 0) {
                                // Clamped at 0 so a request time in the future counts as fresh
                                // rather than producing a negative gap.
                                long gapTime = Math.max(nowTime - timeL, 0);
                                long sendGapTime = Constants.GET_CONFIG_CYCLE - gapTime;
                                // config is older than a day
                                if (sendGapTime < 0) {
                                    sendEmptyMessageDelayedP(MSG_GET_KEY_CONFIG, 100);
                                }
                            }
                            // Because the previous SEND_DATA message is removed first, repeated
                            // connectivity changes keep pushing the next upload 60 s into the
                            // future.
                            sendEmptyMessageDelayedP(MSG_SEND_DATA, CYCLE_TIME_60SEC);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        } catch (Throwable throwable) {
            LogUtil.w("system.err", throwable);
            throwable.printStackTrace();
        }
    }

    private void createHandler() {
        // A single looper thread runs every network and database step in order, so no two handler
        // cases ever overlap.
        HandlerThread handlerThread = new HandlerThread("channelSDK");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any exception ends the current case silently; a case that throws before its
                // reschedule line stays idle until something posts that message again.
                try {
                    LogUtil.v(TAG, "what:" + msg.what);
                    Context context = getContext();
                    String result;
                    String type;
                    String account;
                    String mobile;
                    String openId;
                    String openToken;
                    String playerId;
                    String gameKey;
                    String token;
                    String gamePlayerId;
                    switch (msg.what) {
                        case MSG_GET_KEY_CONFIG:
                            result = HttpSender.getConfig(context, ChannelS.getInstance().getProductId(context), ChannelS.getInstance().getChannelId(context));
                            getKeyConfig(context, result);
                            LogUtil.d(TAG, "sendEmptyMessageDelayedP:" + MSG_GET_KEY_CONFIG + "," + Constants.GET_CONFIG_CYCLE);
                            // Reschedules whether or not getKeyConfig succeeded, so a failed fetch
                            // waits a full config cycle unless a connectivity change forces an
                            // earlier one.
                            sendEmptyMessageDelayedP(MSG_GET_KEY_CONFIG, Constants.GET_CONFIG_CYCLE);
                            break;
                        case MSG_GET_USER_ID:
                            getUserId(context);
                            break;
                        case MSG_SEND_DATA:
                            boolean sendout = sendData(context);
                            if (sendout) {
                                Constants.sTimeCycle = CYCLE_TIME_60SEC;
                            } else {
                                // back off while sending fails, capped at 30 minutes
                                Constants.sTimeCycle = (int) (Constants.sTimeCycle * 1.2f);
                                if (Constants.sTimeCycle > CYCLE_TIME_30MIN) {
                                    Constants.sTimeCycle = CYCLE_TIME_30MIN;
                                }
                            }
                            sendEmptyMessageDelayedP(MSG_SEND_DATA, Constants.sTimeCycle);
                            break;
                        case MSG_GET_REFFER:
                            boolean reffer = sendReffer(context);
                            if (!reffer) {
                                // Pre-increment means the first failure waits CYCLE_TIME[1] (30 s)
                                // and the eighth waits CYCLE_TIME[8] (one day). The ninth failure
                                // makes the count 9, which is not below the length, so no further
                                // attempt is made: nine tries in total, counting the first.
                                if (++mRefferTryCount < CYCLE_TIME.length) {
                                    sendEmptyMessageDelayedP(MSG_GET_REFFER, CYCLE_TIME[mRefferTryCount]);
                                }
                            }
                            break;
                        case MSG_INIT_SDK:
                            initSDK();
                            break;
                        case MSG_GET_AD_INFO:
                            getAdInfo(context);
                            sendEmptyMessageDelayedP(MSG_GET_AD_INFO, DateUtils.DAY_IN_MILLIS);
                            break;
                        case MSG_ACCOUNT_LOGIN:
                            type = ChannelSQL.getFileData(context, "sql_key_account_type");
                            account = ChannelSQL.getFileData(context, "sql_key_account_account");
                            mobile = ChannelSQL.getFileData(context, "sql_key_account_mobile");
                            openId = ChannelSQL.getFileData(context, "sql_key_account_open_id");
                            openToken = ChannelSQL.getFileData(context, "sql_key_account_open_token");
                            playerId = ChannelSQL.getFileData(context, "sql_key_account_player_id");
                            gameKey = ChannelSQL.getFileData(context, "sql_key_account_game_key");
                            // Login uses the account fields that were stored before call() posted
                            // this message; a successful save chains straight into the bind step
                            // 100 ms later.
                            result = sendAccountLogin(context, type, account, mobile, openId, openToken, playerId);
                            boolean isSendout = saveAccountLogin(context, result);
                            if (isSendout) {
                                sendEmptyMessageDelayedP(MSG_ACCOUNT_BIND, 100);
                            } else {
                                sendEmptyMessageDelayedP(MSG_ACCOUNT_LOGIN, CYCLE_TIME_60SEC);
                                // Login type "2" is reported as "3" and every other value as "4".
                                // A null stored type throws here, but only after the 60 s retry
                                // has been posted.
                                accountLoginAnalysis(context, gameKey, type.equals("2") ? "3" : "4", playerId, false);
                            }
                            break;
                        case MSG_ACCOUNT_BIND:
                            type = ChannelSQL.getFileData(context, "sql_key_account_type");
                            openId = ChannelSQL.getFileData(context, "sql_key_account_open_id");
                            playerId = ChannelSQL.getFileData(context, "sql_key_account_player_id");
                            gamePlayerId = ChannelSQL.getFileData(context, "sql_key_account_game_player_id");
                            gameKey = ChannelSQL.getFileData(context, "sql_key_account_game_key");
                            token = ChannelSQL.getFileData(context, "sql_key_account_token");
                            // Bind reads its token and game player id from storage, so it relies
                            // on the earlier login step having saved them.
                            result = sendAccountBind(type, gameKey, playerId, gamePlayerId, openId, token);
                            boolean bound = saveAccountBind(context, result);
                            // A failed bind retries only the bind step every 60 s; login is not
                            // repeated.
                            if (!bound) {
                                sendEmptyMessageDelayedP(MSG_ACCOUNT_BIND, CYCLE_TIME_60SEC);
                                accountLoginAnalysis(context, gameKey, type.equals("2") ? "3" : "4", playerId, false);
                            } else {
                                accountLoginAnalysis(context, gameKey, type.equals("2") ? "3" : "4", playerId, true);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Reports the outcome of a login or bind as the analytics event "GIB" with four string fields,
     * where status maps true to "1" and false to "0".
     */
    private void accountLoginAnalysis(Context context, String key, String loginType, String playerId, boolean status){
        HashMap<String, String> map = new HashMap<>(3);
        map.put("G", key);
        map.put("Y", playerId);
        map.put("M", loginType);
        map.put("S", status ? "1" : "0");
        HolaAnalysis.log(context, "GIB", map);
    }

    /**
     * Returns true only for the exact reply "ok". The persisted "is_send_install" flag then stops
     * sendInstall from arming the report in later processes.
     */
    private boolean sendReffer(Context context) {
        try {
            String result = HttpSender.sendAppsflyer(context);
            LogUtil.v(TAG, "sendReffer result: " + result);
            if ("ok".equals(result)) {
                ChannelSQL.setFileData(context, "is_send_install", "1");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Not self-rescheduling on success. An empty or unsuccessful reply retries in one hour, and so
     * does a parse error or missing field.
     */
    private void getUserId(Context context) {
        try {
            String result = HttpSender.getUserId(context);
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    String userId = jsonObject.getString("userId");
                    // The broadcast is limited to this app's own package, and it is sent before
                    // statusCode is read, so a reply missing statusCode still broadcasts and
                    // stores the id but then schedules a retry.
                    context.sendBroadcast(
                            new Intent("com.norbelor.analysis.action.DEVICE_ID_CHANGE").setPackage(
                                    context.getPackageName()).putExtra("com.norbelor.analysis.extra.DEVICE_ID",
                                    userId));
                    ChannelS.getInstance().setUserId(context, userId);
                    int statusCode = jsonObject.getInt("statusCode");
                    // Only statusCode 200 marks a new user ("1"); any other code stores "0".
                    ChannelSQL.setFileData(context, "is_new_user", statusCode == 200 ? "1" : "0");
                } else {
                    sendEmptyMessageDelayedP(MSG_GET_USER_ID, Constants.GET_USER_CYCLE);
                }
            } else {
                sendEmptyMessageDelayedP(MSG_GET_USER_ID, Constants.GET_USER_CYCLE);
            }

        } catch (Exception e) {
            sendEmptyMessageDelayedP(MSG_GET_USER_ID, Constants.GET_USER_CYCLE);
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the batch was accepted or nothing was due, and false when there is no
     * network or the reply is empty, not "ok" or unparsable. The handler uses this result to
     * choose between the 60 s cycle and the backoff.
     */
    private boolean sendData(Context context) {
        boolean success = false;
        try {
            if (!Util.isNetworkAvailable(context)) {
                return false;
            }
            List<Event> list = new ArrayList<Event>();
            long offsetTime = Util.getCorrectionTime(context);
            // Both the event query and the check-in timestamp use local time shifted by the stored
            // correction offset.
            long now = System.currentTimeMillis() + offsetTime;
            int net = Constants.NET_STATE[Util.getNetwork(context)];
            List<Event> listCur = ChannelSQL.getEventListCur(context, now, net);
            if (listCur != null) {
                for (Event event : listCur) {
                    // The limits are checked before adding, so a batch stops at 1000 events, or
                    // once the list's text reaches 512000 characters. The last event added can
                    // push the text past that character limit.
                    if (list.toString().length() < 512000 && list.size() < 1000) {
                        LogUtil.v(TAG, "list.toString().length:" + list.toString().length());
                        list.add(event);
                        // Each batched event is marked as sending immediately; the reply handling
                        // below later deletes the sent rows or reverts them with updateSendFail.
                        ChannelSQL.updateSendState(context, event, Constants.SQL_STATE_SEND);
                    } else {
                        break;
                    }
                }
            }
            boolean checkIn = false;
            String checkinTime = ChannelSQL.getFileData(context, "checkin_time");
            long checkinTimeL = Util.parseLong(checkinTime);
            // A check-in event is added at most every 6 hours (CHECKIN_TIME), and only when a
            // check-in key exists. An unset check-in time parses to a value far in the past, so
            // one is due.
            if ((now - checkinTimeL) > Constants.CHECKIN_TIME) {
                String key = ChannelS.getInstance().getCheckinKey(context);
                if (!TextUtils.isEmpty(key)) {
                    checkIn = true;
                    // The event date takes a fresh clock reading, while the encrypted value
                    // carries the earlier `now` that is also saved as the check-in time.
                    long date = System.currentTimeMillis() + offsetTime;
                    Event event = new Event();
                    event.setType(Constants.EVENT_TYPE_4);
                    event.setDate(date);
                    event.setKey(key);
                    event.setValue(Php2EncryptOperate.encryptStr(String.valueOf(now)));
                    event.setEventNet(Util.getNetwork(context));
                    list.add(event);
                }
            }

            // With no pending events and no check-in due, this returns true, so the upload cycle
            // drops back to 60 s.
            if (list != null && list.size() > 0) {
                LogUtil.v(TAG, "size:" + list.size());
                String data = getData(list);
                LogUtil.v(TAG, "data:" + data);
                String result = HttpSender.sendData(context, data);
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        long date = jsonObject.getLong("date");
                        String content = jsonObject.getString("content");
                        if ("ok".equals(content)) {
                            if (checkIn) {
                                // The check-in time is saved only when the server accepts the
                                // batch, so a rejected check-in is tried again on the next upload.
                                ChannelSQL.setFileData(context, "checkin_time", String.valueOf(now));
                            }
                            now = System.currentTimeMillis();
                            ChannelSQL.deleteSend(context);
                            success = true;
                        } else {
                            ChannelSQL.updateSendFail(context);
                            now = System.currentTimeMillis();
                        }
                        // Saved for both "ok" and other contents: server date minus the local
                        // clock after the reply. For example, a server date of 5000 and a local
                        // time of 3000 store 2000.
                        ChannelSQL.setFileData(context, "sql_offset_time", String.valueOf(date - now));
                    } catch (Exception e) {
                        // A reply that is not JSON or lacks a field marks the batch unsent again.
                        ChannelSQL.updateSendFail(context);
                        e.printStackTrace();
                    }
                } else {
                    ChannelSQL.updateSendFail(context);
                }
            } else {
                return true;
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns true once the JSON parses, but the handler ignores the result. The request time is
     * saved before parsing, so even malformed JSON resets the age that the connectivity receiver
     * checks.
     */
    private boolean getKeyConfig(Context context, String config) {
        LogUtil.d(TAG, "config:" + config);
        if (!TextUtils.isEmpty(config) && !"null".equals(config)) {
            try {
                long nowTime = System.currentTimeMillis();
                ChannelSQL.setFileData(context, "configResquestTime", String.valueOf(nowTime));
                JSONObject jsonObject = new JSONObject(config);
                String ver = jsonObject.optString(Constants.JSON_KEY_CONFIG_VERSION);
                ChannelSQL.setFileData(context, "sql_config_ver", ver);
                LogUtil.d(TAG, "ver:" + ver);
                String keys = jsonObject.optString(Constants.JSON_KEY_CONFIG_KEY);
                LogUtil.d(TAG, "keys:" + keys);
                ChannelSQL.setFileData(context, "sql_keys", keys);
                // Each configured key whose value Util.getOpen reports as closed has its stored
                // rows removed through ChannelSQL.deleteByKey; keys that are open are left alone.
                HashMap<String, String> map = Util.parserToHashMap(keys);
                Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> item = iterator.next();
                    String value = item.getValue();
                    boolean open = Util.getOpen(value);
                    if (!open) {
                        String keyItem = item.getKey();
                        ChannelSQL.deleteByKey(context, keyItem);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Joins the formatted events with no separator added here, and reads "ext_key" once for the
     * whole batch.
     */
    private String getData(List<Event> list) {
        StringBuilder result = new StringBuilder();
        String extKey = ChannelSQL.getFileData(getContext(), "ext_key");
        for (Event e : list) {
            String data = Util.getDataFormat(e.getEventNet(), e.getType(), e.getDate(), e.getKey(), e.getValue(), extKey);
            result.append(data);
        }
        return result.toString();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int type = validateUri(uri);
        // Rejects unmatched URIs (-1); a matched code of 0 or 1 is a direct index into
        // TABLE_NAMES.
        if (type < 0 || type > TABLE_NAMES.length) {
            return null;
        }
        SQLiteDatabase db = mHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }
        Cursor c = null;
        try {
            // The caller owns the returned cursor and must close it; on a query error it gets null
            // instead of an exception.
            c = db.query(TABLE_NAMES[type], projection, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = validateUri(uri);
        if (type < 0 || type > TABLE_NAMES.length) {
            return null;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (null == db) {
            return null;
        }
        try {
            // Uses "_id" as the null-column hack. SQLiteDatabase.insert returns -1 on failure,
            // which the check below turns into null.
            long id = db.insert(TABLE_NAMES[type], "_id", values);
            if (id <= 0) {
                return null;
            }
            // On success, returns the request URI with the new row id appended as the last path
            // segment.
            return uri.buildUpon().appendPath(String.valueOf(id)).build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int type = validateUri(uri);
        if (type < 0 || type > TABLE_NAMES.length) {
            return 0;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (null == db) {
            return 0;
        }
        try {
            // Returns the number of rows deleted, or 0 on any error.
            return db.delete(TABLE_NAMES[type], selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int type = validateUri(uri);
        if (type < 0 || type > TABLE_NAMES.length) {
            return 0;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (null == db) {
            return 0;
        }
        try {
            // Returns the number of rows changed, or 0 on any error.
            return db.update(TABLE_NAMES[type], values, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int validateUri(Uri uri) {
        try {
            int type = URI_MATCHER.match(uri);
            // Any code outside 0 up to twice the table count becomes -1, and an exception from the
            // matcher also becomes -1.
            if (type < 0 || type >= TABLE_NAMES.length * 2) {
                return -1;
            }
            return type;
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
    }

    private class DBHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "channelTable.db";
        /**
         * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases; onCreate
         * runs only when there is no database yet.
         */
        private static final int DATABASE_VERSION = 2;

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            LogUtil.d(TAG, "DBHelper new......");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtil.d(TAG, "DBHelper onCreate......");
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtil.d(TAG, "DBHelper onUpgrade......");
            // Version 1 databases lack eventNet, so the column is added with default 0; fresh
            // installs get it from creatEventTabel.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE EventTable ADD COLUMN eventNet INT DEFAULT(0) ");
            }
        }

        private void createTables(SQLiteDatabase db) {
            creatEventTabel(db);
            createFileDataTabel(db);
        }

        private void creatEventTabel(SQLiteDatabase db) {
            // New events default to sendState 0 and net 9; the event table's primary key is named
            // ID, not _id.
            db.execSQL("CREATE TABLE if NOT EXISTS EventTable (ID"
                + " INTEGER PRIMARY KEY, eventNet INTEGER DEFAULT 0, eventType INTEGER DEFAULT 0, "
                + "date INTEGER DEFAULT 0, key TEXT, value TEXT, "
                + "time INTEGER DEFAULT 0, net INTEGER DEFAULT 9, sendState"
                + " INTEGER DEFAULT 0 )");
        }

        private void createFileDataTabel(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS FileDataTable (_id INTEGER PRIMARY KEY, "
                + "key TEXT, value TEXT )");
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Each method name only posts or re-arms a handler message and does not wait for it; an
        // unknown name does nothing here.
        if (Constants.CALL_GET_KEY_CONFIG.equals(method)) {
            sendEmptyMessageDelayedP(MSG_GET_KEY_CONFIG, 100);
        } else if (Constants.CALL_USER_ID.equals(method)) {
            sendEmptyMessageDelayedP(MSG_GET_USER_ID, 100);
        } else if (Constants.CALL_APPSFLYER.equals(method)) {
            sendInstall();
        } else if(Constants.CALL_ACCOUNT_LOGIN.equals(method)) {
            // Clears any pending login retry and bind before posting, so a new login restarts the
            // chain and does not run alongside an older attempt.
            mHandler.removeMessages(MSG_ACCOUNT_LOGIN);
            mHandler.removeMessages(MSG_ACCOUNT_BIND);
            sendEmptyMessageDelayedP(MSG_ACCOUNT_LOGIN, 100);
        }
        // The base ContentProvider.call returns null, so callers receive no result Bundle.
        return super.call(method, arg, extras);
    }

    private String sendAccountLogin(Context context, String type, String account, String mobile, String openId, String openToken, String playerId){
        return HttpSender.sendAccountLogin(context, type,account,mobile, openId,openToken, playerId);
    }

    private String sendAccountBind(String type, String key, String playerId, String gamePlayerId, String openId, String openToken){
        return HttpSender.sendAccountBind(type,key,playerId,gamePlayerId,openId,openToken);
    }

    /**
     * Arms the referrer report 10 s later, at most once per process and never after a stored
     * success. Re-arming is blocked even if every retry fails.
     */
    void sendInstall() {
        boolean isSend = Util.parseInt(ChannelSQL.getFileData(getContext(), "is_send_install")) == 1;
        if (!mIsSendInstall && !isSend) {
            LogUtil.v(TAG, "sendInstall.........");
            mIsSendInstall = true;
            sendEmptyMessageDelayedP(MSG_GET_REFFER, DELAYED_TIME_10_SECO);
        }
    }

    public void getAdInfo(final Context context) {
        // AsyncTask runs the lookup on its own worker thread, away from the handler thread that
        // triggered it.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String advertisingId = adInfo.getId();
                    int optOutEnabled = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
                    LogUtil.v(TAG, "getAdInfo advertisingId:" + advertisingId);
                    LogUtil.v(TAG, "getAdInfo optOutEnabled:" + optOutEnabled);
                    ChannelS.getInstance().setAdvertisingId(context, advertisingId);
                    ChannelS.getInstance().setOptOutEnabled(context, optOutEnabled);
                } catch (Exception e) {
                    LogUtil.w(TAG, "getAdInfo err:" + e);
                    // Stores -1 for opt-out on any failure, which keeps it apart from the real
                    // values 0 and 1.
                    ChannelS.getInstance().setOptOutEnabled(context, -1);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Requires that initSDK registered mReceiver; otherwise unregisterReceiver throws. Pending
     * account login and bind messages are not removed here.
     */
    public void onDestroy() {
        getContext().unregisterReceiver(mReceiver);
        mReceiver = null;
        mHandler.removeMessages(MSG_GET_KEY_CONFIG);
        mHandler.removeMessages(MSG_GET_REFFER);
        mHandler.removeMessages(MSG_SEND_DATA);
        mHandler.removeMessages(MSG_GET_AD_INFO);
        mHandler.removeMessages(MSG_GET_USER_ID);
        mHandler.removeMessages(MSG_INIT_SDK);
        // Once this is null, any later sendEmptyMessageDelayedP call is ignored, so the scheduled
        // cycles cannot restart.
        mHandler = null;
        mHelper.close();
        mHelper = null;
    }
}
