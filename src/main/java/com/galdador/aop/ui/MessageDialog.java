/*
 * A reusable one-button notice: the constructor sets the layout and wires OK to dismiss, and the
 * chained setters fill in text by resource id.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galdador.aop.R;

/**
 * A dialog with a title, a message and an OK button that closes it. The setters return the
 * dialog, so a call chain can end in show().
 */
public class MessageDialog extends Dialog {

    public MessageDialog(Activity activity) {
        super(activity);
        // Must come before setContentView, since a window feature can no longer be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aop_message_dialog);
        findViewById(R.id.aop_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public MessageDialog setDialogTitle(int resId) {
        ((TextView) findViewById(R.id.aop_dialog_title)).setText(resId);
        return this;
    }

    public MessageDialog setDialogMessage(int resId) {
        ((TextView) findViewById(R.id.aop_dialog_message)).setText(resId);
        return this;
    }
}
