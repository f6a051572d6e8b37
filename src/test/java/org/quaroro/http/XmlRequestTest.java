/*
 * Checks XmlRequest's parse and serialize with a minimal body type, Note, whose one attribute
 * makes the round trip. Note checks its root tag with its namespace when reading, and writes the
 * tag without a namespace.
 */
package org.quaroro.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.quaroro.XmlBody;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlRequestTest {

    static class Note implements XmlBody {
        String to;

        @Override
        public void readFrom(XmlPullParser parser) throws IOException, XmlPullParserException {
            // nextTag skips to the first start tag. require then throws unless that tag is note in
            // urn:n, which is how a wrong root fails.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "urn:n", "note");
            to = parser.getAttributeValue(null, "to");
        }

        @Override
        public void writeTo(XmlSerializer serializer) throws IOException {
            serializer.startTag(null, "note").attribute(null, "to", to).endTag(null, "note");
        }
    }

    static class NoteRequest extends XmlRequest {
        NoteRequest() {
            super("http://localhost/");
        }
    }

    @Test
    public void bodyIsParsedWithNamespacesAndSerializedWithCrLf() throws Exception {
        Note note = new Note();
        NoteRequest request = new NoteRequest();
        // The &amp; entity is decoded on reading and written back on serializing.
        request.parse(note, new ByteArrayInputStream("<n:note xmlns:n=\"urn:n\" to=\"Ann &amp; Bo\"/>".getBytes("UTF-8")));
        assertEquals("Ann & Bo", note.to);
        assertEquals("<note to=\"Ann &amp; Bo\" />\r\n", new String(request.serialize(note), "UTF-8"));
    }

    @Test(expected = XmlPullParserException.class)
    public void malformedBodyIsRejected() throws Exception {
        // The root <other/> fails require, so parse throws.
        new NoteRequest().parse(new Note(), new ByteArrayInputStream("<other/>".getBytes("UTF-8")));
    }
}
