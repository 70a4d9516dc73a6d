/*
 * Crosswalk XWalkView used as the main web view; only the layout constructor exists, so it is
 * created by inflation.
 */
package com.belvirio.swing.ui.control.ckwebview.ckwebview;

import android.content.Context;
import android.util.AttributeSet;

import org.xwalk.core.XWalkView;

/**
 * ckwebview_control_layout 의 swing_ckweb_view 로 들어가는 Crosswalk 메인 웹뷰
 */
public class SwingCkWebView extends XWalkView {

    public SwingCkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
