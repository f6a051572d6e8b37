package org.pull.impl;

import org.kxml2.io.KXmlParser;

/**
 * The XmlPullParser the requests use: kXML2's, as the Android platform ships it.
 */
public class PullParser extends KXmlParser {
}
