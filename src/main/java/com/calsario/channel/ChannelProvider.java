/*
 * Queues analytics events and key/value settings in a local SQLite database, exposes both tables
 * through a content provider, and uploads queued events from a single background handler thread.
 * onCreate registers two URIs under the app's authority, opens the database helper, starts the
 * handler thread and posts HANDLER_INIT. That message registers a connectivity receiver and starts
 * the periodic upload, the daily ad-info lookup and the install report. insert, query, update and
 * delete work on EventTable and FileDataTable rows, while call, or an insert carrying a "call"
 * value, only posts handler messages. When the network is missing, flags are set, and the
 * connectivity receiver reads them to repost the pending upload or config fetch once the network
 * returns.
 */
package com.calsario.channel;

import android.annotation.SuppressLint;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChannelProvider extends ContentProvider {

    private static final String TAG = "Channel_Provider";

    /**
     * Set once, on the first event insert, to the corrected clock. Each later event insert aligns
     * its should-send time to a whole number of its own periods counted from this base.
     */
    private long mLastSendTime;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * These codes double as indexes into TABLE_NAMES, so their order must match the array's order.
     */
    private static final int URI_EVENT = 0;
    private static final int URI_FILEDATA = URI_EVENT + 1;

    private static final String[] TABLE_NAMES = {
        Constants.EventTable.TABLE_NAME,
        Constants.FileDataTable.TABLE_NAME,
    };

    private DBHelper mHelper;

    /**
     * Switched on and off only by the CALL_SEND_BROADCAST_ENABLE and CALL_SEND_BROADCAST_DISABLE
     * calls. While false, sendSdkBroadcast returns without sending.
     */
    private boolean mNeedSendBroadcast = false;

    private Handler mHandler = null;

    /**
     * Set by sendData when it finds no network. The connectivity receiver reads it and reposts
     * HANDLER_SEND_IMMEDIATELY when the network comes back.
     */
    private boolean mWaitNetToSendData;
    /**
     * True while a config fetch is due but has to wait for the network. The receiver clears it
     * when it reposts the fetch. While it is true, callMethod does not post a fetch of its own.
     */
    private boolean mWaitNetToGetKeyConfig;

    /**
     * In-memory guard so that sendInstall schedules the install report at most once per process.
     * The persisted "is_send_install" flag covers later processes.
     */
    private boolean mIsSendInstall = false;

    /**
     * Counts failed install-report attempts. It is used as the index into CYCLE_TIME for the next
     * retry delay.
     */
    private int mRefferTryCount = 0; //retry for refferer

    private static final Long[] CYCLE_TIME = {
            10 * DateUtils.SECOND_IN_MILLIS, 30 * DateUtils.SECOND_IN_MILLIS,
            30 * DateUtils.SECOND_IN_MILLIS, 2 * DateUtils.MINUTE_IN_MILLIS,
            5 * DateUtils.MINUTE_IN_MILLIS, 20 * DateUtils.MINUTE_IN_MILLIS,
            DateUtils.HOUR_IN_MILLIS, 6 * DateUtils.HOUR_IN_MILLIS, DateUtils.DAY_IN_MILLIS,};

    /**
     * Key map from the last config response parsed in this process. It stays null until
     * parseKeyConfig succeeds once, and CALL_GET_CONFIG_CACHE answers from it.
     */
    private HashMap<String, String> mCacheConfigMap;

    @Override
    public boolean onCreate() {
        if (Constants.sOpenLog) {
            LogUtil.v(TAG, "Provider onCreate.....");
        }
        // With no authority, no URI is added. URI_MATCHER then yields NO_MATCH (-1) for every URI,
        // so query, insert, update and delete all return null or 0.
        String authotity = Util.getAuthority(getContext());
        if (!TextUtils.isEmpty(authotity)) {
            URI_MATCHER.addURI(authotity, TABLE_NAMES[URI_EVENT], URI_EVENT);
            URI_MATCHER.addURI(authotity, TABLE_NAMES[URI_FILEDATA], URI_FILEDATA);
        }
        mHelper = new DBHelper(getContext());
        // The handler must exist before any sendEmptyMessageDelayedP call, because that method
        // does nothing while mHandler is null.
        createHandler();
        createReceiver();

        // Initialization is posted to the background thread rather than run here, because onCreate
        // runs on the main thread and initSDK does database work.
        sendEmptyMessageDelayedP(Constants.HANDLER_INIT, 50);
        return true;
    }

    /**
     * Public entry that forwards to attachInfo. The framework's attachInfo sets this provider's
     * context and then calls onCreate.
     */
    public void channelAttachInfo(Context context, ProviderInfo info) {
        attachInfo(context, info);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        if (Constants.sOpenLog) {
            LogUtil.v(TAG, "attachInfo.....");
        }
        super.attachInfo(context, info);
    }

    /**
     * Counts all stored records and trims them once the count reaches MAX_SAVED_RECOURD_COUNT.
     * Which rows go is decided inside ChannelSQL.deleteMoreData.
     */
    private void delMoreUselessData(Context context) {
        int size = ChannelSQL.countRecord(context);
        if (Constants.sOpenLog) {
            LogUtil.i(TAG, "delMoreUselessData " + size);
        }
        if (size >= Constants.MAX_SAVED_RECOURD_COUNT) {
            ChannelSQL.deleteMoreData(context);
        }
    }

    /**
     * Runs on the handler thread as HANDLER_INIT. It resets rows left in the sent state, then
     * starts the ad-info, install-report and periodic-upload message chains.
     */
    private void initSDK() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Passing mHandler as the scheduler makes onReceive run on the same thread as the
            // handler messages, so the wait flags are read and written by one thread.
            getContext().registerReceiver(mReceiver, filter, null, mHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // send 而没发送到服务器的，初始化为 未发送状态
        ChannelSQL.updateSendToNone(getContext());

        //get advertising id info init
        sendEmptyMessageDelayedP(Constants.HANDLER_CODE_ADINFO, 0);

        //nature flow start apk by promoter, send APPSFALYER
        if (ChannelS.getInstance().isApkPromotion(getContext())
                || !TextUtils.isEmpty(ChannelSQL.quryKeyConfigData(getContext(),
                        "receive_reffer"))) {
            // Runs when the app was started by a promoter or a referrer value is already stored.
            // sendInstall itself skips the work if the report was already scheduled or sent.
            sendInstall();
        }
        delMoreUselessData(getContext());
        // The first upload runs 5 s after init. From then on HANDLER_TIME reschedules itself every
        // 60 s.
        sendEmptyMessageDelayedP(Constants.HANDLER_TIME, 5000L);
    }

    /**
     * Removes any pending message with the same id before posting, so each id has at most one
     * pending instance, and reposting moves it rather than adding a copy.
     */
    private void sendEmptyMessageDelayedP(int msgId, long delay) {
        if (mHandler != null) {
            if (Constants.sOpenLog) {
                LogUtil.d(TAG, "sendEmptyMessageDelayed:" + msgId + "," + delay);
            }
            mHandler.removeMessages(msgId);
            mHandler.sendEmptyMessageDelayed(msgId, delay);
        }
    }

    private BroadcastReceiver mReceiver = null;

    /**
     * Only builds the receiver object. It is registered later, in initSDK, on the handler thread.
     */
    private void createReceiver() {
        try {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Constants.sOpenLog) {
                        LogUtil.d(TAG, "ChannelProvider mReceiver: " + intent.getAction());
                    }
                    // The receiver is registered for connectivity changes only. This check drops
                    // any other action.
                    if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        return;
                    }
                    try {

                        // config older than a day must be fetched again once the network is up
                        if (!mWaitNetToGetKeyConfig) {
                            long time = System.currentTimeMillis();
                            String time_s = ChannelSQL.quryKeyConfigData(context,
                                    "configResquestTime");
                            long delaySendTime = 0;
                            long l_time_s = Util.parseLong(time_s);

                            // With no stored request time, staleness is not decided here. The
                            // HANDLER_GET_CONFIG message sets the flag itself when it finds no
                            // network.
                            if (l_time_s > 0) {
                                // Example: a last request 30 h ago gives delaySendTime 30 h and a
                                // remainder of 24 h − 30 h = −6 h, so the flag is set. If the
                                // clock was moved back, Math.max clamps the difference to 0 and
                                // the config stays fresh.
                                delaySendTime = Math.max(time - l_time_s, 0);
                                // The config is marked stale only when the last successful
                                // request is older than GET_CONFIG_CYCLE (24 h).
                                long delaySendTimeLeft = Constants.GET_CONFIG_CYCLE - delaySendTime;

                                if (delaySendTimeLeft < 0) {
                                    mWaitNetToGetKeyConfig = true;
                                }
                            }
                        }

                        boolean isnet = Util.isNetworkAvailable(context);
                        if (isnet) {
                            if (mWaitNetToSendData) {
                                // When a config fetch is also pending, the upload is posted at
                                // 2000 ms, after the fetch posted at 100 ms, so the fetch runs
                                // first on the shared thread.
                                int delay = 100; // delay 100 ms

                                if (mWaitNetToGetKeyConfig) {
                                    delay = 2000;
                                }
                                sendEmptyMessageDelayedP(Constants.HANDLER_SEND_IMMEDIATELY, delay);
                            }
                            if (mWaitNetToGetKeyConfig) {
                                // Cleared before posting. If the fetch finds the network down
                                // again, HANDLER_GET_CONFIG sets the flag back.
                                mWaitNetToGetKeyConfig = false;
                                sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG, 100);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

        } catch (Throwable e) {
            LogUtil.w("system.err", e);
            e.printStackTrace();
        }
    }

    /**
     * Creates one HandlerThread, so every message runs in turn and all network calls happen one at
     * a time, off the main thread.
     */
    private void createHandler() {
        HandlerThread thread = new HandlerThread("channelSDK");
        thread.start();

        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The catch wraps the whole switch, so an exception in one message is logged and
                // the looper keeps processing later messages.
                try {
                    if (Constants.sOpenLog) {
                        LogUtil.v(TAG, "ChannelProvider handle msg what:" + msg.what);
                    }
                    Context context = getContext();
                    switch (msg.what) {

                        case Constants.HANDLER_INIT: {
                            initSDK();
                            break;
                        }
                        case Constants.HANDLER_TIME: {
                            // The next HANDLER_TIME is posted whatever sendData returns, so the
                            // periodic upload keeps running through failures and offline periods.
                            sendData(context);
                            if (Constants.sOpenLog) {
                                int size = ChannelSQL.countRecord(context);
                                LogUtil.v(TAG, "ChannelProvider after size left size:" + size);
                            }

                            sendEmptyMessageDelayedP(Constants.HANDLER_TIME,
                                    Constants.LOOP_SEND_DATA_TIME);

                            break;

                        }

                        case Constants.HANDLER_GET_CONFIG: {
                            String result = null;
                            boolean isnetok = Util.isNetworkAvailable(context);
                            if (Constants.sOpenLog) {
                                LogUtil.v(TAG, "ChannelProvider GET_CONFIG isnetok:" + isnetok);
                            }
                            if (isnetok) {
                                result = HttpSender.getConfig(
                                        context,
                                        ChannelS.getInstance().getProductId(context),
                                        ChannelS.getInstance().getChannelId(context));
                                parseKeyConfig(context, result);

                                // The next fetch is scheduled one cycle ahead whenever the network
                                // was available, even if the response was empty and parseKeyConfig
                                // returned false.
                                sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG,
                                        Constants.GET_CONFIG_CYCLE);
                                delMoreUselessData(getContext());
                            } else {
                                // Offline: no fetch is rescheduled here. The connectivity receiver
                                // reposts it when the network returns.
                                mWaitNetToGetKeyConfig = true;
                            }
                            break;
                        }

                        case Constants.HANDLER_GET_USER_ID: {
                            LogUtil.d(TAG,
                                    "getUserId called in: " + System.currentTimeMillis());
                            getUserId(context);
                            break;
                        }

                        case Constants.HANDLER_CODE_APPSFLYERS: {
                            LogUtil.d(TAG,
                                    "haloAppsFlyer called in: " + System.currentTimeMillis());
                            boolean isOk = sendReffer(context);
                            if (!isOk) {
                                mRefferTryCount++;
                                // The count is incremented before the lookup, so retries wait 30
                                // s, 30 s, 2 min, 5 min, 20 min, 1 h, 6 h and then 1 day. Once the
                                // count reaches 9, no more retries are scheduled.
                                if (mRefferTryCount < CYCLE_TIME.length) { //retry
                                    sendEmptyMessageDelayedP(Constants.HANDLER_CODE_APPSFLYERS,
                                            CYCLE_TIME[mRefferTryCount]);
                                }
                            }

                            break;
                        }

                        case Constants.HANDLER_CODE_ADINFO: {
                            LogUtil.d(TAG, "getAdInfo called in: " + System.currentTimeMillis());
                            // The lookup runs asynchronously. The repost one day ahead is made
                            // right away, without waiting for the result.
                            getAdInfo(context);
                            sendEmptyMessageDelayedP(Constants.HANDLER_CODE_ADINFO,
                                    DateUtils.DAY_IN_MILLIS);

                            break;
                        }
                        case Constants.HANDLER_ACCOUNT_LOGIN: {
                            // The login parameters come from the key/value store, not from the
                            // message. They must be stored before CALL_ACCOUNT_LOGIN is invoked.
                            String accountType = ChannelSQL.quryKeyConfigData(context,
                                    "sql_key_account_type");
                            String account = ChannelSQL.quryKeyConfigData(context,
                                    "sql_key_account_account");

                            String mobile = ChannelSQL.quryKeyConfigData(context,
                                    "sql_key_account_mobile");

                            String openID = ChannelSQL.quryKeyConfigData(context,
                                    "sql_key_account_open_id");
                            String openToken = ChannelSQL.quryKeyConfigData(context,
                                    "sql_key_account_open_token");
                            String playerID = ChannelSQL.quryKeyConfigData(context,
                                    "sql_key_account_player_id");
                            String gameKey = ChannelSQL.quryKeyConfigData(context,
                                    "sql_key_account_game_key");

                            boolean isSend = sendAccountLogin(context, accountType, account,
                                    mobile, openID, openToken, playerID, gameKey);

                            if (isSend) {
                                accountLoginAnalysis(context, gameKey, accountType, playerID, true);
                            } else {
                                // A failed login is retried one minute later, with no limit on
                                // attempts. Each attempt, whether it succeeded or failed, is also
                                // logged to analytics.
                                sendEmptyMessageDelayedP(Constants.HANDLER_ACCOUNT_LOGIN,
                                        DateUtils.MINUTE_IN_MILLIS);
                                accountLoginAnalysis(context, gameKey, accountType, playerID, false);
                            }

                            break;
                        }
                        case Constants.HANDLER_SEND_IMMEDIATELY: {

                            // A one-off upload that does not reschedule itself. The HANDLER_TIME
                            // loop continues independently.
                            sendData(context);

                            break;

                        }

                        default:
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    // send analytics
    private void accountLoginAnalysis(Context context, String lastGameKey, String method,
            String userId, boolean state) {
        String EVENT_ID = "GIB";
        String ATTRIBUTE_ID = "M";
        String ATTRIBUTE_ID_STATE = "S";

        HashMap<String, String> map = new HashMap<String, String>(2);
        map.put(ATTRIBUTE_ID, method);
        map.put(ATTRIBUTE_ID_STATE, state ? "1" : "0");
        HolaAnalysis.log(context, EVENT_ID, map);
    }

    /**
     * Success requires a response body exactly equal to "ok". It then persists "is_send_install" =
     * "1", so later processes no longer schedule the report. Any exception counts as failure and
     * leads to a retry.
     */
    private boolean sendReffer(Context context) {

        String result;
        boolean isOk = false;
        try {
            result = HttpSender.sendAppsflyer(context);
            if (Constants.sOpenLog) {
                LogUtil.v(TAG, "sendReffer result: " + result);
            }
            if ("ok".equals(result)) {
                ChannelSQL.setFileData(context, "is_send_install", "1");
                isOk = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isOk;
    }

    /**
     * Builds a type-4 event whose value is encrypted and passes it to sendData, so it goes out
     * with the first batch. The event is never written to EventTable, so it is lost if sendData
     * finds no network.
     */
    private void sendUserResult(Context context, String value) {
        Event event = new Event();
        event.setType(Constants.EVENT_TYPE_4);
        event.setDate(System.currentTimeMillis());
        event.setKey("_UR");
        event.setValue(Php2EncryptOperate.encryptStr(value));
        event.setEventNet(Util.getNetwork(context));

        sendData(context, event);
    }

    @SuppressLint("NewApi")
    private void getUserId(Context context) {
        try {
            String result = HttpSender.getUserId(context);
            if (!TextUtils.isEmpty(result)) {
                JSONObject jo = new JSONObject(result);

                boolean bSuccess = jo.getBoolean("success");
                if (bSuccess) {
                    String userId = jo.getString("userId");

                    // setPackage limits delivery of this broadcast to receivers in this app's own
                    // package.
                    Intent userChangeIntent = new Intent("com.norbelor.analysis.action.DEVICE_ID_CHANGE");
                    userChangeIntent.setPackage(context.getPackageName());
                    userChangeIntent.putExtra("com.norbelor.analysis.extra.DEVICE_ID", userId);
                    context.sendBroadcast(userChangeIntent);

                    ChannelS.getInstance().setUserId(context, userId);

                    int statusCode = jo.getInt("statusCode");
                    // "is_new_user" becomes "1" only when statusCode is exactly 200, and "0" for
                    // any other code.
                    ChannelSQL.setFileData(context, "is_new_user", statusCode == 200 ? "1"
                            : "0");
                    sendUserResult(context, "success");

                } else {
                    sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID,
                            Constants.GET_USER_CYCLE);
                    ChannelS.getInstance().onEvent(context, "_UR", "fail");
                }
            } else {
                sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID, Constants.GET_USER_CYCLE);
                ChannelS.getInstance().onEvent(context, "_UR", "error");
            }

        } catch (Exception e) {
            sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID, Constants.GET_USER_CYCLE);
            e.printStackTrace();
        }
    }

    /**
     * Uploads one batch and, only when the server confirms it, deletes the batch's rows by id. For
     * events with ids 3, 7 and 9, the built clause is "<_ID> IN ( 3,7,9 )". It returns true on
     * confirmation and false on an empty or non-"ok" response.
     */
    private boolean sendAndUpdateEventStatus(Context context, long curTime, boolean isChecking,
            List<Event> list) {
        int size = list == null ? 0 : list.size();
        boolean ret = false;
        if (size > 0) {

            if (Constants.sOpenLog) {
                LogUtil.v(TAG, "sendData size:" + size);
            }
            String todata = getData(list);

            StringBuilder wheresb = new StringBuilder();
            wheresb.append(Constants.EventTable._ID).append(" IN ( ");
            for (int i = 0; i < size; i++) {
                Event e = list.get(i);
                if (i != 0) {
                    wheresb.append(",");
                }
                wheresb.append(String.valueOf(e.getId()));
            }
            wheresb.append(" )");

            String where = wheresb.toString();
            if (Constants.sOpenLog) {
                LogUtil.i(TAG, "sendData where:" + where);
            }
            String result = HttpSender.sendData(context, todata);

            if (!TextUtils.isEmpty(result)) {
                long date = 0;
                try {
                    JSONObject jo = new JSONObject(result);
                    String content = jo.getString("content");
                    if (Constants.sOpenLog) {
                        LogUtil.i(TAG, "sendData result:" + content);
                    }
                    if ("ok".equals(content)) {
                        ret = true;
                        // ret is set before "date" is read. If "date" is missing, getLong throws,
                        // but the finally block still deletes the rows and leaves date at 0, so no
                        // new offset is stored.
                        date = jo.getLong("date");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (ret) {
                        int deleteNum = ChannelSQL.deleteSend(context, where, null);
                        if (Constants.sOpenLog) {
                            LogUtil.i(TAG, "sendData deleteSend num :" + deleteNum);
                        }
                        // set correction time
                        curTime = System.currentTimeMillis();
                        if (isChecking) {
                            ChannelSQL.setFileData(context, "checkin_time",
                                    String.valueOf(curTime));
                        }

                        if (date != 0) {
                            // Stores the server time minus the local time. Example: a server date
                            // of 1,000,500 against a local time of 1,000,000 stores 500.
                            ChannelSQL.setFileData(context, "sql_offset_time",
                                    String.valueOf(date - curTime));

                        }

                    }
                }
            }
        }

        return ret;

    }

    @SuppressLint("NewApi")
    private void sendSdkBroadcast(String event) {
        if (!mNeedSendBroadcast) {
            return;
        }
        Intent i = new Intent(Constants.SDK_BROADCAST_ACTION);
        i.putExtra(Constants.SDK_BROADCAST_KEY, event);
        i.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(i);
    }

    /**
     * Collects due events, prepends an optional check-in event and the passed event, and uploads
     * them in bounded batches. It returns true if at least one batch was confirmed. The first
     * failed batch stops the pass, and the rest stay in EventTable.
     */
    private boolean sendData(Context context, Event sendEvent) {
        boolean isSend = false;
        try {
            // Reset first, so the flag reflects only the outcome of this call.
            mWaitNetToSendData = false;
            boolean isnet = Util.isNetworkAvailable(context);
            if (!isnet) {
                mWaitNetToSendData = true;
                if (Constants.sOpenLog) {
                    LogUtil.i(TAG, "sendData fail, wait network to be conneted .... ");
                }
                return false;
            }

            if (Constants.sOpenLog) {
                LogUtil.i(TAG, "sendData .... ");
            }

            List<Event> list = new ArrayList<Event>();

            long offsetT = Util.getCorrectionTime(context);
            long curTime = System.currentTimeMillis() + offsetT;
            // Maps the current network type to the net code that quryEventListForSending uses to
            // pick the events allowed on this network.
            int net = Constants.NET_STATE[Util.getNetwork(context)];

            List<Event> eList = ChannelSQL.quryEventListForSending(context, curTime, net);

            eList = eList == null ? new LinkedList<Event>() : eList;

            // 增加checking event 检查
            boolean isCheking = false;
            String checkinTime_s = ChannelSQL.quryKeyConfigData(context, "checkin_time");
            long checkTime = Util.parseLong(checkinTime_s);
            // A check-in event is due when the stored check-in time is more than CHECKIN_TIME (6 h)
            // behind the corrected clock.
            if (curTime - checkTime > Constants.CHECKIN_TIME) {
                String checkinKey = ChannelS.getInstance().getCheckinKey(context);
                if (!TextUtils.isEmpty(checkinKey)) {
                    isCheking = true;
                    long date2 = System.currentTimeMillis() + offsetT;
                    Event event = new Event();
                    event.setType(Constants.EVENT_TYPE_4);
                    event.setDate(date2);
                    event.setKey(checkinKey);
                    // The check-in value is the encrypted corrected time at the start of this
                    // pass.
                    event.setValue(Php2EncryptOperate.encryptStr(String.valueOf(curTime)));
                    event.setEventNet(Util.getNetwork(context));

                    list.add(event);
                    sendSdkBroadcast(checkinKey);
                }
            }
            if (sendEvent != null) {
                list.add(sendEvent);
            }

            // send in batches bounded by total byte size and event count
            if (eList != null && eList.size() > 0) {
                int tempSize = 0;
                int i = 0;
                int eventSize;
                for (Event event : eList) {
                    eventSize = event.countBytes();
                    tempSize += eventSize;
                    if (Constants.sOpenLog) {
                        i++;
                        LogUtil.v(TAG, "sendData list key:" + event.getKey() + " , "
                                + event.getValue());
                    }
                    // The running total already includes this event. The current batch is flushed
                    // once it would reach NET_MAX_LEN bytes or already holds NET_MAX_SEND_COUNT
                    // entries. The event that crossed the limit is added to neither batch. It
                    // stays in EventTable and goes out on a later pass. An event that reaches the
                    // limit by itself goes out alone, in a batch of its own.
                    if (!(tempSize < Constants.NET_MAX_LEN
                            && list.size() < Constants.NET_MAX_SEND_COUNT) && list.size() > 0) {
                        if (Constants.sOpenLog) {
                            LogUtil.i(TAG,
                                    "sendData num: " + list.size() + ", left num:"
                                            + (eList.size() - i) + ", size:" + tempSize);
                        }
                        tempSize = 0;

                        if (sendAndUpdateEventStatus(context, curTime, isCheking, list)) {
                            // Cleared so that only the batch actually carrying the check-in event
                            // updates checkin_time.
                            isCheking = false;
                            isSend = true;
                            list.clear();
                        } else {
                            // Stops at the first failed batch. The remaining events stay stored,
                            // and isSend still reports any earlier confirmed batch.
                            return isSend;
                        }
                    } else {
                        list.add(event);
                    }
                }
            }
            // Sends the final partial batch. It also covers a pass with no stored events but with
            // a check-in or passed event.
            if (list != null && list.size() > 0
                    && sendAndUpdateEventStatus(context, curTime, isCheking, list)) {
                isCheking = false;
                isSend = true;
                list.clear();
            }

            return isSend;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return isSend;
    }

    private boolean sendData(Context context) {
        return sendData(context, null);
    }

    /**
     * Treats an empty result and the literal text "null" as no config. The request time is stored
     * before parsing, so even a response that then fails to parse counts as fresh for the
     * receiver's 24 h check.
     */
    private boolean parseKeyConfig(Context context, String result) {
        if (Constants.sOpenLog) {
            LogUtil.d(TAG, "config:" + result);
        }
        if (!TextUtils.isEmpty(result) && !"null".equals(result)) {
            try {
                long time = System.currentTimeMillis();
                ChannelSQL.setFileData(context, "configResquestTime", String.valueOf(time));
                JSONObject joResult = new JSONObject(result);
                String ver = joResult.optString(Constants.JSON_KEY_CONFIG_VERSION);
                String keys = joResult.optString(Constants.JSON_KEY_CONFIG_KEY);

                if (Constants.sOpenLog) {
                    LogUtil.d(TAG, "ver:" + ver);
                    LogUtil.d(TAG, "keys:" + keys);
                }
                ChannelSQL.setFileData(context, "sql_config_ver", ver);
                ChannelSQL.setFileData(context, "sql_keys", keys);
                // in cache config
                HashMap<String, String> keyMap = Util.parserToHashMap(keys);
                // The cache is replaced as a whole with the new map. Keys missing from the new
                // response no longer answer CALL_GET_CONFIG_CACHE.
                mCacheConfigMap = keyMap;
                Iterator<Map.Entry<String, String>> iterator = keyMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> m = iterator.next();
                    boolean open = Util.getOpen(m.getValue());
                    // Each key whose value Util.getOpen reports as closed has its stored rows
                    // removed through ChannelSQL.deleteByKey.
                    if (!open) {
                        String key = m.getKey();
                        ChannelSQL.deleteByKey(context, key);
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
     * Concatenates the formatted string of every event into one payload. The "ext_key" value is
     * read once and shared by all events in the batch.
     */
    private String getData(List<Event> list) {
        StringBuilder result = new StringBuilder();

        String ext = ChannelSQL.quryKeyConfigData(getContext(), "ext_key");
        for (Event event : list) {
            String data = Util.getDataFormat(event.getEventNet(), event.getType(), event.getDate(),
                    event.getKey(), event.getValue(), ext);
            result.append(data);
        }

        return result.toString();
    }

    /**
     * Version 3 schema. A fresh install gets every column from onCreate, and older databases gain
     * the missing columns in onUpgrade.
     */
    private class DBHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "channelTable.db";
        private static final int DATABASE_VERSION = 3;

        public DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            if (Constants.sOpenLog) {
                LogUtil.d(TAG, "ChannelProvider DBHelper new......");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (Constants.sOpenLog) {
                LogUtil.d(TAG, "ChannelProvider DBHelper onCreate......");
            }
            createTables(db);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Constants.sOpenLog) {
                LogUtil.d(TAG, "ChannelProvider DBHelper onUpgrade......");
            }

            // The checks are not exclusive, so a version-1 database runs both ALTERs in order,
            // while a version-2 database adds only shoudSendTime.
            if (oldVersion < 2) {
                String alter = "ALTER TABLE EventTable ADD COLUMN eventNet INT DEFAULT(0) ";
                db.execSQL(alter);
            }
            if (oldVersion < 3) {
                String alter = "ALTER TABLE EventTable ADD COLUMN shoudSendTime INTEGER DEFAULT(0) ";
                db.execSQL(alter);
            }

        }

        private void createTables(SQLiteDatabase db) {
            creatEventTabel(db);
            createFileDataTabel(db);
        }

        private void creatEventTabel(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS EventTable (ID INTEGER PRIMARY KEY, "
                    + "eventNet INTEGER DEFAULT 0, eventType INTEGER DEFAULT 0, "
                    + "date INTEGER DEFAULT 0, shoudSendTime INTEGER DEFAULT 0, "
                    + "key TEXT, value TEXT, time INTEGER DEFAULT 0, "
                    + "net INTEGER DEFAULT 9, sendState INTEGER DEFAULT 0 )");
        }

        private void createFileDataTabel(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE if NOT EXISTS FileDataTable (_id INTEGER PRIMARY KEY, "
                    + "key TEXT, value TEXT )");
        }

    }

    /**
     * Returns the matched table code, or -1 for an unmatched URI or one outside the accepted
     * range. Any exception from matching also gives -1.
     */
    private int validateUri(Uri uri) {
        try {
            int type = URI_MATCHER.match(uri);
            if (type < 0 || type >= TABLE_NAMES.length * 2) {
                type = -1;
            }
            return type;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int type = validateUri(uri);
        if (type >= 0 && type <= TABLE_NAMES.length) {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            if (db == null) {
                return null;
            }
            Cursor c = null;
            // A failed query is logged and yields a null cursor instead of throwing to the caller.
            try {
                c = db.query(TABLE_NAMES[type], projection, selection, selectionArgs, null, null,
                        sortOrder);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int type = validateUri(uri);

        if (type >= 0 && type <= TABLE_NAMES.length) {

            // An insert carrying a "call" value runs that method through callMethod and stores
            // nothing, so clients can trigger actions with a plain insert.
            if (values.containsKey("call")) {
                callMethod(values.getAsString("call"), null);
                return null;
            }

            SQLiteDatabase db = mHelper.getWritableDatabase();
            if (null == db) {
                return null;
            }

            try {
                if (URI_EVENT == type) {
                    if (mLastSendTime == 0) {
                        long offsetT = Util.getCorrectionTime(getContext());
                        mLastSendTime = System.currentTimeMillis() + offsetT;
                    }
                    // getAsLong returns a Long. A missing SEND_TIME unboxes null and throws, the
                    // catch below swallows it, and the insert returns null, so event inserts
                    // require this value.
                    long period = values.getAsLong(Constants.EventTable.SEND_TIME);
                    long difx = 0;
                    long nt = 0;
                    // Rounds up to the next period boundary. Example: base T, period 60,000 ms,
                    // now T + 150,000: 150,000 / 60,000 = 2, plus 1 gives 3, times 60,000 gives T
                    // + 180,000. A period of 0 or less stores 0.
                    if (period > 0) {
                        long timex = System.currentTimeMillis() - mLastSendTime;
                        difx = Math.max(timex, 0) / period + 1;
                        difx = difx * period;
                        nt = mLastSendTime + difx;
                    }
                    LogUtil.d(TAG, "SHOULD_SEND_TIME period " + period + ",difx " + difx);
                    values.put(Constants.EventTable.SHOULD_SEND_TIME, nt);
                }
                long id = db.insert(TABLE_NAMES[type], "_id", values);

                // db.insert reports failure as -1, and any id of 0 or less gives a null Uri
                // instead of an id path.
                if (id <= 0) {
                    return null;
                }
                return uri.buildUpon().appendPath(String.valueOf(id)).build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int type = validateUri(uri);

        if (type >= 0 && type <= TABLE_NAMES.length) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            if (null == db) {
                return 0;
            }

            try {
                return db.delete(TABLE_NAMES[type], selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int type = validateUri(uri);

        if (type >= 0 && type <= TABLE_NAMES.length) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            if (null == db) {
                return 0;
            }

            try {
                return db.update(TABLE_NAMES[type], values, selection, selectionArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * The framework's default call returns null, so the result of callMethod wins whenever it is
     * non-null.
     */
    @Override
    @SuppressLint("NewApi")
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle b = callMethod(method, arg);
        Bundle c = super.call(method, arg, extras);
        return b == null ? c : b;
    }

    /**
     * Most methods only post a handler message with a 100 ms delay and return null. Only
     * CALL_GET_CONFIG_CACHE with a loaded cache returns a Bundle, whose "value" is null for an
     * unknown key. With no cache loaded, it starts a fetch and returns null.
     */
    private Bundle callMethod(String method, String arg) {
        if (Constants.sOpenLog) {
            LogUtil.d(TAG, "ChannelProvider callMethod:" + method);
        }
        if (Constants.CALL_GET_KEY_CONFIG.equals(method)) {
            // Skipped while a fetch is already waiting for the network, because the connectivity
            // receiver will post it.
            if (!mWaitNetToGetKeyConfig) {
                sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG, 100);
            }
        } else if (Constants.CALL_USER_ID.equals(method)) {

            sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID, 100);

        } else if (Constants.CALL_APPSFLYER.equals(method)) {
            sendInstall();
        } else if (Constants.CALL_ACCOUNT_LOGIN.equals(method)) {
            mHandler.removeMessages(Constants.HANDLER_ACCOUNT_LOGIN);
            sendEmptyMessageDelayedP(Constants.HANDLER_ACCOUNT_LOGIN, 100);
        } else if (Constants.CALL_SEND_IMMEDIATELY.equals(method)) {
            sendEmptyMessageDelayedP(Constants.HANDLER_SEND_IMMEDIATELY, 100);
        } else if (Constants.CALL_GET_CONFIG_CACHE.equals(method)) {
            if (mCacheConfigMap != null) {

                String v = mCacheConfigMap.get(arg);

                Bundle b = new Bundle();
                b.putString("value", v);

                return b;
            }
            if (!mWaitNetToGetKeyConfig) {
                sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG, 100);
            }
        } else if (Constants.CALL_SEND_BROADCAST_ENABLE.equals(method)) {
            mNeedSendBroadcast = true;
        } else if (Constants.CALL_SEND_BROADCAST_DISABLE.equals(method)) {
            mNeedSendBroadcast = false;
        }
        return null;
    }

    private boolean sendAccountLogin(Context context, String accountType, String account,
            String mobile, String openID, String openToken, String playerid, String gameKey) {

        return HttpSender.sendAccountLogin(context, accountType, account, mobile, openID, openToken,
                playerid, gameKey);
    }

    /**
     * Needs both the in-memory and the persisted flags to be unset. The first report attempt runs
     * 10 s later on the handler thread.
     */
    void sendInstall() {

        boolean isSend = Util.parseInt(ChannelSQL.quryKeyConfigData(getContext(),
                "is_send_install")) == 1;
        if (!mIsSendInstall && !isSend) {
            if (Constants.sOpenLog) {
                LogUtil.v(TAG, "sendInstall.........");
            }
            // Set before posting, so repeated calls from initSDK and CALL_APPSFLYER do not
            // schedule a second report.
            mIsSendInstall = true;
            sendEmptyMessageDelayedP(Constants.HANDLER_CODE_APPSFLYERS, 10000L);
        }
    }

    @SuppressLint("NewApi")
    public void getAdInfo(final Context context) {
        // The advertising id lookup runs on an AsyncTask, off the handler thread.
        // HANDLER_CODE_ADINFO repeats it every 24 h.
        new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                String advertisingId = null;
                int optOutEnabled;
                try {
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertisingId = adInfo.getId();
                    optOutEnabled = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
                    LogUtil.d(TAG,
                            "getAdInfo return in: " + System.currentTimeMillis());

                    if (Constants.sOpenLog) {
                        LogUtil.v(TAG, "getAdInfo advertisingId:" + advertisingId);
                        LogUtil.v(TAG, "getAdInfo optOutEnabled:" + optOutEnabled);
                    }

                    ChannelS.getInstance().setAdvertisingId(context, advertisingId);
                    ChannelS.getInstance().setOptOutEnabled(context, optOutEnabled);
                } catch (Exception e) {
                    LogUtil.w(TAG, "getAdInfo err:" + e);
                    // Any failure, including the lookup itself throwing, stores -1 as the opt-out
                    // value, while any id set earlier is left unchanged.
                    ChannelS.getInstance().setOptOutEnabled(context, -1);
                }

                return null;
            }
        }.execute();

    }

    /**
     * Unregisters the receiver and clears the pending periodic messages. Nulling mHandler makes
     * later sendEmptyMessageDelayedP calls do nothing. It then closes the database helper.
     */
    public void onDestroy() {

        getContext().unregisterReceiver(mReceiver);
        mReceiver = null;

        mHandler.removeMessages(Constants.HANDLER_GET_CONFIG);
        mHandler.removeMessages(Constants.HANDLER_CODE_APPSFLYERS);
        mHandler.removeMessages(Constants.HANDLER_TIME);
        mHandler.removeMessages(Constants.HANDLER_CODE_ADINFO);
        mHandler.removeMessages(Constants.HANDLER_GET_USER_ID);
        mHandler.removeMessages(Constants.HANDLER_INIT);
        mHandler = null;
        mHelper.close();
        mHelper = null;

    }

}
