/*
 * Runs the app's launch sequence. On create it resets cookies, loads the saved user into
 * SwingSingleton, records the first-launch time, then checks connectivity and finishes with a
 * toast when offline. Online, it either asks SwingCommonClient for the server context path first
 * or, for a standalone webview-only build, goes straight to getShopBuildDataOperation. That method
 * chooses between a three-second splash that starts MainActivity or MainCkActivity and a handoff
 * to SwingCommonClient.getShopBuildDataOperation, which may first wait on a notification-settings
 * dialog or a permission panel. SwingVariable flags steer every branch, and first-launch detection
 * writes a preference, so it reports a first launch only until that flag is stored.
 */
package com.belvirio.swing_module.activity.splash;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.activity.main.MainActivity;
import com.belvirio.swing_module.activity.main.MainCkActivity;
import com.belvirio.swing_module.plugin.module.SwingLoginPluginModule;
import com.belvirio.swing_module.system.control.dialog.SetNotificationConfigDialog;
import com.belvirio.swing_module.system.model.UserInfoModel;
import com.belvirio.swing_module.system.network.CommonClientResponseHandler;
import com.belvirio.swing_module.system.network.NotificationUtils;
import com.belvirio.swing_module.system.network.SwingCommonClient;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.belvirio.swing_module.system.resource.SwingVariable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashActivity extends Activity {

    private String TAG = "SPLASH";

    /**
     * Created only on Android O and later; on older devices it stays null.
     */
    private NotificationUtils mNotificationUtils;

    /**
     * On a first launch with IS_PERMISSION_DIALOG set, the splash image is hidden and the
     * permission panel is shown in its place.
     */
    private View splashImageView;
    private ViewGroup permissionBoxLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);

        // On KitKat and later the navigation bar is hidden while the splash is up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }


        // From Android N the CK webview flag is forced off, so every later launch branch picks
        // MainActivity over MainCkActivity.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SwingVariable.IS_CKWEBVIEW = false;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotificationUtils = new NotificationUtils(this);
            }
        }

        // Global builds never show the permission panel.
        if(SwingVariable.IS_GLOBAL_APP) {
            SwingVariable.IS_PERMISSION_DIALOG = false;
        }

        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.VIBRATE,
        };

        splashImageView = findViewById(R.id.splash_image_view);
        permissionBoxLayout = findViewById(R.id.permission_box_layout);

        // User data and the install date are set before the network check, so they are stored even
        // when the activity then finishes for being offline.
        initUserData();

        setAppInstallDate();

        if (isOnline()) {
            // Only a standalone build (webview-only and permanent) skips the server URL lookup;
            // every other combination fetches the context path first and reaches
            // getShopBuildDataOperation from its success callback.
            if(SwingVariable.IS_WEBVIEW_ONLY) {
                if(SwingVariable.IS_PERMERNENT) {
                    // standalone
                    getShopBuildDataOperation();
                } else {
                    getWebServerURLOperation();
                }
            } else {
                getWebServerURLOperation();
            }

        } else {
            Log.e(TAG, "not connect network");
            Toast.makeText(getApplicationContext(), getString(R.string.check_your_device_network), Toast.LENGTH_LONG).show();

            // The splash closes without starting any main screen.
            finish();

        }
    }

    /**
     * The stored "isFirst" flag really means "has already run": it defaults to false, and the
     * first call writes true. On a fresh install the call reads false, writes true, sets
     * isFirstRun to true and returns true. Any later call, even in the same session, reads true
     * and returns false, so each launch path calls it once.
     */
    public boolean checkAppFirstExecute() { // true : first execute

        SharedPreferences prefs = getSharedPreferences("IsFirst", Activity.MODE_PRIVATE);

        boolean isFirst = prefs.getBoolean("isFirst", false);

        if(!isFirst) { // 처음 실행하는 것임
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isFirst",true);
            // commit writes synchronously, so the flag is on disk before the method returns.
            editor.commit();
        }

        if(isFirst) {
            SwingSingleton.isFirstRun = false;
        } else {
            SwingSingleton.isFirstRun = true;
        }

        return !isFirst;
    }

    /**
     * Cookies are reset first. The saved identity is then copied into a new UserInfoModel held by
     * SwingSingleton; a user who never logged in gets the id "GUEST" and a null database id.
     */
    private void initUserData() {
        //cookie 초기화
        SwingLoginPluginModule swingLoginPluginModule = new SwingLoginPluginModule();
        swingLoginPluginModule.initCookie(this);

        UserInfoModel userInfoModel = new UserInfoModel();
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("user_id", "GUEST");
        userInfoModel.setUserId(userId);

        String dbId = sharedPreferences.getString("user_db_id", null);
        userInfoModel.setUserDbId(dbId);

        SwingSingleton.getInstance().setUserInfoModel(userInfoModel);
    }

    /**
     * Sends a legacy launcher broadcast that places a home-screen shortcut pointing back to this
     * same activity class, launched with NEW_TASK and CLEAR_TOP so it can start from outside any
     * task.
     */
    private void addShortcut(Context context) {//short cut 생성
        Intent shortcutIntent = new Intent();
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.setClassName(context, this.getClass().getName());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.swing_icon);

        Intent shortcutIntent2 = new Intent();
        shortcutIntent2.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);  // 단축아이콘이 수행할 Intent
        shortcutIntent2.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));  // 단축아이콘의 이름
        shortcutIntent2.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);   // 아이콘 이미지
        // 반복 설치 하지 않도록...
        shortcutIntent2.putExtra("duplicate", false);  // 복사 생성 허용 여부
        shortcutIntent2.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // 단축아이콘 생성 요청 보내기(브로드캐스트로 전송)
        sendBroadcast(shortcutIntent2);

    }// 바로가기 아이콘 생성함수 ..

    /**
     * CONNECTING also counts as online. The active network counts whatever its transport (Wi-Fi,
     * mobile, ethernet), and there may be none. getNetworkInfo returns null for a network type the
     * device lacks; the resulting NullPointerException is treated as offline.
     */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            NetworkInfo.State activeState = active == null ? null : active.getState();
            if (activeState == NetworkInfo.State.CONNECTED || activeState == NetworkInfo.State.CONNECTING) {
                return true;
            }

            // This is the fallback when there is no active network or it is not connected: the
            // mobile network's own state is checked.
            NetworkInfo.State mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
                return true;
            }
        } catch (NullPointerException e) {
            return false;
        }
        return false;
    }

    /**
     * Stores the time of the first run as the install date, formatted "yyyy/MM/dd HH:mm:ss" in the
     * device's default time zone. The key is written only when absent, so later launches leave the
     * first value unchanged.
     */
    private void setAppInstallDate() {
        // NOW
        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String formatDate = sdf.format(now);

        // SharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String appInstallDate = sharedPreferences.getString("app_install_date", null);
        if (appInstallDate == null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("app_install_date", formatDate);
            editor.commit();
        }
    }

    private void getWebServerURLOperation() {
        // If the package lookup fails, version stays null and is still passed to the server call.
        String version = null;
        try {
            version = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the success callback continues the launch, by running the shop build step.
        SwingCommonClient.getServerContextPath(version, this, new CommonClientResponseHandler() {
            @Override
            public void onSuccess() {
                getShopBuildDataOperation();


            }
        });
    }



    /**
     * Standalone builds wait on a background thread and then start the main screen directly. Other
     * builds hand off to SwingCommonClient.getShopBuildDataOperation; on a first launch that
     * handoff may be gated by the notification dialog, the permission panel, or both.
     */
    private void getShopBuildDataOperation() {
        // Handler() binds to the Looper of the thread that creates it, so the worker thread's
        // message makes the visibility swap run on that thread rather than on the worker.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                splashImageView.setVisibility(View.GONE);
                permissionBoxLayout.setVisibility(View.VISIBLE);

            }
        };
        if(SwingVariable.IS_WEBVIEW_ONLY && SwingVariable.IS_PERMERNENT) {
            new Thread() {
                // Elapsed milliseconds, counted by the sleep loop below.
                int wait = 0;



                @Override
                public void run() {
                    try {
                        super.run();

                        // Thirty 100 ms sleeps give a three-second splash: wait values 0 through
                        // 2900 pass the test, and the loop exits once wait reaches 3000.
                        while(wait < 3000) {
                            sleep(100);
                            wait += 100;
                        }

                    } catch (Exception e) {
                        // an interrupted wait just ends the splash early
                    } finally {
                        // Runs on the worker thread after the wait. checkAppFirstExecute is called
                        // only here on this path, so its single true result decides whether the
                        // panel is shown.
                        if(checkAppFirstExecute()) {
                            if(SwingVariable.IS_PERMISSION_DIALOG) {
                                // The visibility change goes through the handler. The close button
                                // wired below then holds the main screen back until the user taps
                                // it.
                                Message msg = handler.obtainMessage();
                                handler.sendMessage(msg);

                                View closeButton = permissionBoxLayout.findViewById(R.id.close_permission_button);
                                View.OnClickListener closeButtonListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent;
                                        if(SwingVariable.IS_CKWEBVIEW) {
                                            intent = new Intent(SplashActivity.this, MainCkActivity.class);
                                        } else {
                                            intent = new Intent(SplashActivity.this, MainActivity.class);
                                        }
                                        // NEW_TASK with CLEAR_TOP, followed by finish, keeps the
                                        // splash out of the back stack.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finish();
                                    }
                                };
                                closeButton.setOnClickListener(closeButtonListener);
                            } else {
                                Intent intent;
                                if(SwingVariable.IS_CKWEBVIEW) {
                                    intent = new Intent(SplashActivity.this, MainCkActivity.class);
                                } else {
                                    intent = new Intent(SplashActivity.this, MainActivity.class);
                                }
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }

                        } else {
                            // Returning launches skip the panel and go straight to the main screen
                            // after the wait.
                            Intent intent;
                            if(SwingVariable.IS_CKWEBVIEW) {
                                intent = new Intent(SplashActivity.this, MainCkActivity.class);
                            } else {
                                intent = new Intent(SplashActivity.this, MainActivity.class);
                            }
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }.start();
        } else {
            // Non-standalone path: the decision runs at once, with no splash delay.
            if (checkAppFirstExecute()) {
                // The notification-settings dialog appears only on a first launch of a build that
                // has ad config and is not webview-only.
                if (SwingVariable.IS_AD_CONFIG && !SwingVariable.IS_WEBVIEW_ONLY) {
                    SetNotificationConfigDialog setNotificationConfigDialog = new SetNotificationConfigDialog(this);
                    setNotificationConfigDialog.show();

                    // When the permission panel is enabled, the panel's close button continues the
                    // launch, and the dialog's finish is not wired to anything.
                    if(SwingVariable.IS_PERMISSION_DIALOG) {
                        splashImageView.setVisibility(View.GONE);
                        permissionBoxLayout.setVisibility(View.VISIBLE);

                        View closeButton = permissionBoxLayout.findViewById(R.id.close_permission_button);
                        View.OnClickListener closeButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SwingCommonClient.getShopBuildDataOperation(SplashActivity.this);
                            }
                        };
                        closeButton.setOnClickListener(closeButtonListener);
                    } else {
                        // Without the panel, closing the notification dialog is what continues the
                        // launch.
                        setNotificationConfigDialog.setFinishListener(new SetNotificationConfigDialog.Listener() {
                            @Override
                            public void onEvent() {
                                SwingCommonClient.getShopBuildDataOperation(SplashActivity.this);
                            }
                        });
                    }

                } else { // first execute , doesn't exists ad config
                    // First launch without ad config: if the permission panel is enabled, it must
                    // be closed before continuing; otherwise the launch continues at once.
                    if(SwingVariable.IS_PERMISSION_DIALOG) {
                        splashImageView.setVisibility(View.GONE);
                        permissionBoxLayout.setVisibility(View.VISIBLE);
                        View closeButton = permissionBoxLayout.findViewById(R.id.close_permission_button);
                        View.OnClickListener closeButtonListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                SwingCommonClient.getShopBuildDataOperation(SplashActivity.this);
                            }
                        };
                        closeButton.setOnClickListener(closeButtonListener);
                    } else {
                        SwingCommonClient.getShopBuildDataOperation(SplashActivity.this);
                    }

                }
            } else {
                // Not a first launch: no dialog or panel is shown, and the shop build request goes
                // out directly.
                SwingCommonClient.getShopBuildDataOperation(SplashActivity.this);
            }
        }
    }
}
