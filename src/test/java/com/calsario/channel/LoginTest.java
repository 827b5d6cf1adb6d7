/*
 * Runs each login entry point against the server and checks the two requests it sends
 * (server.logins, server.binds), the ids stored from their replies, and the GIB event uploaded
 * afterwards.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbelor.account.HolaLogin;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.ChannelServer;

/** The account logins, each ending with the ids stored and a GIB event. */
public class LoginTest extends SdkTestCase {

    @Test
    public void guestLoginStoresThePlayerAndGamePlayer() throws Exception {
        HolaLogin.guestLogin(app, "game-key-1");
        run(1000);
        assertEquals("P1", stored("sql_key_account_player_id"));
        assertEquals("G1", stored("sql_key_account_game_player_id"));
        assertEquals("Player P1", stored("sql_key_account_nick_name"));
        Map<String, String> bind = server.binds.get(0);
        assertEquals("game-key-1", bind.get("game_key"));
        // The bind must carry the token stored from the login reply, since HttpSender reads it
        // back before binding.
        assertEquals(stored("sql_key_account_token"), bind.get("token"));
        assertGib("guest", "1");
    }

    @Test
    public void facebookLoginSendsAndStoresTheFacebookId() throws Exception {
        HolaLogin.facebookLogin(app, "game-key-1", "fb-42", "fb-token");
        run(1000);
        Map<String, String> login = server.logins.get(0);
        assertEquals("facebook", login.get("type"));
        assertEquals("fb-42", login.get("open_id"));
        assertEquals("fb-token", login.get("open_token"));
        // The open id is stored from the login reply's user object, here echoing the Facebook id
        // that was sent.
        assertEquals("fb-42", stored("sql_key_account_open_id"));
        assertEquals("G1", stored("sql_key_account_game_player_id"));
        assertGib("facebook", "1");
    }

    @Test
    public void twitterAndPortalLoginsSendTheirTokens() throws Exception {
        // The Twitter token goes through unchanged, as JSON text, in open_token.
        ChannelS.getInstance().twitterLogin(app, "game-key-1", "{\"tw\":1}");
        run(1000);
        ChannelS.getInstance().portalLogin(app, "game-key-2", "session-9");
        run(1000);
        assertEquals("twitter", server.logins.get(0).get("type"));
        assertEquals("{\"tw\":1}", server.logins.get(0).get("open_token"));
        assertEquals("portal", server.logins.get(1).get("type"));
        assertEquals("session-9", server.logins.get(1).get("open_token"));
        // The second login already sends the player id P1 stored by the first.
        assertEquals("P1", server.logins.get(1).get("player_id"));
        assertEquals("G2", stored("sql_key_account_game_player_id"));
    }

    @Test
    public void aFailedLoginIsRetriedAMinuteLater() throws Exception {
        server.failNext(1);
        HolaLogin.guestLogin(app, "game-key-1");
        run(1000);
        // The refused first request leaves no game-player id stored.
        assertNull(stored("sql_key_account_game_player_id"));
        run(60000);
        assertEquals("G1", stored("sql_key_account_game_player_id"));
        run(130000);
        // The failed attempt and the retry each upload a GIB event.
        assertEquals(2, uploaded("GIB").size());
    }

    /* The last GIB event: the login method under M and its state under S. */
    private void assertGib(String method, String state) throws Exception {
        // 130 s takes the SDK clock past an upload, so the GIB record reaches the server.
        run(130000);
        ChannelServer.Record gib = uploaded("GIB").get(uploaded("GIB").size() - 1);
        // The record's value is a JSON array whose first object carries M and S.
        JSONObject attributes = new JSONArray(gib.value).getJSONObject(0);
        assertEquals(method, attributes.getString("M"));
        assertEquals(state, attributes.getString("S"));
    }

}
