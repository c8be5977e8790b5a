/*
 * Callback contract whose single method receives a JSON string for custom handling.
 */
package com.peltarex.android.webservice;

public interface OnHandlerService {
	/**
	 * 该方法是传入的是自定义handler处理JSON
	 * @param json
	 */
	abstract void runHandler(String json);
}
