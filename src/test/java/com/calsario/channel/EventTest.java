/*
 * Drives HolaAnalysis and checks what lands in the event store (events) and in the uploaded
 * records (uploaded) as the SDK clock is advanced with run, about 130 s being enough to pass an
 * upload.
 */
package com.calsario.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norbelor.sdk.HolaAnalysis;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.ChannelServer;

/** HolaAnalysis.log and count, and a refreshed config. */
public class EventTest extends SdkTestCase {

    @Test
    public void theFourLogFormsAreStoredAndUploaded() throws Exception {
        Map<String, String> first = Collections.singletonMap("k", "v");
        Map<String, String> second = Collections.singletonMap("k2", "v2");
        HolaAnalysis.log(app, "A");
        HolaAnalysis.log(app, "B", "label");
        HolaAnalysis.log(app, "C", first);
        HolaAnalysis.log(app, "D", Arrays.asList(first, second));
        run(1000);
        // Only B's label is checked in storage; the other forms are checked after the upload.
        assertEquals(Arrays.asList("label"), events("B"));

        run(130000);
        // A bare key uploads as type 3 with an empty value and a label as type 4; a map or a list
        // uploads as type 5 with a JSON array, a single map becoming a one-element array.
        assertRecord("A", 3, "");
        assertRecord("B", 4, "label");
        assertRecord("C", 5, "[{\"k\":\"v\"}]");
        assertRecord("D", 5, "[{\"k\":\"v\"},{\"k2\":\"v2\"}]");
        assertEquals(2, uploaded("A").get(0).eventNet);
    }

    private void assertRecord(String key, int type, String value) {
        ChannelServer.Record record = uploaded(key).get(0);
        assertEquals(type, record.type);
        assertEquals(value, record.value);
    }

    @Test
    public void closedKeysAndOverlongLabelsAreNotStored() throws Exception {
        server.setKeys("{\"X\":{\"open\":0}}");
        HolaAnalysis.init(app, "prod1", "chan1");
        run(1000);
        // 10241 characters, one more than the 10240 kept below, so only the second L call is
        // stored.
        char[] label = new char[10241];
        Arrays.fill(label, 'a');
        HolaAnalysis.log(app, "X", "closed");
        HolaAnalysis.log(app, "L", new String(label));
        HolaAnalysis.log(app, "L", new String(label, 0, 10240));
        run(1000);
        assertTrue(events("X").isEmpty());
        assertEquals(1, events("L").size());
        assertEquals(10240, events("L").get(0).length());
    }

    @Test
    public void countsAreKeptPerDay() throws Exception {
        long today = Util.getDate();
        HolaAnalysis.count(app, "K");
        HolaAnalysis.count(app, "K");
        // Two counts on one day are held as one event whose value is the running total.
        assertEquals(Arrays.asList("2"), events("K"));

        // A day plus an upload: the count is uploaded once, as type 6, dated at the start of the
        // day it was made.
        run(86400000L + 130000L);
        List<ChannelServer.Record> sent = uploaded("K");
        assertEquals(1, sent.size());
        assertEquals("2", sent.get(0).value);
        assertEquals(6, sent.get(0).type);
        assertEquals(today, sent.get(0).date);
        // On the new day the count starts over at 1.
        HolaAnalysis.count(app, "K");
        assertEquals(Arrays.asList("1"), events("K"));
        assertEquals(today + 86400000L, Util.getDate());
    }

    @Test
    public void aRefreshedConfigDeletesTheEventsOfKeysItCloses() throws Exception {
        HolaAnalysis.init(app, "prod1", "chan1");
        run(1000);
        HolaAnalysis.log(app, "Y", "one");
        HolaAnalysis.log(app, "Z", "two");
        run(1000);
        assertEquals(1, events("Y").size());

        // The refreshed keys close Y and keep Z open; the second init must drop Y's stored event
        // and leave Z's.
        server.setKeys("{\"Y\":{\"open\":0},\"Z\":{\"open\":1}}");
        HolaAnalysis.init(app, "prod1", "chan1");
        run(1000);
        assertTrue(events("Y").isEmpty());
        assertEquals(1, events("Z").size());
    }

}
