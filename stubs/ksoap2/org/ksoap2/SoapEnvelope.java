/*
 * Stand-in for the ksoap2 library, which no registry here serves: only the members that
 * HandlerService calls. Written for this project; see README.md (stubs/).
 */
package org.ksoap2;

import org.kxml2.kdom.Element;

/** SOAP 1.1 信封：bodyOut 为请求体，bodyIn 为解析后的应答体。 */
public class SoapEnvelope {
	public static final int VER10 = 100;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;
	public Element[] headerOut;
	public String encodingStyle;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
