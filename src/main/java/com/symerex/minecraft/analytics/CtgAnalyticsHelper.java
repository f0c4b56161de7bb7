/*
 * Collects four string resources into a new HashMap under the keys "aff", "pub", "app" and
 * "market". Each call returns a separate map the caller may change.
 */
package com.symerex.minecraft.analytics;

import android.content.Context;

import com.symerex.minecraft.R;

import java.util.HashMap;
import java.util.Map;

public class CtgAnalyticsHelper {

    public static Map<String, String> constructParams(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("aff", context.getString(R.string.aff_id));
        params.put("pub", context.getString(R.string.user_id));
        params.put("app", context.getString(R.string.app_key));
        params.put("market", context.getString(R.string.market));


        return params;
    }
}
