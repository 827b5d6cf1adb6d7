/*
 * Checks that a payment log sent to PaymentServer carries the ids ChannelServer handed out during
 * init and guest login, along with the device details. It also checks that logPayment's result
 * follows the server's reply: false while the server answers unpaid, true after accept(true).
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbelor.account.HolaLogin;
import com.norbelor.pay.HolaPay;
import com.norbelor.sdk.HolaAnalysis;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** HolaPay.logPayment against the payment stand-in, which answers unpaid unless told. */
public class PaymentTest extends SdkTestCase {

    @Test
    public void paymentLogCarriesTheLoginAndIsPaidOnlyWhenAccepted() throws Exception {
        HolaAnalysis.init(app, "prod1", "chan1");
        HolaLogin.guestLogin(app, "game-key-1");
        // Gives the SDK's queued work 1000 ms of Robolectric's clock, so the user id, login and
        // game player exist before the payment log is built.
        run(1000);

        assertFalse(HolaPay.logPayment(app, "cp-1", "game-1", "{\"orderId\":\"o1\"}", "sig"));
        Map<String, String> log = payments.logs.get(0);
        // The form body must hold exactly 13 fields; adding or dropping one fails here.
        assertEquals(13, log.size());
        // These are the first ids ChannelServer deals out after reset. A new player is "P" +
        // (players + 1), a new game-player pair is "G" + (pairs + 1), and a new device is "U" +
        // (devices + 1), giving P1, G1 and U1.
        assertEquals("P1", log.get("user_id"));
        assertEquals("G1", log.get("game_player_id"));
        assertEquals("U1", log.get("device_id"));
        assertEquals("prod1", log.get("product_id"));
        assertEquals("{\"orderId\":\"o1\"}", log.get("original"));
        JSONObject device = new JSONObject(log.get("device_info"));
        assertEquals("device-1", device.getString("device_id"));
        // Only the WIDTHxHEIGHT shape is checked, because the numbers depend on Robolectric's
        // display.
        assertTrue(device.getString("resolution").matches("\\d+x\\d+"));
        assertTrue(device.has("imei"));

        // accept(true) only switches the server's reply to code 0, so the same call with a new
        // order now returns true.
        payments.accept(true);
        assertTrue(HolaPay.logPayment(app, "cp-1", "game-1", "{\"orderId\":\"o2\"}", "sig"));
    }

}
