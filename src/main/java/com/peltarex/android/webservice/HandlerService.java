/*
 * Sends one SOAP 1.0 request and keeps the JSON text that comes back. The constructor stores the
 * endpoint, method, namespace and parameter settings, then calls getSoap at once, so the network
 * round trip blocks the constructing thread. getSoap puts a Base64 token in the SOAP header and
 * reads the response property "out" into json. getJson only returns that stored value, which stays
 * null when the call throws one of the caught exceptions.
 */
package com.peltarex.android.webservice;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParserException;

public class HandlerService {
	private String queryProperty;
	private String queryMethod;
	private String nameSpace;
	private String JsonUrl;
	private String JsonParames;
	private SoapObject soapObject;
	private boolean isProperty;
	private String json;

	/**
	 * 向Server端请求JSON字符串。
	 * 
	 * @param JsonUrlPara
	 *            server端soap地址
	 * @param JsonParamesPara
	 *            服务所需要的参数
	 * @param queryMethodPara
	 *            soap服务的方法
	 * @param nameSpacePara
	 *            soap的命名空间（暂定）
	 * @param queryPropertyPara
	 *            soap服务接收参数的注解名称
	 * @param isPropertyPara
	 *            服务是否需要参数
	 */
	public HandlerService(String JsonUrlPara, String JsonParamesPara,
			String queryMethodPara, String nameSpacePara,
			String queryPropertyPara, boolean isPropertyPara) {

		JsonUrl = JsonUrlPara;
		JsonParames = JsonParamesPara;
		queryMethod = queryMethodPara;
		nameSpace = nameSpacePara;
		queryProperty = queryPropertyPara;
		isProperty = isPropertyPara;

		// The request runs here, before the constructor returns, so getJson needs no further call
		// and just reads what getSoap stored.
		getSoap();
	}

	/**
	 * 解析SOAP协议
	 */
	private void getSoap() {
		SoapObject rpc = new SoapObject(nameSpace, queryMethod);
		// All service parameters travel as one JSON string in this single property; when
		// isProperty is false the method element is sent with no children.
		if (isProperty) {
			rpc.addProperty(queryProperty, JsonParames);// 所有的参数都放在这一个属性Json中。
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER10);
		envelope.bodyOut = rpc;

		String str = "AUTH_TOKEN_PLACEHOLDER";
		// The token text goes into the header Base64-encoded, through the same helper exposed
		// below.
		str = getBASE64(str);

		// 传递token
		Element token = new Element();
		token.setName("token");
		token.addChild(Element.TEXT, str);
		Element authenticationToken = new Element();
		authenticationToken.setName("authenticationToken");
		authenticationToken.addChild(Element.ELEMENT, token);

		// The header holds one authenticationToken element that wraps a token element carrying the
		// encoded text.
		envelope.headerOut = new Element[] { authenticationToken };

		envelope.setOutputSoapObject(rpc);

		envelope.encodingStyle = "UTF-8";// 设置 utf-8

		HttpTransportSE ht = new HttpTransportSE(JsonUrl);

		try {
			// A null SOAPAction is passed, so only the endpoint URL given to HttpTransportSE
			// selects the service.
			ht.call(null, envelope);
			soapObject = (SoapObject) envelope.bodyIn;
			// Each of the three catches only logs the exception, so a failure before this
			// assignment leaves json null for callers to detect.
			json = soapObject.getProperty("out").toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {// SOAP Fault 或缺少 out 属性
			e.printStackTrace();
		}
	}

	/**
	 * 获取json数据
	 * 
	 * @return
	 */
	public String getJson() {
		return this.json;
	}

	/**
	 * 该方法将字符串转换为base64编码
	 * 
	 * @param str
	 * @return base64编码
	 */
	public static String getBASE64(String str) {
		// Null input returns null; getBytes uses the platform default charset before encoding.
		return str == null ? null : Base64.encode(str.getBytes());
	}
}
