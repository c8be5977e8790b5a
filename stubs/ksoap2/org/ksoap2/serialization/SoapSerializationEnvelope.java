/*
 * Stand-in for the ksoap2 library, which no registry here serves: only the members that
 * HandlerService calls. Written for this project; see README.md (stubs/).
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public SoapSerializationEnvelope(int version) {
		super(version);
	}
}
