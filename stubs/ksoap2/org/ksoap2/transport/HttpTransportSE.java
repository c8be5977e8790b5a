/*
 * Stand-in for the ksoap2 library, which no registry here serves: only the members that
 * HandlerService calls. Written for this project; see README.md (stubs/).
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** 以 HTTP POST 发送 SOAP 1.1 请求，并把应答体解析为 SoapObject。 */
public class HttpTransportSE {
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = write(envelope);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		conn.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
		OutputStream os = conn.getOutputStream();
		os.write(request);
		os.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		InputStream is = conn.getInputStream();
		try {
			envelope.bodyIn = read(is);
		} finally {
			is.close();
			conn.disconnect();
		}
	}

	private byte[] write(SoapEnvelope envelope) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		KXmlSerializer xs = new KXmlSerializer();
		xs.setOutput(bos, "UTF-8");
		xs.startDocument("UTF-8", null);
		xs.setPrefix("soap", SoapEnvelope.ENV);
		xs.startTag(SoapEnvelope.ENV, "Envelope");
		xs.startTag(SoapEnvelope.ENV, "Header");
		if (envelope.headerOut != null) {
			for (int i = 0; i < envelope.headerOut.length; i++) {
				envelope.headerOut[i].write(xs);
			}
		}
		xs.endTag(SoapEnvelope.ENV, "Header");
		xs.startTag(SoapEnvelope.ENV, "Body");
		SoapObject body = (SoapObject) envelope.bodyOut;
		xs.setPrefix("n0", body.getNamespace());
		xs.startTag(body.getNamespace(), body.getName());
		for (Map.Entry<String, Object> p : body.getProperties().entrySet()) {
			xs.startTag(body.getNamespace(), p.getKey());
			if (p.getValue() != null) {
				xs.text(p.getValue().toString());
			}
			xs.endTag(body.getNamespace(), p.getKey());
		}
		xs.endTag(body.getNamespace(), body.getName());
		xs.endTag(SoapEnvelope.ENV, "Body");
		xs.endTag(SoapEnvelope.ENV, "Envelope");
		xs.endDocument();
		return bos.toByteArray();
	}

	/** 取 Body 下的第一个元素，其子元素的文本作为属性。 */
	private SoapObject read(InputStream is) throws IOException, XmlPullParserException {
		KXmlParser xp = new KXmlParser();
		xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		xp.setInput(is, null);
		while (!(xp.next() == XmlPullParser.START_TAG && "Body".equals(xp.getName()))) {
			if (xp.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("no SOAP Body");
			}
		}
		xp.nextTag();
		SoapObject result = new SoapObject(xp.getNamespace(), xp.getName());
		while (xp.nextTag() == XmlPullParser.START_TAG) {
			String name = xp.getName();
			result.addProperty(name, xp.nextText());
		}
		return result;
	}
}
