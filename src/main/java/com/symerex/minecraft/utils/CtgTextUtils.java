package com.symerex.minecraft.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CtgTextUtils {

    /**
     * youtube.com/watch?v=ID (v may follow other query parameters) or youtu.be/ID, with or without
     * scheme and www. or m. prefix.
     */
    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/watch\\?(?:[^#]*&)?v=|youtu\\.be/)([\\w-]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returns the video id of a YouTube link, or an empty string for any other link.
     */
    public static String getYoutubeID(String url) {
        if (url == null) {
            return "";
        }
        Matcher matcher = YOUTUBE_PATTERN.matcher(url.trim());
        return matcher.find() ? matcher.group(1) : "";
    }
}
