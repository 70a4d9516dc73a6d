/*
 * Registers three high-importance notification channels with the system as soon as an instance is
 * built, so notifications later posted with any of the channel ID constants have a channel to land
 * on. The constructor calls createChannels, which reaches the system NotificationManager through
 * the lazily cached getManager. The channels differ only in lock-screen visibility and in the
 * custom channel's optional sound.
 */
package com.belvirio.swing_module.system.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * Extends ContextWrapper so resource, package-name and system-service lookups go to the wrapped
 * context passed to the constructor.
 */
public class NotificationUtils extends ContextWrapper {

    public static final String ANDROID_DEF_CHANNEL_ID = "com.swing2app.push.def.ANDROID";
    public static final String ANDROID_DEF_NAME = "DEFAULT CHANNEL";


    public static final String ANDROID_CHANNEL_ID = "com.swing2app.push.ANDROID";
    public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";

    public static final String CUSTOM_CHANNEL_ID = "com.swing2app.custom.ANDROID";
    public static final String CUSTOM_CHANNEL_NAME = "CUSTOM CHANNEL";
    
    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);
        createChannels();
    }

    /**
     * Uses NotificationChannel, which exists only from Android 8.0 (API 26). Each channel is fully
     * configured before it is registered, because the platform keeps a channel's sound and
     * importance once the channel exists, so changing them later only takes effect under a new ID.
     */
    public void createChannels() {
        NotificationChannel androidDefChannel = new NotificationChannel(ANDROID_DEF_CHANNEL_ID,
                ANDROID_DEF_NAME, NotificationManager.IMPORTANCE_HIGH);
        androidDefChannel.enableLights(true);
        androidDefChannel.enableVibration(true);
        androidDefChannel.setLightColor(Color.GREEN);
        // Only the default channel uses public visibility, so its notification content shows on
        // the lock screen; the other two use private visibility.
        androidDefChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getManager().createNotificationChannel(androidDefChannel);

        NotificationChannel androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        androidChannel.enableLights(true);
        androidChannel.enableVibration(true);
        androidChannel.setLightColor(Color.GREEN);
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getManager().createNotificationChannel(androidChannel);
        
        NotificationChannel customAndroidChannel = new NotificationChannel(CUSTOM_CHANNEL_ID,
                CUSTOM_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        customAndroidChannel.enableLights(true);
        customAndroidChannel.enableVibration(true);
        customAndroidChannel.setLightColor(Color.GREEN);
        customAndroidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
   
        // custom channel plays res/raw/custom when the app ships one
        Resources res = getResources();
        final String packageName = getPackageName();
        // getIdentifier returns 0 when the package has no raw resource named custom, which is the
        // case the check below tests.
        final int soundId = res.getIdentifier("custom", "raw", packageName);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();

        if (soundId != 0) {             
            customAndroidChannel.setSound(Uri.parse("android.resource://" + packageName + "/" + soundId), audioAttributes);       
        }

        getManager().createNotificationChannel(customAndroidChannel);
        
    }


    /**
     * Looks up the system NotificationManager on first use and reuses it; the first call already
     * happens inside the constructor.
     */
    private NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

}
