/*
 * Downloads a URL through the shared NetworkClient HTTP client and copies a stream to a local
 * file. fetchStream returns the response body stream or null, and saveStream reads and closes it,
 * so they are used in that order with one stream each.
 */
package com.pelsavio.virdroid.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

import com.pelsavio.virdroid.network.NetworkClient;

public class HttpDownloader {
    public static InputStream fetchStream(String url) {
        DefaultHttpClient httpClient = NetworkClient.httpClient;
        HttpGet request = new HttpGet(url);
        HttpResponse response = null;
        InputStream is = null;
        try {
            response = httpClient.execute(request);

            if (response != null) {
                StatusLine status = response.getStatusLine();
                // A missing status line is treated like 200; any other status leaves the stream
                // null.
                if (status == null
                        || HttpStatus.SC_OK == status.getStatusCode()) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        try {
                            is = entity.getContent();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null on an exception, a non-200 status or an absent body; the caller owns the returned
        // stream.
        return is;
    }
    
    public static boolean saveStream(InputStream is, String localPath) {
        FileOutputStream fos = null;
        boolean ret = true;
        try {
            byte buf[] = new byte[1024];
            int nread = 0;
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);

            fos = new FileOutputStream(localPath);
            // Each chunk of up to 1024 bytes is written and flushed at once, so a failure midway
            // leaves a partial file.
            while ((nread = is.read(buf)) != -1) {
                baf.append(buf, 0, nread);
                fos.write(baf.toByteArray());
                fos.flush();
                baf.clear();
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // True unless an I/O error occurred; the input stream is closed in every case.
        return ret;
    }
}
