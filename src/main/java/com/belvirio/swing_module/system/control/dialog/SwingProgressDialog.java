/*
 * Full-screen translucent dialog showing only a spinner; back and outside touches cannot close it,
 * so the owner must dismiss it.
 */
package com.belvirio.swing_module.system.control.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 서버 응답을 기다리는 동안 보여주는 진행 다이얼로그
 */
public class SwingProgressDialog extends Dialog {

    public SwingProgressDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
