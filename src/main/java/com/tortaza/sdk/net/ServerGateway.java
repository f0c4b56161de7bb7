package com.tortaza.sdk.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.tortaza.sdk.ads.util.Close;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to send requests to server.
 */
public class ServerGateway {
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SO_TIMEOUT = 60000;

    private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final boolean DEBUG = true;

    private static String systemUserAgent = null;

    /**
     * Blocks until the main thread has built a WebView, so calling it from the main thread would
     * deadlock; that case throws instead. The result is cached after the first success. If the
     * wait is interrupted first, this may return null.
     */
    public static synchronized String getSystemUserAgent(final Context context) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            throw new RuntimeException("Cannot call from main thread");

        if (systemUserAgent == null) {
        final CountDownLatch latch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // A WebView must be created on the main thread.
                WebView webView = new WebView(context);
                systemUserAgent = webView.getSettings().getUserAgentString();
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {

        }
        }
        return systemUserAgent;
    }

    /**
     * Authentication information.
     */
    public static class AuthInfo {
        public final String token;
        public final String secret;

        /**
         * Ctor.
         *
         * @param token
         * @param secret
         */
        public AuthInfo(String token, String secret) {
            this.token = token;
            this.secret = secret;
        }
    }

    /**
     * Parsing format for message.
     */
    public enum JSONType {
        OBJECT, ARRAY
    }

    /**
     * Supported Http methods.
     */
    public enum HttpMethods {
        GET, POST, DELETE, PUT
    }

    public interface ResponseValidator<T extends Throwable> {
        void validateResponse(HttpResponse response) throws T, ServerCommunicationException;
    }

    public interface UnauthorizedRequestListener {
        void onUnathorizedRequestHandled(ServerGateway serverGateway) throws ServerCommunicationException;
    }

    /**
     * The singleton of this gateway.
     */
    private static ServerGateway instance = null;


    /**
     * Http client. It uses while sending requests.
     */
    private final DefaultHttpClient httpClient = newThreadSafeHttpClient();

    private final String userAgent;

    private Date serverTime;

    private volatile boolean authorized;

    /**
     *
     * Private ctor for this.
     */
    private ServerGateway() {
       // Computed once, because the gateway is a process-wide singleton.
       userAgent = getCurrentUserAgent();
    }

    /**
     * Gets current User Agent.
     *
     * @return
     */
    @SuppressLint("DefaultLocale")
    private static String getCurrentUserAgent() {
        Locale locale = Locale.getDefault();

        StringBuffer buffer = new StringBuffer();
        String version = Build.VERSION.RELEASE;
        // An empty release string falls back to "1.0".
        if (version.length() > 0)
            buffer.append(version);
        else
            buffer.append("1.0");

        buffer.append("; ");

        String language = locale.getLanguage();
        if (language != null) {
            buffer.append(language.toLowerCase());
            String country = locale.getCountry();
            // Locale returns an empty string rather than null when there is no country, so the
            // hyphen is always appended, e.g. "en-".
            if (country != null) {
                buffer.append("-");
                buffer.append(country.toLowerCase());
            }
        } else {
            buffer.append("en");
        }

        // The model is added only on release builds, where CODENAME is "REL".
        if ("REL".equals(Build.VERSION.CODENAME)) {
            String model = Build.MODEL;
            if (model.length() > 0) {
                buffer.append("; ");
                buffer.append(model);
            }
        }

        String id = Build.ID;
        if (id.length() > 0) {
            buffer.append(" Build/");
            buffer.append(id);
        }

        return String.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/534.30 (KHTML, like Gecko) "
                + "Version/4.0 Mobile Safari/534.30", buffer);
    }

    /**
     * Gets a signleton of this gateway.
     *
     * @return The instance of {@link ServerGateway}.
     */
    public synchronized static ServerGateway getInstance() {
        // Lazily created. The synchronized modifier ensures only one instance is ever built.
        if (instance == null) {
            instance = new ServerGateway();
        }
        return instance;
    }

    /**
     * Parses {@link org.json.JSONArray} from http result.
     *
     * @param entity
     * @return
     * @throws JSONException
     * @throws ServerCommunicationException
     */
    public static JSONArray parseJSONArray(final HttpEntity entity) throws JSONException, ServerCommunicationException {
        JSONArray jsonArray;
        try {
            // This also consumes the entity, so the caller must not read it again.
            String result = getResponseString(entity);
            jsonArray = new JSONArray(result);
        } catch (final IOException ex) {
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_INTERNET, ex);
        }
        return jsonArray;
    }

    /**
     * Gets http client. It's ability to use in multi thread.
     *
     * @return
     */
    public static DefaultHttpClient newThreadSafeHttpClient() {

        try {
            final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            final HttpParams params = new BasicHttpParams();
            final SchemeRegistry schemeRegistry = new SchemeRegistry();

            final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(hostnameVerifier);

            // This changes the process-wide default for every HttpsURLConnection, including the
            // one in getLastRedirect.
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

            final ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, schemeRegistry);

            // Allows 10 s to connect and 60 s between reads; ConnManagerParams.setTimeout below also
            // waits up to 60 s for a pooled connection.
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
            HttpConnectionParams.setStaleCheckingEnabled(params, true);
            params.setParameter(ClientPNames.HANDLE_REDIRECTS, true);

            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {

                @Override
                public int getMaxForRoute(HttpRoute route) {
                    // At most 10 concurrent connections per host route.
                    return 10;
                }
            });
            ConnManagerParams.setTimeout(params, SO_TIMEOUT);
            return new DefaultHttpClient(mgr, params);
        } catch (final Exception ex) {
            // Any setup failure becomes unchecked, and it surfaces from the field initializer when
            // the singleton is built.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns whether the gateway is authorized.
     *
     * @return
     */
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Sends Get {@link org.json.JSONObject} request to server.
     *
     * @param path   Controller name
     * @param params {@link org.apache.http.params.HttpParams}
     * @return JSONObject
     * @throws ServerCommunicationException if something will happened
     */
    public JSONObject sendGetRequestJSON(final String path, final HttpParams params) throws ServerCommunicationException {
        return sendRequestJSON(path, null, params, HttpMethods.GET, null);
    }

    /**
     * Sends {@link org.json.JSONObject} request to server
     *
     * @param path   Controller name
     * @param params {@link org.apache.http.params.HttpParams}
     * @return JSONObject
     * @throws ServerCommunicationException if something will happened.
     */
    public JSONObject sendRequestJSON(final String path, final String parameters, final HttpParams params, HttpMethods method, List<? extends Header> headers)
            throws ServerCommunicationException {
        // sendRequest has already turned 4xx, 5xx and 204 responses into exceptions, so only other
        // statuses reach parsing.
        HttpEntity entity = sendRequest(path, parameters, params, method, headers).getEntity();

        try {
            return parseJSONObject(entity);
        } catch (final JSONException ex) {
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_JSON_PARSE, ex);
        }  finally {
            // Consuming in finally returns the connection to the pool even when parsing fails. A
            // null entity is ignored.
            consumeEntity(entity);
        }
    }

    /**
     * Sends Get {@link org.apache.http.HttpResponse} typed request to server.
     *
     * @param path   Controller name
     * @param params {@link org.apache.http.params.HttpParams}
     * @return HttpResponse
     * @throws ServerCommunicationException if something will happened.
     */

    public HttpResponse sendGetRequest(final String path, final HttpParams params) throws ServerCommunicationException {
        return sendRequest(path, null, params, HttpMethods.GET, null);
    }


    /**
     * Send Get request to server and return a string containing the result.
     *
     * @param path Controller name
     * @return String
     * @throws ServerCommunicationException if something will happened.
     */

    public String sendGetRequestString(final String path) throws ServerCommunicationException {
        String result;
        // sending request to server
        HttpResponse response = sendGetRequest(path, null);
        HttpEntity entity = null;
        try {
            entity = response.getEntity();
            result = getResponseString(entity);
        } catch (final IOException ex) {
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_INTERNET);
        } finally {
            Close.safeConsume(entity);
        }
        return result;
    }

    /**
     * Opens the url and returns the Location header, or the final url if there is none.
     *
     * @param path      Url to open
     * @param userAgent User-Agent header value
     * @return String
     * @throws ServerCommunicationException if something will happened.
     */
    public String getLastRedirect(final String path, final String userAgent) throws ServerCommunicationException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(path).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            // Reading a header performs the request. Location is seen only for a redirect that is
            // not followed, such as a switch between http and https; otherwise the final URL is
            // returned.
            connection.setInstanceFollowRedirects(true);
            String location = connection.getHeaderField("Location");
            return location == null ? connection.getURL().toString() : location;
        } catch (final IOException ex) {
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_INTERNET, ex);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends request to server.
     *
     * @param path   Controller name
     * @param params {@link org.apache.http.params.HttpParams}
     * @param method {@link ServerGateway.HttpMethods}
     * @return HttpResponse
     * @throws ServerCommunicationException if something will happened
     */
    public HttpResponse sendRequest(final String path, String parameters, final HttpParams params, HttpMethods method, List<? extends Header> headers)
            throws ServerCommunicationException {
        // method must not be null, because switching on a null enum throws. Headers in the list
        // replace same-named ones, including User-Agent.
        HttpUriRequest request;

        try {
            switch (method) {
                case GET:
                    request = new HttpGet(path);
                    break;
                case POST:
                    request = new HttpPost(path);
                    break;
                case DELETE:
                    request = new HttpDelete(path);
                    break;
                case PUT:
                    request = new HttpPut(path);
                    break;
                default:
                    request = null;
                    break;
            }

            // Add User-Agent header
          
                request.setHeader("User-Agent", userAgent);
            
            // Set headers
            if (headers != null) {
                for (Header header : headers) request.setHeader(header);
            }

            // A non-empty body is allowed only for POST and PUT. For GET or DELETE the cast below
            // throws ClassCastException. The body is sent as given, so the caller must form-encode
            // it.
            if (parameters != null && !parameters.equals("")) {
                StringEntity se = new StringEntity(parameters);
                se.setContentType(DEFAULT_CONTENT_TYPE);
                ((HttpEntityEnclosingRequestBase) request).setEntity(se);


            }

            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (Header header : request.getAllHeaders()) {
                sb.append(header.getName() + "=" + header.getValue());
                sb.append(",");
            }
            sb.append("}");
            HttpResponse response = null;

            // Try to send few times, if error; a POST is sent once, so it is never repeated
            Exception error = null;
            for (int i = method == HttpMethods.POST ? 1 : 5; i > 0; i--) {
                try {
                    response = httpClient.execute(request);
                    break;
                } catch (final Exception ex) {
                    error = ex;
                }
            }


            if (response == null) throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_INTERNET, error);

            // This must run before returning, so callers never receive a 4xx, 5xx or 204 response.
            checkResponse(response);
            return response;

        } catch (final ServerCommunicationException ex) {
            // Rethrown unchanged so that the codes set above are kept.
            throw ex;
        } catch (final UnsupportedEncodingException ex2) {
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_UNSUPPORTED_ENCODING, ex2);
        } catch (final IOException ex3) {
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_NETWORK_TIMEOUT, ex3);
        }
    }

    /**
     * Verifies server response.
     *
     * @param response Http response from server
     * @throws ServerCommunicationException if something unexpected had happened. HttpResponse status code will be attached to Exception.
     */
    private void checkResponse(final HttpResponse response) throws ServerCommunicationException {
        final int code = response.getStatusLine().getStatusCode();
        // Only the hundreds digit is checked. For example, 503 / 100 = 5 raises
        // HTTP_PROTOCOL_ERROR with subCode 503, while 302 passes through. 204 gets a code of its
        // own.
        final int codeFirst = code / 100;
        if (codeFirst == 4 || codeFirst == 5) {
            // The body is read off first, so the pooled connection is freed.
            consumeEntity(response.getEntity());
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_HTTP_PROTOCOL_ERROR, code);
        } else if (code == ServerCommunicationException.ERROR_NO_CONTENT) {
            consumeEntity(response.getEntity());
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_NO_CONTENT);
        }
    }

    /**
     * Parses JSON {@link org.apache.http.HttpEntity} into a {@link org.json.JSONObject}.
     *
     * @param entity Http entity
     * @return JSONObject
     * @throws JSONException                if content of JSON cannot be converted to JSONObject
     * @throws ServerCommunicationException if entity is null or cannot be read
     */
    public static JSONObject parseJSONObject(final HttpEntity entity) throws JSONException, ServerCommunicationException {
        // A response without a body is reported as ERROR_CODE_UNKNOWN.
        if (entity != null) {
            JSONObject jsonObject;
            try {
                String result = getResponseString(entity);
                jsonObject = new JSONObject(result);
            } catch (final IOException ex) {
                throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_INTERNET, ex);
            }
            return jsonObject;
        } else
            throw new ServerCommunicationException(ServerCommunicationException.ERROR_CODE_UNKNOWN);
    }

    /**
     * Extracts {@link String} content from HttpEntity.
     *
     * @param entity Http entity
     * @return String
     * @throws IOException Http connection problem
     */
    public static String getResponseString(final HttpEntity entity)
            throws IOException {
        // get the response string
        final ByteArrayOutputStream str = new ByteArrayOutputStream();
        try {
            // The whole body is buffered in memory. The entity is consumed even if writing fails,
            // which frees the connection.
            entity.writeTo(str);
        } finally {
            consumeEntity(entity);
        }
        // Decodes with the platform default charset.
        return str.toString();
    }

    /**
     * Accepts null, and read errors while draining are ignored so that cleanup never throws.
     */
    static void consumeEntity(final HttpEntity entity) {
        // consume the entity
        try {
            if (entity != null) entity.consumeContent();
        } catch (final IOException e) {
        }
    }

    /**
     * Gets the server time. Can be null.
     *
     * @return Date.
     */
    public Date getServerTime() {
        return serverTime;
    }
}
