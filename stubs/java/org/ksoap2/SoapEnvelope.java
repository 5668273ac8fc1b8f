// Stand-in for the ksoap2 SOAP client library (not served by any registry here): just the members
// that Utility/WebServiceSPH calls, speaking SOAP 1.1 over HttpURLConnection.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The request's body element, and the reply's once a call has come back. */
    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
