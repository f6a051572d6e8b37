/*
 * Base class for requests whose bodies are XmlBody objects. It turns a body into bytes for sending
 * and fills a body from a response stream, using the kXML pull parser and serializer. Subclasses
 * hold the target url and call serialize and parse around their own transport.
 */
package org.quaroro.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.quaroro.XmlBody;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class XmlRequest {

    protected String url;
    public boolean enabled;
    public String namespace;
    public String rootElement;
    
    // written before the serialized XML body
    private String prefix = "";

    public XmlRequest(String url) {
        this.url = url;
    }
    
    protected void parse(XmlBody request, InputStream stream) throws IOException, XmlPullParserException {
        XmlPullParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect the encoding from the XML declaration or the
        // stream itself.
        parser.setInput(stream, null);
        request.readFrom(parser);

    }

    protected byte[] serialize(XmlBody request) throws IOException {
        ByteArrayOutputStream writer = new ByteArrayOutputStream();
        // The prefix bytes come first and use the platform default charset; the field is private
        // and never reassigned in this class, so it adds no bytes here.
        writer.write(prefix.getBytes());
        XmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(writer, null);
        request.writeTo(serializer);
        // The flush moves the serializer's buffered output into the byte array before CR LF is
        // appended, so the terminator lands after the XML and not in the middle of it.
        serializer.flush();
        // terminate with CR LF
        writer.write(13);
        writer.write(10);
        writer.flush();
        return writer.toByteArray();
    }
}
