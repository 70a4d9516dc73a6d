/*
 * Lets pages post local notifications through the bridge; text pushes have no link, image pushes
 * have one.
 */
package com.belvirio.swing_module.plugin.protocol;

import android.content.Context;

/**
 * 웹 페이지에서 푸시를 보내는 플러그인 (브릿지가 SwingPushPluginModule 을 만든다; setPushPluginInterface 로 바꿀 수 있다)
 */
public interface SwingPushPluginInterface {
    /**
     * imageUrl is the big picture; url is opened when the notification is tapped.
     */
    void sendImagePush(Context context, String title, String msg, String imageUrl, String url);

    void sendTextPush(Context context, String title, String msg);
}
