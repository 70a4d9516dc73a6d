/*
 * Reusable dimmed message dialog with a content text and up to two buttons. Callers set the text
 * and button labels. Which buttons show depends on which click listeners have been attached,
 * tracked by two flags. Until a listener is attached, both buttons keep the layout's own
 * visibility.
 */
package com.belvirio.swing_module.system.control.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belvirio.swing_module.R;

public class SwingDialog extends Dialog {

    /**
     * Record whether a click listener has been attached to each button; the set-listener methods
     * consult them to decide button visibility.
     */
    private boolean CONFIRM_BUTTON_FLAG = false;
    private boolean CANCEL_BUTTON_FLAG = false;

    private ViewHolder viewHolder;

    public SwingDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // A fresh LayoutParams replaces the window's attributes with only the dim flag. The
        // content behind is darkened at 0.8 on a scale from 0 (no dim) to 1 (black).
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window reach the windows behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // The window resizes when the soft keyboard opens, rather than being covered by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.dialog_simple);
        viewHolder = new ViewHolder();
        initLayoutId();
    }

    private void initLayoutId(){

        viewHolder.contentTextView = (TextView) findViewById(R.id.dialog_content_textview);
        viewHolder.confirmButton = (Button) findViewById(R.id.dialog_confirm_button);
        viewHolder.cancelButton = (Button) findViewById(R.id.dialog_cancel_button);
    }

    public void setContentText(String contentText) {
        viewHolder.contentTextView.setText(contentText);
    }

    public void setConfirmButtonText(String text) {
        viewHolder.confirmButton.setText(text);
    }

    /**
     * With only this listener set, the cancel button is hidden, giving a single-button dialog.
     */
    public void setConfirmButtonListener(View.OnClickListener onclickListener) {

        viewHolder.confirmButton.setOnClickListener(onclickListener);
        CONFIRM_BUTTON_FLAG = true;
        if(CANCEL_BUTTON_FLAG){
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.cancelButton.setVisibility(View.GONE);
        }
    }

    public void setCancelButtonText(String text) {
        viewHolder.cancelButton.setText(text);
    }

    /**
     * Always shows the cancel button. When the confirm listener was set first, the confirm button
     * is kept visible too; for example, setConfirm followed by setCancel leaves both buttons
     * showing.
     */
    public void setCancelButtonListener(View.OnClickListener onclickListener) {

        viewHolder.cancelButton.setOnClickListener(onclickListener);
        viewHolder.cancelButton.setVisibility(View.VISIBLE);
        CANCEL_BUTTON_FLAG = true;
        if(CONFIRM_BUTTON_FLAG){
            viewHolder.confirmButton.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.confirmButton.setVisibility(View.GONE);
        }
    }

    private class ViewHolder {
        TextView contentTextView;
        Button confirmButton;
        Button cancelButton;
    }
}
