/*
 * Holds shared network settings and two AsyncTask-based tasks. HttpRequestTask turns a relative
 * path into an API address using apiUrl and queryString, fetches it off the main thread, and
 * passes the status code and body to its callback on the main thread. FileDownloadTask saves a
 * remote file into app storage and reports its path. apiUrl and baseUrl get their values inside
 * isOffline while baseUrl is empty, so the connectivity check is what prepares relative requests.
 */
package com.synora;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Utils {
    public static String baseUrl = "";
    public static String apiUrl;
    /**
     * Appended after "?" to every relative request address.
     */
    public static String queryString = "";
    public static String extraParams = "";

    public static boolean isDeviceOffline() {
        return isOffline(MainActivity.appContext);
    }

    /**
     * Besides reporting connectivity, fills in baseUrl and apiUrl on any call made while baseUrl
     * is empty. A null active network counts as offline.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (baseUrl.isEmpty()) {
            apiUrl = "http://live.example/apiv2/";
            baseUrl = "http://live.example/";
        }
        return (activeNetworkInfo == null || !activeNetworkInfo.isConnected());
    }

    /**
     * Parses the hex as one non-negative number and returns its bytes in the default charset.
     * toByteArray drops leading zero bytes and adds a zero sign byte when the top bit is set, so
     * "ff" yields two bytes, 0x00 and 0xff. An empty or non-hex string throws
     * NumberFormatException.
     */
    public static String hexToString(String hex) {
        return new String(new BigInteger(hex, 16).toByteArray());
    }

    /**
     * Picks one of 9 platform strings and one of 7 engine strings independently, giving 63
     * possible results in the form "platform engine".
     */
    public static String randomUserAgent() {
        List<String> userAgents = new ArrayList();
        List<String> platforms = new ArrayList();

        userAgents.add("AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36");
        userAgents.add("AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.85 Safari/537.36");
        userAgents.add("AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36");
        userAgents.add("AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.71 Safari/537.36");
        userAgents.add("AppleWebKit/602.1.50 (KHTML, like Gecko) Version/10.0 Safari/602.1.50");
        userAgents.add("Gecko/20100101 Firefox/40.1");
        userAgents.add("Gecko/20100101 Firefox/49.0");

        platforms.add("(Windows NT 6.1; WOW64)");
        platforms.add("(Windows NT 6.1; Win64; x64)");
        platforms.add("(Windows NT 10.0; WOW64)");
        platforms.add("(Windows NT 10.0)");
        platforms.add("(Windows NT 6.1; WOW64; rv:49.0)");
        platforms.add("(Windows NT 6.3; Win64; x64)");
        platforms.add("(X11; Ubuntu; Linux x86_64; rv:49.0)");
        platforms.add("(X11; Linux x86_64)");
        platforms.add("(Macintosh; Intel Mac OS X 10_12)");

        int platformIndex = new Random().nextInt(platforms.size());
        int uaIndex = new Random().nextInt(userAgents.size());

        return platforms.get(platformIndex)+" "+userAgents.get(uaIndex);
    }


    /**
     * Runs downloadFile off the main thread. The empty string signals failure, so onPostExecute
     * calls onFailure for it and onSuccess with the path otherwise.
     */
    public static final class FileDownloadTask extends AsyncTask {
        private DownloadCallback callback;
        private String fileName;
        private String url;

        public FileDownloadTask(String url, String fileName, DownloadCallback callback) {
            this.url = url;
            this.callback = callback;
            this.fileName = fileName;
        }

        public interface DownloadCallback {
            void onFailure();

            void onSuccess(String filePath);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return downloadFile();
        }

        @Override
        protected final void onPostExecute(Object result) {
            String filePath = (String)result;
            if (filePath.equals("")) {
                this.callback.onFailure();
            } else {
                this.callback.onSuccess(filePath);
            }
        }

        /**
         * Buffers the whole body in memory in 1024-byte chunks, then writes it under fileName in
         * the app files directory, replacing any file of that name. An exception at any step, from
         * building the URL to the write, returns an empty path.
         */
        private String downloadFile() {
            String filePath = "";
            try {
                URL myFileUrl = new URL(url);
                InputStream is = new BufferedInputStream(myFileUrl.openStream());
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                byte[] byteChunk = new byte[1024];
                int n;
                while ( (n = is.read(byteChunk)) != -1 ) {
                    os.write(byteChunk, 0, n);
                }
                os.close();
                is.close();

                byte[] data = os.toByteArray();

                // From Android 7 the installer gets a FileProvider URI; below it reads the file itself.
                FileOutputStream outputStream = MainActivity.appContext.openFileOutput(fileName, Build.VERSION.SDK_INT >= 24 ? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE);
                outputStream.write(data);
                outputStream.close();

                filePath = MainActivity.appContext.getFilesDir()+"/"+fileName;
            } catch (Exception ignored) { }

            return filePath;
        }
    }

    /**
     * Each instance runs once through execute. headers and delaySeconds are package-visible and
     * must be set before execute to take effect.
     */
    public static final class HttpRequestTask extends AsyncTask {
        private boolean isApiRequest = false;
        Map<String, String> headers;
        private String postBody;
        private int responseCode = 0;
        int delaySeconds;
        private int timeoutSeconds = 0;
        private String url;
        private ResponseCallback callback;

        public interface ResponseCallback {
            void onResponse(int code, String body);
        }

        public HttpRequestTask(String url, ResponseCallback callback) {
            this(url, callback, "", 0);
        }

        public HttpRequestTask(String url, ResponseCallback callback, String postBody) {
            this(url, callback, postBody, 0);
        }

        /**
         * The byte only selects this overload and its value is not read. The overload always sets
         * a 2-second connect timeout and no body.
         */
        public HttpRequestTask(String url, ResponseCallback callback, byte withTimeout) {
            this(url, callback, "", 2);
        }

        private HttpRequestTask(String url, ResponseCallback callback, String postBody, int timeoutSeconds) {
            this.delaySeconds = 0;
            this.url = url;
            this.callback = callback;
            this.postBody = postBody;
            this.timeoutSeconds = timeoutSeconds;
            // Addresses not starting with the decoded prefix are treated as API paths:
            // "mensaje_inicial" becomes apiUrl + "mensaje_inicial?" + queryString, and the request
            // is flagged for the extra API header.
            if (!this.url.startsWith(hexToString("6874"))) {
                this.url = apiUrl+url+"?"+queryString;
                this.isApiRequest = true;
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return fetch();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Response response = (Response)result;
            this.callback.onResponse(response.code, response.body);
        }

        private Response fetch() {
            try {
                // A delaySeconds of 3 sleeps 3000 ms on the background thread before connecting.
                if (delaySeconds > 0) {
                    Thread.sleep(this.delaySeconds * 1000);
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
                // Sends the device's default agent plus a fixed suffix. API requests also get one
                // more header whose name and value are built from hex constants.
                connection.setRequestProperty("User-Agent", System.getProperty("http.agent") + " _v20");
                if (this.isApiRequest) {
                    connection.setRequestProperty(hexToString("46726f6d"), hexToString("6472") + "20");
                }
                if (this.timeoutSeconds > 0) {
                    connection.setConnectTimeout(this.timeoutSeconds * 1000);
                }
                // Only entries whose key contains user-agent, ignoring case, are applied, and they
                // replace the agent set above. Every other entry is skipped.
                if (this.headers != null && !this.headers.isEmpty()) {
                    for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                        if (entry.getKey().toLowerCase().contains("user-agent")) {
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                }

                // A non-empty body switches to POST and is sent as UTF-8 bytes. An empty body
                // leaves the default GET.
                if (!postBody.isEmpty()) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(postBody.getBytes("UTF-8"));
                    out.close();
                }

                this.responseCode = connection.getResponseCode();
                // Redirects are handled here only for 301, 302 and 303. Each time, a fresh
                // connection opens to the Location header with automatic following turned off, and
                // the follow-up requests carry no body, agent or extra headers. The loop keeps
                // going while one of these three codes comes back.
                boolean redirect = (this.responseCode != HttpURLConnection.HTTP_OK && (this.responseCode == HttpURLConnection.HTTP_MOVED_TEMP || this.responseCode == HttpURLConnection.HTTP_MOVED_PERM || this.responseCode == HttpURLConnection.HTTP_SEE_OTHER));
                while (redirect) {
                    String newUrl = connection.getHeaderField("Location");
                    connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    connection.setInstanceFollowRedirects(false);
                    this.responseCode = connection.getResponseCode();
                    redirect = (this.responseCode != HttpURLConnection.HTTP_OK && (this.responseCode == HttpURLConnection.HTTP_MOVED_TEMP || this.responseCode == HttpURLConnection.HTTP_MOVED_PERM || this.responseCode == HttpURLConnection.HTTP_SEE_OTHER));
                }

                InputStream inputStream = connection.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Lines are rejoined with \n and the final one is removed, so "a\r\nb\n" is
                // returned as "a\nb".
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    sb.append(line).append('\n');
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                inputStream.close();
                return new Response(this.responseCode, sb.toString());
            } catch (Exception e) {
                // Any failure, including the exception getInputStream throws for error statuses,
                // gives an empty body with the last status read, or 0 if none was read. Callers
                // treat an empty body as no data.
                return new Response(this.responseCode, "");
            }
        }

        /**
         * Carries the result from doInBackground to onPostExecute.
         */
        public final class Response {
            public String body;
            public int code;

            public Response(int code, String body) {
                this.code = code;
                this.body = body;
            }
        }
    }
}
