package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * Error dialog with two buttons: OK and Setting.<br>
 * NetworkErrorDialog<br>
 * |- Title<br>
 * |- Message<br>
 * |- Button: Left (OK) + Right (Settings)<br>
 *
 * Button OK is just to close the dialog.<br>
 * Button Setting is used to launch android setting.<br>
 *
 */
public class NetworkErrorDialog extends QuestionDialog {

    /**
     * Rewrite Left button click listener, added a dismiss action.
     */
    protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {

        // The base constructor wires the base class's own listeners. This class's fields aren't
        // initialized until it returns, so the constructor sets these afterwards.
        public void onClick(View v) {

            dismiss();
        }
    };

    /**
     * Right button click listener.
     */
    protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {

        public void onClick(View v) {

            // Opens system settings and closes the dialog. Without a context, it only closes.
            if (mContext != null) {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                mContext.startActivity(intent);
            }
            dismiss();
        }
    };

    public NetworkErrorDialog(Context context) {
        super(context);

        // These replace the base wrappers, so callbacks given to setLeftBtnClickListener or
        // setRightBtnClickListener are never called here.
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonRight.setOnClickListener(mThisRightBtnListener);
    }
}
