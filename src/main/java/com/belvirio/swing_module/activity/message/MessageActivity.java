/*
 * Shows one message, taken from the launching intent's "message" extra, in a SwingDialog over a
 * transparent full-screen view, and finishes with RESULT_OK when the user taps confirm, presses
 * back while the dialog has focus, or presses back on the activity.
 */
package com.belvirio.swing_module.activity.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.system.control.dialog.SwingDialog;

public class MessageActivity extends Activity{

    public SwingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent full-size view is the content, so only the dialog shows over whatever lies
        // beneath this activity.
        View v = new View(this.getApplicationContext());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        v.setBackgroundColor(Color.TRANSPARENT);
        setContentView(v);

        String message = getIntent().getStringExtra("message");
        showMessageDialog(message);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    public void showMessageDialog(String message) {
        // A missing extra arrives as null and is replaced by a fixed placeholder before the dialog
        // is built.
        if(message == null) {
            message = "no contents";
        }
        dialog = new SwingDialog(this);
        dialog.setContentText(message);
        dialog.setConfirmButtonText(getResources().getString(R.string.confirm));
        dialog.setConfirmButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Back while the dialog has focus closes the dialog and the activity the same way
                // confirm does; returning false leaves the key event unconsumed.
                if(i == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }
                return false;
            }
        });
        dialog.show();
    }
}
