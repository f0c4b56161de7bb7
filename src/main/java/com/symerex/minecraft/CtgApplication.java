package com.symerex.minecraft;

import android.app.Application;

import com.symerex.minecraft.models.CtgContent;
import com.symerex.minecraft.models.CtgItems;
import com.symerex.minecraft.models.CtgTab;
import com.symerex.minecraft.utils.CtgViewFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the guide's tabs from the content asset once, at start, and holds them for every screen.
 */
public class CtgApplication extends Application {

    private static final String CONTENT_FILE = "content.json";
    private List<CtgTab> modelTabs;

    @Override
    public void onCreate() {
        super.onCreate();

        modelTabs = new ArrayList<CtgTab>();
        try {
            JSONArray tabsJson = new JSONObject(readAsset(CONTENT_FILE)).getJSONArray("tabs");
            for (int i = 0; i < tabsJson.length(); i++) {
                JSONObject tabJson = tabsJson.getJSONObject(i);
                modelTabs.add(new CtgTab(tabJson.getString("name"), parseItems(tabJson.getJSONArray("items"))));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<CtgTab> getModelTabs() {
        return modelTabs;
    }

    private List<CtgItems> parseItems(JSONArray itemsJson) throws JSONException {
        List<CtgItems> items = new ArrayList<CtgItems>();
        for (int i = 0; i < itemsJson.length(); i++) {
            JSONObject itemJson = itemsJson.getJSONObject(i);
            JSONArray contentJson = itemJson.getJSONArray("content");

            List<CtgContent> contents = new ArrayList<CtgContent>();
            for (int j = 0; j < contentJson.length(); j++) {
                JSONObject row = contentJson.getJSONObject(j);
                // "text", "image", "gif", "music" or "video"; valueOf throws IllegalArgumentException for any other.
                CtgViewFactory.ContentType type = CtgViewFactory.ContentType.valueOf(row.getString("type").toUpperCase(Locale.US));
                contents.add(new CtgContent(type, row.optString("name"), row.getString("value")));
            }
            items.add(new CtgItems(itemJson.getString("title"), itemJson.optString("description"), itemJson.optString("icon"), contents));
        }
        return items;
    }

    private String readAsset(String fileName) throws IOException {
        InputStream inputStream = getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }
}
