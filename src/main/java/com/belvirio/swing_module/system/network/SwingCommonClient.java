/*
 * Drives app start-up and sign-in against the app server through static calls that each post form
 * parameters and react to a JSON reply. getServerContextPath resolves the server base URL;
 * getShopBuildDataOperation loads init data and either signs the remembered user in again through
 * loginToUser or falls back to a guest and opens the main screen itself. makeUserToLogin registers
 * an id and chains into loginToUser. State is shared through SwingSingleton and the
 * SharedPreferences file named after the package, where keys server_url, app_name, app_url,
 * user_id and user_db_id are written.
 */
package com.belvirio.swing_module.system.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.activity.main.SwingMainActivity;
import com.belvirio.swing_module.activity.splash.SplashActivity;
import com.belvirio.swing_module.plugin.module.SwingLoginPluginModule;
import com.belvirio.swing_module.system.control.dialog.SwingProgressDialog;
import com.belvirio.swing_module.system.httpclient.SwingAsyncHttpClient;
import com.belvirio.swing_module.system.model.UserInfoModel;
import com.belvirio.swing_module.system.resource.AppData;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.belvirio.swing_module.system.utils.SwingAndroidUtils;
import com.belvirio.swing_module.system.utils.SwingUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwingCommonClient {

    /**
     * Shared by every method; each one replaces it with a new SwingAsyncHttpClient bound to its
     * own context before sending. Reassigning the field does not touch requests already sent on an
     * earlier client, and their handlers still run.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Asks the context server which base URL to use for the given version. Only when use_valid is
     * exactly "1" is the URL stored under server_url, pushed into SwingSingleton and the caller's
     * onSuccess invoked. Any other value, including a missing field that String.valueOf turns into
     * the text "null", shows the expiry message in a finishing dialog, and the caller's handler is
     * never called.
     */
    public static void getServerContextPath(String version_value, final Activity activity, final CommonClientResponseHandler commonClientResponseHandler) {
        SwingCommonClient.client = new SwingAsyncHttpClient(activity);
        RequestParams reqParams = new RequestParams();
        reqParams.add("version_value", version_value);
        reqParams.add("app_id", "YOUR_APP_ID");
        SwingCommonClient.client.get(SwingVariable.getMobileContextServerHttpUrl(), reqParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Map result_map = SwingUtils.jsonObjectToMap(response);
                    // String.valueOf means a missing context_path would be stored as the text
                    // "null" rather than as null.
                    String url = String.valueOf(result_map.get("context_path"));
                    String use_valid = String.valueOf(result_map.get("use_valid"));
                    if ("1".equals(use_valid)) {
                        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("server_url", url);
                        // commit writes synchronously, so the URL is persisted before onSuccess
                        // lets the caller continue.
                        editor.commit();
                        SwingSingleton.getInstance().setWebServerUrl(url);
                        commonClientResponseHandler.onSuccess();
                    } else {
                        String message = activity.getResources().getString(R.string.expire_use_period);
                        SwingAndroidUtils.showFinishSwingDialog(message, activity);
                        return;
                    }
                } catch (JSONException e) {
                    // A JSONException from the conversion skips both branches, so neither the
                    // caller's handler nor a dialog is triggered.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On a network or HTTP failure the finishing dialog is shown first, then the
                // caller's onFailure receives the throwable's message.
                SwingAndroidUtils.showFinishSwingDialog(activity.getResources().getString(R.string.disconnect_server),activity);
                commonClientResponseHandler.onFailure(throwable.getMessage());
            }
        });
    }

    /**
     * Loads init data from /common/app-init-data. The menu_type_code sent is M_pt_webview when
     * IS_WEBVIEW_ONLY is set and M_pt_pushOnly otherwise.
     */
    public static void getShopBuildDataOperation(final Activity activity) {
        SwingCommonClient.client = new SwingAsyncHttpClient(activity);
        RequestParams reqParams = new RequestParams();
        reqParams.add("app_id", "YOUR_APP_ID");
        reqParams.add("appId", "YOUR_APP_ID");
        if(SwingVariable.IS_WEBVIEW_ONLY){
        	reqParams.add("menu_type_code", "M_pt_webview");
        }else{
        	reqParams.add("menu_type_code", "M_pt_pushOnly");
        }
        
        
        String reqUrl = SwingVariable.getServerHttpUrl("/common/app-init-data");
        SwingCommonClient.client.post(reqUrl, reqParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // An absent or empty body is handled like a lost connection: a finishing dialog is
                // shown and nothing is stored or navigated.
                if (response == null || response.length() == 0) {
                    SwingAndroidUtils.showFinishSwingDialog(activity.getResources().getString(R.string.disconnect_server),activity);
                    return;
                }
                try {
                    Map resultMap = SwingUtils.jsonObjectToMap(response);
                    // list_menu is cast to JSONArray, so the reply must carry it as a JSON array.
                    JSONArray menus = (JSONArray) resultMap.get("list_menu");

                    SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    int menuCount = menus.length();
                    // Every menu whose menuFlag is MAIN_HOME overwrites app_name, app_url and the
                    // singleton AppData, so the last match wins. For example, with menus [A as
                    // MAIN_HOME, B, C as MAIN_HOME], C's name and link remain; with no match the
                    // earlier values stay.
                    for (int i = 0; i < menuCount; i++) {
                        Map menuObject = SwingUtils.jsonObjectToMap((JSONObject) menus.get(i));
                        Object menuFlag = menuObject.get("menuFlag");
                        // Calling equals on the constant lets a null or non-string menuFlag simply
                        // fail to match instead of throwing.
                        if ("MAIN_HOME".equals(menuFlag)) {
                            AppData appData = new AppData();
                            appData.setName(String.valueOf(menuObject.get("menuName")));
                            appData.setUrl(String.valueOf(menuObject.get("linkUrl")));

                            editor.putString("app_name", appData.getName());
                            editor.putString("app_url", appData.getUrl());
                            SwingSingleton.getInstance().setAppData(appData);
                        }
                    }
                    // A single commit after the loop writes all matched entries together.
                    editor.commit();

                    // init CookieManager through SwingLoginPluginModule
                    new SwingLoginPluginModule().initCookie(activity);

                    // A remembered user is any UserInfoModel in the singleton with a non-null id
                    // other than GUEST. That user is signed in again with the fixed password
                    // string, and loginToUser then handles all navigation, so nothing is launched
                    // from this branch.
                    if (SwingSingleton.getInstance().getUserInfoModel() != null && SwingSingleton.getInstance().getUserInfoModel().getUserId() != null &&
                            !"GUEST".equals(SwingSingleton.getInstance().getUserInfoModel().getUserId())) {
                        SwingCommonClient.loginToUser(activity, SwingSingleton.getInstance().getUserInfoModel().getUserId(), "@wd", SwingSingleton.getInstance().getUserInfoModel().getUserName(), true);
                    } else {
                        // Otherwise the session becomes the guest, and this method opens the main
                        // screen itself.
                        SwingCommonClient.guestUserToLogin(activity, "GUEST", "손님", true);

                        Intent intent;

                        // IS_CKWEBVIEW chooses MainCkActivity over MainActivity; loginToUser makes
                        // the same choice.
                        if (SwingVariable.IS_CKWEBVIEW == true) {
                            intent = new Intent(activity, MainCkActivity.class);
                        } else {
                            intent = new Intent(activity, MainActivity.class);
                        }
                        if(activity instanceof Activity){
                            // Passes on the data URI the current activity was started with, so it
                            // reaches the main screen.
                            intent.setData(activity.getIntent().getData());
                        }
                        // NEW_TASK lets startActivity run from any context, and CLEAR_TOP removes
                        // activities above an existing instance of the main screen instead of
                        // stacking another copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Sends the device token held in SwingSingleton for the new guest session.
                        NotificationClient.updateDeviceTokenOperation(
                                SwingSingleton.getInstance().getDeviceToken(),
                                activity,
                                new CommonClientResponseHandler()
                        );

                        // A SwingMainActivity is refreshed in place and the built intent is never
                        // started. A SplashActivity has its notification extras copied, then
                        // starts the main screen and finishes. Any other activity only starts the
                        // main screen.
                        if (activity instanceof SwingMainActivity) {
                            ((SwingMainActivity) activity).onUserRefresh();
                        } else if (activity instanceof SplashActivity){
                            // Extras are copied only when the splash intent carries any; keys it
                            // lacks come through as null strings.
                            if(activity.getIntent().getExtras() != null){
                                intent.putExtra("notify_type",activity.getIntent().getStringExtra("notify_type"));
                                intent.putExtra("message", activity.getIntent().getStringExtra("message"));
                                intent.putExtra("link_url", activity.getIntent().getStringExtra("link_url"));
                                intent.putExtra("message", activity.getIntent().getStringExtra("message"));
                                intent.putExtra("receive_id",activity.getIntent().getStringExtra("receive_id"));
                            }
                         activity.startActivity(intent);
                         activity.finish();
                        } else {
                        activity.startActivity(intent);
                    }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // No caller handler exists here, so a failure ends at the finishing dialog.
                SwingAndroidUtils.showFinishSwingDialog(activity.getResources().getString(R.string.disconnect_server),activity);
            }
        });
    }

    /**
     * Registers the id through /user/join-client-user, then signs the same id in through
     * loginToUser when the reply reports success or the errorCode EXIST_USER_ID. An id that is
     * already registered therefore still ends up logged in. Any other reply only closes the
     * progress dialog, and isLoginAfter is handed on unchanged.
     */
    public static void makeUserToLogin(final Context context, final String user_id, final String user_name, final boolean isLoginAfter) {
        client = new SwingAsyncHttpClient(context);

        final SwingProgressDialog progressDialog = new SwingProgressDialog(context);
        // Any exception from show is swallowed, so the request is still sent even when the dialog
        // cannot be displayed.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }

        RequestParams reqParams = new RequestParams();

        reqParams.add("user_string_id", user_id);
        reqParams.add("user_name", user_name);
        reqParams.add("id_type", "I");
        reqParams.add("password", "@wd");
        reqParams.add("app_id", "YOUR_APP_ID");

        client.post(SwingVariable.getServerHttpUrl("/user/join-client-user"), reqParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // The dialog is closed before any other handling, so it is gone whichever
                    // branch follows.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }
                if (response == null || response.length() == 0) {
                    SwingAndroidUtils.showFinishSwingDialog(context.getResources().getString(R.string.disconnect_server),context);
                    return;
                }

                try {
                    Map resultMap = SwingUtils.jsonObjectToMap(response);
                    // success is cast to Boolean, so the reply must carry it as a JSON boolean.
                    if((Boolean) resultMap.get("success")){
                        SwingCommonClient.loginToUser(context, user_id, "@wd", "YOUR_APP_ID", isLoginAfter);
                    } else if("EXIST_USER_ID".equals(resultMap.get("errorCode"))){
                        SwingCommonClient.loginToUser(context, user_id, "@wd", "YOUR_APP_ID", isLoginAfter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // This failure path uses showSwingDialog rather than showFinishSwingDialog and
                    // never reaches loginToUser.
                    SwingAndroidUtils.showSwingDialog(context.getResources().getString(R.string.disconnect_server),context);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Makes the given id the current user with no network call. The id is saved under user_id, and
     * a fresh UserInfoModel carrying only id and name goes into SwingSingleton. When the id is
     * GUEST, getShopBuildDataOperation later treats the session as a guest and skips the re-login.
     */
    public static void guestUserToLogin(Context context, String user_id, String user_name, boolean isLoginAfter) {
        client = new SwingAsyncHttpClient(context);
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_id", user_id);
        editor.commit();

        UserInfoModel model = new UserInfoModel();
        model.setUserId(String.valueOf(user_id));
        model.setUserName(user_name);
        SwingSingleton.getInstance().setUserInfoModel(model);
    }

    /**
     * Signs in through /user/login-client-user and then always routes to the main screen, whether
     * the server accepts the credentials, rejects them or cannot be reached. A rejection or a
     * failure first turns the session into the guest.
     */
    public static void loginToUser(final Context context, final String id_or_email, final String password, final String user_name, final boolean isLoginAfter) {
        client = new SwingAsyncHttpClient(context);
        final SwingProgressDialog progressDialog = new SwingProgressDialog(context);
        try {
            progressDialog.show();
        } catch (Exception e) {
        }

        RequestParams reqParams = new RequestParams();
        reqParams.add("user_string_id", id_or_email);
        reqParams.add("password", password);
        reqParams.add("app_id", "YOUR_APP_ID");
        reqParams.add("id_type", "I");

        client.post(SwingVariable.getServerHttpUrl("/user/login-client-user"), reqParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                }

                // An absent or empty body shows the finishing dialog and returns before any
                // navigation.
                if (response == null || response.length() == 0) {
                    SwingAndroidUtils.showFinishSwingDialog(context.getResources().getString(R.string.disconnect_server),context);
                    return;
                }

                try {
                    Map resultMap = SwingUtils.jsonObjectToMap(response);
                    // check success flag
                    if ((Boolean) resultMap.get("success")) {// login success
                        // user_info must be a JSON object. Its userDbId, userStringId and userName
                        // fill the model, and the id and db id are also saved to preferences so
                        // they outlive the singleton.
                        Map userMap = SwingUtils.jsonObjectToMap((JSONObject) resultMap.get("user_info"));
                        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        UserInfoModel model = new UserInfoModel();
                        model.setUserDbId(String.valueOf(userMap.get("userDbId")));
                        model.setUserId(String.valueOf(userMap.get("userStringId")));
                        model.setUserName(String.valueOf(userMap.get("userName")));

                        editor.putString("user_id", model.getUserId());
                        editor.putString("user_db_id", model.getUserDbId());
                        editor.commit();

                        SwingSingleton.getInstance().setUserInfoModel(model);
                    } else {
                        // A rejected login becomes a guest session, yet control still falls
                        // through to the navigation below.
                        SwingCommonClient.guestUserToLogin(context, "GUEST", "손님", true);
                        
                    }

                    Intent intent;

                    if (SwingVariable.IS_CKWEBVIEW == true) {
                        intent = new Intent(context, MainCkActivity.class);
                    } else {
                        intent = new Intent(context, MainActivity.class);
                    }
                    // Only a SplashActivity hands over its data URI and extras, and only it is
                    // finished after starting the main screen.
                    if (context instanceof SplashActivity) {
                        intent.setData(((Activity) context).getIntent().getData());
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (context instanceof SplashActivity) {
                        Activity aleadyExistActivity = (Activity) context;
                        if (aleadyExistActivity.getIntent().getExtras() != null) {
                            intent.putExtra("board_id", aleadyExistActivity.getIntent().getStringExtra("board_id"));
                            intent.putExtra("board_type", aleadyExistActivity.getIntent().getStringExtra("board_type"));
                            intent.putExtra("from", aleadyExistActivity.getIntent().getStringExtra("from"));
                            intent.putExtra("message", aleadyExistActivity.getIntent().getStringExtra("message"));
                            intent.putExtra("link_url", aleadyExistActivity.getIntent().getStringExtra("link_url"));
                        }
                        // startActivity comes before finish so the main screen is already
                        // requested when the splash closes.
                        context.startActivity(intent);
                        aleadyExistActivity.finish();
                    } else if (context instanceof SwingMainActivity) {
                        ((SwingMainActivity) context).onUserRefresh();
                    } else {
                        context.startActivity(intent);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On a network failure the guest session is set and the error dialog shown, then
                // navigation runs much like the success path. The difference is that any Activity,
                // not only SplashActivity, hands over its data URI and extras and is finished.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    SwingCommonClient.guestUserToLogin(context, "GUEST", "손님", true);
                    SwingAndroidUtils.showSwingDialog(context.getResources().getString(R.string.disconnect_server),context);

                    Intent intent;

                    if (SwingVariable.IS_CKWEBVIEW == true) {
                        intent = new Intent(context, MainCkActivity.class);
                    } else {
                        intent = new Intent(context, MainActivity.class);
                    }
                    if(context instanceof Activity){
                        intent.setData(((Activity)context).getIntent().getData());
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (context instanceof SwingMainActivity) {
                        ((SwingMainActivity) context).onUserRefresh();
                    } else if(context instanceof Activity){
                        Activity aleadyExistActivity = (Activity) context;
                        if(aleadyExistActivity.getIntent().getExtras() != null){
                            intent.putExtra("board_id",aleadyExistActivity.getIntent().getStringExtra("board_id"));
                            intent.putExtra("board_type",aleadyExistActivity.getIntent().getStringExtra("board_type"));
                            intent.putExtra("from",aleadyExistActivity.getIntent().getStringExtra("from"));
                            intent.putExtra("message", aleadyExistActivity.getIntent().getStringExtra("message"));
                            intent.putExtra("link_url", aleadyExistActivity.getIntent().getStringExtra("link_url"));
                        }
                        context.startActivity(intent);
                        aleadyExistActivity.finish();
                    } else {
                        context.startActivity(intent);
                    }

                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Reports a visited URL to /commondata/add-route-log under the current user's db id, and does
     * nothing at all when IS_WEBVIEW_ONLY is set. Neither callback inspects the reply.
     */
    public static void insertWebRouteLog(Activity activity, String url) {
        if (SwingVariable.IS_WEBVIEW_ONLY) {
            return;
        }
        SwingCommonClient.client = new SwingAsyncHttpClient(activity);
        String version = null;
        try {
            // If the package lookup fails, version stays null and the agent string ends in
            // /null/WEB.
            version = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
        	e1.printStackTrace();
        }
        // For example, a versionName of 2.0 yields <user agent>/2.0/WEB.
        String deviceInfo = SwingVariable.getUserAgent() + "/" + version + "/" + "WEB";

        // The agent is set only on this fresh client, so it applies to this request and to later
        // ones on the same client until another method replaces it.
        client.setUserAgent(deviceInfo);

        RequestParams reqParams = new RequestParams();
        // Reads the db id from the singleton's UserInfoModel. A model set by guestUserToLogin
        // carries no db id.
        reqParams.add("user_db_id", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
        reqParams.add("app_id", "YOUR_APP_ID");
        reqParams.add("url", url);
        reqParams.add("type", "WEB");
        client.post(SwingVariable.getServerHttpUrl("/commondata/add-route-log"), reqParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

}
