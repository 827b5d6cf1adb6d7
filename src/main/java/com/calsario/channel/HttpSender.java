/*
 * Builds the parameter map for each channel-server request from ChannelS, stored config values and
 * the device, and hands it to HttpClientUtils. The account path is two requests in order:
 * sendAccountLogin posts the login and saveAccountLogin stores its reply, then the bind request is
 * built from those stored values and saveAccountBind stores that reply. Both savers also pass ids
 * to ChannelS.setExtra. The other methods return the server's text unparsed for their callers to
 * read.
 */
package com.calsario.channel;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's requests to its channel server, made through HttpClientUtils on ChannelProvider's
 * thread. Each returns the reply text, or null or "" when there is none.
 */
class HttpSender {

    private static final String TAG = "Channel_HttpSender";

    /* The key config for this product and channel. */
    static String getConfig(Context context, String productId, String channelId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_id", productId);
        params.put("channel_id", channelId);
        params.put("sdk_version", String.valueOf(Constants.SDK_VERSION));
        return HttpClientUtils.getString(Constants.URL_KEY_CONFIG, params, null);
    }

    /* Asks the server for this device's user id. */
    static String getUserId(Context context) {
        ChannelS channel = ChannelS.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        // Settings.Secure returns null when no Android id is set, and the map then carries null
        // for device_id.
        params.put("device_id", Util.getADWId(context));
        params.put("advertising_id", channel.getAdvertisingId(context));
        params.put("package", context.getPackageName());
        params.put("version_code", String.valueOf(channel.getVersionCode(context)));
        params.put("product_id", channel.getProductId(context));
        params.put("channel_id", channel.getChannelId(context));
        return HttpClientUtils.getString(Constants.URL_ACTIVATE, params, null);
    }

    /* Uploads records made by Util.getDataFormat. */
    static String sendData(Context context, String data) {
        ChannelS channel = ChannelS.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", channel.getUserId(context));
        params.put("product_id", channel.getProductId(context));
        params.put("channel_id", channel.getChannelId(context));
        params.put("version_code", String.valueOf(channel.getVersionCode(context)));
        // If encoding fails, the stack trace is printed and postAddress receives a null body;
        // every Java platform must support UTF-8, so this path is not expected.
        byte[] body = null;
        try {
            body = data.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return HttpClientUtils.postAddress(Constants.URL_UPLOAD, params, body, null);
    }

    /* Reports the install with its stored referrer; the server answers "ok". */
    static String sendAppsflyer(Context context) throws Exception {
        ChannelS channel = ChannelS.getInstance();
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", channel.getUserId(context));
        params.put("package", context.getPackageName());
        // Both referrer values are read as InstallReferrerReceiver stored them; before a referrer
        // arrives they are whatever quryKeyConfigData returns for an absent key.
        params.put("reffer", ChannelSQL.quryKeyConfigData(context, "reffer"));
        params.put("pid_c", ChannelSQL.quryKeyConfigData(context, "pid_c"));
        params.put("promotion_id", channel.getPromotionId(context));
        params.put("channel_id", channel.getChannelId(context));
        params.put("advertising_id", channel.getAdvertisingId(context));
        HttpResponse response = HttpClientUtils.get(Constants.URL_INSTALL, params, null);
        // A missing response or any status other than 200 gives null instead of the body; reading
        // the body can still throw, and the throws clause passes that to the caller.
        if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return null;
        }
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /**
     * Logs the account in, stores the reply, then binds the game key to the player and stores that
     * reply. True only when both succeed.
     */
    static boolean sendAccountLogin(Context context, String type, String account, String mobile,
            String openId, String openToken, String playerId, String gameKey) {
        Map<String, String> login = new HashMap<String, String>();
        login.put("type", type);
        login.put("account", account);
        login.put("mobile", mobile);
        login.put("open_id", openId);
        login.put("open_token", openToken);
        login.put("player_id", playerId);
        // A failed or unsuccessful login returns before the bind, so the stored game-player id and
        // game token keep their earlier values.
        if (!saveAccountLogin(context, HttpClientUtils.post(Constants.URL_ACCOUNT_LOGIN, login))) {
            return false;
        }
        Map<String, String> bind = new HashMap<String, String>();
        bind.put("type", type);
        bind.put("game_key", gameKey);
        // These four values are read back after saveAccountLogin wrote them, so the bind carries
        // this login's token, player id and open id; the game-player id is the one the previous
        // bind left, or what an absent key yields on a first login.
        bind.put("player_id", ChannelSQL.quryKeyConfigData(context, "sql_key_account_player_id"));
        bind.put("game_player_id", ChannelSQL.quryKeyConfigData(context, "sql_key_account_game_player_id"));
        bind.put("open_id", ChannelSQL.quryKeyConfigData(context, "sql_key_account_open_id"));
        bind.put("token", ChannelSQL.quryKeyConfigData(context, "sql_key_account_token"));
        return saveAccountBind(context, HttpClientUtils.post(Constants.URL_ACCOUNT_BIND, bind));
    }

    private static boolean saveAccountLogin(Context context, String result) {
        boolean success = false;
        try {
            if (!TextUtils.isEmpty(result)) {
                LogUtil.d(TAG, "read result length : " + result.length());
                JSONObject response = new JSONObject(result);
                // success is false when the field is missing, yet the stores below still run for
                // any parseable reply, so a reply with success false still overwrites the stored
                // token and ids.
                success = response.optBoolean("success");
                ChannelSQL.setFileData(context, "sql_key_account_token", response.optString("token"));
                JSONObject user = response.optJSONObject("user");
                String playerId;
                if (user != null) {
                    playerId = user.optString("playerId");
                    ChannelSQL.setFileData(context, "sql_key_account_account", user.optString("account"));
                    ChannelSQL.setFileData(context, "sql_key_account_mobile", user.optString("mobile"));
                    ChannelSQL.setFileData(context, "sql_key_account_nick_name", user.optString("nickName"));
                    ChannelSQL.setFileData(context, "sql_key_account_avatar", user.optString("avatar"));
                    ChannelSQL.setFileData(context, "sql_key_account_open_id", user.optString("openId"));
                } else {
                    // Without a user object, only the player id is taken from the top level.
                    // Stored account fields are then left unchanged. The token, however, is always
                    // overwritten, with an empty string when it is absent.
                    playerId = response.optString("playerId");
                }
                // Stored even when empty, so a reply that has no player id clears the previous
                // one.
                ChannelSQL.setFileData(context, "sql_key_account_player_id", playerId);
                Map<String, String> map = new HashMap<>(1);
                map.put("PI", playerId);
                ChannelS.getInstance().setExtra(context, map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    private static boolean saveAccountBind(Context context, String result) {
        boolean success = false;
        try {
            if (!TextUtils.isEmpty(result)) {
                LogUtil.d(TAG, "read result length : " + result.length());
                JSONObject response = new JSONObject(result);
                // As in saveAccountLogin, every field below is stored for any parseable reply,
                // whatever success says.
                success = response.optBoolean("success");
                String gamePlayerId = response.optString("gamePlayerId");
                ChannelSQL.setFileData(context, "sql_key_account_game_player_id", gamePlayerId);
                // Absent fields are stored as "false" and "0"; for example, a reply with no
                // loginTime leaves sql_key_account_login_time at "0".
                ChannelSQL.setFileData(context, "sql_key_account_notice_status", String.valueOf(response.optBoolean("noticeStatus")));
                ChannelSQL.setFileData(context, "sql_key_account_game_token", response.optString("token"));
                ChannelSQL.setFileData(context, "sql_key_account_login_time", String.valueOf(response.optLong("loginTime")));
                Map<String, String> map = new HashMap<>(2);
                map.put("GPI", gamePlayerId);
                // PI here comes from the bind reply, not the login reply, and is "" when the bind
                // reply has no playerId.
                map.put("PI", response.optString("playerId"));
                ChannelS.getInstance().setExtra(context, map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }
}
