package com.calsario.channel;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * The upload protocol's encoding of labels and counts: the UTF-8 bytes XORed with a fixed key,
 * as Base64 text. deencryptByte(encryptStr(s)) gives s back.
 */
public class Php2EncryptOperate {

	private static final byte[] KEY = { 0x63, 0x61, 0x6c, 0x73, 0x61, 0x72, 0x69, 0x6f };

	/* Returns "" for null text. */
	public static String encryptStr(String str) {
		if (str == null) {
			return "";
		}
		try {
			return Base64.encodeToString(xor(str.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/* Returns "" for null text or text that is not Base64. */
	public static String deencryptByte(String str) {
		if (str == null) {
			return "";
		}
		try {
			return new String(xor(Base64.decode(str, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static byte[] xor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] ^= KEY[i % KEY.length];
		}
		return data;
	}

}
