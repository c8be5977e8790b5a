/*
 * Stand-in for the kobjects Base64 class that ships with ksoap2, which no registry here serves:
 * only encode(byte[]), handed on to the platform's android.util.Base64. See README.md (stubs/).
 */
package org.kobjects.base64;

public class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
