/*
 * Holds the constants shared by the channel package: log and debug switches, broadcast names,
 * handler message codes, timing periods in milliseconds, upload limits, server endpoints, event
 * types and send states. It also holds the column names of the two content-provider tables.
 * ChannelSQL builds its selections from EventTable and FileDataTable, so changing a column value
 * here changes those queries too.
 */
package com.calsario.channel;

import android.os.Environment;
import android.provider.BaseColumns;

public class Constants implements ISQLConstants {

	/* 标记 */
	static final String DATA_SPLIT = "\001";
	public static final String TAG_PREFIX = "Channel_";
	static final short SDK_VERSION = 1036;
	static final short ENCRYPTION_TYPE = 0x0001;
	
	/* 调试开关 */
	public static boolean sOpenLog = false;
	static final boolean TEST = false;
	static final boolean DEBUG = false;
	
	/* 广播 */
	public static final String SDK_BROADCAST_ACTION = "com.calsario.channel.SDK_BROADCAST";
	public static final String SDK_BROADCAST_KEY = "KEY";
	
	/* 网络常量 */
	static final int[] NET_STATE = new int[] { 99, 1, 9, 7, 4 };
	/**
	 * addCount stores its counter rows with this net value, which is one of the entries of
	 * NET_STATE.
	 */
	static final int DEFAULT_NET = 9;// 默认的发送网络类型

	/* 常规过程 */
	static final String JSON_KEY_CONFIG_VERSION = "config_ver";
	static final String JSON_KEY_CONFIG_KEY = "keys";// 配置关键字
	static final String JSON_KEY_CONFIG_KEY_OPEN = "open";// 关键字
	static final String JSON_KEY_CONFIG_KEY_NET = "net";// 积累事件网络配置
	static final String JSON_KEY_CONFIG_KEY_TIME = "time";// 发送延迟时间
	static final String JSON_KEY_CONFIG_KEY_TIME_LIST = "time_list";
	static final String CALL_GET_KEY_CONFIG = "call_get_key_config";// 获取关键字配置
	static final String CALL_USER_ID = "call_user_id";// 获取用户ID
	static final String CALL_APPSFLYER = "call_appsflyer";// APPSFLYERS信息收集
	static final String CALL_SEND_IMMEDIATELY = "call_send_immediately";
	static final String CALL_GET_CONFIG_CACHE = "call_get_config_cache";
	static final String CALL_ACCOUNT_LOGIN = "call_account_login";
	static final String CALL_SEND_BROADCAST_ENABLE = "call_send_broadcast_enable";
	static final String CALL_SEND_BROADCAST_DISABLE = "call_send_broadcast_disable";

	/* handler 消息类型 */
	static final int HANDLER_INIT = 100;// 初始化发送数据
	static final int HANDLER_TIME = 200;// local轮询
	static final int HANDLER_GET_CONFIG = 300;// 获取配置
	static final int HANDLER_GET_USER_ID = 400;// 获取用户ID
	static final int HANDLER_CODE_APPSFLYERS = 500;// APPSFLYERS信息收集
	static final int HANDLER_CODE_ADINFO = 600;
	static final int HANDLER_ACCOUNT_LOGIN = 700;
	static final int HANDLER_ACCOUNT_BIND = 800;
	static final int HANDLER_SEND_IMMEDIATELY = 900;
	
	/**
	 * One minute, 1 × 60 × 1000 = 60000 ms; TIME_CYCLE reuses it.
	 */
	static final int LOOP_SEND_DATA_TIME = 1 * 60 * 1000;// 基本轮询时间

	/* 时间 */
	static final int TIME_CYCLE = LOOP_SEND_DATA_TIME;// 轮询(默认一分钟)
	static final long DEFAULT_TIME = 1 * 60 * 1000;// 默认轮询(发送延迟时间)
	/**
	 * One hour, 60 × 60 × 1000 = 3600000 ms.
	 */
	static final long GET_USER_CYCLE = 60 * 60 * 1000;// 获取用户ID周期
	/**
	 * 24 h = 86400000 ms, which still fits in an int, whose maximum is about 2.1 billion.
	 */
	static final int GET_CONFIG_CYCLE = 24 * 60 * 60 * 1000;// 配置周期
	/**
	 * Six hours, 21600000 ms.
	 */
	static final long CHECKIN_TIME = 6 * 60 * 60 * 1000;

	/* 包名 */
	static final String GOOGLE_SERVICE_PACKAGENAME = "com.google.android.gms";
	static final String GOOGLE_PLAY_PACKAGENAME = "com.android.vending";
	public static final String FACEBOOK_PACKAGENAME = "com.facebook.katana";

	/* sql */
	// 允许一次发送最大字节数
	static final int NET_MAX_LEN = 131072;
	// 允许一次发送最大条数
	static final int NET_MAX_COUNT = 1024;
	// 实际发送最大条数
	static final int NET_MAX_SEND_COUNT = 512;
	// 允许数据库缓存总条数
	static final int MAX_SAVED_RECOURD_COUNT = 12000;

	/* 文件 */
	static final String ExternalDir = Environment.getExternalStorageDirectory()
			+ "";

	/* 服务器地址 */
	static final String URL_ACTIVATE_TEST = "http://a.test.channel-stats.example/users/activate";// 测试服
	static final String URL_ACTIVATE = "http://a.channel-stats.example/users/activate";// 正式地址
	static final String URL_KEY_CONFIG = "http://a.channel-stats.example/keys/config";
	static final String URL_UPLOAD = "http://a.channel-stats.example/events/upload";
	static final String URL_INSTALL = "http://a.channel-stats.example/users/install";
	static final String URL_ACCOUNT_LOGIN = "http://a.channel-stats.example/account/login";
	static final String URL_ACCOUNT_BIND = "http://a.channel-stats.example/account/bind";

	/* EventType类型 */
	static final int EVENT_TYPE_3 = 3;
	static final int EVENT_TYPE_4 = 4;
	static final int EVENT_TYPE_5 = 5;
	/**
	 * Marks the per-day counter rows that addCount creates. deleteMoreData prunes only types 3 to
	 * 5, so counter rows are never removed by it.
	 */
	static final int EVENT_TYPE_6 = 6;

	/* SEND_STATE定义 */
	static final int SQL_STATE_NONE = 0;
	/**
	 * updateSendToNone resets rows in this state to SQL_STATE_NONE, and deleteSend(Context)
	 * removes them.
	 */
	static final int SQL_STATE_SEND = 1;
	static final int SQL_STATE_SUCCESS = 2;

	/* 错误反馈 */
	static final String SEND_FAIL = "sendFail";

	/** 事件表 */
	final static class EventTable implements BaseColumns {
		/**
		 * _ID here is "ID" and hides BaseColumns._ID ("_id"), so every query in this package uses
		 * "ID".
		 */
		static final String TABLE_NAME = "EventTable";
		static final String _ID = "ID";// id
		static final String EVENT_TYPE = "eventType";// 事件类型
		static final String DATE = "date";// 事件记录日期
		static final String EVENT_NET = "eventNet";// 事件记录网络类型
		/**
		 * Compared with the current time in the send query, where a NULL value counts as due.
		 */
		static final String SHOULD_SEND_TIME = "shoudSendTime";// 应发送时间
		static final String KEY = "key";// 事件关键字
		static final String VALUE = "value";// 事件数据
		/**
		 * Send delay in ms, for example DateUtils.DAY_IN_MILLIS for counter rows. At insert, a
		 * value of 0 or less also sends an immediate-send request.
		 */
		static final String SEND_TIME = "time";// 发送延迟时间
		static final String SEND_STATE = "sendState";// 发送状态
		static final String SEND_NET = "net";// 发送网络类型
	}

	/** 变量数据文件表 */
	final static class FileDataTable implements BaseColumns {
		/**
		 * Each key keeps one row through the update-then-insert in setFileData. Immediate-send
		 * requests are also inserted through this table's URI.
		 */
		static final String TABLE_NAME = "FileDataTable";
		static final String KEY = "key";// 关键字
		static final String VALUE = "value";// 数据
	}

}
