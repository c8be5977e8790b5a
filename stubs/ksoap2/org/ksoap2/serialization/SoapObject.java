/*
 * Stand-in for the ksoap2 library, which no registry here serves: only the members that
 * HandlerService calls. Written for this project; see README.md (stubs/).
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** 一个 SOAP 元素：命名空间、名称及按顺序排列的子属性。 */
public class SoapObject {
	private final String namespace;
	private final String name;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}

	public Object getProperty(String name) {
		if (!properties.containsKey(name)) {
			throw new RuntimeException("illegal property: " + name);
		}
		return properties.get(name);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
