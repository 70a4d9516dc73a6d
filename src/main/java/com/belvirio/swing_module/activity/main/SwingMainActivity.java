/*
 * Base for the main activities: subclasses must supply a notification count lookup and URL
 * loading, and this class keeps web view cookies synced across the lifecycle. onCreate creates and
 * starts the sync manager, resume restarts syncing, and pause flushes it.
 */
package com.belvirio.swing_module.activity.main;

import android.os.Bundle;
import android.webkit.CookieSyncManager;

import com.belvirio.swing_module.activity.common.CommonActivity;

/**
 * 메인 엑티비티 Abstract class
 *
 */
public abstract class SwingMainActivity extends CommonActivity
{
    // ############## Abstract Method Navi Function ##############

    /**
     * 읽지 않은 푸쉬 메세지 카운트를 조회
     *
     */
    public abstract void getNotificationCount();

    /**
     * 특정 URL을 로딩 html파일을 브릿지 웹에서 보여주고 싶을때 사용한다.
     *
     * @param url
     */
    public abstract void loadUrl( String url );

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // cookie creation
        CookieSyncManager.createInstance( this );
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // Failures here are ignored, so a sync problem never interrupts resume or pause.
            CookieSyncManager.getInstance().startSync();
        }
        catch ( Exception e )
        {
            // pass
        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            CookieSyncManager.getInstance().sync();
        }
        catch ( Exception e)
        {
            // pass
        }
    }
}
