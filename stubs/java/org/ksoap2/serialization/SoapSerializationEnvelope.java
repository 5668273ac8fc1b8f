// Stand-in for the ksoap2 SOAP client library: writes the request element and reads the reply's.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import android.util.Base64;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * dotNet is never read in this stub, so it does not change the request as it does in ksoap2.
     */
    public boolean dotNet;
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first value of the reply's body element, or null when it has none. */
    public Object getResponse() {
        SoapObject in = (SoapObject) bodyIn;
        return in == null || in.getPropertyCount() == 0 ? null : in.getProperty(0);
    }

    public String write() {
        SoapObject out = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body><")
                .append(out.getName()).append(" xmlns=\"").append(escape(out.getNamespace())).append("\">");
        for (int i = 0; i < out.getPropertyCount(); i++) {
            Object value = out.getProperty(i);
            if (value instanceof byte[] && base64)
                value = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
            String name = out.names.get(i);
            if (value == null) sb.append('<').append(name).append("/>");
            else sb.append('<').append(name).append('>').append(escape(value.toString()))
                    .append("</").append(name).append('>');
        }
        return sb.append("</").append(out.getName()).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Takes the body's first element as bodyIn, one property per child element. */
    public void read(Element body) {
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            SoapObject in = new SoapObject(n.getNamespaceURI(), n.getLocalName());
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                if (c.getNodeType() == Node.ELEMENT_NODE) in.addProperty(c.getLocalName(), c.getTextContent());
            bodyIn = in;
            return;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
