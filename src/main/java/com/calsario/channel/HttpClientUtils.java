/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns the status code, the body
 * as a string, or a response whose body is already buffered. Each request goes out on a fresh
 * client from getDefaultHttpClient, which sets fixed timeouts and a user agent. Each method then
 * passes that request and client to abortConnection in a finally block, so no connection outlives
 * the call. Parameter maps become either a URL-encoded POST body or a query string on the URL.
 * Failures are logged and swallowed, and callers see them only as a default return value.
 */
package com.calsario.channel;

import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

    private static final String CHARSET = "UTF-8";

    private static final String PROXY_NAME = "http.route.default-proxy";
    private static final String CMWAP_HOST = "10.8.6.3";
    private static final int CMWAP_PORT = 8083;

    private static final boolean IS_CMWAP = false;


    /**
     * Returns only the HTTP status code, whatever it is; for example, a 500 reply returns 500,
     * while a connection timeout returns 0. It also returns 0 without sending anything when the
     * URL is null or empty, or the map is null or empty.
     */
    public static int postPayment(String url, Map<String, String> params) {
        HttpClient httpClient = null;
        HttpPost hp = null;
        int statusCode = 0;
        if (url == null || "".equals(url)) {
            return statusCode;
        }
        if (null != params) {
            int paramSize = params.size();
            if (paramSize > 0) {
                // Pairs are copied in the map's iteration order and become the form body, encoded
                // as UTF-8.
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(paramSize);
                Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    nvp.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                try {
                    httpClient = getDefaultHttpClient(CHARSET);
                    hp = new HttpPost(url);
                    hp.setEntity(new UrlEncodedFormEntity(nvp, CHARSET));
                    HttpResponse response = httpClient.execute(hp);
                    statusCode = response.getStatusLine().getStatusCode();
                } catch (Exception e) {
                    Log.w("system.err", e);
                } finally {
                    // This runs even after an exception, when hp may still be null because the
                    // client or entity failed to build; abortConnection skips nulls.
                    abortConnection(hp, httpClient);
                }
            }
        }
        return statusCode;
    }

    /**
     * The one-argument form always passes false, which selects the browser-style user agent.
     */
    private static DefaultHttpClient getDefaultHttpClient(String charset) {
        return getDefaultHttpClient(charset, false);
    }

    /**
     * Aborts the request and shuts down the client's connection manager. Each step has its own
     * null check and its own try, so a failure in the first does not skip the second, and nothing
     * escapes into the caller's finally block. Because each call owns its client, shutting the
     * manager down releases all of that call's connections.
     */
    private static void abortConnection(final HttpRequestBase hrb, final HttpClient httpclient) {
        if (hrb != null) {
            try {
                hrb.abort();
            } catch (Exception e) {
            }
        }
        if (httpclient != null) {
            try {
                httpclient.getConnectionManager().shutdown();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a new client for every call. It allows 10 s to connect and 30 s of socket inactivity,
     * uses a 9216-byte socket buffer (8192 + 1024), and follows redirects. The boolean picks the
     * user agent: true sends a short fixed token, false a browser-style string.
     */
    private static DefaultHttpClient getDefaultHttpClient(final String charset, boolean appsflyer) {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        HttpConnectionParams.setSoTimeout(params, 30 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192 + 1024);
        HttpClientParams.setRedirecting(params, true);
        String userAgent = null;
        if (appsflyer) {
            userAgent = "haloappsflyer";
        } else {
            userAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6";
        }
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new DefaultHttpClient(params);
    }

    /**
     * Delegates with the UTF-8 default.
     */
    public static String post(String url, Map<String, String> params) {
        return post(url, CHARSET, params);
    }

    /**
     * Returns the decoded body when the status is 200. A null or empty URL, or a null or empty
     * map, returns null without sending a request. If the request throws before the body is read,
     * the empty string is returned.
     */
    public static String post(String url, String charset, Map<String, String> params) {
        HttpClient httpClient = null;
        HttpPost hp = null;
        String responseStr = "";
        if (url == null || "".equals(url)) {
            return null;
        }
        if (null != params) {
            int paramSize = params.size();
            if (paramSize > 0) {
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(paramSize);
                Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    nvp.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                try {
                    httpClient = getDefaultHttpClient(charset);

                    hp = new HttpPost(url);
                    hp.setEntity(new UrlEncodedFormEntity(nvp, CHARSET));
                    HttpResponse response = httpClient.execute(hp);

                    // The throw only routes control to the shared catch and finally blocks.
                    // responseStr already holds "hc:" plus the code, so a 404 reply makes the
                    // method return "hc:404" rather than the empty default.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        responseStr = "hc:" + response.getStatusLine().getStatusCode();
                        throw new Exception("HttpResponse error statuscode:" + response.getStatusLine().getStatusCode());
                    }
                    responseStr = EntityUtils.toString(response.getEntity(), CHARSET);
                } catch (Exception e) {
                    Log.w("system.err", e);
                } finally {
                    abortConnection(hp, httpClient);
                }
                return responseStr;
            }
        }
        return null;
    }

    /**
     * Defaults to UTF-8 and to the short-token user agent, since uaChange is true.
     */
    public static HttpResponse get(String url, Map<String, String> params, String address) {
        return get(url, params, CHARSET, address, true);
    }

    /**
     * Returns the raw response, or null when the URL is null, empty or starts with "null/", or
     * when anything throws before execute returns. A null params map throws inside the try and
     * also yields null. The status is not checked, so callers must inspect it themselves.
     */
    public static HttpResponse get(String url, Map<String, String> params, String charset, String address, boolean uaChange) {
        HttpClient httpClient = null;
        HttpGet hg = null;
        HttpResponse response = null;
        if (url == null || "".equals(url) || url.startsWith("null/")) {
            return null;
        }
        try {
            httpClient = getDefaultHttpClient(charset, uaChange);
            // Builds "?k1=v1&k2=v2" in map order and appends it to the URL. Keys go in unencoded,
            // and only non-empty values pass through URLEncoder.encode. So {a="x y", b=""} gives
            // "?a=x+y&b=", and a null value is appended as "b=null".
            if (params.size() > 0) {
                StringBuilder parameters = new StringBuilder();
                boolean first = true;
                Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    parameters.append(first ? "?" : "&");
                    parameters.append(entry.getKey() + "=");
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        value = URLEncoder.encode(entry.getValue());
                    }
                    parameters.append(value);
                    first = false;
                }
                url = url + parameters;
            }
            if (Constants.sOpenLog) {
                LogUtil.d("Channel_HTTP", "url:" + url);
            }
            hg = new HttpGet(url);
            // A non-empty address is sent as an explicit Host header, so the request names that
            // host whatever host the URL itself holds.
            if (!TextUtils.isEmpty(address)) {
                hg.addHeader("HOST", address);
            }
            response = httpClient.execute(hg);
            // Read the body now: the connection is shut down below, before the caller reads it.
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } catch (Exception e) {
            Log.w("system.err", e);
            e.printStackTrace();
        } finally {
            abortConnection(hg, httpClient);
        }
        return response;
    }

    /**
     * Package-private shortcut that uses UTF-8 and uaChange true.
     */
    static String getString(String url, Map<String, String> params, String address) {
        return getString(url, params, CHARSET, address, true);
    }

    /**
     * Works like get, but decodes the body to a string whatever the status, so an error page comes
     * back as text. A rejected URL returns null. The empty string is returned when building,
     * sending or reading the request throws, including when params is null.
     */
    public static String getString(String url, Map<String, String> params, String charset, String address, boolean uaChange) {
        HttpClient httpClient = null;
        HttpGet hg = null;
        String result = "";
        HttpResponse response = null;
        if (url == null || "".equals(url) || url.startsWith("null/")) {
            return null;
        }
        try {
            httpClient = getDefaultHttpClient(charset, uaChange);
            if (params.size() > 0) {
                StringBuilder parameters = new StringBuilder();
                boolean first = true;
                Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    parameters.append(first ? "?" : "&");
                    parameters.append(entry.getKey() + "=");
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        value = URLEncoder.encode(entry.getValue());
                    }
                    parameters.append(value);
                    first = false;
                }
                url = url + parameters;
            }
            if (Constants.sOpenLog) {
                LogUtil.d("Channel_HTTP", "url:" + url);
            }
            hg = new HttpGet(url);
            if (!TextUtils.isEmpty(address)) {
                hg.addHeader("HOST", address);
            }
            response = httpClient.execute(hg);
            // The body must be read here, before the finally block shuts the client down and
            // releases the connection the body streams from.
            result = EntityUtils.toString(response.getEntity(), CHARSET);
        } catch (Exception e) {
            Log.w("system.err", e);
            e.printStackTrace();
        } finally {
            abortConnection(hg, httpClient);
        }
        return result;
    }

    /**
     * Sends byteArray as the raw POST body and moves params into the URL's query string. Returns
     * the UTF-8 body on status 200, and the empty string on any other status or failure. Returns
     * null only for a null or empty URL.
     */
    public static String postAddress(String url, Map<String, String> params, byte[] byteArray, String address) {
        HttpClient httpClient = null;
        HttpPost hp = null;
        String responseStr = "";
        if (url == null || "".equals(url)) {
            return null;
        }
        try {
            httpClient = getDefaultHttpClient(CHARSET);
            if (params != null) {
                List<NameValuePair> qparams = getParamsList(params);
                if (qparams != null && qparams.size() > 0) {
                    String formatParams = URLEncodedUtils.format(qparams, CHARSET);
                    // Without a '?', the encoded query is appended after a new one. With one,
                    // everything after the first '?' is replaced, so "/p?old=1" with {a="b"}
                    // becomes "/p?a=b".
                    url = (url.indexOf("?") < 0) ? (url + "?" + formatParams) : (url.substring(0, url.indexOf("?") + 1) + formatParams);
                }
            }
            if (Constants.sOpenLog) {
                LogUtil.d("Channel_HTTP", "url:" + url);
            }
            hp = new HttpPost(url);
            // A null array sends the POST with no body.
            if (byteArray != null) {
                ByteArrayEntity se = new ByteArrayEntity(byteArray);
                hp.setEntity(se);
            }
            if (!TextUtils.isEmpty(address)) {
                hp.addHeader("HOST", address);
            }
            HttpResponse response = httpClient.execute(hp);

            // Setting responseStr to the empty string and throwing keeps non-200 replies
            // indistinguishable from network failures for the caller.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.w("Channel_HTTP", "http err status:" + response.getStatusLine().getStatusCode());
                responseStr = "";
                throw new Exception("HttpResponse error statuscode:" + response.getStatusLine().getStatusCode());
            }
            responseStr = EntityUtils.toString(response.getEntity(), CHARSET);
        } catch (Exception e) {
            Log.w("system.err", e);
            e.printStackTrace();
        } finally {
            abortConnection(hp, httpClient);
        }
        return responseStr;
    }

    /**
     * Returns null rather than an empty list for a null or empty map, which is why the caller
     * checks for null before formatting.
     */
    private static List<NameValuePair> getParamsList(Map<String, String> paramsMap) {
        if (paramsMap == null || paramsMap.size() == 0) {
            return null;
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> map : paramsMap.entrySet()) {
            params.add(new BasicNameValuePair(map.getKey(), map.getValue()));
        }
        return params;
    }

}
