/*
 * Holds the app's fixed settings and the switches that change its behaviour: push type, app id,
 * server domain and context path, guest account values, keys under which settings are stored, and
 * feature flags. The final fields are compile-time constants; the non-final statics can be changed
 * at runtime and are read wherever the flag is checked. The helper methods build URLs. The API and
 * mobile-context URLs come from the fixed MOBILE_CONTEXT_SERVER_URL domain over http. The general
 * server URL comes from the value stored in SwingSingleton.
 */
package com.belvirio.swing_module.system.resource;

public class SwingVariable {
    /************************************** PUSH ERROR CHECK **************************************/
    // 이용 중인 Push 종류
    public static final String PT_TYPE = "M_pt_pushOnly";

    // FCM 푸시에 필요한 Sender id
    public static final String PROJECT_ID = "YOUR_FCM_SENDER_ID";


    /************************************** APP TEMPLATE INFORMATION CHECK **************************************/
    /**
     * App Progress Type
     */
    public static final String PRODUCT_TYPE			= "P";

    /**
     * Android Swing to Web Mapping을 위한 ID 값.
     */
    public static final String APP_ID				= "YOUR_APP_ID";

    /**
     * mobile 서버의 context path를 적어놓은 도메인.
     */
    public static final String MOBILE_CONTEXT_SERVER_URL	= "www.app-builder.example";
    public static final String MOBILE_CONTEXT_SERVER_CONTEXT_PATH	= "/mobile/mobile_context_path";

    // 처음 접속시 Log in 정보가 없을시 Guest 계정으로 싱클해서 사용한다.
    public static final String GUEST_ID				= "GUEST";
    public static final String GUEST_PW				= "password";
    public static final String GUEST_NICK			= "손님";
    /**
     * The keys from here to ADMIN_IMAGE_URL_PROPERTY are names under which values are stored and
     * read back, not the values themselves.
     */
    public static final String PUSH_PROPERTY		= "push";
    public static final String APP_URL_PROPERTY		= "app_url";
    public static final String APP_NAME_PROPERTY	= "app_name";

    public static final String APP_INSTALL_DATE_PROPERTY	= "app_install_date";
    public static final String ID_PROPERTY			= "user_id";
    public static final String ID_DB_ID_PROPERTY	= "user_db_id";		// Log in시 저장하는 User의 DB ID 값을 위한 Property ID
    public static final String ADMIN_IMAGE_URL_PROPERTY = "admin_image_url";

    // 이용 신청에서 값을 받아오는 변수.
    public static final String SERVER_URL_PROPERTY	= "server_url";		// Swing 서버를 가져와야 하는 Property ID 값.

    /**
     * Used only through getUserAgent, which appends "." and APP_ID.
     */
    public static final String USER_AGENT			= "/Belvirio.Swing.AND";
    public static final String TMP_PW				= "@wd";

    public static final String BODY_COLOR			= "#847b92";

    public static final String DEVICE_TOKEN = "";

    // user 정보관련..
    public static final String DEFAULT_IDTYPE = "I";

    /**
     * Not final, so code can switch which web view control is used while the app runs.
     */
    public static boolean IS_CKWEBVIEW = false;

    /************************************** APP CONFIG **************************************/
    /*
    	이 변수들은 앱 특성에 따른 커스텀 요청을 위한 변수입니다.
     */

    /**
     * GLOBAL APP 으로 API를 던질지 여부.
     * true시엔 MOBILE URL - MOBILE_CONTEXT_SERVER_URL 을 쿼리해서 이 정보를 바탕으로 api server에 던져준다.
     * false일 경우엔 고정값 ("제작사 swing 서버") 을 바라보게 만든다.
     */
    public static boolean IS_GLOBAL_APP				= true;

    /**
     * APP PROGRESS TYPE
     */
    public static boolean IS_PERMERNENT = true;

    /**
     * 웹뷰에서 로드할 URL
     */
    public static String WEBVIEW_LOAD_SRC = "https://www.shop-portal.example/";

    /**
     * check if app config to request ad data (View Swing)
     */
    public static boolean IS_AD_CONFIG = false;


    /**
     * A boxed Boolean, unlike the other flags, so it unboxes wherever it is used in a boolean
     * test.
     */
    public static final Boolean IS_USE_LOCATION_PERMISSION = false;


    /**
     * Tool Bar 사용 여부
     */
    public static boolean IS_TOOLBAR = false;

    public static int IS_SIGNED = 1;

    /**
     * 다항 권한 체크시 Single, Multiple 여부 확인
     */
    public static boolean IS_PERMISSION_DIALOG = true;

    /**
     * IS_BADGE : Badge 설정 정보
     * IS_WEBVIEW_ONLY : 웹뷰 형식만 사용하는 앱인지 여부
     */
    public static boolean IS_BADGE = true;
    public static boolean IS_WEBVIEW_ONLY = true;	// 웹뷰 형식만 사용하는 앱

    /************************************** REST Server URL SETTING **************************************/
    /*===========================================================================*/

    /**
     * Rest 서비스 기준 API Server Url
     */
    public static String getSwingAPIServerHttpUrl(String uri) {
        return "http://" + SwingVariable.MOBILE_CONTEXT_SERVER_URL + uri;
    }

    public static String getServerHttpUrl() {
        // Returns whatever SwingSingleton holds, which is null until setWebServerUrl has been
        // called.
        return SwingSingleton.getInstance().getWebServerUrl();
    }

    public static String getServerHttpUrl(String uri) {
        // Adds a "/" only when it is missing, so "common/check_hard_update" and
        // "/common/check_hard_update" both become base + "/common/check_hard_update". uri must be
        // non-empty, because charAt(0) throws on an empty string.
        if (uri.charAt(0) == '/') {
            return getServerHttpUrl() + uri;
        }
        return getServerHttpUrl() + "/" + uri;
    }

    public static String getMobileContextServerHttpUrl() {
        return "http://" + SwingVariable.MOBILE_CONTEXT_SERVER_URL + "/" + MOBILE_CONTEXT_SERVER_CONTEXT_PATH;
    }

    public static String getUserAgent(){
        // With the current constants this gives "/Belvirio.Swing.AND.YOUR_APP_ID".
        return USER_AGENT + "." + SwingVariable.APP_ID;
    }
}
