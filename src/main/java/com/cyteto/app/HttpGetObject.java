/*
 * Performs one GET on the URL given to the constructor. connect() returns true only for HTTP 200
 * with a fully read body, which it keeps as UTF-8 text, and getString() returns that body
 * afterwards. A non-200 code or an IOException returns false and leaves the body as it was, null
 * for a new object. The connection is disconnected in finally whenever one was opened.
 */
package com.cyteto.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APIへのGET接続。connect()でレスポンスを受け取り、getString()で本文を返す。
 */
public class HttpGetObject {

    /** 接続・読み込みのタイムアウト（ミリ秒） */
    private static final int TIMEOUT = 15000;

    private URL url;
    private String body = null;

    public HttpGetObject(URL url) {
        this.url = url;
    }

    /**
     * GETを実行し、HTTP 200のときだけ本文を保持してtrueを返す。
     */
    public boolean connect() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A non-200 code returns before the stream is opened, so error bodies are never read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // The bytes are gathered whole and decoded once, so a multi-byte UTF-8 character
                // split across two 4096-byte reads stays intact.
                body = out.toString("UTF-8");
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * connect()で受け取った本文（UTF-8）。接続前や失敗時はnull。
     */
    public String getString() {
        return body;
    }
}
