/*
 * Collects an app's identity settings, login details and analytics events, and passes them to a
 * content provider. They go either as key-value writes through ChannelSQL or as command rows
 * inserted by call(). init stores product, channel and version, requests a user id when none is
 * stored, then requests the key configuration. Event and login work is posted to one background
 * HandlerThread, so those tasks run one at a time in posting order. Most getters return a
 * non-empty cached field or else reload it from storage; promotion status combines a stored flag
 * with parsing of the stored referrer.
 */
package com.calsario.channel;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.norbelor.sdk.HolaAnalysis;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChannelS {
    private static final String TAG = "Channel_ChannelS";
    /**
     * Created by getInstance on first request; all callers share this instance's cached fields and
     * worker thread.
     */
    private static ChannelS sInstance;
    final static String LOGIN_TYPE_GUEST = "guest";
    final static String LOGIN_TYPE_FACEBOOK = "facebook";
    final static String LOGIN_TYPE_PORTAL = "portal";
    final static String LOGIN_TYPE_TWITTER = "twitter";
    private String mProductId;
    private String mChannelId;
    private String mUserId;
    private String mCheckinKey;
    private String mAdvertisingId;
    private String mPromotionId;
    private String mPromotionSubc;
    /**
     * Starts at -2 and is replaced by the parsed stored value on every getOptOutEnabled call.
     */
    private int mOptOutEnabled = -2;
    /**
     * Zero means not known yet; getVersionCode then falls back to storage and then to
     * Util.getVersionCode.
     */
    private int mVersionCode;
    private boolean mIsPromotionPackage = false;
    /**
     * Created on first use by initHandler and reused afterwards, so every posted task shares one
     * queue.
     */
    private Handler mHandler = null;
    /**
     * Told the user id by setUserId, and straight away on registration when an id is already
     * cached.
     */
    HolaAnalysis.GetUerIdListener mGetUerIdListener;

    /**
     * The setters run first, so product, channel and version are stored before any command row is
     * inserted. The user id request is made only when storage holds no id; the key configuration
     * request is made on every init.
     */
    public void init(Context mContext, String productId, String channelId, int versionCode){
        LogUtil.v(TAG, "init.....");
        initHandler();
        setProductId(mContext, productId);
        setChannelId(mContext, channelId);
        setVersionCode(mContext, versionCode);

        if(TextUtils.isEmpty(ChannelSQL.quryKeyConfigData(mContext, "userId"))) {
            call(mContext, Constants.CALL_USER_ID);
        }

        call(mContext, Constants.CALL_GET_KEY_CONFIG);
    }

    /**
     * Creates the single worker thread on the first call only; later calls reuse it.
     */
    private void initHandler(){
        if(mHandler == null){
            HandlerThread handlerThread = new HandlerThread("ChannelS");
            handlerThread.start();
            mHandler = new Handler(handlerThread.getLooper());
        }
    }


    /**
     * Promotion id and sub channel are stored before the flag, so a D1 event raised inside
     * setIsPromotionPackage already carries the new promotion id.
     */
    public void setPromotion(Context mContext, boolean isPromotionPackage, String promotionId, String promotionSubc){
        setPromotionId(mContext, promotionId);
        setPromotionSubc(mContext, promotionSubc);
        setIsPromotionPackage(mContext, isPromotionPackage);
    }

    public void setCheckinKey(Context context, String checkinKey){
        mCheckinKey = checkinKey;
        ChannelSQL.setFileData(context, "checkin_key", checkinKey);
    }

    public void setDebug(boolean enable){
        Constants.sOpenLog = enable;
    }

    /**
     * Caches and stores the id, then tells the registered listener, if any; this is how an id
     * requested by getUserId reaches callers.
     */
    void setUserId(Context mContext, String uid){
        mUserId = uid;
        ChannelSQL.setFileData(mContext, "userId", uid);
        if(mGetUerIdListener != null){
            mGetUerIdListener.onSuccess(mUserId);
        }
    }

    /**
     * Writes only when the code differs from the cached one. The cache starts at 0, so the first
     * non-zero code is always written, and a code of 0 is never written.
     */
    private void setVersionCode(Context mContext, int versionCode){
        if(versionCode != mVersionCode) {
            mVersionCode = versionCode;
            ChannelSQL.setFileData(mContext, "version_code", String.valueOf(versionCode));
        }
    }

    /**
     * Example: with nothing cached and "version_code" stored as "12", this returns 12 and caches
     * it; with nothing stored, the value from Util.getVersionCode is used and cached.
     */
    public int getVersionCode(Context mContext){

        if(mVersionCode != 0){
            return mVersionCode;
        }
        String code = ChannelSQL.quryKeyConfigData(mContext, "version_code");
        if(!TextUtils.isEmpty(code)){
            mVersionCode = Util.parseInt(code);
        }else{
            mVersionCode = Util.getVersionCode(mContext);
        }
        return mVersionCode;
    }

    /**
     * A repeat call with the same id skips the storage write. productId must not be null, because
     * equals is called on it.
     */
    private void setProductId(Context mContext, String productId){
        if(!productId.equals(mProductId)) {
            mProductId = productId;
            ChannelSQL.setFileData(mContext, "prodouctId", productId);
        }
    }

    /**
     * An empty cache falls back to the "prodouctId" entry, which may itself be empty or null.
     */
    public String getProductId(Context mContext){
        if(!TextUtils.isEmpty(mProductId)){
            return mProductId;
        }
        mProductId = ChannelSQL.quryKeyConfigData(mContext, "prodouctId");
        return mProductId;
    }

    private void setChannelId(Context mContext, String channelId){
        if(!channelId.equals(mChannelId)) {
            mChannelId = channelId;
            ChannelSQL.setFileData(mContext, "channelId", channelId);
        }
    }

    /**
     * Sends a command key to the content provider by inserting a row with a single "call" column
     * at the FileDataTable URI; what the key triggers is decided by the provider.
     */
    private void call(Context context, String key){
        ContentValues insertValues = new ContentValues();
        insertValues.put("call", key);
        context.getContentResolver().insert(
                Util.getUri(context, Constants.FileDataTable.TABLE_NAME), insertValues);
    }


    /**
     * true sends the enable command, false the disable command.
     */
    public void setNeedSendBroadcast(Context mContext, boolean value){

        String key = Constants.CALL_SEND_BROADCAST_ENABLE;
        if(!value){
            key = Constants.CALL_SEND_BROADCAST_DISABLE;
        }
        call(mContext,key);

    }


    /**
     * The worker runs one task at a time, so the four account fields written here are not
     * interleaved with another queued login before this login command is sent. Guest login clears
     * the open id and token.
     */
    public void guestLogin(final Context mContext, final String gamePlayerID) {
        initHandler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                ChannelSQL.setFileData(mContext, "sql_key_account_game_key", gamePlayerID);
                ChannelSQL.setFileData(mContext, "sql_key_account_type", LOGIN_TYPE_GUEST);
                ChannelSQL.setFileData(mContext, "sql_key_account_open_id", "");
                ChannelSQL.setFileData(mContext, "sql_key_account_open_token", "");

                call(mContext, Constants.CALL_ACCOUNT_LOGIN);
            }
        });

    }


    /**
     * The Facebook id is stored as the open id, beside its token.
     */
    public void facebookLogin(final Context mContext, final String gamePlayerID, final String facebookID, final String facebookToken) {
        initHandler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                ChannelSQL.setFileData(mContext, "sql_key_account_game_key", gamePlayerID);
                ChannelSQL.setFileData(mContext, "sql_key_account_type", LOGIN_TYPE_FACEBOOK);
                ChannelSQL.setFileData(mContext, "sql_key_account_open_id", facebookID);
                ChannelSQL.setFileData(mContext, "sql_key_account_open_token", facebookToken);

                call(mContext, Constants.CALL_ACCOUNT_LOGIN);
            }
        });

    }


    /**
     * The JSON string is kept whole in the open token slot and the open id is left empty.
     */
    public void twitterLogin(final Context mContext, final String gamePlayerID, final String twitterJson) {
        initHandler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                ChannelSQL.setFileData(mContext, "sql_key_account_game_key", gamePlayerID);
                ChannelSQL.setFileData(mContext, "sql_key_account_type", LOGIN_TYPE_TWITTER);
                ChannelSQL.setFileData(mContext, "sql_key_account_open_id", "");
                ChannelSQL.setFileData(mContext, "sql_key_account_open_token", twitterJson);

                call(mContext, Constants.CALL_ACCOUNT_LOGIN);
            }
        });


    }

    /**
     * The session string takes the open token slot and the open id is left empty.
     */
    public void portalLogin(final Context mContext, final String gamePlayerID, final String portalSession) {
        initHandler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                ChannelSQL.setFileData(mContext, "sql_key_account_game_key", gamePlayerID);
                ChannelSQL.setFileData(mContext, "sql_key_account_type", LOGIN_TYPE_PORTAL);
                ChannelSQL.setFileData(mContext, "sql_key_account_open_id", "");
                ChannelSQL.setFileData(mContext, "sql_key_account_open_token", portalSession);

                call(mContext, Constants.CALL_ACCOUNT_LOGIN);
            }
        });


    }

    /**
     * Unlike the other getters, this always reads storage first. A non-empty stored value replaces
     * the cache; an empty one leaves the cached value in place.
     */
    String getChannelId(Context mContext){
        String channelId = ChannelSQL.quryKeyConfigData(mContext, "channelId");
        if(!TextUtils.isEmpty(channelId)){
            mChannelId = channelId;
        }
        return mChannelId;
    }

    /**
     * Creates the instance on first request and returns the same one afterwards.
     */
    public static ChannelS getInstance(){
        if(sInstance == null){
            sInstance = new ChannelS();
        }
        return sInstance;
    }



    /**
     * Runs on the calling thread, not the worker. Empty names are ignored; otherwise the count for
     * the event is raised under the date from Util.getDate.
     */
    public void onCountEvent(Context context, String eventName) {
        LogUtil.d(TAG, "onCountEvent:" + eventName);
        if (TextUtils.isEmpty(eventName)) {
            return;
        }

        long date = Util.getDate();
        ChannelSQL.addCount(context, eventName, date);
    }


    public void onEvent(Context context, String key) {
        // Key-only events use EVENT_TYPE_3 with an empty value, so they skip the length check and
        // encryption.
        onEvent(context, key, "", Constants.EVENT_TYPE_3);

    }


    public void onEvent(Context context, String key, String value) {
        // Key-value events use EVENT_TYPE_4.
        onEvent(context, key, value, Constants.EVENT_TYPE_4);
    }

    /**
     * Only decrypts and, when logging is on, logs the result; nothing is returned or stored.
     */
    public void deencryptByte(String str) {
        String decrypted = Php2EncryptOperate.deencryptByte(str);
        if(Constants.sOpenLog){
            LogUtil.d(TAG, "deencryptByte:" + decrypted);
        }
    }

    /**
     * Shared path for single-value events, run on the worker thread. The per-key config comes from
     * the provider's config-cache call on API 11 and above, or from the stored "sql_keys" map on
     * older systems. A missing entry leaves obj null, and Util decides from obj whether the event
     * is enabled, when to send it and which network is allowed.
     */
    private void onEvent(final Context context, final String key, final String value, final int type) {
        initHandler();
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                if (Constants.sOpenLog) {
                    LogUtil.d(TAG, "onEvent:" + key + "," + value + "," + type);
                }
                if (TextUtils.isEmpty(key)) {
                    return;
                }


                String map = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    Bundle br = context.getContentResolver().call(
                            Util.getUri(context, Constants.FileDataTable.TABLE_NAME),
                            Constants.CALL_GET_CONFIG_CACHE, key, null);
                    if (br != null) {
                        map = br.getString("value");
                    }
                } else {
                    String keysConfig = ChannelSQL.quryKeyConfigData(context, "sql_keys");
                    HashMap<String, String> keysCache = Util.parserToHashMap(keysConfig);
                    map = keysCache.get(key);
                }

                JSONObject obj = null;
                if (map != null) {
                    obj = new JSONObject(map);
                }
                boolean enable = Util.getOpen(obj);
                if (!enable) {
                    return;
                }

                long sendTime = Util.getSendTime(obj);
                int netEnable = Util.getNet(obj);


                // The timestamp is taken when the task runs, not when it was posted, and is
                // shifted by the correction from Util. For example, a current time of 1,000,000 ms
                // with an offset of 3,000 records 1,003,000.
                long tempOffset =  Util.getCorrectionTime(context);
                long clientTime = System.currentTimeMillis() + tempOffset;

                String v = "";
                if (!TextUtils.isEmpty(value)) {
                    // Values longer than 10240 characters are dropped without an event; for
                    // example, 10241 characters returns here before encryption. An empty
                    // encryption result also drops the event.
                    if (value.length() > 10240) {
                        return;
                    }
                    v = Php2EncryptOperate.encryptStr(value);
                    if (TextUtils.isEmpty(v)) {
                        return;
                    }
                }
                ChannelSQL.insertEvent(context, clientTime, key, v, sendTime, type, netEnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wraps the single map in a one-element list, so it is recorded by the list overload as an
     * EVENT_TYPE_5 event.
     */
    public void onEvent(Context context, String key, Map<String, String> map) {
        // 多个值
        List<Map<String, String>> mapsList = new ArrayList<Map<String, String>>();
        mapsList.add(map);
        onEvent(context, key, mapsList);
    }


    /**
     * Uses the same config lookup and filtering as the single-value path. Here the client time is
     * taken before the lookup, and all maps are joined into one string by Util.getStringByMaps.
     * That string is length-checked against 10240 characters and encrypted as a whole.
     */
    public void onEvent(final Context context, final String key, final List<Map<String, String>> maps) {
        initHandler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(key)) {
                    return;
                }
                long tempOffset = Util.getCorrectionTime(context);
                long clientTime = System.currentTimeMillis() + tempOffset;
                try {
                    String map = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        Bundle br = context.getContentResolver().call(
                                Util.getUri(context, Constants.FileDataTable.TABLE_NAME),
                                Constants.CALL_GET_CONFIG_CACHE, key, null);
                        if (br != null) {
                            map = br.getString("value");
                        }
                    } else {
                        String keysConfig = ChannelSQL.quryKeyConfigData(context, "sql_keys");
                        HashMap<String, String> keysCache = Util.parserToHashMap(keysConfig);
                        map = keysCache.get(key);
                    }

                    JSONObject obj = null;
                    if (map != null) {
                        obj = new JSONObject(map);
                    }
                    boolean enable = Util.getOpen(obj);
                    if (!enable) {
                        return;
                    }
                    long sendTime = Util.getSendTime(obj);
                    int netEnable = Util.getNet(obj);

                    String temp = Util.getStringByMaps(maps);
                    if (Constants.sOpenLog) {
                        LogUtil.d(TAG, "onEvent:" + key + "," + temp + "," + Constants.EVENT_TYPE_5);
                    }

                    String v = "";
                    if (!TextUtils.isEmpty(temp)) {
                        if (temp.length() > 10240) {
                            return;
                        }
                        v = Php2EncryptOperate.encryptStr(temp);
                        if (TextUtils.isEmpty(v)) {
                            return;
                        }
                    }
                    ChannelSQL.insertEvent(context, clientTime, key, v, sendTime,Constants.EVENT_TYPE_5, netEnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Replaces any earlier extra data: the whole map becomes one string stored under "ext_key".
     */
    public void setExtra(Context context, Map<String, String> extra) {
        String temp = Util.getStringByMap(extra);
        ChannelSQL.setFileData(context, "ext_key", temp);
    }

    public void registGetUserIdListener(HolaAnalysis.GetUerIdListener getUerIdListener){
        mGetUerIdListener = getUerIdListener;
        // Only an id already cached in memory triggers this immediate callback. An id held only in
        // storage is not reported here; later ids arrive through setUserId.
        if(mGetUerIdListener != null && !TextUtils.isEmpty(mUserId)){
            mGetUerIdListener.onSuccess(mUserId);
        }
    }


    /**
     * When neither cache nor storage has an id, a user id request is posted to the worker and the
     * empty or null value is returned now. The id reaches callers later through setUserId and the
     * listener.
     */
    public String getUserId(final Context mContext) {
        if(!TextUtils.isEmpty(mUserId)){
            return mUserId;
        }
        mUserId =  ChannelSQL.quryKeyConfigData(mContext, "userId");
        if(TextUtils.isEmpty(mUserId)){
            initHandler();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    call(mContext, Constants.CALL_USER_ID);
                }
            });
        }

        return mUserId;
    }



    public int getSDKVersion() {
        return Constants.SDK_VERSION;
    }

    /**
     * Cached key first, then the "checkin_key" entry, which may be empty or null.
     */
    String getCheckinKey(Context context){
        if(!TextUtils.isEmpty(mCheckinKey)){
            return mCheckinKey;
        }

        mCheckinKey = ChannelSQL.quryKeyConfigData(context, "checkin_key");
        return mCheckinKey;

    }



    void setAdvertisingId(Context mContext, String advertisingId){
        mAdvertisingId = advertisingId;
        ChannelSQL.setFileData(mContext, "advertising_id", mAdvertisingId);
    }

    /**
     * Empty cache falls back to the stored "advertising_id" entry.
     */
    public String getAdvertisingId(Context mContext){
        if(!TextUtils.isEmpty(mAdvertisingId)){
            return mAdvertisingId;
        }
        mAdvertisingId = ChannelSQL.quryKeyConfigData(mContext, "advertising_id");
        return mAdvertisingId;
    }

    void setOptOutEnabled(Context mContext, int optOutEnabled){
        mOptOutEnabled = optOutEnabled;
        ChannelSQL.setFileData(mContext, "optoutenabled", String.valueOf(mOptOutEnabled));
    }

    /**
     * Always re-reads storage, ignoring the cached field, and caches whatever Util.parseInt
     * returns for the stored string.
     */
    int getOptOutEnabled(Context mContext){

        String temp =  ChannelSQL.quryKeyConfigData(mContext, "optoutenabled");
        mOptOutEnabled = Util.parseInt(temp);
        return mOptOutEnabled;
    }


    private void setPromotionSubc(Context mContext, String pChannel){
        mPromotionSubc = pChannel;
        ChannelSQL.setFileData(mContext, "promotion_channel", mPromotionSubc);
    }

    public String getPromotionSubc(Context mContext){

        if(!TextUtils.isEmpty(mPromotionSubc)){
            return mPromotionSubc;
        }
        mPromotionSubc =  ChannelSQL.quryKeyConfigData(mContext, "promotion_channel");
        return mPromotionSubc;
    }



    private void setPromotionId(Context mContext, String pid){
        mPromotionId = pid;
        ChannelSQL.setFileData(mContext, "promotion_id", mPromotionId);
    }

    public String getPromotionId(Context mContext){
        if(!TextUtils.isEmpty(mPromotionId)){
            return mPromotionId;
        }
        mPromotionId =  ChannelSQL.quryKeyConfigData(mContext, "promotion_id");
        return mPromotionId;
    }

    /**
     * The stored flag is read before it is overwritten, so the D1 event marks a change from a
     * stored APK promotion to a non-promotion package; reversing the order would hide that change.
     * Example: stored flag "1", new value false, promotion id "P" and click id "abc,42" give
     * "P_42". With no click id stored, "unknow" has no comma and the value becomes "P_".
     */
    private void setIsPromotionPackage(Context mContext, boolean isPromotionPackage){

        if(isApkPromotion(mContext) && !isPromotionPackage){

            String channelid = "";
            String temp[] = getPromoteSubClickId(mContext).split(",");
            if(temp.length >= 2){
                channelid = temp[1];
            }
            onEvent(mContext, "D1", getPromotionId(mContext) + "_" + channelid);
        }

        // The flag is stored as "1" or "0", and only a promotion package sends the additional
        // promotion command.
        mIsPromotionPackage = isPromotionPackage;
        String value = "0";
        if(mIsPromotionPackage){
            value = "1";
        }
        ChannelSQL.setFileData(mContext, "is_promotion_package", value);


        if(mIsPromotionPackage){
            call(mContext, Constants.CALL_APPSFLYER);
        }

    }

    /**
     * Any stored value other than "1", including none, counts as false; the result also refreshes
     * the cached flag.
     */
    boolean isApkPromotion(Context context){
        String temp =  ChannelSQL.quryKeyConfigData(context, "is_promotion_package");
        int value = Util.parseInt(temp);
        mIsPromotionPackage = value == 1;
        return mIsPromotionPackage;
    }

    public String getReffer(Context mContext){
        String referrerString = ChannelSQL.quryKeyConfigData(mContext, "reffer");
        // Null when none is stored; a malformed escape leaves the referrer as stored.
        if(referrerString != null){
            try{
                referrerString = URLDecoder.decode(referrerString);
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }
        }
        return referrerString;
    }

    /**
     * A missing or empty referrer counts as not promoted. Otherwise the install counts as promoted
     * unless both utm_source and utm_medium match the organic sets. Example:
     * "utm_source=google-play&utm_medium=organic" gives false. "utm_source=google-play" alone
     * leaves the medium flag false and gives true.
     */
    static boolean isGpPromotion(Context mContext){
        String referrerString = ChannelSQL.quryKeyConfigData(mContext, "reffer");
        if(TextUtils.isEmpty(referrerString)) {
            return false;
        }

        // Decoding happens before splitting, so an encoded "&" or "=" inside a value also acts as
        // a separator. A malformed escape leaves the referrer as stored.
        try{
            referrerString = URLDecoder.decode(referrerString);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }

        boolean utm_s = false;
        boolean utm_m = false;
        // Pairs without exactly one "=", or with an empty key or value, are skipped. Keys are
        // trimmed but values are not, and a later repeat of a key overrides the earlier result.
        String pairs[] = referrerString.split("&");
        for(String pair : pairs){
            String kv[] = pair.split("=");
            if(kv.length == 2){
                String key = kv[0];
                String value = kv[1];
                if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)){
                    continue;
                }

                if("utm_source".equals(key.trim())){
                    utm_s = isGpOrganicSource(value);
                }else if("utm_medium".equals(key.trim())){
                    utm_m = isGpOrganicMedium(value);
                }

            }
        }

        // Organic only when both source and medium are organic
        if(utm_m && utm_s){
            return false;
        }
        return true;

    }

    /**
     * The stored APK flag is checked, and its cached field refreshed, only when the referrer check
     * returns false.
     */
    public boolean isPromotionPackage(Context context){
        return isGpPromotion(context) || isApkPromotion(context);
    }

    /**
     * Exact, case-sensitive matches against the decoded value.
     */
    static boolean isGpOrganicSource(String str){
        return (str.equals("google-play")
                || str.equals("(not set)") || str.equals("(not+set)"));
    }

    static boolean isGpOrganicMedium(String str){
        return (str.equals("organic") || str.equals("(not set)")
                || str.equals("(not+set)")
        );
    }

    /**
     * Returns "unknow" when nothing is stored or decoding fails, else the decoded stored value.
     * setIsPromotionPackage splits it on commas and uses the second field.
     */
    public String getPromoteSubClickId(Context mContext){
        String pid_c = "unknow";
        try {
            String temp = ChannelSQL.quryKeyConfigData(mContext, "pid_c");

            if(!TextUtils.isEmpty(temp)){
                pid_c = URLDecoder.decode(temp);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return pid_c;
    }

    /**
     * Reads "hola.conf" from assets. "pinfo" is read with optString and parsed again, so it may be
     * a nested object or a string holding one. Non-empty product, channel, promotion key and sub
     * channel overwrite the stored ones; empty or missing fields leave them unchanged.
     */
    public void getConfig(Context context) {
        String json = Util.loadFromAssetsFile("hola.conf", context.getResources());

        if(!TextUtils.isEmpty(json)) {
            try{
                JSONObject jsonData = new JSONObject(json);
                String pinfo = jsonData.optString("pinfo");

                if(!TextUtils.isEmpty(pinfo)){
                    JSONObject pinfoJ = new  JSONObject(pinfo);
                    String productId = pinfoJ.optString("productId");
                    if(!TextUtils.isEmpty(productId)){
                        setProductId(context, productId);
                    }

                    String channelId = pinfoJ.optString("channelId");
                    if(!TextUtils.isEmpty(channelId)){
                        setChannelId(context, channelId);
                    }

                    // The flag is always applied, with a missing "isPromotion" read as false. It
                    // runs before the promotion key is set, so a D1 event raised here carries the
                    // promotion id known before this call.
                    boolean isPromotion = pinfoJ.optBoolean("isPromotion");
                    setIsPromotionPackage(context, isPromotion);

                    String promotionKey = pinfoJ.optString("promotionKey");
                    if(!TextUtils.isEmpty(promotionKey)){
                        setPromotionId(context, promotionKey);
                    }

                    String promotionSubC = pinfoJ.optString("promotionSubC");
                    if(!TextUtils.isEmpty(promotionSubC)){
                        setPromotionSubc(context, promotionSubC);
                    }
                }

            }catch(Exception e){
                // A parse failure is printed, and values set before the failure stay in place.
                e.printStackTrace();
            }
        }
    }

}
