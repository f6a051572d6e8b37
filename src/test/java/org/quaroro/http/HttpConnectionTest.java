/*
 * Tests HttpConnection with MockWebServer, which answers from a queue of canned responses and
 * records each request it receives. NoteRequest shows the call order a client follows: set the
 * method and headers, connect, write the body, then read the answer and disconnect. One test
 * checks what goes out and what is parsed back. The other checks that an error status makes
 * openInputStream throw while openErrorStream still yields the body. The server is shut down after
 * each test.
 */
package org.quaroro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

/** HttpConnection against a local server, used as the README shows. */
public class HttpConnectionTest {
    private final MockWebServer server = new MockWebServer();

    /** The README's example. */
    static class NoteRequest extends XmlRequest {
        NoteRequest(String url) {
            super(url);
        }

        XmlRequestTest.Note send(XmlRequestTest.Note note) throws IOException, XmlPullParserException {
            // url is the address given to the constructor, which XmlRequest keeps.
            HttpConnector http = new HttpConnection(url);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // Headers are set before connect, and the body is written on the same connection
            // afterwards.
            http.connect();
            // Closing the output stream ends the request body before the answer is read.
            try (OutputStream out = http.openOutputStream()) {
                out.write(serialize(note));
            }
            XmlRequestTest.Note answer = new XmlRequestTest.Note();
            try (InputStream in = http.openInputStream()) {
                parse(answer, in);
            } finally {
                http.disconnect();
            }
            return answer;
        }
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    @Test
    public void sendsTheBodyAndReadsTheAnswer() throws Exception {
        // The enqueued body is the answer the next request receives.
        server.enqueue(new MockResponse().setBody("<n:note xmlns:n=\"urn:n\" to=\"Bo\"/>"));
        XmlRequestTest.Note note = new XmlRequestTest.Note();
        note.to = "Ann";
        assertEquals("Bo", new NoteRequest(server.url("/notes").toString()).send(note).to);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /notes HTTP/1.1", request.getRequestLine());
        assertEquals("text/xml; charset=utf-8", request.getHeader("Content-Type"));
        // The serializer writes no namespace and ends with CRLF, so the exact text is compared.
        assertEquals("<note to=\"Ann\" />\r\n", request.getBody().readUtf8());
    }

    @Test
    public void anErrorAnswerIsReadFromTheErrorStream() throws Exception {
        // A 404 with a body, so the error text has to be read from the error stream.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such note"));
        HttpConnection http = new HttpConnection(server.url("/notes/9").toString());
        http.setRequestMethod("GET");
        try {
            http.openInputStream();
            fail();
        } catch (IOException expected) {
            // The \A delimiter makes next() return the whole stream as one token.
            assertEquals("no such note", new Scanner(http.openErrorStream(), "UTF-8").useDelimiter("\\A").next());
        }
    }
}
