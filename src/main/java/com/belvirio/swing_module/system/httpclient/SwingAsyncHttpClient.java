/*
 * AsyncHttpClient backed by a PersistentCookieStore, which keeps cookies in SharedPreferences, so
 * each new instance sends cookies saved by earlier ones.
 */
package com.belvirio.swing_module.system.httpclient;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * 서버 호출마다 새로 만드는 클라이언트. 로그인 때 서버가 준 세션 쿠키를 앱의 쿠키 저장소에서 함께 보낸다.
 */
public class SwingAsyncHttpClient extends AsyncHttpClient {

    public SwingAsyncHttpClient(Context context) {
        super();
        setCookieStore(new PersistentCookieStore(context));
    }
}
