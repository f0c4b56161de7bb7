package com.tortaza.sdk.mediation.video;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SurfaceVastTest {

    /**
     * Wraps a Linear element in a minimal VAST 2.0 inline document.
     */
    private static String vast(String linear) {
        return "<?xml version=\"1.0\"?><VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear>" + linear
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    @Test
    public void takesTheFirstMediaFileAndTheClickThroughTrimmedOrNullWhenAbsent() throws Exception {
        // Only the first MediaFile is used. CDATA is unwrapped and the whitespace around it
        // trimmed, and "&" inside CDATA stays as is.
        assertArrayEquals(new String[] {"http://s.example/a.mp4", "http://s.example/go?a=1&b=2"}, VastVideoAdapter.parse(vast(
                "<MediaFiles><MediaFile type=\"video/mp4\">\n <![CDATA[http://s.example/a.mp4]]>\n</MediaFile>"
                        + "<MediaFile type=\"video/webm\">http://s.example/b.webm</MediaFile></MediaFiles>"
                        + "<VideoClicks><ClickThrough><![CDATA[http://s.example/go?a=1&b=2]]></ClickThrough></VideoClicks>")));
        assertArrayEquals(new String[] {"http://s.example/a.mp4", null},
                VastVideoAdapter.parse(vast("<MediaFiles><MediaFile>http://s.example/a.mp4</MediaFile></MediaFiles>")));
        // A MediaFile holding only whitespace yields null.
        assertArrayEquals(new String[] {null, "http://s.example/go"}, VastVideoAdapter.parse(vast(
                "<MediaFiles><MediaFile> </MediaFile></MediaFiles><VideoClicks><ClickThrough>http://s.example/go</ClickThrough></VideoClicks>")));
    }

    @Test
    public void malformedDocumentIsAnError() {
        try {
            // The MediaFile is never closed; any exception type passes the test.
            VastVideoAdapter.parse("<VAST><Ad><MediaFile>http://s.example/a.mp4</Ad>");
            fail();
        } catch (Exception expected) {
        }
    }
}
