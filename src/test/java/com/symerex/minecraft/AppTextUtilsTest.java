package com.symerex.minecraft;

import com.symerex.minecraft.utils.CtgTextUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The id comes from the v= parameter wherever it sits in a YouTube query, or from a youtu.be path;
 * anything else gives "".
 */
public class AppTextUtilsTest {

    @Test
    public void youtubeIdComesFromWatchAndShortLinks() {
        assertEquals("a1B2c3D4e5F", CtgTextUtils.getYoutubeID("https://www.youtube.com/watch?v=a1B2c3D4e5F"));
        assertEquals("a1B2c3D4e5F", CtgTextUtils.getYoutubeID("http://m.youtube.com/watch?feature=share&v=a1B2c3D4e5F&t=30"));
        assertEquals("Zz_9-yX8wV7", CtgTextUtils.getYoutubeID("youtu.be/Zz_9-yX8wV7"));
    }

    @Test
    public void otherLinksGiveNoId() {
        assertEquals("", CtgTextUtils.getYoutubeID("https://example.com/lessons/tower.mp4"));
        // The host decides: v= on another site gives no id.
        assertEquals("", CtgTextUtils.getYoutubeID("https://example.com/watch?v=a1B2c3D4e5F"));
        assertEquals("", CtgTextUtils.getYoutubeID("https://www.youtube.com/channel/abc"));
    }
}
