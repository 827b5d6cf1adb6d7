/*
 * Stores and reads events and key/value settings through the app's content resolver. Both tables
 * are addressed by URIs that Util.getUri builds from the table names. Events are inserted with a
 * send delay and a net value, picked for sending oldest first, marked with a send state, and
 * deleted once sent or when old rows of some types pile up. A per-day counter keeps one row per
 * key and date: its encrypted value is read, incremented and written back. Most methods are static
 * synchronized and so share one class-wide lock. Errors from resolver calls are caught and turned
 * into false, 0, null or no action instead of being thrown to callers.
 */
package com.calsario.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;

import com.calsario.channel.Constants.EventTable;
import com.calsario.channel.Constants.FileDataTable;

import java.util.ArrayList;
import java.util.List;

public class ChannelSQL {
	private static final String TAG = "Channel_SQL";

	/* 更新发送状态，使所有事件都能进入发送队列 */
	@SuppressWarnings("finally")
	static synchronized boolean updateSendToNone(Context context) {
		// Puts every row whose sendState equals SQL_STATE_SEND back to SQL_STATE_NONE. It returns
		// true only if one or more rows changed.
		return updateSendState(context, (EventTable.SEND_STATE + "="
				+ Constants.SQL_STATE_SEND), null, Constants.SQL_STATE_NONE);
	}

	/* 更新发送状态 */
	@SuppressWarnings("finally")
	static synchronized boolean updateSendState(Context context,
			String whereClause, String[] whereArgs, int value) {
		// Stays false if the update throws, because the return in finally hands back whatever ret
		// holds at that moment.
		boolean ret = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put(EventTable.SEND_STATE, value);
			final int rows = context.getContentResolver().update(
					Util.getUri(context, EventTable.TABLE_NAME), cv,
					whereClause, whereArgs);
			if (Constants.sOpenLog)
				LogUtil.i(TAG, "updateSendState rows " + rows);
			// An update that matches no rows also gives false, even though nothing failed.
			ret = (rows > 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}

	/* 查询需要发送的数据 */
	private static String FROM_BEGIN_TO_END = String.format(" ORDER BY %s ASC",
			EventTable.DATE);
	/**
	 * The fragment ends with "<=", so the caller must append the current time directly after it. A
	 * NULL shoudSendTime counts as due at once.
	 */
	private static String SEND_SELECTION = EventTable.SHOULD_SEND_TIME +
			" IS NULL OR " + EventTable.SHOULD_SEND_TIME + "<=";
	
	/**
	 * Returns up to NET_MAX_COUNT events that are due by curTime and whose net column is at least
	 * sendNet, oldest date first. When nothing matches or the query fails it returns null rather
	 * than an empty list.
	 */
	static synchronized List<Event> quryEventListForSending(Context context,
			long curTime, int sendNet) {
		Cursor cursor = null;
		List<Event> list = null;
		try {
			// The parentheses are needed because AND binds tighter than OR; without them the net
			// filter would apply only to the "<=" branch. For curTime 1000 and sendNet 1:
			// "(shoudSendTime IS NULL OR shoudSendTime<=1000) AND net>=1 ORDER BY date ASC limit
			// 0,1024". Order and limit travel inside the selection, since sortOrder is passed as
			// null.
			String selection = "(" +  SEND_SELECTION + curTime + ") AND " + EventTable.SEND_NET + ">="
					+ sendNet + FROM_BEGIN_TO_END + " limit 0,"
					+ Constants.NET_MAX_COUNT;
			cursor = context.getContentResolver().query(
					Util.getUri(context, EventTable.TABLE_NAME), null,
					selection, null, null);
			// A null cursor counts as zero rows, so the early return below also covers it.
			int ALL_ROW = cursor == null ? 0 : cursor.getCount();
			if(Constants.sOpenLog)
				LogUtil.v(TAG, "getEventListCur query: " +  ALL_ROW);
			if (ALL_ROW == 0) {
				return list;
			}
			list = new ArrayList<Event>();
			while (cursor.moveToNext()) {
				Event e = new Event();
				e.setId(cursor.getInt(cursor.getColumnIndex(EventTable._ID)));
				e.setType(cursor.getInt(cursor
						.getColumnIndex(EventTable.EVENT_TYPE)));
				e.setDate(cursor.getLong(cursor
						.getColumnIndex(EventTable.DATE)));
				e.setKey(cursor.getString(cursor
						.getColumnIndex(EventTable.KEY)));
				e.setValue(cursor.getString(cursor
						.getColumnIndex(EventTable.VALUE)));
				// The event's time comes from the time column, which holds the send delay;
				// shoudSendTime is not read into Event.
				e.setTime(cursor.getLong(cursor
						.getColumnIndex(EventTable.SEND_TIME)));
				e.setNet(cursor.getInt(cursor
						.getColumnIndex(EventTable.SEND_NET)));
				e.setEventNet(cursor.getInt(cursor
						.getColumnIndex(EventTable.EVENT_NET)));
				list.add(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure partway through the rows throws away the partial list as well.
			return null;
		} finally {
			// The cursor is closed on every path, including the early return for zero rows.
			if (null != cursor) {
				cursor.close();
			}
		}
		return list;
	}

	static void insertEvent(Context context, long date, String key,
			String value, long time, int type, int sendNet) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(EventTable.EVENT_TYPE, type);
			cv.put(EventTable.DATE, date);
			cv.put(EventTable.KEY, key);
			cv.put(EventTable.VALUE, value);
			cv.put(EventTable.SEND_TIME, time);
			cv.put(EventTable.SEND_NET, sendNet);
			// Each row records the network at the moment of insertion, taken from Util.getNetwork,
			// separately from the sendNet the caller asks for. shoudSendTime is not put here.
			cv.put(EventTable.EVENT_NET, Util.getNetwork(context));
			if(Constants.sOpenLog)
				LogUtil.v(
					TAG,
					"insertEvent: " + "type=" + type + ", date=" + date
							+ ", key=" + key + ", value=" + value
							+ ", send_time=" + time + ", should_send_time="
							+ time + ", send_net=" + sendNet + ", event_net="
							+ Util.getNetwork(context));
			context.getContentResolver().insert(
					Util.getUri(context, EventTable.TABLE_NAME), cv);
			// 若需要立即发送，则发出立即发送的调用
			if (time <= 0) {
				// The immediate-send request is an insert on the file-data URI carrying a single
				// "call" column instead of a key/value pair.
				ContentValues cvq = new ContentValues();
				cvq.put("call", Constants.CALL_SEND_IMMEDIATELY);
				context.getContentResolver().insert(
						Util.getUri(context, FileDataTable.TABLE_NAME), cvq);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 更新事件内容 */
	private static void updateEvent(Context context, long date, String key, String value) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(EventTable.VALUE, value);
			// Matches both key and date, so each day's row for a key is updated on its own. Only
			// the value column changes.
			String whereClause = EventTable.KEY
					+ "=? AND " + EventTable.DATE + "=?";
			String[] whereArgs = { key, String.valueOf(date)};
			context.getContentResolver().update(
					Util.getUri(context, EventTable.TABLE_NAME), cv,whereClause,
					whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 查询是否已存在事件 */
	@SuppressWarnings("unused")
	private static synchronized boolean haveEventData(Context context,
			String key, long date) {
		boolean ret = false;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Util.getUri(context, EventTable.TABLE_NAME),
					new String[] { "COUNT(*) AS r_count" },
					EventTable.KEY + "=? AND " + EventTable.DATE + "=?",
					new String[] { key, String.valueOf(date) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				ret = (cursor.getInt(0) >= 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			return ret;
		}
	}

	/* 一天内第一次调用需要添加事件，其余只需累加values值 */
	synchronized static void addCount(Context context, String key, long date) {
		// A missing row reads as 0. A stored count of 4 becomes 5 and is written back encrypted.
		// The read and the write run under the same class lock.
		int i = getEventCount(context, key, date);
		i++;
		String s = Php2EncryptOperate.encryptStr(String.valueOf(i));
		// getEventCount gives 0 for a missing row, so a result of 1 means no row exists yet for
		// this key and date. The send delay is 24 h.
		if (i == 1) {
			//第一次使用需要添加事件
			ChannelSQL.insertEvent(context, date, key, 
					s, DateUtils.DAY_IN_MILLIS, Constants.EVENT_TYPE_6,
					Constants.DEFAULT_NET);
		} else {
			//已存在，只需更新计数
			updateEvent(context, date, key, s);
		}
	}

	/* 获取系统事件的计数 */
	@SuppressWarnings("finally")
	private static synchronized int getEventCount(Context context, String key,
			long date) {
		// Stays 0 when no row matches or when reading or parsing throws, so addCount then starts
		// at 1.
		int i = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Util.getUri(context, EventTable.TABLE_NAME),
					new String[] { EventTable.VALUE },
					EventTable.KEY + "=? AND " + EventTable.DATE + "=?",
					new String[] { key, String.valueOf(date) }, null);
			if (null != cursor && cursor.getCount() > 0) {
				// If several rows share the key and date, only the first one is read.
				if (cursor.moveToFirst()) {
					final String s = cursor.getString(
							cursor.getColumnIndex(EventTable.VALUE));
					final String sd = Php2EncryptOperate.deencryptByte(s);
					try {
						i = Util.parseInt(sd);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			return i;
		}
	}

	// 变量数据文件
	// 设置
	static synchronized void setFileData(Context context, String key, String value) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(FileDataTable.KEY, key);
			cv.put(FileDataTable.VALUE, value);
			final Uri uri = Util.getUri(context, FileDataTable.TABLE_NAME);
			final String whereClause = FileDataTable.KEY + "=?";
			// Works as an upsert: it first updates the row with this key and inserts only when no
			// row matched, so each key keeps a single row.
			int row = context.getContentResolver().update(uri, cv,
					whereClause, new String[] { key });
			if(Constants.sOpenLog)
				LogUtil.v(TAG, "setFileData try to update:" + key + ", row = " + row);
			if(row <= 0){
				context.getContentResolver().insert(uri, cv);
				if(Constants.sOpenLog)
					LogUtil.v(TAG, "setFileData try to insert value:" + value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 查询
	public static synchronized String quryKeyConfigData(Context context, String key) {
		// The result is null when the cursor is null or no row has the key. It is "" when the
		// query throws or moveToFirst fails, so absent and failed look different to callers.
		String s = "";
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Util.getUri(context, FileDataTable.TABLE_NAME),
					new String[] { FileDataTable.VALUE },
					FileDataTable.KEY + "=?",
					new String[] { String.valueOf(key) }, null);

			if (null == cursor || cursor.getCount() == 0) {
				return null;
			} else if (cursor.moveToFirst()) {
				s = cursor.getString(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return s;
	}

	/* 删除key对应的事件 */
	static synchronized boolean deleteByKey(Context context, String key) {
		boolean ret = false;
		try {
			// Deletes every event row with this key across all dates. true only means the call did
			// not throw, even if no row was deleted.
			context.getContentResolver().delete(
					Util.getUri(context, EventTable.TABLE_NAME),
					EventTable.KEY + "=?", new String[] { key });
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return ret;
		}
	}

	//  处理需要上传的请求,删掉request
	static synchronized int deleteSend(Context context, String whereClause, String[] whereArgs) {
		int i = 0;
		try {
			// Returns the number of deleted rows, or 0 if the delete throws.
			i = context.getContentResolver().delete(
					Util.getUri(context, EventTable.TABLE_NAME), whereClause,
					whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return i;
		}
	}

	//  处理需要上传的请求,删掉request
	static synchronized boolean deleteSend(Context context) {
		boolean ret = false;
		try {
			// Removes rows whose sendState equals SQL_STATE_SEND. true only means no exception was
			// thrown; the deleted count is just logged.
			int count = context.getContentResolver().delete(Util.getUri(context, EventTable.TABLE_NAME),
					EventTable.SEND_STATE + "=?", new String[] { String.valueOf(Constants.SQL_STATE_SEND) });
			ret = true;
			if(Constants.sOpenLog)
				LogUtil.v(TAG, "deleteSend count:" + count);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			return ret;
		}

	}
	
	/* 查询数据库的行数 */
	static int countRecord(Context context){
		// Counts all event rows. It gives 0 for a null or empty cursor or a failed query, and it
		// is not synchronized.
		int record = 0;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					Util.getUri(context, EventTable.TABLE_NAME),
					new String[] { "COUNT(*) AS r_count" },
					null, null, null);
			if (cursor == null|| !cursor.moveToFirst()) {
				return record;
			}
			record = cursor.getInt(0);
			if (Constants.sOpenLog)
				LogUtil.v(TAG, "countRecord count:" + record);
		} catch (Exception e) {
			LogUtil.w(TAG, "countRecord exception:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			return record;
		}
	}
	
	/* 删除多余大量事件 */
	static synchronized boolean deleteMoreData(Context context) {
		boolean ret = false;
		Cursor cursor = null;
		// Gathers the ids of up to 3000 of the oldest rows of event types 3, 4 and 5, then deletes
		// them through process in batches of 500.
		List<String> sameKeyList = new ArrayList<String>();
		int step = 500;
		try {
			//查询需要删除的事件
			cursor = context.getContentResolver().query(
					Util.getUri(context, EventTable.TABLE_NAME),
					null,
					EventTable.EVENT_TYPE + "=? OR " + EventTable.EVENT_TYPE + "=? OR " 
					+ EventTable.EVENT_TYPE + "=? " + FROM_BEGIN_TO_END + " limit 0," + 3000,
					new String[] { String.valueOf(Constants.EVENT_TYPE_3),
						String.valueOf(Constants.EVENT_TYPE_4),
						String.valueOf(Constants.EVENT_TYPE_5)
					}, null);
			if (null == cursor || cursor.getCount() == 0) {
				// Returns false when nothing matched, so false does not always mean an error.
				return false;
			}
			while (cursor.moveToNext()) {
				//累积到一定量之后,删除获取的id数据
				sameKeyList.add(String.valueOf(cursor.getInt(cursor.getColumnIndex(EventTable._ID))));
				// For 1200 matching rows this deletes 500, then 500, and after the loop the
				// remaining 200.
				if (sameKeyList.size() > 0 && sameKeyList.size() % step == 0) {
					ChannelSQL.process(context,
							sameKeyList.toArray(new String[sameKeyList.size()]));
					sameKeyList.clear();
				}
			}
			if (!sameKeyList.isEmpty()) {
				ChannelSQL.process(context,
						sameKeyList.toArray(new String[sameKeyList.size()]));
				sameKeyList.clear();
			}
			// ret becomes true only after the last batch is deleted. A failing batch leaves the
			// earlier batches deleted and returns false.
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e(TAG, e.toString());
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			return ret;
		}
	}

	// 删除
	private static void process(Context context, String[] ids) {
		// Builds text like "ID IN ( 7,8,9 )" from ids 7, 8 and 9, with the ids unquoted because
		// they come from an integer column. It has no catch of its own, so errors reach the
		// handler in deleteMoreData.
		StringBuilder ins = new StringBuilder();
		ins.append(EventTable._ID).append(" IN ( ");
		for (int k = 0; k < ids.length; k++) {
			if (k != 0) {
				ins.append(",");
			}
			ins.append(ids[k]);
		}
		ins.append(" )");
		context.getContentResolver().delete(Util.getUri(context, EventTable.TABLE_NAME),
				ins.toString(), null);
	}

}
