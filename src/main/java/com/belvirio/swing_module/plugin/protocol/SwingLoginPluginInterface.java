/*
 * Plugin that links an outside login to the app: cookie setup, plus login and logout of an
 * external user for a given app id.
 */
package com.belvirio.swing_module.plugin.protocol;

import android.content.Context;

public interface SwingLoginPluginInterface {
    void initCookie(Context context);

    void loginExternalUser(Context context, String userId, String userName, String appId);

    void logoutExternalUser(Context context, String userId, String appId);
}
