/*
 * Lets a message type pass both ways through XML: readFrom consumes its content from a pull
 * parser, and writeTo emits that structure to a serializer.
 */
package org.quaroro;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * An XML message body that reads itself from a pull parser and writes itself to a serializer.
 */
public interface XmlBody {

    void readFrom(XmlPullParser parser) throws IOException, XmlPullParserException;

    void writeTo(XmlSerializer serializer) throws IOException;
}
