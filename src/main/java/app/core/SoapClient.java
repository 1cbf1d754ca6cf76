/*
 * Sends one SOAP 1.1 request with ksoap2 and returns the response as text. The namespace and
 * action prefix depend on whether the URL is the echallan service; parameters are added in order
 * as properties, the call has a 15-second timeout, and any failure returns "Error".
 */
package app.core;

import android.annotation.SuppressLint;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

@SuppressLint("DefaultLocale")
public class SoapClient extends Throwable {

	@SuppressWarnings("unused")
	private static AlertHelper holder = new AlertHelper();

		public static String callSoap(String methodName, String url, String[] paramName, String[] paramVal) {
			// Returned unchanged when any step below throws.
			String soapResult = "Error";
			String namespace, soapAction;
			if(url.contains("portal/services/echallan/webservice/bhopalplus/echallan.asmx")){
				soapAction="https://www.eportal.example/";
				namespace="https://www.eportal.example/";
			}
			else {
				soapAction = "http://tempuri.org/";
				namespace = "http://tempuri.org/";
			}
				try {
					SoapObject soapRequest = new SoapObject(namespace, methodName);
					soapAction = soapAction + methodName;
					if (paramName != null && paramName.length > 0) {
						for (int i = 0; i < paramName.length; i++) {
							// paramVal must be at least as long as paramName; a shorter array
							// throws inside the try and yields "Error".
							soapRequest.addProperty(paramName[i], paramVal[i]);

						}
					}
					System.out.println();
					SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					// dotNet makes ksoap2 serialize the request in the form ASMX services expect.
					soapEnvelope.dotNet = true;
					soapEnvelope.xsd = "http://www.w3.org/2001/XMLSchema";
					soapEnvelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
					MarshalBase64 marshaller = new MarshalBase64();
					// Registering MarshalBase64 lets byte[] values serialize as base64.
					marshaller.register(soapEnvelope);
					soapEnvelope.setOutputSoapObject(soapRequest);

					HttpTransportSE androidHttpTransport = new HttpTransportSE(url, 15000);
					androidHttpTransport.debug = true;
					System.out.println("androidHttpTransport::::" + androidHttpTransport.toString());
					System.out.println("try i ");
					androidHttpTransport.call(soapAction, soapEnvelope);
					// getResponse returns the first response value; a SOAP fault makes it throw,
					// which the catches turn into "Error".
					soapResult = soapEnvelope.getResponse().toString();


				} catch (MalformedURLException e) {

					e.printStackTrace();
				} catch (SocketTimeoutException e) {

					e.printStackTrace();
				} catch (Exception e) {


					e.printStackTrace();
				}
			return soapResult;
		}
	}
