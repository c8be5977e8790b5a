/*
 * Maps a customer number to one of thirteen cities by its first two characters. returnCity checks
 * the prefix against each city's table in a fixed order. On a match, comparePrefix clears the
 * shared static flag, which stops all later checks; otherwise it returns a 南京市 default. A null or
 * empty number, or a prefix found in no table, therefore yields 南京市 (id 320100, code 32401).
 */
package com.peltarex.android.util;

import com.peltarex.android.bean.City;

/**
 * 根据用电用户号判断用户所在城市
 */
public class CityUtil {
    /**
     * Static, so every call shares it; returnCity sets it true at the start, and comparePrefix
     * sets it false on a match.
     */
    private static boolean flag = true;

    public static City returnCity(String consNo) {
        flag = true;
        City city = null;

        if (consNo == null || "".equals(consNo)) { // 如果传入的编号为空
            city = new City("320100", "南京市", "32401"); // 返回默认城市为南京
            return city;
        }

        // The number needs at least two characters; a one-character number makes substring throw
        // StringIndexOutOfBoundsException.
        String prefix = consNo.substring(0, 2); // 用电用户号前两位
        String[] njPrefix = new String[] { "01", "02", "03", "04", "05", "06", "07", "08", "09" }; // 南京
        String[] wxPrefix = new String[] { "11", "12", "13", "15", "16", "17" }; // 无锡
        String[] xzPrefix = new String[] { "88" }; // 徐州
        String[] czPrefix = new String[] { "31", "32", "33", "35", "36", "37" }; // 常州
        String[] szPrefix = new String[] { "61", "62", "63", "64", "65", "66", "67", "68", "69" }; // 苏州
        String[] ntPrefix = new String[] { "81", "82", "83", "84", "85", "86", "87", "89" }; // 南通
        String[] lygPrefix = new String[] { "41", "42", "43", "45", "46", "47", "48" }; // 连云港
        String[] haPrefix = new String[] { "21", "22", "23", "24", "25", "26", "28" }; // 淮安
        String[] ycPrefix = new String[] { "71", "72", "73", "74", "75", "77", "78", "79" }; // 盐城
        String[] yzPrefix = new String[] { "91", "93", "94", "95", "97", "98", "99" }; // 扬州
        String[] zjPrefix = new String[] { "10", "50", "60", "70", "80", "90" }; // 镇江
        String[] tzPrefix = new String[] { "51", "52", "53", "54", "55", "56", "57", "58" }; // 泰州
        String[] sqPrefix = new String[] { "19", "29", "39", "49", "59" }; // 宿迁

        // For example, a number starting "61" matches none of the 南京, 无锡, 徐州 or 常州 tables, so each
        // of those calls returns the default. The 苏州 call matches and clears flag, so no later
        // check runs and the result is id 320500.
        if (flag) {
            city = comparePrefix(prefix, njPrefix, new City("320100", "南京市", "32401"));
        }
        if (flag) {
            city = comparePrefix(prefix, wxPrefix, new City("320200", "无锡市", "32402"));
        }
        if (flag) {
            city = comparePrefix(prefix, xzPrefix, new City("320300", "徐州市", "32403"));
        }
        if (flag) {
            city = comparePrefix(prefix, czPrefix, new City("320400", "常州市", "32404"));
        }
        if (flag) {
            city = comparePrefix(prefix, szPrefix, new City("320500", "苏州市", "32405"));
        }
        if (flag) {
            city = comparePrefix(prefix, ntPrefix, new City("320600", "南通市", "32406"));
        }
        if (flag) {
            city = comparePrefix(prefix, lygPrefix, new City("320700", "连云港市", "32407"));
        }
        if (flag) {
            city = comparePrefix(prefix, haPrefix, new City("320800", "淮安市", "32408"));
        }
        if (flag) {
            city = comparePrefix(prefix, ycPrefix, new City("320900", "盐城市", "32409"));
        }
        if (flag) {
            city = comparePrefix(prefix, yzPrefix, new City("321000", "扬州市", "32410"));
        }
        if (flag) {
            city = comparePrefix(prefix, zjPrefix, new City("321100", "镇江市", "32411"));
        }
        if (flag) {
            city = comparePrefix(prefix, tzPrefix, new City("321200", "泰州市", "32412"));
        }
        if (flag) {
            city = comparePrefix(prefix, sqPrefix, new City("321300", "宿迁市", "32413"));
        }
        return city;
    }

    /**
     * Returns the given city on a match. When nothing matches it returns a fresh 南京市 object
     * instead, discarding the city argument.
     */
    private static City comparePrefix(String prefix, String[] area, City city) {
        for (String s : area) {
            if (s.equals(prefix)) {
                flag = false;
                return city;
            }
        }

        city = new City("320100", "南京市", "32401"); // 前缀不属于该城市时默认为南京市
        return city;
    }
}
