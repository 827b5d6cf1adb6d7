package example;

import com.calsario.channel.SdkTestCase;
import com.norbelor.account.HolaLogin;
import com.norbelor.pay.HolaPay;
import com.norbelor.sdk.HolaAnalysis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import stubs.ChannelServer;

/**
 * The example: a game's calls into the SDK, on Robolectric, against the stand-ins in stubs/ (which
 * SdkTestCase starts, with ChannelProvider created from the manifest). Run it from the README:
 * mvn -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class SdkExample extends SdkTestCase {

    @Test
    public void game() throws Exception {
        HolaAnalysis.init(app, "demo-product", "demo-channel");
        HolaAnalysis.log(app, "level_start");
        HolaAnalysis.log(app, "level_end", "3 stars");
        Map<String, String> item = new HashMap<String, String>();
        item.put("item", "sword");
        item.put("price", "120");
        HolaAnalysis.log(app, "shop_buy", item);
        HolaAnalysis.log(app, "party", Arrays.asList(item, item));
        HolaAnalysis.count(app, "coins");
        HolaAnalysis.count(app, "coins");
        HolaAnalysis.setExtra(app, java.util.Collections.singletonMap("server", "s1"));
        HolaLogin.guestLogin(app, "demo-game");
        run(1000);
        HolaLogin.facebookLogin(app, "demo-game", "fb-1001", "fb-token");
        run(1000);
        boolean paid = HolaPay.logPayment(app, "cp-7", "demo-game", "{\"orderId\":\"GPA.1\"}", "signature");

        // Two minutes of the SDK's clock: its upload loop sends what is due.
        run(130000);

        System.out.println("user id: " + server.userIdRequests.size() + " request(s), stored " + stored("userId"));
        System.out.println("uploaded records:");
        for (ChannelServer.Record r : server.records) {
            System.out.println("  type " + r.type + " key " + r.key + " value " + r.value + " ext " + r.ext);
        }
        System.out.println("account logins: " + server.logins);
        System.out.println("account binds: " + server.binds);
        System.out.println("payment logs: " + payments.logs);
        System.out.println("logPayment returned " + paid);
    }

}
