package com.tortaza.sdk.model;

import com.tortaza.sdk.ads.util.HashUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The publisher's account and placement values of one ad request. Immutable: a changed copy is
 * made with Builder(AdParameters).
 */
public class AdParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appKey;
    private String affId;
    private String placementKey;
    private String publisherId;
    private String market;
    private String campaign;
    private String createdDate;
    /**
     * With the default size (0 x 0) and UNKNOWN orientation, neither is sent by buildParams.
     */
    private AdSize size = AdSize.DEFAULT;
    private ScreenOrientation screenOrientation = ScreenOrientation.UNKNOWN;
    /**
     * These are boxed so that null means unset; a location is sent only when both are set.
     */
    private Double latitude;
    private Double longitude;
    private boolean debug;
    private boolean scaleToFit;

    private AdParameters() {
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAffId() {
        return affId;
    }

    public String getPlacementKey() {
        return placementKey;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public String getMarket() {
        return market;
    }

    public AdSize getSize() {
        return size;
    }

    public ScreenOrientation getScreenOrientation() {
        return screenOrientation;
    }

    public boolean hasLocation() {
        return latitude != null && longitude != null;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    /**
     * The query parameters of a request, only for the fields that are set; the caller may add to
     * the returned map.
     */
    public Map<String, String> buildParams() {
        final Map<String, String> params = new HashMap<String, String>();
        putIfSet(params, "app", appKey);
        putIfSet(params, "aff", affId);
        putIfSet(params, "placement", placementKey);
        putIfSet(params, "pub", publisherId);
        putIfSet(params, "market", market);
        putIfSet(params, "campaign", campaign);
        putIfSet(params, "created_date", createdDate);
        // DEFAULT (0, 0) and SMART_BANNER (-1, -1) fail this test, so width and height are sent
        // only for a concrete size, e.g. "320" and "50".
        if (size.getWidth() > 0 && size.getHeight() > 0) {
            params.put("width", Integer.toString(size.getWidth()));
            params.put("height", Integer.toString(size.getHeight()));
        }
        if (screenOrientation != ScreenOrientation.UNKNOWN) {
            // For example, PORTRAIT is sent as "portrait".
            params.put("orientation", screenOrientation.name().toLowerCase(Locale.US));
        }
        if (hasLocation()) {
            // Double.toString is used, so 52.5 becomes "52.5" but 0.0001 becomes "1.0E-4".
            params.put("lat", latitude.toString());
            params.put("lon", longitude.toString());
        }
        return params;
    }

    private static void putIfSet(Map<String, String> params, String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    /**
     * The prefix followed by a hash of the account and placement values, so it also serves as a
     * file name.
     */
    public String getUniqueKey(String prefix) {
        // A null field joins as the text "null". The "|" separators keep ("ab", "c") apart from
        // ("a", "bc"). Market, campaign, size and the other fields do not change the key.
        return prefix + HashUtils.sha512(appKey + "|" + affId + "|" + publisherId + "|" + placementKey);
    }

    public static class Builder {
        private final AdParameters params = new AdParameters();

        public Builder() {
        }

        /**
         * The copy is field by field, so a field added to AdParameters must be copied here too, or
         * build() will drop it. The source must not be null.
         */
        public Builder(AdParameters source) {
            params.appKey = source.appKey;
            params.affId = source.affId;
            params.placementKey = source.placementKey;
            params.publisherId = source.publisherId;
            params.market = source.market;
            params.campaign = source.campaign;
            params.createdDate = source.createdDate;
            params.size = source.size;
            params.screenOrientation = source.screenOrientation;
            params.latitude = source.latitude;
            params.longitude = source.longitude;
            params.debug = source.debug;
            params.scaleToFit = source.scaleToFit;
        }

        public Builder setAppKey(String appKey) {
            params.appKey = appKey;
            return this;
        }

        public Builder setAffId(String affId) {
            params.affId = affId;
            return this;
        }

        public Builder setPlacementKey(String placementKey) {
            params.placementKey = placementKey;
            return this;
        }

        public Builder setPublisherId(String publisherId) {
            params.publisherId = publisherId;
            return this;
        }

        public Builder setMarket(String market) {
            params.market = market;
            return this;
        }

        public Builder setCampaign(String campaign) {
            params.campaign = campaign;
            return this;
        }

        public Builder setCreatedDate(String createdDate) {
            params.createdDate = createdDate;
            return this;
        }

        public Builder setSize(AdSize size) {
            params.size = size;
            return this;
        }

        public Builder setScreenOrientation(ScreenOrientation screenOrientation) {
            params.screenOrientation = screenOrientation;
            return this;
        }

        /**
         * A latitude alone is not sent; buildParams also needs a longitude.
         */
        public Builder setLatitude(double latitude) {
            params.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            params.longitude = longitude;
            return this;
        }

        /**
         * Each call returns a new instance, so the builder can go on being used.
         */
        public AdParameters build() {
            // The copy constructor gives a new instance, and later setter calls change only the
            // builder's own one.
            return new Builder(params).params;
        }
    }

    /**
     * A banner size in dp. DEFAULT and SMART_BANNER are markers that BannerView resolves.
     */
    public static class AdSize implements Serializable {
        private static final long serialVersionUID = 1L;

        public static final AdSize DEFAULT = new AdSize(0, 0);
        public static final AdSize SMART_BANNER = new AdSize(-1, -1);
        public static final AdSize BANNER_300x50 = new AdSize(300, 50);
        public static final AdSize BANNER_320x50 = new AdSize(320, 50);
        public static final AdSize BANNER_468x60 = new AdSize(468, 60);
        public static final AdSize BANNER_728x90 = new AdSize(728, 90);

        private final int width;
        private final int height;

        public AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public boolean equals(Object o) {
            // Sizes compare by value, so new AdSize(320, 50) equals BANNER_320x50 and hashes the
            // same, 31 * 320 + 50 = 9970.
            return o instanceof AdSize && ((AdSize) o).width == width && ((AdSize) o).height == height;
        }

        @Override
        public int hashCode() {
            return 31 * width + height;
        }
    }

    public enum ScreenOrientation {
        UNKNOWN, PORTRAIT, LANDSCAPE
    }
}
