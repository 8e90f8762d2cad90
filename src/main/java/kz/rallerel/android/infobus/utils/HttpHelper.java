/*
 * Wraps HttpURLConnection for two kinds of request: a GET that returns the body as text, and a
 * form POST whose answer is only logged. Both set 15-second connect and read timeouts, catch every
 * exception and disconnect in finally. A caller therefore learns of a failure only as a null body,
 * or not at all for a post.
 */
package kz.rallerel.android.infobus.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP calls for ServerGateway. Failures are logged and never thrown.
 */
public class HttpHelper {

    private static final String TAG = "HttpHelper";
    private static final int TIMEOUT = 15000; // 15 sec in ms

    /**
     * Returns the body of a GET, or null when the request fails or the answer is not 200 OK.
     */
    public String getHttpContent(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200, including other 2xx codes such as 204, gives null rather
            // than a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "getHttpContent() " + url + " answered " + connection.getResponseCode());
                return null;
            }
            return read(connection.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "getHttpContent() " + url + " " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts params as an URL-encoded form.
     */
    public void post(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined as key=value with & between them, and each side is URL-encoded as
            // UTF-8; for example, key a with value "x y" gives a=x+y. A null key or value makes
            // encode throw before any connection is opened, and the catch only logs it.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Reading the response code waits for the server's answer; the response body itself is
            // never read.
            Log.d(TAG, "post() " + url + " answered " + connection.getResponseCode());
        } catch (Exception e) {
            Log.e(TAG, "post() " + url + " " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The loop ends when read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the server declares.
        return body.toString("UTF-8");
    }
}
