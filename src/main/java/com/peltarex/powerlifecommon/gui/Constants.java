/*
 * Holds app-wide values: service and download addresses, integer codes for messages and activity
 * flags, string codes returned by the server, and a few mutable static flags shared across
 * screens. The nested classes group string codes by context, and the same digit means different
 * things in different classes. For example, "2" is an email login in LoginType, a missing user in
 * LoginResultType, and an input-parameter error in ModifyPasswordResultType. A code must therefore
 * be compared against the class for the call that produced it.
 */
package com.peltarex.powerlifecommon.gui;

import android.os.Environment;

/**
 * 常量类
 * 
 */
public class Constants {

    /**
     * Base address of the inside service; the complaint screen calls a separate outside service
     * address that it writes out itself.
     */
    public static final String URL_PREFIX = "https://service.example/MobileService/services/insideWS";

    public static final String DOWNLOAD_URL = "https://service.example/MobileService/download/";

    /**
     * The three activity flags are 1000, 1001 and 1002; NOFLAG is -1, so it never equals any of
     * them.
     */
    public static final int BACK_ACTIVITY_FLAG = 1000;

    public static final int BACK_ACTIVITY_TWO_FLAG = 1001;

    public static final int NOFLAG = -1;

    public static final int DESTORY_CURRENT_ACTIVITY_FLAG = 1002;

    /**
     * This is a string, so it must be compared with equals against the server's text, not as a
     * number.
     */
    public static final String LOGIN_SUCCESS = "1";

    /**
     * Message codes 100 to 103 are all distinct, so one handler can switch on them together with
     * 300 and 301.
     */
    public static final int REQUEST_DATA = 100;

    public static final int NO_HTTP_ALIVE = 101;

    public static final int NO_OPEN_NETWORK = 102;

    public static final int REFRESH_VIEW = 103;

    public static final int FUEL_BURDEN_ID = 50001;

    public static final String KEY = "YOUR_KEY_HERE";

    public static final String PHONE_NUMBER = "13800000000";

    /**
     * Success and failure codes for a returned JSON object, kept apart from the 100–103 range.
     */
    public static final int RETURN_JSONOBJECT_SUCCESS = 300;
    public static final int RETURN_JSONOBJECT_FAILED = 301;

    /**
     * Unlike the constants above, these are non-final and process-wide: a value set by one screen
     * stays until it is reassigned or the process ends.
     */
    public static int whereFromFlag = 1;
    public static boolean isHomeCanHorizonalLeftScroll = true;
    public static boolean isHomeCanHorizonalRightScroll = true;

    /**
     * Starts false and is changed only by assignment elsewhere; nothing here resets it.
     */
    public static boolean isWebViewScrollAtY = false;

    /**手机上存储目录*/
    public static String PATH = Environment.getExternalStorageDirectory()+"/powerhall";
   
    /** 是否使用服务 */
    public static boolean isWebService = true;

    /* 下面是分类用常量 **************************************************************/
    public static class ServerResultType {
        /** 服务器查询结果失败 */
        public static final String FAIL = "0";
        /** 服务器查询结果成功 */
        public static final String SUCCESS = "1";
    }

    /* 修改密码中的类型 **************************************************************/
    public static class ModifyPasswordResultType {
        /** 输入参数错误 */
        public static final String INPUT_PARAM_ERROR = "2";
        /** 旧密码输入错误 */
        public static final String OLD_PASSWORD_ERROR = "3";
    }

    /* 登录类型 **************************************************************/
    public static class LoginType {
        /** 普通登录 */
        public static final String LOGIN_COMMON = "0";
        /** 手机号登录 */
        public static final String LOGIN_MOBILE = "1";
        /** 邮箱号登录 */
        public static final String LOGIN_EMAIL = "2";
    }

    /* 登录结果类型 **************************************************************/
    public static class LoginResultType {
        /** 不存在该用户 */
        public static final String LOGIN_FAIL_USER_NO_EXIST = "2";
        /** 密码验证错误 */
        public static final String LOGIN_PASSWORD_FAIL = "3";
        /** 账户已经被锁定 */
        public static final String LOGIN_FAIL_ACCOUNT_LOCKED = "4";
        /** 账户被禁止使用 */
        public static final String LOGIN_FAIL_ACCOUNT_FORBID = "5";
        /** 输入错误密码超过5次*/
        public static final String LOGIN_PASSWORD_FAIL_INPUT_FIVE_ERROR = "6";
        /** 账户未激活 */
        public static final String LOGIN_FAIL_NO_ACTIVE = "7";
    }

    /* 下面是checkbox常量 **************************************************************/
    public static class CheckBoxSelect {
        /** 选中 */
        public static final String CHECKED = "1";
        /** 未选中 */
        public static final String UNCHECKED = "0";
    }

}
