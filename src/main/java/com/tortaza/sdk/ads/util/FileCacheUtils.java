package com.tortaza.sdk.ads.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressLint("NewApi")
public class FileCacheUtils {
    private static final String PREFIX = "com.tortaza.sdk.ads.util.FileCacheUtils";

    private static final String LOGTAG = "FILEUTILS";

    /**
     * Serialises obj into an app-private file named PREFIX + tag; null deletes that file instead.
     * IO errors are only logged, so callers cannot tell a write failed.
     */
    public static synchronized void put(Object obj, String tag, Context context) {
        String fileName = PREFIX + tag;
        try {
            if (obj == null) {
                context.deleteFile(fileName);
            } else {
                try (ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput(fileName,
                        Context.MODE_PRIVATE))) {
                    stream.writeObject(obj);
                }
            }
        } catch (IOException e) {
            D.d(LOGTAG, android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds a class that no longer loads; the
     * caller casts the result.
     */
    public static synchronized Object get(String tag, Context context) {
        String fileName = PREFIX + tag;
        Object result = null;

        try (ObjectInputStream stream = new ObjectInputStream(context.openFileInput(fileName))) {
            result = stream.readObject();
        } catch (IOException e) {
            android.util.Log.w(LOGTAG, android.util.Log.getStackTraceString(e));
        } catch (ClassNotFoundException e) {
            android.util.Log.w(LOGTAG, android.util.Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * External cache is used only when mounted and available, otherwise internal cache. The answer
     * can change between calls, so a file checked in one directory may later be looked for in the
     * other.
     */
    public synchronized static File getFileCacheDir(Context context) {
        boolean externalAccess = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());

        if ((!externalAccess) || (context.getExternalCacheDir() == null)) {
            return context.getCacheDir();
        } else {
            return context.getExternalCacheDir();
        }
    }

    public synchronized static void checkFiles(Context context) {
        checkFiles(context, null);
    }

    /**
     * Starts one download per listed file absent from the cache directory; downloads are
     * asynchronous, so this returns before any finishes. A logging callback is created only when
     * one is needed.
     */
    public synchronized static void checkFiles(Context context, FileLoaderCallback callback) {
        D.d(LOGTAG, "check common files");

        String[] commonFiles = { "keystore.bks", "ormma.js", "mraid.js", "btn_clozed_normal.png", "btn_clozed_presed.png", "sandpaper.png",
        		"slider_btt.png","slider_ltr.png","slider_rtl.png","slider_ttb.png", "bg_progress.png", "placeholder.png", "bg_progress_secondary.png" };

        for (String fileName : commonFiles) {
            if (!checkIfExists(fileName, context)) {
                if (callback == null) {
                    callback = new FileLoaderCallback() {

                        @Override
                        public void onSuccess(String name) {
                            D.d(LOGTAG, "Loading success..." + name);
                        }

                        @Override
                        public void onFailed(String name) {
                            D.d(LOGTAG, "Loading failed " + name);
                        }
                    };
                }
                D.d(LOGTAG, "Loading ->" + fileName);
                loadFile(fileName, context, callback);
            }
        }

    }

    public static boolean checkIfExists(String fileName, Context context) {
        return new File(getFileCacheDir(context) + "/" + fileName).exists();
    }

    public synchronized static void loadFile(String fileName, Context context,
            FileLoaderCallback callback) {

        new FileLoaderTask(context, callback).execute(fileName);

    }

    /**
     * Downloads one file into the cache directory; the returned name goes to onPostExecute, which
     * checks the file itself.
     */
    private static class FileLoaderTask extends AsyncTask<String, Void, String> {

        private FileLoaderCallback mCallback;
        private Context mContext;

        public FileLoaderTask(Context context, FileLoaderCallback callback) {
            this.mContext = context;
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... fileNames) {

            String fileName = fileNames[0];

            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            try {
                URL url = new URL("https://s.example/" + fileName);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any response other than 200 writes nothing and reports failure.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    input = connection.getInputStream();
                    output = new FileOutputStream(getFileCacheDir(mContext) + "/" + fileName);
                    byte[] buffer = new byte[4096];
                    int readed = 0;

                    while ((readed = input.read(buffer)) != -1) {
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        output.write(buffer, 0, readed);
                    }
                    return fileName;
                } else {
                    return null;
                }
            } catch (Exception e) {

                android.util.Log.e(LOGTAG, "Unable to load file " + fileName);
                // A partly written file is dropped, so onPostExecute reports the failure and a later
                // check loads it again.
                if (output != null) {
                    getFile(fileName, mContext).delete();
                }
                return fileName;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Runs on the main thread. Success means the file now exists in the cache directory,
         * looked up again because that directory may have changed.
         */
        @Override
        protected void onPostExecute(String fileName) {
            if (fileName == null) {
                mCallback.onFailed(fileName);
            } else {
                File file = new File(getFileCacheDir(mContext) + "/" + fileName);
                if (file.exists()) {
                    mCallback.onSuccess(fileName);
                } else {
                    mCallback.onFailed(fileName);
                }
            }
        }

    }

    public synchronized static File getFile(String fileName, Context context) {
        return new File(getFileCacheDir(context) + "/" + fileName);
    }

    public static interface FileLoaderCallback {
        public void onSuccess(String fileName);

        public void onFailed(String fileName);
    }

}
