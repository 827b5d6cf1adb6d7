/*
 * Holds one event row that quryEventListForSending reads back from the event table, with plain
 * getters and setters. countBytes adds the key and value lengths in chars and treats a null field
 * as 0, so key "open" with value "12" gives 6.
 */
package com.calsario.channel;

class Event {

	private int mId;
	private int mType;
	private long mDate;
	private String mKey;
	private String mValue;
	/**
	 * The stored send delay from the time column, not a due time.
	 */
	private long mTime;
	/**
	 * The row's net value, which the send query compares with ">=" against the caller's sendNet.
	 */
	private int mNet;
	private int mEventNet;

	/* key与value的字符长度之和 */
	public int countBytes() {

		int count = 0;

		if (mKey != null) {
			count += mKey.length();
		}

		if (mValue != null) {
			count += mValue.length();
		}

		return count;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setDate(long date) {
		this.mDate = date;
	}

	public void setKey(String key) {
		this.mKey = key;
	}

	public void setValue(String value) {
		this.mValue = value;
	}

	public void setTime(long time) {
		this.mTime = time;
	}

	public int getId() {
		return mId;
	}

	public long getDate() {
		return mDate;
	}

	public String getKey() {

		return mKey;
	}

	public String getValue() {
		return mValue;
	}

	public long getTime() {
		return mTime;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getNet() {
		return mNet;
	}

	public void setNet(int net) {
		this.mNet = net;
	}

	public int getEventNet() {
		return mEventNet;
	}

	public void setEventNet(int eventnet) {
		this.mEventNet = eventnet;
	}

}
