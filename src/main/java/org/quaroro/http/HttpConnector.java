/*
 * Wraps one HTTP connection behind calls named like HttpURLConnection's, so callers can drive a
 * request without depending on a concrete connection class.
 */
package org.quaroro.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;

/**
 * One HTTP exchange: set the method and headers, connect, write the body, read the answer.
 */
public interface HttpConnector {

    void connect() throws IOException;

    void setRequestMethod(String method) throws ProtocolException;

    void setRequestProperty(String key, String value);

    void disconnect();

    OutputStream openOutputStream() throws IOException;

    InputStream openInputStream() throws IOException;

    /**
     * Unlike the other stream getters, it declares no checked exception.
     */
    InputStream openErrorStream();
}
