/*
 * Left-pads a string with "@" to seven characters and returns its characters; longer strings stay
 * unchanged.
 */
package com.peltarex.android.util;

/**
 * 
 * 解析类
 * 
 */
public class Parser {

	/**将字符串解析为字符数组，并且空位填充@*/
	public static char[] stringParse(String s) {
		int addint = 7 - s.length();
		
		for (int i = 0; i < addint; i++) {
			s = "@" + s;
		}
		
		System.out.println("s=" + s);
		
		return s.toCharArray();
	}
}
