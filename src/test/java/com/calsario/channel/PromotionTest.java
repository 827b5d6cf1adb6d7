/*
 * Drives ChannelS's promotion state in two ways, through setPromotion and through an
 * INSTALL_REFERRER broadcast. It checks what reaches ChannelServer's /users/install and what ends
 * up in the stored config: one install report, a retry after a failed one, a D1 event when
 * promotion ends, and referrers kept as received.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norbelor.sdk.HolaAnalysis;

import org.junit.Test;

/** Promotion and the install report, and the install referrer that it reads. */
public class PromotionTest extends SdkTestCase {

    private ChannelS channel() {
        return ChannelS.getInstance();
    }

    @Test
    public void aPromotionPackageSendsTheInstallReportOnce() throws Exception {
        channel().setPromotion(app, true, "PID", "SUB");
        assertTrue(channel().isPromotionPackage(app));
        assertEquals("PID", channel().getPromotionId(app));
        // The install report is expected only after the loopers have run 11000 ms. ChannelServer
        // keeps its query parameters plus the User-Agent header in installs.
        run(11000);
        assertEquals(1, server.installs.size());
        assertEquals("PID", server.installs.get(0).get("promotion_id"));
        assertEquals("haloappsflyer", server.installs.get(0).get("user_agent"));
        assertEquals("1", stored("is_send_install"));

        // With is_send_install at "1", a repeated setPromotion and another 11 s must add no second
        // report.
        channel().setPromotion(app, true, "PID", "SUB");
        run(11000);
        assertEquals(1, server.installs.size());
    }

    @Test
    public void aFailedInstallReportIsRetried() throws Exception {
        // failNext(1) answers the very first request, whatever its path, with HTTP 500. The first
        // report is therefore lost, and only a retry within the following 30000 ms reaches
        // installs.
        server.failNext(1);
        channel().setPromotion(app, true, "PID", "SUB");
        run(11000);
        assertTrue(server.installs.isEmpty());
        run(30000);
        assertEquals(1, server.installs.size());
    }

    @Test
    public void leavingPromotionLogsD1WithThePromotionAndChannel() throws Exception {
        channel().setPromotion(app, true, "PID", "SUB");
        // init after a promotion ends it. D1's decoded label is promotion id, "_", then the
        // channel, which is empty here; compare [PID_channel] below, where pid_c supplied one.
        HolaAnalysis.init(app, "prod1", "chan1");
        run(1000);
        assertFalse(channel().isPromotionPackage(app));
        assertEquals("[PID_]", events("D1").toString());
    }

    @Test
    public void anOrganicReferrerIsNoPromotion() throws Exception {
        // An organic Play referrer is no promotion, yet receive_reffer is still set and the sub
        // click id falls back to "unknow".
        referrer("utm_source=google-play&utm_medium=organic");
        assertFalse(channel().isPromotionPackage(app));
        assertEquals("1", stored("receive_reffer"));
        assertEquals("unknow", channel().getPromoteSubClickId(app));
    }

    @Test
    public void aCampaignReferrerMakesAPromotionWithItsChannel() throws Exception {
        // getReffer and getPromoteSubClickId give the decoded text. The install report's values
        // are still encoded after ChannelServer.parse decodes the raw query once, so the SDK must
        // send pid%252Cchannel, which decodes to pid%2Cchannel.
        referrer("utm_source=ads&utm_medium=cpc&utm_term=a%20b&pid_c=pid%2Cchannel");
        assertTrue(channel().isPromotionPackage(app));
        assertEquals("utm_source=ads&utm_medium=cpc&utm_term=a b&pid_c=pid,channel", channel().getReffer(app));
        assertEquals("pid,channel", channel().getPromoteSubClickId(app));
        run(11000);
        assertEquals(1, server.installs.size());
        assertEquals("pid%2Cchannel", server.installs.get(0).get("pid_c"));
        assertEquals("utm_source=ads&utm_medium=cpc&utm_term=a%20b&pid_c=pid%2Cchannel", server.installs.get(0).get("reffer"));

        // Switching promotion on and then off logs D1 with the channel taken after the comma in
        // pid_c. The report already sent is not repeated.
        channel().setPromotion(app, true, "PID", "SUB");
        channel().setPromotion(app, false, "PID", "SUB");
        run(1000);
        assertEquals("[PID_channel]", events("D1").toString());
        run(11000);
        assertEquals(1, server.installs.size());
    }

    @Test
    public void aMissingOrBadlyEscapedReferrerIsReadAsStored() throws Exception {
        // Before any referrer broadcast nothing is stored, so getReffer gives null.
        assertNull(channel().getReffer(app));
        // The trailing "100%" is not a valid escape; the referrer must still be stored exactly as
        // received and read as organic.
        referrer("utm_source=google-play&utm_medium=organic&utm_term=100%");
        assertFalse(channel().isPromotionPackage(app));
        assertEquals("utm_source=google-play&utm_medium=organic&utm_term=100%", channel().getReffer(app));
    }

    /**
     * Targets only this package with the Play Store's referrer action, then runs 100 ms so the
     * receiver's work is done before the asserts.
     */
    private void referrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        run(100);
    }

}
