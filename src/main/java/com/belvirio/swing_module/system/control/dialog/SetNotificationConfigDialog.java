/*
 * Consent dialog asking whether to receive push notifications. Both buttons write the answer to
 * the "push" key of the package-named SharedPreferences and set the OneSignal subscription to
 * match. The same key is read by ConfigDialog. Both buttons then dismiss the dialog and notify an
 * optional listener. Back or an outside tap cancels without saving anything or calling the
 * listener.
 */
package com.belvirio.swing_module.system.control.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.belvirio.swing_module.R;
import com.onesignal.OneSignal;

public class SetNotificationConfigDialog extends Dialog {

    private ViewHolder viewHolder;

    /**
     * Optional callback fired after either button, so the caller learns that a choice was made but
     * not which one.
     */
    private Listener finishListener;

    public void setFinishListener(Listener finishListener) {
        this.finishListener = finishListener;
    }

    private Context context;

    public SetNotificationConfigDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;

        // The layout must provide dialog_agree_button and dialog_noagree_button. initLayout
        // attaches listeners to both without null checks.
        setContentView(R.layout.init_notification_dialog_simple);
        initLayout();

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void initLayout() {

        viewHolder = new ViewHolder();

        viewHolder.confirmButton = (Button) this.findViewById(R.id.dialog_agree_button);
        viewHolder.cancelButton = (Button) this.findViewById(R.id.dialog_noagree_button);

        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPrefsEdit = sharedPreferences.edit();
                sharedPrefsEdit.putBoolean("push", true);
                OneSignal.setSubscription(true);
                // The preference is committed synchronously, so a caller reacting in onEvent
                // already sees the new value.
                sharedPrefsEdit.commit();

                // Dismissal happens before the listener runs, so onEvent can safely show another
                // dialog.
                SetNotificationConfigDialog.this.dismiss();

                if(finishListener != null){
                    finishListener.onEvent();
                }
            }
        });

        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPrefsEdit = sharedPreferences.edit();
                sharedPrefsEdit.putBoolean("push", false);
                OneSignal.setSubscription(false);
                sharedPrefsEdit.commit();

                // Same order as the confirm button, but both the stored value and the subscription
                // are false.
                SetNotificationConfigDialog.this.dismiss();

                if(finishListener != null){
                    finishListener.onEvent();
                }
            }
        });

    }

    private class ViewHolder {
        CheckBox pushCheckBox;
        Button confirmButton;
        Button cancelButton;
    }

    /**
     * Single-method callback so callers can continue a flow once the consent choice is stored.
     */
    public interface Listener {
        void onEvent();
    }

}
