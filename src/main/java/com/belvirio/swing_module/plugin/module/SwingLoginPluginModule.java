/*
 * Logs an externally identified user into this app's server account, or logs the current user out.
 * loginExternalUser acts only when a user model is already held in SwingSingleton under a
 * different id. It then calls checkToLogin, which asks the server how many accounts match that id
 * and hands off either to a login with a fixed password or to account creation. logoutToApp calls
 * the logout endpoint, rebuilds the singleton's user model from the reply and re-sends the device
 * token. Both requests replace the shared static client with one bound to the caller's context.
 */
package com.belvirio.swing_module.plugin.module;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.plugin.protocol.SwingLoginPluginInterface;
import com.belvirio.swing_module.system.httpclient.SwingAsyncHttpClient;
import com.belvirio.swing_module.system.model.UserInfoModel;
import com.belvirio.swing_module.system.network.CommonClientResponseHandler;
import com.belvirio.swing_module.system.network.NotificationClient;
import com.belvirio.swing_module.system.network.SwingCommonClient;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.belvirio.swing_module.system.utils.SwingAndroidUtils;
import com.belvirio.swing_module.system.utils.SwingUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SwingLoginPluginModule implements SwingLoginPluginInterface {

    /**
     * Shared by every instance and replaced at the start of each request, so it always holds the
     * client of the latest request.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Fixed password sent for every external user; callers of loginExternalUser never supply one,
     * and checkToLogin forwards it to loginToUser.
     */
    private static String EXT_TEMP_PW = "@wd";

    @Override
    public void initCookie(Context context) {
        // CookieSyncManager.createInstance must run before its getInstance() is called, or
        // getInstance() throws. Any exception is swallowed, so callers never learn whether cookie
        // setup failed.
        try {
            //쿠키 매니저
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            CookieSyncManager.getInstance().sync();

        } catch (Exception e) {
        }
    }

    @Override
    public void loginExternalUser(Context context, String userId, String userName, final String appId) {

        // Nothing happens when no user model is stored yet or when it already has this id; for
        // example, stored "guest1" and incoming "kim" triggers a login check, while incoming
        // "guest1" does not. A null userId throws NullPointerException from equals.
        if(SwingSingleton.getInstance().getUserInfoModel() != null && !userId.equals(SwingSingleton.getInstance().getUserInfoModel().getUserId())){
            checkToLogin(context,userId,EXT_TEMP_PW,userName,appId);
        }
    }

    @Override
    public void logoutExternalUser(Context context, String userId, final String appId) {

        // The logout request carries only appId; userId plays no part in the server call.
        logoutToApp(context, appId);
    }

    /**
     * On a non-empty reply, the singleton's user model is replaced with whatever user_info the
     * server returns.
     */
    private void logoutToApp(final Context context, final String appId) {

        client = new SwingAsyncHttpClient(context);
        RequestParams params = new RequestParams();
        params.add("app_id",appId);
        client.get(SwingVariable.getServerHttpUrl("/user/logout-client-user"), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A null or empty reply is treated as a lost connection; the stored user model is
                // left unchanged and the token update is skipped.
                if(response == null || response.length() == 0){
                    SwingAndroidUtils.showFinishSwingDialog(context.getResources().getString(R.string.disconnect_server), context);
                    return;
                }
                try {

                    Map<String, Object> jsonData = SwingUtils.jsonObjectToMap(response);
                    // jsonObjectToMap may return user_info either as a JSONObject or as a map, so
                    // both shapes are read for the same two keys. getString throws JSONException
                    // on a missing key, which skips the rest. The map branch instead stores null.
                    if(jsonData.get("user_info") instanceof JSONObject){
                        JSONObject userInfo = (JSONObject) jsonData.get("user_info");
                        UserInfoModel userInfoModel = new UserInfoModel();
                        userInfoModel.setUserId(userInfo.getString("userStringId"));
                        userInfoModel.setUserName(userInfo.getString("userName"));
                        SwingSingleton.getInstance().setUserInfoModel(userInfoModel);
                    }
                    else {
                        HashMap<String, String> userInfo = (HashMap<String, String>) jsonData.get("user_info");
                        UserInfoModel userInfoModel = new UserInfoModel();
                        userInfoModel.setUserId(userInfo.get("userStringId"));
                        userInfoModel.setUserName(userInfo.get("userName"));
                        SwingSingleton.getInstance().setUserInfoModel(userInfoModel);
                    }

                    // Runs only after the new user model is stored, so it reads the current device
                    // token against the replaced user.
                    NotificationClient.updateDeviceTokenOperation(SwingSingleton.getInstance().getDeviceToken(),context, new CommonClientResponseHandler());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Unlike the empty-reply case, a failed request uses showSwingDialog rather than
                // showFinishSwingDialog.
                SwingAndroidUtils.showSwingDialog(context.getResources().getString(R.string.disconnect_server), context);
            }
        });
    }


    /**
     * Asks the server for the number of accounts with userId under appId, then chooses between
     * login and account creation.
     */
    private void checkToLogin(final Context context, final String userId, final String password, final String userName, final String appId) {

        client = new SwingAsyncHttpClient(context);
        RequestParams params = new RequestParams();
        params.add("user_string_id",userId);
        params.add("app_id",appId);
        client.get(SwingVariable.getServerHttpUrl("/user/get-count-user"), params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if(response == null || response.length() == 0){
                    SwingAndroidUtils.showFinishSwingDialog(context.getResources().getString(R.string.disconnect_server), context);
                    return;
                }
                try {

                    Map<String, Object> jsonData = SwingUtils.jsonObjectToMap(response);
                    // The count is read through toString. A missing count throws
                    // NullPointerException, and a non-numeric one throws NumberFormatException.
                    // The JSONException catch below handles neither.
                    Integer countUser = Integer.valueOf(Integer.parseInt(jsonData.get("count").toString()));
                    // For example, count 1 logs in with userId and the fixed password. Count 0
                    // creates the user from userId and userName, and no password is passed on that
                    // path.
                    if(countUser > 0){
                        SwingCommonClient.loginToUser(context, userId, password, appId, false);
                    }
                    else{
                        SwingCommonClient.makeUserToLogin(context, userId, userName, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SwingAndroidUtils.showSwingDialog(context.getResources().getString(R.string.disconnect_server), context);
            }
        });
    }
}
