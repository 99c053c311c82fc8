/*
 * Holds the shared constants: result codes, timing values in milliseconds, SharedPreferences file
 * and key names, relative web API paths, local asset URLs and cookie names.
 */
package com.branolix.utils;

/***
 * 
 * 存放应用中所需要用到的常用常量
 * 
 * @Title: Constants.java
 *
 */
public class Constants {
	
     public static final String APP_CODE = "Android.GAIA";

     public static final String DEFAULT_ADRESS_VALUE = "1";

     public static final String WEB_LOGIN_PASSWORD_TYPE = "0";  // 登录密码
     public static final String WEB_PAY_PASSWORD_TYPE = "1";  // 支付密码
     
     /**
      * Success is 1 and failure is 0, so results must be compared with these names rather than
      * read as zero-means-ok codes.
      */
     public static final int ERR_OK = 1;   // 请求成功
     public static final int ERR_FAILED = 0; // 请求失败
     public static final int ERR_UNKNOWN = 9999;   // 未知错误
     public static final int ERR_TOKEN_INVALID = 2; //Token过期
     public static final int ERR_TOKEN_PASSWORD_INVALID = 6; //密码过期

     
     /**
      * Values are in milliseconds, so 2000 is two seconds.
      */
     public static final int SPLASH_DISPLAY_TIME = 2000; //启动画面暂停时间
     public static final int APP_TOAST_MESSAGE_DURATION_TIME = 2000; //Toast提示信息显示时间
     public static final int APP_EXIT_BACK_KEY_INTERVAL_TIME = 2000; //退出应用时双击之间的时间


     public static final String HTML_PORTAL_URL = "file:///android_asset/GaiaPortal/indexPortal.html";
     public static final String HTML_MESSAGE_URL = "file:///android_asset/GaiaPortal/indexIC.html";

     public static final String WELFARE_CACHE_FOLDER_NAME = "eywelfareCache";
     public static final String WELFARE_CACHE_WELCOME_FILE_NAME = "wallpaper.png";

    /**
     * Together with ERR_NETWORK_TIMEOUT (9997) and ERR_UNKNOWN (9999), these local codes sit far
     * above the small codes 0, 1, 2 and 6, so one int can carry either kind without a clash.
     */
    public static final int ERR_NETWORK_EXCEPTION = 9998;  // 网络错误
    public final static String UTF8_ENCODING = "UTF-8";

    public static final int ERR_NETWORK_TIMEOUT = 9997; //网络超时

    public static final String KEY_APP_CUSTOM_NAME = "Guru Gaia";


    /**
     * Name of the private SharedPreferences file. MessageReceiver opens it to store the push token
     * under KEY_SHARE_DEVICE_TOKEN.
     */
    public static final String SHARE_NAME_GAIA_SETTING = "_gaia_setting";

    public static final String KEY_SHARE_LANGUE = "langue";
    public static final String KEY_SHARE_SELECTED_LANGUE = "selected_langue";
    public static final String KEY_SHARE_AUTO_LOGIN = "auto_login";
    public static final String KEY_SHARE_USER_NAME = "user_name";
    public static final String KEY_SHARE_PASSWORD = "password";
    public static final String KEY_SHARE_IS_ENCRYPT = "is_encrypt";  // 是否加密
    public static final String KEY_SHARE_ENCRYPT_KEY = "encrypt_key"; // 加密key
    public static final String KEY_SHARE_SERVER_ADDRESS = "server_address";
    public static final String KEY_SHARE_ALLOW_AUTO_LOGIN = "allow_auto_login";
    public static final String KEY_SHARE_HOME_URL = "home_url";
    public static final String KEY_IS_NOW_LOGIN = "is_now_login";      //是否登录标志
    public static final String KEY_SHARE_DEVICE_TOKEN = "device_token";  // 推送服务器注册后的token
    public static final String KEY_SHARE_SITE_CODE = "BQC";  // 站点号
    public static final String KEY_SHARE_ACCEPTED_PRIVACY = "is_accepted_privacy";  // 已接受隐私政策

    public static final int REQUEST_MAX_RETRIES_COUNT = 3; //请求超时重试次数

    //云账号接口
    static final String DEV_CENTER = "https://openapi.baidu.com/";

    /**
     * These paths start with a slash and carry no host, so callers must join them to a server
     * base. WEBAPI_URL_MYAPP ends in "deviceType=" and needs the device type appended.
     */
    public static final String WEBAPI_URL_RESOURCE = "/api/logon/Resource";
    public static final String WEBAPI_URL_LOGIN = "/api/logon";
    public static final String WEBAPI_URL_CONFIG = "/api/logon/Config";
    public static final String WEBAPI_URL_PORTALALL = "/api/portal/All";
    public static final String WEBAPI_URL_MYAPP = "/api/mobile/MyApp?deviceType=";
    public static final String WEBAPI_URL_SSOGAIA = "/api/sso/gaia"; //单点接口

    /**
     * 50 * 1000 ms gives a 50-second limit for both connecting and reading.
     */
    public static final int CONN_DEFAULT_TIMEOUT = 50 * 1000; //连接超时
    public static final int SOCK_DEFAULT_TIMEOUT = 50 * 1000;  //设置接收数据的超时时间
    public static final String KEY_SHARE_UA = "UA";
    public static final String KEY_SHARE_COOKIE_CULTURE_CODE = "CookieCultureCode";
    public static final String KEY_SHARE_COOKIE_LOGINID = "CookieLoginId";
    public static final String KEY_SHARE_COOKIE_UPDATE_TIME = "CookieUpdateTime";
    public static final String KEY_SHARE_COOKIE_DEVICE_ID = "DeviceID";
    /**
     * These values are cookie names and differ from the KEY_SHARE_COOKIE_* preference keys above,
     * so the two sets are not interchangeable.
     */
    public static final String COOKIE_USERID = "BENQGURU.GAIA.USERID";
    public static final String COOKIE_CULTURE_CODE = "BENGGURU.GAIA.CULTURE_CODE";
    public static final String COOKIE_DEVICE_ID = "BENGGURU.GAIA.DEVICE_ID";
    /**
     * HTML_PORTAL_URL and HTML_MESSAGE_URL above already begin with this base.
     */
    public static final String BASE_HTML_URL = "file:///android_asset/";  // 加载HTML文档以“file:///android_asset”为基地址
}
