package stubs;

import com.calsario.channel.Php2EncryptOperate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the SDK's channel server (a.channel-stats.example, mapped to 127.0.0.1 by
 * stubs/hosts), started in-process by the tests and the example. It issues user ids, serves the
 * key config it holds, decodes and keeps uploaded records, records install reports, and creates
 * players and game players for account logins and binds.
 */
public class ChannelServer {

    /** One uploaded record, its label or count decoded with the upload protocol's encoding. */
    public static class Record {
        public final int eventNet;
        public final int type;
        public final long date;
        public final String key;
        public final String value;
        public final String ext;
        public final Map<String, String> params;

        Record(String[] f, Map<String, String> params) {
            eventNet = Integer.parseInt(f[0]);
            type = Integer.parseInt(f[1]);
            date = Long.parseLong(f[2]);
            key = f[3];
            value = Php2EncryptOperate.deencryptByte(f[4]);
            ext = f[5];
            this.params = params;
        }
    }

    private static ChannelServer sServer;

    private final HttpServer mServer;
    private final Map<String, String> mUserIds = new HashMap<String, String>();
    private final Map<String, String> mPlayerTokens = new HashMap<String, String>();
    private final Map<String, String> mOpenPlayers = new HashMap<String, String>();
    private final Map<String, String> mGamePlayers = new HashMap<String, String>();
    private String mKeys = "{}";
    private int mConfigVersion;
    private long mClockSkew;
    private int mFailures;
    public final List<Record> records = Collections.synchronizedList(new ArrayList<Record>());
    public final List<Map<String, String>> installs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> logins = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> binds = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> userIdRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** Starts the stand-in on 127.0.0.1:80 once per class loader and empties it. */
    public static synchronized ChannelServer start() throws IOException {
        if (sServer == null) {
            sServer = new ChannelServer();
        }
        sServer.reset();
        return sServer;
    }

    private ChannelServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public synchronized void reset() {
        mUserIds.clear();
        mPlayerTokens.clear();
        mOpenPlayers.clear();
        mGamePlayers.clear();
        mKeys = "{}";
        mClockSkew = 0;
        mFailures = 0;
        records.clear();
        installs.clear();
        logins.clear();
        binds.clear();
        userIdRequests.clear();
    }

    /** Replaces the key config: a JSON object of event key to {"open","time","net"}. */
    public synchronized void setKeys(String keys) {
        mKeys = keys;
        mConfigVersion++;
    }

    /** The server's clock runs this many ms ahead of the device's. */
    public synchronized void setClockSkew(long ms) {
        mClockSkew = ms;
    }

    /** The next n requests, of any kind, get HTTP 500 with {"success":false}. */
    public synchronized void failNext(int n) {
        mFailures = n;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String reply;
        int status = 200;
        synchronized (this) {
            if (mFailures > 0) {
                mFailures--;
                status = 500;
                reply = "{\"success\":false}";
            } else if (path.equals("/users/activate")) {
                reply = activate(params);
            } else if (path.equals("/keys/config")) {
                reply = "{\"config_ver\":\"" + mConfigVersion + "\",\"keys\":" + mKeys + "}";
            } else if (path.equals("/events/upload")) {
                for (String line : body.split("\n")) {
                    if (!line.isEmpty()) {
                        records.add(new Record(line.split("\001", -1), params));
                    }
                }
                reply = "{\"content\":\"ok\",\"date\":" + (System.currentTimeMillis() + mClockSkew) + "}";
            } else if (path.equals("/users/install")) {
                params.put("user_agent", exchange.getRequestHeaders().getFirst("User-Agent"));
                installs.add(params);
                reply = "ok";
            } else if (path.equals("/account/login")) {
                reply = login(parse(body));
            } else if (path.equals("/account/bind")) {
                reply = bind(parse(body));
            } else {
                status = 404;
                reply = "not found";
            }
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /* A user id per device: statusCode 200 when it is new, 201 when the device is known. */
    private String activate(Map<String, String> params) {
        userIdRequests.add(params);
        String device = params.get("device_id");
        if (device == null || device.isEmpty()) {
            return "{\"success\":false}";
        }
        boolean known = mUserIds.containsKey(device);
        if (!known) {
            mUserIds.put(device, "U" + (mUserIds.size() + 1));
        }
        return "{\"success\":true,\"userId\":\"" + mUserIds.get(device) + "\",\"statusCode\":" + (known ? 201 : 200) + "}";
    }

    /* The player of the given id, or of the open id and type, or a new one; a new token each time. */
    private String login(Map<String, String> params) {
        logins.add(params);
        String openKey = params.get("type") + "/" + params.get("open_id");
        String player = params.get("player_id");
        if (player == null || !mPlayerTokens.containsKey(player)) {
            player = params.get("open_id") == null || params.get("open_id").isEmpty() ? null : mOpenPlayers.get(openKey);
        }
        if (player == null) {
            player = "P" + (mPlayerTokens.size() + 1);
            if (params.get("open_id") != null && !params.get("open_id").isEmpty()) {
                mOpenPlayers.put(openKey, player);
            }
        }
        String token = "T" + player + "-" + logins.size();
        mPlayerTokens.put(player, token);
        JSONObject user = new JSONObject();
        JSONObject reply = new JSONObject();
        try {
            user.put("playerId", player).put("account", "acc-" + player).put("mobile", "")
                    .put("nickName", "Player " + player).put("avatar", "").put("openId", params.get("open_id"));
            reply.put("success", true).put("token", token).put("user", user);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return reply.toString();
    }

    /* Binds the game key to the player whose login token is given; one game player per pair. */
    private String bind(Map<String, String> params) {
        binds.add(params);
        String player = params.get("player_id");
        if (player == null || !params.get("token").equals(mPlayerTokens.get(player))) {
            return "{\"success\":false}";
        }
        String pair = params.get("game_key") + "/" + player;
        if (!mGamePlayers.containsKey(pair)) {
            mGamePlayers.put(pair, "G" + (mGamePlayers.size() + 1));
        }
        return "{\"success\":true,\"gamePlayerId\":\"" + mGamePlayers.get(pair) + "\",\"playerId\":\"" + player
                + "\",\"token\":\"GT-" + mPlayerTokens.get(player) + "\",\"noticeStatus\":false,\"loginTime\":"
                + System.currentTimeMillis() + "}";
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /* Form or query text to a map; a name without "=" maps to "". */
    static Map<String, String> parse(String text) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

}
