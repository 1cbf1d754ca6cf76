// Stand-in for kSOAP2's org.ksoap2.transport.HttpTransportSE (ksoap2-android is not served by Maven
// Central): posts the envelope as a SOAP 1.1 request over HttpURLConnection and hands the answer
// back to the envelope. When the system property services.url is set (for example
// http://127.0.0.1:8099), every request goes to its scheme, host and port with the request URL's
// own path; unset, the URL is used as it is.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

    private final String url;
    private final int timeout;
    /**
     * Has no effect here; kSOAP2 fills requestDump and responseDump when it is set.
     */
    public boolean debug;

    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        URL target = new URL(url);
        String servicesUrl = System.getProperty("services.url");
        if (servicesUrl != null && !servicesUrl.isEmpty()) {
            URL base = new URL(servicesUrl);
            target = new URL(base.getProtocol(), base.getHost(), base.getPort(), target.getFile());
        }
        byte[] body = envelope.write().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                InputStream error = connection.getErrorStream();
                if (error != null) {
                    // A .NET service answers a SOAP Fault with status 500; parse throws its message.
                    try (InputStream in = error) {
                        envelope.parse(in);
                    } catch (IOException e) {
                        throw new IOException("HTTP " + status + ": " + e.getMessage(), e);
                    }
                }
                throw new IOException("HTTP " + status + " from " + target);
            }
            try (InputStream in = connection.getInputStream()) {
                envelope.parse(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
