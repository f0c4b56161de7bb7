/*
 * Resolves which ad server host to use. getHost returns a development host when a global
 * preference flag is set, otherwise the host cached in shared preferences, otherwise the default
 * host. In that last case it also starts a background attempt that downloads a JSON server list,
 * times a request to each server, and caches the fastest host for later calls.
 */
package com.tortaza.sdk.ads.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tortaza.sdk.net.ServerGateway;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerChooser {
    public static final String DEFAULT_HOST = "ads01.sdkhost.example";
    public static final String DEV_HOST = "dev4.sdkhost.example";
    private ServerGateway serverGateway = ServerGateway.getInstance();
    /**
     * Set while a background attempt runs so getHost starts no second one. Both completion and
     * failure clear it.
     */
    private boolean attempting = false;
    private final Context context;

    public AdServerChooser(Context context){
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    protected boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager =  (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    protected ServerGateway getGateway() {
        return serverGateway;
    }

    protected void setGateway(ServerGateway serverGateway) {
        this.serverGateway = serverGateway;
    }

    /**
     * Reads the whole response and discards it, so the timing covers the full download. The stream
     * is closed even when reading throws.
     */
    protected void sendRequest(URL url) throws IOException {
        InputStream is = null;
        try{
            URLConnection connection = url.openConnection();
            is = connection.getInputStream();
            byte[] buffer = new byte[512];
            while (is.read(buffer) > 0);
        } finally {
            Close.safeClose(is);
        }
    }

    /**
     * Returns the wall-clock time of one request in milliseconds; a failed request propagates as
     * IOException.
     */
    protected long ping(String host) throws IOException {
        long start = System.currentTimeMillis();
        sendRequest(new URL("http://" + host + "/check.txt"));
        return System.currentTimeMillis() - start;
    }

    protected String chooseBestHost(List<String> hosts){
        // With no hosts or no connected network, the default host is returned without pinging.
        if(hosts == null || hosts.size() == 0 || !isNetworkAvailable()){
            return DEFAULT_HOST;
        }
        String bestHost = null;
        long minimumTimeout = Long.MAX_VALUE;
        // The smallest time wins, and ties keep the earlier host; times of 120 and 80 ms pick the
        // second. Hosts whose request throws are skipped.
        for(String host : hosts){
            try {
                long timeout = ping(host);
                if(timeout < minimumTimeout){
                    bestHost = host;
                    minimumTimeout = timeout;
                }
            }catch(IOException ex){
                // ignore
            }
        }
        return bestHost;
    }

    protected String getBestServerFromJSON(JSONObject json){
        if(json == null){
            return DEFAULT_HOST;
        }
        String host = DEFAULT_HOST;
        try{
            // A missing "servers" key or a non-string entry throws JSONException, and the catch
            // leaves the default host.
            JSONArray array = json.getJSONArray("servers");
            List<String> servers = new ArrayList<String>();
            for(int i = 0; i < array.length(); i++){
                servers.add(array.getString(i));
            }
            host = chooseBestHost(servers);
            return host;
        } catch(JSONException ex){
            // ignore
        }
        return host;
    }

    protected void saveCachedHost(String host){
        SharedPreferences sp = context.getSharedPreferences("com.tortaza.sdk.AdServerChooser", Context.MODE_PRIVATE);
        // commit writes synchronously; it is called from the task's onCompleted.
        sp.edit().putString("cached_host", host).commit();
    }

    public String getCachedHost(){
        return context.getSharedPreferences("com.tortaza.sdk.AdServerChooser", Context.MODE_PRIVATE).getString("cached_host", null);
    }


    protected void attemptPing(){
        attempting = true;
        new ThreadTask<String>(){
            @Override
            protected String doInBackground() throws Exception {
                // Fetching, parsing and every ping happen inside doInBackground; onCompleted only
                // saves the result.
                JSONObject jsonObject = getGateway().sendGetRequestJSON("https://s.serverlist.example/servers.json", null);
                String bestServer = getBestServerFromJSON(jsonObject);
                return bestServer;
            }

            @Override
            protected void onCompleted(String result) {
                attempting = false;
                saveCachedHost(result);
            }

            @Override
            protected void onFailed(Exception e) {
                // Nothing is cached on failure, so the next getHost call starts a new attempt.
                attempting = false;
            }
        }.start();
    }

    public String getHost(){
        // The development flag is read from a separate global settings file and takes precedence
        // over any cached host.
        if(context.getSharedPreferences("com.tortaza.sdk.mediation.Ads.GlobalSettings", Context.MODE_PRIVATE)
                .getBoolean("use_dev4", false)){
            return DEV_HOST;
        }
        // Once a host is cached, it is returned on every later call and no further attempts start.
        if(getCachedHost() != null){
            return getCachedHost();
        }
        if(!attempting){
            attemptPing();
        }
        return DEFAULT_HOST;
    }
}
