package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.galdador.cloudbaselib.R;
import com.galdador.cloudbaselib.activity.SettingsDashboardActivity;
import com.galdador.cloudbaselib.utility.Sys;

/**
 * Dialog with three buttons.<br>
 * PowerModeNoSyncDialog<br>
 * |- Title<br>
 * |- Message<br>
 * |- Button: Left + Middle (app settings) + Right (Wi-Fi settings)<br>
 *
 * Button Left is just to close the dialog.<br>
 * Button Middle launches the settings dashboard.<br>
 * Button Right launches android Wi-Fi setting.<br>
 *
 */
public class PowerModeNoSyncDialog extends QuestionDialog {

    /**
     * The middle button and its gap are shown only by this dialog. The shared layout is otherwise
     * used with two buttons.
     */
    private Button mButtonMiddle = null;
    private View mButtonMiddleGap = null;
    /**
     * Rewrite Left button click listener, added a dismiss action.
     */
    protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {

        public void onClick(View v) {

            dismiss();
        }
    };

    /**
     * Right button click listener.
     */
    protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {

        public void onClick(View v) {

            if (mContext != null) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                mContext.startActivity(intent);
            }
            dismiss();
        }
    };
    protected View.OnClickListener mThisMiddleBtnListener = new View.OnClickListener() {

    	public void onClick(View v) {

    		if (mContext != null) {
    			// App types 0 to 4 open this library's settings dashboard. Any other type opens
    			// the dashboard in the com.galdador.ccd package, limited to general settings by the
    			// extra.
    			int appType = Sys.getAppType(mContext.getPackageName());

                if (appType == 3
                        || appType == 2
                        || appType == 0
                        || appType == 1
                        || appType == 4) {

                	Intent intentSetting = new Intent();
                    intentSetting.setClass(mContext, SettingsDashboardActivity.class);
                    mContext.startActivity(intentSetting);


                } else {
                	Intent portalIntent = new Intent();
                    portalIntent.setClassName("com.galdador.ccd",
                    "com.galdador.ccd.ui.SettingsDashboardActivity");
                    portalIntent.putExtra("com.galdador.ccd.extra.EXTRA_KEY_SETTING_GENERAL_ONLY", true);
                    mContext.startActivity(portalIntent);
                }
    		}
    		dismiss();
    	}
    };

    public PowerModeNoSyncDialog(Context context) {
        super(context);
        mButtonMiddle = (Button) findViewById(R.id.dialog_button_middle);
        mButtonMiddle.setVisibility(View.VISIBLE);
        mButtonMiddleGap = findViewById(R.id.button_middle_gap);
        mButtonMiddleGap.setVisibility(View.VISIBLE);

        // Set after super returns. Until then, the base listeners, which call the optional
        // callbacks, are attached.
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonRight.setOnClickListener(mThisRightBtnListener);
        mButtonMiddle.setOnClickListener(mThisMiddleBtnListener);
    }

    /**
     * Set middle button text.
     */
    public void setDialogMiddleBtnText(int buttonMiddleResId) {
        // A resource id of 0 keeps the layout's current text. The left and right setters fall back
        // to system defaults instead.
        if (0 != buttonMiddleResId) {
            CharSequence cs = mContext.getText(buttonMiddleResId);
            String text = "";
            if (cs != null) {
                text = cs.toString();
            }
            mButtonMiddle.setText(text);
        }
    }
}
