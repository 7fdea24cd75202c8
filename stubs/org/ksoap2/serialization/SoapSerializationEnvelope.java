// Stand-in for ksoap2 (not served by the registries here): only what cn.dalbenor.lib.network
// calls, written for this project.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a SoapObject as a SOAP 1.2 request and reads the answer's body back: a fault, or a
 * response element whose first child is the result.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Parameters take the method's namespace, as .NET services expect.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The result: the response's first property, or null when the response is empty.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    public String toXml() {
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV12).append("\"><soap:Body>");
        sb.append('<').append(body.name).append(" xmlns=\"").append(escape(body.namespace)).append("\">");
        for (int i = 0; i < body.getPropertyCount(); i++) {
            String name = body.propertyNames.get(i);
            String ns = dotNet ? "" : " xmlns=\"\"";
            sb.append('<').append(name).append(ns).append('>');
            sb.append(escape(String.valueOf(body.getProperty(i)))).append("</").append(name).append('>');
        }
        sb.append("</").append(body.name).append("></soap:Body></soap:Envelope>");
        return sb.toString();
    }

    public void parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
                bodyIn = null;
                if (parser.nextTag() == XmlPullParser.START_TAG) {
                    bodyIn = "Fault".equals(parser.getName()) ? readFault(parser) : readElement(parser, true);
                }
                return;
            }
        }
        throw new XmlPullParserException("no SOAP body in the answer");
    }

    private static SoapFault readFault(XmlPullParser parser) throws XmlPullParserException, IOException {
        String code = null;
        String reason = null;
        String tag = null;
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
                // SOAP 1.2 names them Code/Value and Reason/Text, SOAP 1.1 faultcode and faultstring.
                if (code == null && ("Value".equals(tag) || "faultcode".equals(tag))) {
                    code = parser.getText().trim();
                } else if (reason == null && ("Text".equals(tag) || "faultstring".equals(tag))) {
                    reason = parser.getText().trim();
                }
            }
        }
        return new SoapFault(code, reason);
    }

    /**
     * Reads the element the parser is on. An element with child elements, or the response itself,
     * becomes a SoapObject; one holding only text a SoapPrimitive.
     */
    private static Object readElement(XmlPullParser parser, boolean asObject) throws XmlPullParserException, IOException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject object = new SoapObject(namespace, name);
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                object.addProperty(parser.getName(), readElement(parser, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return asObject || object.getPropertyCount() > 0 ? object : new SoapPrimitive(namespace, name, text.toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
