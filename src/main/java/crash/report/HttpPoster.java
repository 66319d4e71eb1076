/*
 * Sends one HTTP POST with a UTF-8 form body and caller-supplied headers to the report endpoint
 * after HttpRequest maps its host, then reads the whole response. It returns a Pair of the status
 * code and the response text, or, when anything fails, of the code known so far (-1 before any
 * response) and the exception's message. Streams and the connection are closed on both paths.
 */
package crash.report;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.net.HttpRequest;

public final class HttpPoster {

    /**
     * A null hashMap throws at isEmpty, which the catch turns into a result of -1 and the
     * exception's message.
     */
    public static Pair<Integer, String> postData(String str, HashMap<String, String> hashMap) {
        int i = -1;
        HttpURLConnection httpURLConnection = null;
        InputStream inputStream = null;
        DataOutputStream dataOutputStream = null;
        String str2;
        try {
            // The report host is mapped to the server this app talks to, which HttpRequest's
            // certificate vouches for.
            httpURLConnection = (HttpURLConnection) new URL(HttpRequest.mapHost("https://h.trace.qq.com/kv")).openConnection();
            if (httpURLConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(HttpRequest.createSslSocketFactory());
            }
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (!hashMap.isEmpty()) {
                for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                    httpURLConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            // Connecting and reading each wait at most 5000 ms; a timeout before any status
            // arrives ends in the catch with -1.
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.connect();
            byte[] bytes = str.getBytes("UTF-8");
            dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            dataOutputStream.write(bytes);
            dataOutputStream.flush();
            // The stream is set to null after closing so the catch path does not close it again.
            dataOutputStream.close();
            dataOutputStream = null;
            i = httpURLConnection.getResponseCode();
            // For status 400 or higher the error stream is read; if it is null, the reader
            // constructor throws and the result is the code with the exception's message.
            if (i >= 400) {
                inputStream = httpURLConnection.getErrorStream();
            } else {
                inputStream = httpURLConnection.getInputStream();
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                stringBuilder.append(line);
                // Every line, the last included, ends with "\r\n", so a body of "ok" comes back as
                // "ok\r\n".
                stringBuilder.append("\r\n");
            }
            bufferedReader.close();
            str2 = stringBuilder.toString();
        } catch (Throwable e) {
            try {
                UrlUtils.logException(3, e);
                str2 = e.getMessage();
            } finally {
                closeQuietly(dataOutputStream);
                closeQuietly(inputStream);
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }
            return new Pair<>(i, str2);
        }
        closeQuietly(inputStream);
        httpURLConnection.disconnect();
        return new Pair<>(i, str2);
    }

    /**
     * Null is ignored, and close failures are logged at level 3 instead of rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            UrlUtils.logException(3, e);
        }
    }
}
