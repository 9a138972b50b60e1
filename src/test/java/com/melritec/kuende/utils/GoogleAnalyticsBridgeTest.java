/*
 * Drives GoogleAnalyticsBridge through each of its logging calls and reads back the hits logged
 * under the GoogleAnalytics tag. Each hit is printed as a map sorted by key, so the expected
 * strings list parameters alphabetically.
 */
package com.melritec.kuende.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsBridgeTest {

    @Test
    public void hitsCarryWhatTheHostGave() {
        GoogleAnalyticsBridge bridge = new GoogleAnalyticsBridge();
        bridge.setTrackerId("UA-1-1");
        bridge.logEvent("chat", "send", "photo", 3);
        // The expected hit below has neither &el nor &ev, so the bridge drops an empty label and
        // this value.
        bridge.logEvent("chat", "open", "", Integer.MAX_VALUE);
        // The empty last argument leaves no &utl in the timing hit.
        bridge.logTimedEvent("upload", 1200L, "video", "");
        // setUserId sends nothing, so six calls give five hits. The &uid it sets and the &cd from
        // setActiveScreen are carried into every later hit.
        bridge.setUserId("user-7");
        bridge.setActiveScreen("Discovery");
        // A value of 0 is kept as &ev=0, unlike Integer.MAX_VALUE above.
        bridge.logEvent("feed", "like", "", 0);

        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            hits.add(item.msg);
        }
        assertEquals(5, hits.size());
        assertEquals("hit {&ea=send, &ec=chat, &el=photo, &ev=3, &t=event, &tid=UA-1-1}", hits.get(0));
        assertEquals("hit {&ea=open, &ec=chat, &t=event, &tid=UA-1-1}", hits.get(1));
        assertEquals("hit {&t=timing, &tid=UA-1-1, &utc=upload, &utt=1200, &utv=video}", hits.get(2));
        assertEquals("hit {&cd=Discovery, &t=screenview, &tid=UA-1-1, &uid=user-7}", hits.get(3));
        assertEquals("hit {&cd=Discovery, &ea=like, &ec=feed, &ev=0, &t=event, &tid=UA-1-1, &uid=user-7}", hits.get(4));
    }
}
