/*
 * Static operations against the notification server. They register the device token, fetch the
 * unread count, page through received notifications as NotificationModel objects, and mark a
 * notification as viewed; a further helper updates the launcher badge through a broadcast. Each
 * request first stores a new SwingAsyncHttpClient in the shared client field, sends
 * asynchronously, and reports through a CommonClientResponseHandler or
 * NotificationClientResponseHandler callback. Failures also show the disconnect message, as a
 * dialog or, for the receipt report, a toast. Two public statics carry state between calls: the
 * last unread count and the next page number.
 */
package com.belvirio.swing_module.system.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Toast;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.system.control.dialog.SwingDialog;
import com.belvirio.swing_module.system.httpclient.SwingAsyncHttpClient;
import com.belvirio.swing_module.system.model.NotificationModel;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;
import com.belvirio.swing_module.system.utils.SwingAndroidUtils;
import com.belvirio.swing_module.system.utils.SwingUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClient {

    /**
     * Replaced at the start of every operation, so the field holds the client of the most recent
     * call.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Set by getNotificationCount on a successful response.
     */
    public static int lastNotificationCount = 0;

    /**
     * The page number sent by the next list request. getNotificationListOperation sends it and
     * then increments it, so successive calls fetch pages 1, 2, 3; nothing here resets it.
     */
    public static int notificationPageIdx = 1;

    public static void updateDeviceTokenOperation(final String token, final Context context, final CommonClientResponseHandler responseHandler) {

        client = new SwingAsyncHttpClient(context);
        // With no token or no logged-in user info, the method returns without a request or a
        // callback.
        if (token == null || SwingSingleton.getInstance().getUserInfoModel() == null) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("platform", "android");
        params.put("flag", "ONS_V1");
        // user_db_id is sent only when the user has one.
        if(SwingSingleton.getInstance().getUserInfoModel() != null && SwingSingleton.getInstance().getUserInfoModel().getUserDbId() != null) {
            params.put("user_db_id", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
        }
        params.put("app_id", "YOUR_APP_ID");

        client.post(SwingVariable.getServerHttpUrl("/common/update-device-key"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                responseHandler.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // The caller's handler is told first; the dialog is then shown on the given
                // context.
                responseHandler.onFailure(throwable.getMessage());

                SwingDialog swingDialog = new SwingDialog(context);
                swingDialog.setContentText(context.getResources().getString(R.string.disconnect_server));
                swingDialog.setConfirmButtonListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        swingDialog.cancel();
                    }
                });
                swingDialog.show();
            }
        });
    }

    public static void getNotificationCount(final Context context, final NotificationClientResponseHandler responseHandler) {

        client = new SwingAsyncHttpClient(context);

        RequestParams params = new RequestParams();
        params.add("app_id", "YOUR_APP_ID");
        // Without user info the method returns after building params, sending nothing and calling
        // back nothing.
        if(SwingSingleton.getInstance().getUserInfoModel() == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The install date is read from the preferences file named after the package and sent only
        // if one is stored.
        String appInstallDate = pref.getString("app_install_date", null);
        if(appInstallDate != null) {
            params.add("app_install_datetime", appInstallDate);
        }

        client.get(SwingVariable.getServerHttpUrl("notify/notify-unread-count"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Map resultMap = null;
                try {
                    resultMap = SwingUtils.jsonObjectToMap(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The response's count is stored as an Integer and passed on as text; for example,
                // 5 is handed over as "5".
                lastNotificationCount = (Integer)resultMap.get("count");
                responseHandler.onSuccess(statusCode, String.valueOf(lastNotificationCount));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                responseHandler.onFailure(throwable.getMessage());
                SwingAndroidUtils.showSwingDialog(context.getResources().getString(R.string.disconnect_server), context);
            }
        });
    }

    /**
     * Queries every launcher activity on the device and returns the first whose package equals
     * this app's (compared case-insensitively), or null if none matches.
     */
    public static String getLauncherClassName(Context context) {

        PackageManager pm = context.getPackageManager();

        //create the intent with default start activity for your application
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resolveInfos) {
            String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
            if (pkgName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * Broadcasts the count with this package and its launcher class; launchers that handle this
     * action show it as a badge. If no launcher class is found, nothing is sent, and any exception
     * is swallowed.
     */
    public static void setBadge(Context context, int count) {
        try {
            String launcherClassName = getLauncherClassName(context);
            if (launcherClassName == null) {
                return;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    public static void getNotificationListOperation(final int pageIdx, final Activity activity, final NotificationClientResponseHandler responseHandler) {

        client = new SwingAsyncHttpClient(activity);

        RequestParams params = new RequestParams();
        // The post-increment sends the current page and advances the counter before the response
        // arrives, so a failed request still moves on to the next page.
        params.add("page", String.valueOf(notificationPageIdx++));
        // Each page holds up to 10 rows.
        params.add("pageSize", "10");
        if(SwingSingleton.getInstance().getUserInfoModel().getUserDbId() != null) {
            params.put("userDbId", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
        }
        params.add("app_id", "YOUR_APP_ID");

        SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String appInstallDate = pref.getString("app_install_date", null);
        if(appInstallDate != null) {
            params.add("app_install_datetime", appInstallDate);
        }

        client.get(SwingVariable.getServerHttpUrl("notify/notify-receive-list"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                List dataList = new ArrayList<Map>();

                List<NotificationModel> notificationList = new ArrayList<>();

                Map resultJsonObject = null;
                try {
                    // If conversion throws part-way through data, the rows converted so far are
                    // kept. If the top-level conversion throws, resultJsonObject stays null and no
                    // callback is made.
                    resultJsonObject = SwingUtils.jsonObjectToMap(response);

                    JSONArray jsonArray = (JSONArray)resultJsonObject.get("data");
                    if(jsonArray != null) {
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            dataList.add(SwingUtils.jsonObjectToMap((JSONObject) jsonArray.get(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(resultJsonObject != null) {
                    for (int i = 0; i < dataList.size(); i++) {
                        Map dataNotify = (Map) dataList.get(i);

                        JSONObject messageObject = (JSONObject) dataNotify.get("messageModel");

                        NotificationModel notificationModel = new NotificationModel();
                        // A missing field stops filling this model at that point; the model is
                        // still added with whatever was set before.
                        try {
                            notificationModel.setTitle(String.valueOf(messageObject.getString("messageSubject")));
                            notificationModel.setContent(String.valueOf(messageObject.getString("messageContent")));
                            notificationModel.setNotifyId(dataNotify.get("id").toString());
                            // Both the type and the object type come from objectType.
                            notificationModel.setNotifyType(String.valueOf(messageObject.getString("objectType")));

                            notificationModel.setNotifyObjectType(String.valueOf(messageObject.getString("objectType")));
                            if(messageObject.getString("objectId") != null) {
                                notificationModel.setNotifyObjectId(String.valueOf(messageObject.getString("objectId")));
                            }

                            String messageMeta = messageObject.getString("messageMeta");

                            // messageMeta is stored as JSON text and parsed here; linkUrl is set
                            // only when present.
                            JSONObject messageMetaObject = new JSONObject(messageMeta);
                            if(messageMetaObject.has("linkUrl")) {
                                notificationModel.setNotifyLinkUrl(String.valueOf(messageMetaObject.getString("linkUrl")));
                            }

                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }

                        // The text check treats both a missing value and a JSON null, which reads
                        // as "null", as unread.
                        if (dataNotify.get("readDatetime") != null && !dataNotify.get("readDatetime").toString().equals("null")) {
                            notificationModel.setRead(true);
                        } else {
                            notificationModel.setRead(false);
                        }

                        // regiDatetime is epoch milliseconds, formatted in the device time zone.
                        // "HH" is 24-hour, so 13:05 on 4 March shows as "03/04 13:05".
                        Date regiDate = new Date(Long.parseLong(dataNotify.get("regiDatetime").toString()));
                        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm");
                        String dateString = formatter.format(regiDate);
                        notificationModel.setRegistrationDateTime(dateString);

                        notificationList.add(notificationModel);
                    }

                    // The list reaches the caller through NotificationClientResponseHandler's
                    // onSuccess(int, List) overload.
                    responseHandler.onSuccess(statusCode, notificationList);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                responseHandler.onFailure(throwable.getMessage());
                SwingAndroidUtils.showSwingDialog(activity.getResources().getString(R.string.disconnect_server), activity);
            }
        });
    }

    /**
     * Marks the notification with this id as viewed on the server, sending the app id as well.
     */
    public static void updateNotificationStatOperation(final String id, final Activity activity, final CommonClientResponseHandler responseHandler) {

        client = new SwingAsyncHttpClient(activity);

        RequestParams params = new RequestParams();
        params.add("id", id);
        params.add("app_id", "YOUR_APP_ID");

        client.get(SwingVariable.getServerHttpUrl("notify/update-receive-view"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                responseHandler.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                responseHandler.onFailure(throwable.getMessage());
                SwingAndroidUtils.showSwingDialog(activity.getResources().getString(R.string.disconnect_server), activity);
            }
        });
    }

    /**
     * Called by GCMIntentService when a push arrives. It hits the same view endpoint as
     * updateNotificationStatOperation but sends only the id.
     */
    public static void updateNotifyReceiveSuccessOperation(final String notifyId, final Context context, final CommonClientResponseHandler responseHandler) {

        client = new SwingAsyncHttpClient(context);

        RequestParams params = new RequestParams();
        params.put("id", notifyId);

        client.get(SwingVariable.getServerHttpUrl("/notify/update-receive-view"), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                responseHandler.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                responseHandler.onFailure(throwable.getMessage());
                // Failure is shown as a toast, which needs only a Context, rather than the dialog
                // the other operations show.
                Toast.makeText(context, context.getResources().getString(R.string.disconnect_server), Toast.LENGTH_LONG).show();
            }
        });
    }
}
