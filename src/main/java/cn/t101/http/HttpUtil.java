/*
 * Fetches a URL with a plain HTTP GET and returns the whole body, as text from getText or as raw
 * bytes from getBytes. Both read the body fully into memory, and return it only when the status is
 * 200. On any other status, or on an exception they catch, they return null and print the
 * exception instead of rethrowing it.
 */
package cn.t101.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtil {

    /**
     * Only a 10-second connect timeout is set here, no read timeout, and the body is decoded with
     * the platform default charset.
     */
    public static String getText(String url) {
        InputStream input = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.connect();
            if (conn.getResponseCode() == 200) {
                input = conn.getInputStream();
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int size;
                // read returns -1 only at end of stream, so a 2500-byte body is copied in chunks
                // of at most 1024 bytes until the whole body is in bytes.
                while ((size = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, size);
                }
                // decode once so that characters split across reads stay intact
                return new String(bytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // input stays null on a non-200 status or when opening failed, so only a stream that
            // was opened gets closed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on a non-200 status or after a caught exception.
        return null;
    }

    /**
     * sizeHint only sets the output buffer's starting capacity, which grows as needed; it must not
     * be negative, since ByteArrayOutputStream then throws outside the try.
     */
    public static byte[] getBytes(String url, int sizeHint) {
        byte[] result = null;
        BufferedInputStream input = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream(sizeHint);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode already sends the request and reads the status, so the connect()
            // that follows finds the connection open.
            if (connection != null && connection.getResponseCode() == 200) {
                connection.connect();
                input = new BufferedInputStream(connection.getInputStream());
                byte[] buffer = new byte[1024 * 4];
                int size;
                while ((size = input.read(buffer, 0, 1024)) != -1) {
                    output.write(buffer, 0, size);
                }
                result = output.toByteArray();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs on every path, including a non-200 status or a caught exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Non-null only when the status was 200 and the body was read to its end.
        return result;
    }
}
