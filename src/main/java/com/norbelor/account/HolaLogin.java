/*
 * Static login entry points that forward to the ChannelS singleton, which stores the account
 * fields and then triggers the provider's login call.
 */
package com.norbelor.account;

import android.content.Context;

import com.calsario.channel.ChannelS;

public class HolaLogin {

	public static void guestLogin(Context context,String game_key){
		ChannelS.getInstance().guestLogin(context,game_key);
	}

	public static void facebookLogin(Context context,String game_key,String open_id,String openToken){
		ChannelS.getInstance().facebookLogin(context,game_key,open_id,openToken);
	}

}
