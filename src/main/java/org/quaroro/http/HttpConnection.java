/*
 * Adapts one java.net HttpURLConnection to the HttpConnector interface and passes each call
 * straight through to it. The constructor only creates the connection object. Callers then set the
 * method and headers, connect or open a stream, and release the connection with disconnect.
 */
package org.quaroro.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class HttpConnection implements HttpConnector {
    private HttpURLConnection connection;

    public HttpConnection(String url) throws IOException {
        // openConnection creates the connection object without contacting the server, and the cast
        // expects an http or https URL.
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        // Output is enabled so that openOutputStream can send a request body, which means the
        // request method must be set before any stream is opened.
        connection.setDoOutput(true);
        connection.setDoInput(true);
    }

    @Override
    public void connect() throws IOException{
        connection.connect();
    }
    
    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public InputStream openErrorStream() {
        // getErrorStream returns null when the server answered without an error status or nothing
        // has been sent yet, so callers must check for null before reading.
        return connection.getErrorStream();
    }
}
