// Stand-in for kSOAP2's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android is not
// served by Maven Central): writes the SOAP 1.1 request for the output SoapObject and reads the
// method's result from the answer that HttpTransportSE receives.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** With dotNet the parameters are written in the method's namespace, as .NET services expect. */
    public boolean dotNet;
    public String xsd = "http://www.w3.org/2001/XMLSchema";
    public String enc = "http://schemas.xmlsoap.org/soap/encoding/";

    private SoapObject bodyOut;
    private Object response;

    /** version VER11 is SOAP 1.1, the only version the callers use and this stand-in writes. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    /** The method's result: its text, or "anyType{}" when the result is empty or missing. */
    public Object getResponse() {
        return response;
    }

    /** The SOAP 1.1 request body for the output SoapObject. */
    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV)
                .append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"")
                .append(escape(xsd)).append("\" xmlns:enc=\"").append(escape(enc)).append("\"><soap:Body>");
        if (dotNet) {
            xml.append('<').append(bodyOut.name).append(" xmlns=\"").append(escape(bodyOut.namespace)).append("\">");
        } else {
            xml.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
        }
        for (Map.Entry<String, Object> property : bodyOut.properties.entrySet()) {
            // Properties carry no xsi:type attribute here; kSOAP2 writes one unless implicitTypes
            // is set.
            xml.append('<').append(property.getKey()).append('>');
            if (property.getValue() != null) {
                xml.append(escape(property.getValue().toString()));
            }
            xml.append("</").append(property.getKey()).append('>');
        }
        xml.append(dotNet ? "</" : "</n0:").append(bodyOut.name).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    /** Reads the answer; a SOAP Fault, or an answer without the method's response, throws. */
    public void parse(InputStream in) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP answer: " + e.getMessage(), e);
        }
        NodeList faults = document.getElementsByTagNameNS(ENV, "Fault");
        // A fault throws from parse here, and so from HttpTransportSE.call; kSOAP2 keeps the fault
        // as the body and throws a SoapFault from getResponse.
        if (faults.getLength() > 0) {
            NodeList faultString = ((Element) faults.item(0)).getElementsByTagNameNS("*", "faultstring");
            throw new IOException("SOAP Fault: " + (faultString.getLength() > 0
                    ? faultString.item(0).getTextContent() : faults.item(0).getTextContent()));
        }
        NodeList answers = document.getElementsByTagNameNS("*", bodyOut.name + "Response");
        if (answers.getLength() == 0) {
            throw new IOException("No " + bodyOut.name + "Response in the SOAP answer");
        }
        NodeList results = ((Element) answers.item(0)).getElementsByTagNameNS("*", bodyOut.name + "Result");
        String text = results.getLength() > 0 ? results.item(0).getTextContent() : "";
        response = text.isEmpty() ? "anyType{}" : text;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
