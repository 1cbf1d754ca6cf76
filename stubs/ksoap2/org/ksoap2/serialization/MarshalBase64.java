// Stand-in for kSOAP2's org.ksoap2.serialization.MarshalBase64 (ksoap2-android is not served by
// Maven Central). The callers send only text properties, so registering adds nothing to the envelope.
package org.ksoap2.serialization;

public class MarshalBase64 {

    /**
     * The body is empty here, unlike kSOAP2, which maps byte arrays to base64Binary on the
     * envelope.
     */
    public void register(SoapSerializationEnvelope envelope) {
    }
}
