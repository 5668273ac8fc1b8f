// Stand-in for the ksoap2 SOAP client library: once registered, byte[] values go out as base64 text.
package org.ksoap2.serialization;

public class MarshalBase64 {
    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
