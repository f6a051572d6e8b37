package org.pull.impl;

import org.kxml2.io.KXmlSerializer;

/**
 * The XmlSerializer the requests use: kXML2's, as the Android platform ships it.
 */
public class PullSerializer extends KXmlSerializer {
}
