// Stand-in for kSOAP2's org.ksoap2.SoapEnvelope (ksoap2-android is not served by Maven Central):
// the SOAP version constant the callers pass to SoapSerializationEnvelope.
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;
}
