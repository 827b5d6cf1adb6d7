/*
 * Reports a Google Play purchase to the payment server by posting the purchase JSON and its
 * signature, together with identifiers from ChannelS, ChannelSQL's key config and a fresh Device
 * snapshot. The result is true only for a JSON reply whose code is 0.
 */
package com.norbelor.pay;

import android.content.Context;
import android.text.TextUtils;

import com.calsario.channel.ChannelS;
import com.calsario.channel.ChannelSQL;
import com.calsario.channel.HttpClientUtils;
import com.calsario.channel.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HolaPay {

    private static final String TAG = "Channel_Pay";

    /**
     * The calling thread waits for HttpClientUtils.post to return its response string.
     */
    public static boolean logPayment(Context context, String cpPlayerId, String gameId, String iabPurchaseOriginalJson,final String iabPurchaseSignature) {
        // Capacity 13 matches the thirteen entries put below.
        Map<String, String> requestMap = new HashMap<String, String>(13);
        ChannelS channel = ChannelS.getInstance();
        requestMap.put("cp_player_id", cpPlayerId);
        requestMap.put("device_info", new Device(context).toJson());
        requestMap.put("product_version", String.valueOf(channel.getVersionCode(context)));
        requestMap.put("package_name", context.getPackageName());
        // device_id carries ChannelS's user id, which is empty when none has been stored yet.
        requestMap.put("device_id", channel.getUserId(context));
        requestMap.put("subc_id", channel.getPromotionSubc(context));
        requestMap.put("promotion_id", channel.getPromotionId(context));
        requestMap.put("game_id", gameId);
        requestMap.put("user_id", ChannelSQL.quryKeyConfigData(context, "sql_key_account_player_id"));
        requestMap.put("game_player_id", ChannelSQL.quryKeyConfigData(context, "sql_key_account_game_player_id"));
        requestMap.put("product_id", channel.getProductId(context));
        requestMap.put("signature", iabPurchaseSignature);
        requestMap.put("original", iabPurchaseOriginalJson);
        String response = HttpClientUtils.post("https://ssl08.payments.example/pay/ggdirectpay", requestMap);
        LogUtil.d(TAG, "Response of payment logging: "+ response);
        if (!TextUtils.isEmpty(response)) {
            try {
            	JSONObject json = new JSONObject(response);
            	// A missing code defaults to -1, so only an explicit 0 succeeds; an empty or
            	// unparseable response also returns false.
            	int code = json.optInt("code",-1);
            	if(code == 0){
            		return true;
            	}
            	return false;
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }
}
