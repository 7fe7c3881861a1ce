/*
 * Blocking HTTP helpers on URLConnection that return response bodies as strings. The POST methods
 * write the body, then read the normal stream or, when that throws, the error stream;
 * fetchWithHeaders does the same for GET with caller headers and turns every failure into an empty
 * string. fetchWithParams appends an encoded query and reports socket errors and timeouts by
 * returning the text "SocketException" instead of throwing. All calls use five-second timeouts and
 * must run off the Android main thread.
 */
package com.teldefen.project_func.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

    /**
     * Reads 512-byte chunks until read returns 0 or -1; numBytes starts at 1 only to enter the
     * loop.
     */
    private static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] bytes = new byte[512];

        int numBytes = 1;
        while (numBytes > 0) {
            numBytes = in.read(bytes);
            if (numBytes > 0) {
                out.write(bytes, 0, numBytes);
            }
        }
    }

    public static String postString(URL url, String data) throws IOException {
        // The string's bytes use the platform default charset.
        return postStream(url, new ByteArrayInputStream(data.getBytes()));
    }

    public static String postStream(URL url, InputStream data)
            throws IOException {
        return post(url, data, null);
    }

    public static String post(URL url, InputStream data, String contentType) throws IOException {
        OutputStream out = null;
        BufferedReader in = null;
        String ret;

        // The caller keeps ownership of data: it is read to the end but not closed here.
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        httpUrlConnection.setRequestMethod("POST");
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setRequestProperty("connection", "close");
        httpUrlConnection.setReadTimeout(5000);
        httpUrlConnection.setConnectTimeout(5000);

        if (contentType != null) {
            httpUrlConnection.setRequestProperty("Content-Type", contentType);
        }

        try {
            // Opening the output stream already connects, so the later connect() call is ignored.
            out = httpUrlConnection.getOutputStream();
            HttpUtils.copyStream(data, out);

        } finally {
            if (out != null) {
                out.close();
            }
        }

        httpUrlConnection.connect();

        try {
            // getInputStream throws for HTTP error statuses, so the catch reads the error body
            // instead and callers still get the server's text.
            if (httpUrlConnection.getInputStream() != null) {
                in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()), 512);
            }
        } catch (IOException e) {
            if (httpUrlConnection.getErrorStream() != null) {
                in = new BufferedReader(new InputStreamReader(httpUrlConnection.getErrorStream()), 512);
            }
        }

        if (in != null) {
            ret = HttpUtils.readAll(in);
            in.close();
        } else {
            // Empty string when neither stream was available.
            ret = "";
        }

        return ret;
    }

    /**
     * Only spaces are escaped in the URL; an empty params map leaves it unchanged because
     * appendParams adds nothing.
     */
    public static String fetchWithParams(String url, HashMap<String, String> params) throws IOException {

        URL url2 = new URL(url.replace(" ", "%20"));
        if(params != null){
            url = appendParams(url, params);
            url2 = new URL(url.replace(" ", "%20"));
        }

        URLConnection connection = url2.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("accept", "*/*");
        connection.setRequestProperty("connection", "Keep-Alive");
        connection.setRequestProperty("user-agent",
                "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
        InputStream is = null;
        // Lines are joined with no separator, unlike readAll, so a multi-line body comes back as a
        // single line.
        StringBuffer lastResponse = null;
        try {
            connection.connect();
            is = connection.getInputStream();
            BufferedReader reader = new
                    BufferedReader(new InputStreamReader(is));
            lastResponse = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                lastResponse.append(line);
            }
        } catch (SocketException e) {
            Log.e("PPSS", "SocketException = " + e.getMessage());
            return "SocketException";
        } catch (SocketTimeoutException e) {
            Log.e("PPSS", "SocketTimeoutException = " + e.getMessage());
            return "SocketException";
        }

        // A failed close also returns the marker, dropping the body already read.
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                return "SocketException";
            }
        }

        return lastResponse.toString();
    }

    private static String appendParams(String url, Map<String, String> params)
    {

        if (params != null && !params.isEmpty()) {
            url = url + "?" + buildQuery(params);
        }

        return url;
    }

    /**
     * Pairs follow the map's iteration order; e.g. {q="a b"} gives "q=a+b" since URLEncoder turns
     * spaces into '+'. An empty map gives "".
     */
    public static String buildQuery(Map<String, String> params) {
        StringBuilder query = null;
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (query == null) {
                query = new StringBuilder();
                query.append(urlEncode(key)).append('=').append(urlEncode(value));
            } else {
                query.append("&").append(urlEncode(key)).append('=').append(urlEncode(value));
            }
        }
        return query == null ? "" : query.toString();
    }

    /**
     * UTF-8 is a required Java charset, so the raw-string fallback is not reached in practice.
     */
    private static String urlEncode(String string) {
        try {
            string = URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Every line gets a trailing '\n', so a body without a final newline gains one.
     */
    private static String readAll(BufferedReader in) throws IOException {
        String line = null;
        StringBuilder ret = new StringBuilder();
        while ((line = in.readLine()) != null) {
            ret.append(line).append('\n');
        }
        return ret.toString();
    }

    public static String fetch(String url) {
        return HttpUtils.fetchWithHeaders(url, "");
    }

    /**
     * Never throws: a failure before the body is read returns "", and error statuses return the
     * error body.
     */
    public static String fetchWithHeaders(String url, String headers) {

        HttpURLConnection httpUrlConnection = null;
        String ret;

        if(headers == null)
            headers = "";
        // headers are separated by '|' or newlines, each as "Name: value"
        headers = headers.replace("|", "\n");
        ret = "";

        try {
            int i;
            URL url2 = new URL(url);
            httpUrlConnection = (HttpURLConnection) url2.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setRequestProperty("Connection", "close");;
            if(headers.length() > 5){
                String[] arr = headers.split("\n");
                for (i = 0; i < arr.length; i++) {
                    String it = arr[i];
                    if(it.contains(":")){
                        String[] kv = it.split(":", 2);
                        if (kv.length == 2) {
                            String k = kv[0].trim();
                            if(k.length() > 2){
                                String v = kv[1].trim();
                                // setRequestProperty replaces an existing value, so a caller's
                                // Connection header overrides the "close" set above.
                                httpUrlConnection.setRequestProperty(k, v);
                            }
                        }
                    }
                }
            }
            httpUrlConnection.setReadTimeout(5000);
            httpUrlConnection.setConnectTimeout(5000);
            BufferedReader in = null;

            httpUrlConnection.connect();

            try {
                if (httpUrlConnection.getInputStream() != null) {
                    in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()), 512);
                }
            } catch (IOException e) {
                if (httpUrlConnection.getErrorStream() != null) {
                    in = new BufferedReader(new InputStreamReader(httpUrlConnection.getErrorStream()), 512);
                }
            }

            if (in != null) {

                ret = HttpUtils.readAll(in);
                in.close();
            }

        } catch (Exception ex) {
        }

        return ret;
    }
}
