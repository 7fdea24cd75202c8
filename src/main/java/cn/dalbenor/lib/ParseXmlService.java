/*
 * Maps each element name in an XML stream to its trimmed text, tracking the open tag's name across
 * pull-parser events.
 */
package cn.dalbenor.lib;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the version XML: each element that holds text, by name, to its text.
 */
public class ParseXmlService {
    public HashMap<String, String> parseXml(InputStream inStream) throws XmlPullParserException, IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        String name = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (event == XmlPullParser.TEXT && name != null && !parser.isWhitespace()) {
                // Text is kept only inside an open tag and when it is not all white space, and a
                // repeated name keeps its last text; a closing tag clears the name, so in
                // <a><b>1</b>2</a> only b maps to 1.
                map.put(name, parser.getText().trim());
            } else if (event == XmlPullParser.END_TAG) {
                name = null;
            }
        }
        return map;
    }
}
