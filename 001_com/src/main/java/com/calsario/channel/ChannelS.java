/*
 * Process-wide singleton that holds the SDK's identity, promotion and event state and mirrors each
 * value into the ChannelSQL file-data store. Setters write a field and its store key together.
 * Most getters read the store first and fall back to the cached field only when the stored value
 * is empty, so the store wins over the field. The onEvent overloads trim the store, check the
 * per-key sql_keys config and insert rows with encrypted labels. Logins, the user id, the key
 * config and promotion tracking are handed to a content provider through ContentResolver.call on
 * the file-data table URI.
 */
package com.calsario.channel;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelS {
	private static final String TAG = "Channel_ChannelS";
	/**
	 * Created by getInstance on first use; every entry point in the other classes here reaches
	 * ChannelS through that one object.
	 */
	private static ChannelS sInstance;
	/**
	 * Cached copies of store keys; the matching getters re-read the store on each call, so these
	 * are returned only when the stored value is empty.
	 */
	private String mProductId;
	private String mChannelId;
	private String mUserId;
	private String mCheckinKey;
	private String mAdvertisingId;
	/**
	 * Holds -2 only until getOptOutEnabled or setOptOutEnabled assigns it; getOptOutEnabled
	 * overwrites it with whatever the store parses to.
	 */
	private int mOptOutEnabled = -2;
	/**
	 * Starts at 0, so setVersionCode skips the write when a fresh instance is first given 0.
	 */
	private int mVersionCode;
	private boolean mIsPromotionPackage = false;
	private String mPromotionId;
	private String mPromotionSubc;
	
	/**
	 * Stores product, channel and version, each only if it differs from the cached field. It then
	 * asks the provider for a user id only when none is stored, and makes the key-config call on
	 * every init.
	 */
	public void init(Context context,String product_id,String channel_id,int versionCode){
		LogUtil.v(TAG,"init.....");
		setProductId(context, product_id);
		setChannelId(context, channel_id);
		setVersionCode(context, versionCode);
		String userId = ChannelSQL.getFileData(context, "userId");
		if(TextUtils.isEmpty(userId)){
			Uri uri = Util.getUri(context, Constants.FileDataTable.TABLE_NAME);
			context.getContentResolver().call(uri, Constants.CALL_USER_ID, null, null);
		}
		Uri uri = Util.getUri(context, Constants.FileDataTable.TABLE_NAME);
		context.getContentResolver().call(uri, Constants.CALL_GET_KEY_CONFIG, null, null);
	}
	
	/**
	 * Id and sub-channel are stored before setIsPromotionPackage runs, so a D1 event raised there
	 * reads the new promotion id back from the store.
	 */
	public void setPromotion(Context context,boolean isPromotionPackage ,String promotionId,String channel){
		setPromotionId(context,promotionId);
		setPromotionSubc(context,channel);
		setIsPromotionPackage(context,isPromotionPackage);
	}
	 
	public void setCheckinKey(Context context, String value) {
		mCheckinKey = value;
		ChannelSQL.setFileData(context, "checkin_key", value);
	}	
	
	/**
	 * Flips the global log switch in Constants; HolaAnalysis.init sets it from the presence of a
	 * debug file.
	 */
	public void setDebug(boolean value) {
		Constants.sOpenLog = value;
	}

	/**
	 * No equality check, unlike setProductId; every call rewrites the stored userId.
	 */
	void setUserId(Context context, String value) {
		mUserId = value;
		ChannelSQL.setFileData(context, "userId", value);
	}
	
	/**
	 * Writes only when the value differs from the cached field, so a repeated init with the same
	 * version in one process skips the store.
	 */
	private void setVersionCode(Context context, int value) {
		if(value != mVersionCode){
			mVersionCode = value;
			ChannelSQL.setFileData(context, "version_code", String.valueOf(value));
		}
	}
	
	/**
	 * A non-empty stored value replaces the cached one; otherwise the cached field, possibly 0, is
	 * returned.
	 */
	public int getVersionCode(Context context){
		String version = ChannelSQL.getFileData(context, "version_code");
		if(!TextUtils.isEmpty(version)){
			mVersionCode = Util.parseInt(version);
		}
		return mVersionCode;
	}	

	/**
	 * value must be non-null because equals is called on it. getProductId reads the same key
	 * string, so the two must stay identical.
	 */
	private void setProductId(Context context, String value) {
		if(!value.equals(mProductId)){
			mProductId = value;
			ChannelSQL.setFileData(context, "prodouctId", value);	
		}
	}
	
	/**
	 * Same store-first pattern as getVersionCode; HolaPay sends the result as product_id.
	 */
	public String getProductId(Context context){
		String product_id = ChannelSQL.getFileData(context, "prodouctId");
		if(!TextUtils.isEmpty(product_id)){
			mProductId = product_id;
		}
		return mProductId;		
	}
	
	/**
	 * Same write-on-change rule and non-null requirement as setProductId.
	 */
	private void setChannelId(Context context, String value) {
		if(!value.equals(mChannelId)){
			mChannelId = value;
			ChannelSQL.setFileData(context, "channelId", value);	
		}
	}

    /**
     * Account type "0" with open id and token cleared, so values left by an earlier Facebook login
     * (type "2") are not kept. The login call comes only after all four keys are written.
     */
    public void guestLogin(Context context,String game_key){
    	ChannelSQL.setFileData(context,"sql_key_account_game_key",game_key);
    	ChannelSQL.setFileData(context,"sql_key_account_type","0");
    	ChannelSQL.setFileData(context,"sql_key_account_open_id","");
    	ChannelSQL.setFileData(context,"sql_key_account_open_token","");
    	Uri uri = Util.getUri(context, Constants.FileDataTable.TABLE_NAME);
    	context.getContentResolver().call(uri, Constants.CALL_ACCOUNT_LOGIN, null, null);
    }

	/**
	 * Same four keys as guestLogin, but with type "2" and the caller's open id and token.
	 */
	public void facebookLogin(Context context,String game_key,String open_id, String openToken){
		ChannelSQL.setFileData(context,"sql_key_account_game_key",game_key);	
		ChannelSQL.setFileData(context,"sql_key_account_open_id",open_id);
		ChannelSQL.setFileData(context,"sql_key_account_type","2");
		ChannelSQL.setFileData(context,"sql_key_account_open_token",openToken);
    	Uri uri = Util.getUri(context, Constants.FileDataTable.TABLE_NAME);
    	context.getContentResolver().call(uri, Constants.CALL_ACCOUNT_LOGIN, null, null);
	}

	String getChannelId(Context context){
		String channel_id = ChannelSQL.getFileData(context, "channelId");
		if(!TextUtils.isEmpty(channel_id)){
			mChannelId = channel_id;
		}		
		return mChannelId;		
	}
	
	/**
	 * Later calls return the same object, so state cached in fields is shared by all callers.
	 */
	public static ChannelS getInstance(){
		if(sInstance == null){
			sInstance = new ChannelS();
		}
		return sInstance;
	}
	
	
	/**
	 * Count events skip the sql_keys check and the label encryption used by onEvent. Empty names
	 * are dropped; the rest go to ChannelSQL.addCount with Util.getDate().
	 */
	public void onCountEvent(Context context, String event){
		LogUtil.d(TAG,"onCountEvent:" + event);
		if(TextUtils.isEmpty(event)){
			return;
		}
		long date = Util.getDate();
		ChannelSQL.addCount(context, event, date);
	}
	
	/**
	 * type records the label form: 3 for none, 4 for a string, 5 for a list of maps.
	 */
	public void onEvent(Context context,String key){
		// Passes an empty label with type 3, which the private onEvent stores as an empty string
		// without encrypting.
		onEvent(context, key, "",Constants.EVENT_TYPE_3);
	}	
	
	public void onEvent(Context context,String key,String labels){
		// Type 4; a non-empty label is encrypted by the private onEvent before insertion.
		onEvent(context, key, labels,Constants.EVENT_TYPE_4);
	}
	
	/**
	 * Only logs the decrypted text; nothing is returned or stored.
	 */
	public void deencryptByte(String str){
		String decrypted = Php2EncryptOperate.deencryptByte(str);
		LogUtil.d(TAG,"deencryptByte:" + decrypted);
	}
	
	/**
	 * Order: trim the store at 12000 records, then look up this key in the sql_keys config. Keys
	 * that are not open are dropped before anything is written. Non-empty labels are encrypted
	 * before storage. Exceptions inside the body are printed and not rethrown.
	 */
	private void onEvent(Context context,String key,String labels,int type){
		// Logs the labels before encryption, and before the key's open check, so dropped events
		// are logged too.
		LogUtil.d(TAG,"onEvent:" + key + "," + labels + "," + type);
		if(TextUtils.isEmpty(key)){
			return;
		}		
		try {
			int logSize = ChannelSQL.countRecord(context); 
			if(logSize >= Constants.MAX_SAVED_RECOURD_COUNT){
				ChannelSQL.deleteMoreData(context);
			}
			//关闭状态查 sql
			final String keys = ChannelSQL.getFileData(context, "sql_keys");
			// A key with no entry in the config passes null to the Util readers below.
			HashMap<String, String> map = Util.parserToHashMap(keys);
			final String str = map.get(key);
			final boolean isOpen = Util.getOpen(str);
			if(!isOpen){
				return;
			}
			// Send time and network come from the same config entry as the open flag.
			final long sendTime = Util.getSendTime(str);
			final int net = Util.getNet(str);
			long timeCorrection= Util.getCorrectionTime(context);
			// Local clock plus the correction offset, e.g. 1,000,000 ms with a correction of -500
			// gives 999,500.
			long createtime = System.currentTimeMillis() + timeCorrection;
			if(TextUtils.isEmpty(labels)){
				labels = "";
			}else{
				labels = Php2EncryptOperate.encryptStr(labels);
			}				
			ChannelSQL.insertEvent(context, createtime, key, labels, sendTime, type, net);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wraps the single map in a one-element list, so it is stored as type 5 like the list form.
	 */
	public void onEvent(Context context,String key,Map<String,String> labels){
		List<Map<String,String>> maps = new ArrayList<Map<String,String>>();
		maps.add(labels);
		onEvent(context, key, maps);
	}
	
	/**
	 * Same flow as the string variant, with two differences. createtime is taken before trimming
	 * and the config lookup. All maps are flattened into one label string, stored with type 5.
	 */
	public void onEvent(Context context,String key,List<Map<String,String>> maps){
		if(TextUtils.isEmpty(key)){
			return;
		}		
		long timeCorrection= Util.getCorrectionTime(context);
		long createtime = System.currentTimeMillis() + timeCorrection;
		try {
			int logSize = ChannelSQL.countRecord(context);
			if(logSize >= Constants.MAX_SAVED_RECOURD_COUNT){
				ChannelSQL.deleteMoreData(context);
			}
			final String keys = ChannelSQL.getFileData(context, "sql_keys");
			HashMap<String, String> map = Util.parserToHashMap(keys);
			final String str = map.get(key);
			// Send time and network are read before the open check here, whereas the string
			// variant reads them after it.
			final long sendTime = Util.getSendTime(str);
			final int net = Util.getNet(str);
			//关闭状态查 sql
			final boolean isOpen = Util.getOpen(str);
			if(!isOpen){
				return;
			}
			String labels = Util.getStringByMaps(maps);
			// Logged only after the open check passes, so dropped keys log nothing in this
			// variant.
			LogUtil.d(TAG,"onEvent:" + key + "," + labels + "," + Constants.EVENT_TYPE_5);
			if(TextUtils.isEmpty(labels)){
				labels = "";
			}else{
				labels = Php2EncryptOperate.encryptStr(labels);
			}
			ChannelSQL.insertEvent(context, createtime, key, labels, sendTime, Constants.EVENT_TYPE_5, net);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setExtra(Context context,Map<String,String> labels){
		// The map is flattened into one string stored under ext_key.
		final String ext_key = Util.getStringByMap(labels);
		ChannelSQL.setFileData(context, "ext_key", ext_key);
	}
	
	/**
	 * Checks the cached field before the store, the reverse of the other getters, so a non-empty
	 * user id is read from the store once per instance. When both are empty it triggers the
	 * provider's user-id call but does not read its result, so the empty value is still returned.
	 */
	public String getUserId(Context context){
		if(TextUtils.isEmpty(mUserId)){
			mUserId = ChannelSQL.getFileData(context, "userId");
		}
		if(TextUtils.isEmpty(mUserId)){
			Uri uri = Util.getUri(context, Constants.FileDataTable.TABLE_NAME);
			context.getContentResolver().call(uri, Constants.CALL_USER_ID, null, null);			
		}
		return mUserId;
	}
	
	/**
	 * Constant, independent of the host app's version code passed to init.
	 */
	public int getSDKVersion(){
		return 1021;
	}

	String getCheckinKey(Context context){
		String checkinKey = ChannelSQL.getFileData(context, "checkin_key");
		if(!TextUtils.isEmpty(checkinKey)){
			mCheckinKey = checkinKey;
		}
		return mCheckinKey;
	}

	void setAdvertisingId(Context context, String value) {
		mAdvertisingId = value;
		ChannelSQL.setFileData(context, "advertising_id", value);
	}
	
	public String getAdvertisingId(Context context) {
		String advertisingId = ChannelSQL.getFileData(context, "advertising_id");
		if (!TextUtils.isEmpty(advertisingId)) {
			mAdvertisingId = advertisingId;
		}
		return mAdvertisingId;
	}
	
	void setOptOutEnabled(Context context, int value) {
		mOptOutEnabled = value;
		ChannelSQL.setFileData(context,"optoutenabled",String.valueOf(value));
	}
	/**
	 * Reads and parses the store on every call, replacing the cached value even when nothing is
	 * stored.
	 */
	int getOptOutEnabled(Context context) {
		String optoutEnabledValue = ChannelSQL.getFileData(context,"optoutenabled");
		mOptOutEnabled = Util.parseInt(optoutEnabledValue);
		return mOptOutEnabled ;
	}
	
	private void setPromotionSubc(Context context, String value) {
		 mPromotionSubc = value;
		ChannelSQL.setFileData(context, "promotion_channel", value);
	}
	public String getPromotionSubc(Context context) {
		String promotionChannel = ChannelSQL.getFileData(context, "promotion_channel");
		if (!TextUtils.isEmpty(promotionChannel)) {
			 mPromotionSubc = promotionChannel;
		}
		return  mPromotionSubc;
	}
	
	
	private void setPromotionId(Context context, String value) {
		 mPromotionId = value;
		ChannelSQL.setFileData(context, "promotion_id", value);
	}
	public String getPromotionId(Context context) {
		String promotion_id = ChannelSQL.getFileData(context, "promotion_id");
		if (!TextUtils.isEmpty(promotion_id)) {
			 mPromotionId = promotion_id;
		}
		return  mPromotionId;
	}
	
	/**
	 * The stored flag is read through isApkPromotion before it is overwritten below, so D1 fires
	 * only when a stored 1 is set to false. The label is the stored promotion id, an underscore,
	 * and the second comma field of pid_c. For example, "abc,fb" with id 7 gives "7_fb", and the
	 * default "unknow" has no comma, giving "7_".
	 */
	private void setIsPromotionPackage(Context context, boolean value) {
		if(isApkPromotion(context) && !value){
			String channel = "";
			String promoteSubClickId = getPromoteSubClickId(context);
			String[] pid_c = promoteSubClickId.split(",");
			if(pid_c.length >= 2){
				channel = pid_c[1];
			}
			String promotionId = getPromotionId(context);
			String label = promotionId + "_" + channel;
			onEvent(context, "D1", label);
		}
		
		// Only a true value triggers the provider call, and it does so on every such call, not
		// just on a change.
		mIsPromotionPackage = value;
		ChannelSQL.setFileData(context, "is_promotion_package", value ? "1" : "0");
		if(mIsPromotionPackage){
			Uri uri = Util.getUri(context, Constants.FileDataTable.TABLE_NAME);
			context.getContentResolver().call(uri, Constants.CALL_APPSFLYER, null, null);
		}
	}
	/**
	 * Also refreshes the cached flag; any stored value that does not parse to 1 counts as false.
	 */
	boolean isApkPromotion(Context context) {
		String isPromotion = ChannelSQL.getFileData(context, "is_promotion_package");
		int num = Util.parseInt(isPromotion);
		mIsPromotionPackage = num == 1;
		return mIsPromotionPackage;
	}
	/**
	 * Treats the install as promoted unless both utm_source and utm_medium are present with
	 * organic values. "utm_source=google-play&utm_medium=organic" gives false; changing the medium
	 * to cpc, or omitting either parameter, gives true. An empty stored referrer gives false.
	 */
	static boolean isGpPromotion(Context context){
		String referrer = ChannelSQL.getFileData(context, "reffer");
		if(TextUtils.isEmpty(referrer)){
			return false;
		}else{
			boolean utm_s = false;
			boolean utm_m = false;
			// Decoding happens once before splitting, so an encoded '&' or '=' inside a value also
			// splits. A malformed escape leaves the referrer as stored.
			try {
				referrer = URLDecoder.decode(referrer);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			String[] pairs = referrer.split("&");
			for(String pair : pairs){
				String[] kv = pair.split("=");
				// Pairs that do not split into exactly two parts, such as "a=b=c" or "a=", are
				// ignored. Keys are trimmed but values are not.
				if(kv.length == 2){
					String key = kv[0];
					String value = kv[1];
					if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)){
						continue;
					}
					//Sets the source of Google Play traffic, such as google-play or an advertising source
					if("utm_source".equals(key.trim())){
						utm_s = isGpOrganicSource(value);
					//Sets the medium of Google Play traffic, such as organic
					}else if("utm_medium".equals(key.trim())){
						utm_m = isGpOrganicMedium(value);
					}
				}
			}
			// True unless both flags were set by recognised organic values; a repeated parameter
			// counts only by its last occurrence.
			return !utm_m || !utm_s;
		}
	}
	/**
	 * isApkPromotion, and its refresh of the cached flag, runs only when the referrer check
	 * returns false.
	 */
	public boolean isPromotionPackage(Context context){
		return isGpPromotion(context) || isApkPromotion(context);
	}
	
	/**
	 * Exact, case-sensitive comparisons; a value with surrounding spaces does not match.
	 */
	static boolean isGpOrganicSource(String source){
		return source.equals("google-play") || source.equals("(not set)") || source.equals("(not+set)");
	}
	static boolean isGpOrganicMedium(String medium){
		return medium.equals("organic") || medium.equals("(not set)") || medium.equals("(not+set)");
	}
	/**
	 * Returns "unknow" when the stored value is empty or decoding throws; otherwise the
	 * URL-decoded value.
	 */
	String getPromoteSubClickId(Context context){
		String pid_c = "unknow";
		try {
			String encoded = ChannelSQL.getFileData(context,"pid_c");
			if(!TextUtils.isEmpty(encoded)){
				pid_c = URLDecoder.decode(encoded);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pid_c;
	}
	
	
    /**
     * Reads the assets file hola.conf and parses its pinfo text again as JSON. Non-empty
     * productId, channelId, promotionKey and promotionSubC overwrite the stored values.
     * isPromotion is always applied and defaults to false when missing. setIsPromotionPackage runs
     * before promotionKey is stored, so a D1 label uses the previous promotion id. A parse failure
     * is printed and stops processing, leaving earlier settings applied.
     */
    public void getConfig(Context context){
    	String holaConf = Util.loadFromAssetsFile("hola.conf", context.getResources());
    	if(!TextUtils.isEmpty(holaConf)){
    		try{
    			JSONObject jsonObject = new JSONObject(holaConf);
				String jsonString = jsonObject.optString("pinfo");
				if(!TextUtils.isEmpty(jsonString)){
					JSONObject json = new JSONObject(jsonString);
					String pinfoValue = json.optString("productId");
					if(!TextUtils.isEmpty(pinfoValue)){	
						setProductId(context,pinfoValue);
					}
					
					pinfoValue = json.optString("channelId");
					if(!TextUtils.isEmpty(pinfoValue)){	
						setChannelId(context,pinfoValue);
					}
					
					boolean isPromotion = json.optBoolean("isPromotion");
					setIsPromotionPackage(context, isPromotion);
					
					pinfoValue = json.optString("promotionKey");
					if(!TextUtils.isEmpty(pinfoValue)){	
						setPromotionId(context,pinfoValue);
					}
					
					pinfoValue = json.optString("promotionSubC");
					if(!TextUtils.isEmpty(pinfoValue)){	
						setPromotionSubc(context,pinfoValue);
					}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }	
	
}
