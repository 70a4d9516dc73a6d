/*
 * Full-screen translucent settings dialog holding one push-notification toggle. The toggle's state
 * lives under the "push" key of the package-named SharedPreferences. It defaults to on, and each
 * change is mirrored to the OneSignal subscription. Repeated taps on the label open a small dialog
 * showing the device token from SwingSingleton. Tapping the background view dismisses the dialog.
 */
package com.belvirio.swing_module.system.control.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvirio.swing_module.R;
import com.belvirio.swing_module.system.resource.SwingSingleton;
import com.onesignal.OneSignal;

public class ConfigDialog extends Dialog {

	/**
	 * Counts taps on the label for the lifetime of this dialog and is never reset. Taps one to
	 * three raise it to 3, and every tap from the fourth on shows the token.
	 */
	private int debugModeCount = 0;
	
	private ViewHolder viewHolder;
	
	public ConfigDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        // The layout must be set before initLayout, because findViewById returns null until then.
        setContentView(R.layout.dialog_config);
        initLayout();
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // A preference that was never saved reads as true, so the box starts checked on first use.
        Boolean push =  sharedPreferences.getBoolean("push", true);
        if(push){
        	viewHolder.pushCheckBox.setChecked(true);
        }
        else{
        	viewHolder.pushCheckBox.setChecked(false);
        }
        // The listener is attached after the initial setChecked, so restoring the saved state
        // doesn't rewrite the preference or call OneSignal.
        viewHolder.pushCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			  @Override
			  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				  SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				  SharedPreferences.Editor sharedPrefsEdit = sharedPreferences.edit();
				  
				  if(isChecked){
					  sharedPrefsEdit.putBoolean("push", true);
					  OneSignal.setSubscription(true);
				  }
				  else{
					  sharedPrefsEdit.putBoolean("push", false);
					  OneSignal.setSubscription(false);
				  }
				  // commit writes synchronously on the UI thread before the listener returns.
				  sharedPrefsEdit.commit();
			  }
	    });
        
        // Tapping the label more than three times shows the device token
        viewHolder.pushLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(debugModeCount >= 3){
					AlertDialog.Builder dialog = new AlertDialog.Builder(ConfigDialog.this.getContext());
					dialog.setTitle("device info").setMessage(SwingSingleton.getInstance().getDeviceToken());
					dialog.create().show();
				}
				else{
					debugModeCount++;
				}
			}
		});
	}
	
	private void initLayout(){
		
		viewHolder = new ViewHolder();
		viewHolder.pushCheckBox = (CheckBox) this.findViewById(R.id.push_checkbox);
		viewHolder.pushLabel = (TextView) this.findViewById(R.id.push_label);
		// The background view fills the dialog, so taps outside the content close it along with
		// the standard outside-touch cancel.
		findViewById(R.id.dialog_background).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConfigDialog.this.dismiss();
			}
		});
	}
	
	private class ViewHolder {
		CheckBox pushCheckBox;
		TextView pushLabel;
	}

}
