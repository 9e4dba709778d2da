/*
 * Shows a borderless dialog with a title, one message area, one button and a progress bar that can
 * be revealed for downloads. The constructor inflates the layout and looks up every view once, so
 * the setters only change those views. Any listener passed to setButtonInfo runs inside the
 * button's own click handler before dismiss().
 */
package com.ixdeVan.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdeVan.R;

/**
 * A dialog with a title, a message and one button; for a download it also shows a progress bar.
 * The button's listener is called first, then the dialog closes.
 */
public class OneButtonDialog extends Dialog {

    private final TextView mTitle;
    private final TextView mMessage;
    private final ProgressBar mProgressBar;
    private final Button mButton;
    /**
     * Stays null until setButtonInfo is called; the click handler checks for null, so until then
     * the button only dismisses the dialog.
     */
    private View.OnClickListener mButtonClickListener = null;

    public OneButtonDialog(Context context) {
        super(context, R.style.dialog_noborder);
        setContentView(R.layout.dialog_one_button);
        mTitle = (TextView) findViewById(R.id.dialog_text_title);
        mMessage = (TextView) findViewById(R.id.dialog_text_message);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar_download);
        mButton = (Button) findViewById(R.id.dialog_button_ok);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mButtonClickListener != null) {
                    mButtonClickListener.onClick(v);
                }
                dismiss();
            }
        });
        // A tap outside no longer closes the dialog; the back key still can, because the dialog
        // stays cancelable.
        setCanceledOnTouchOutside(false);
    }

    /**
     * Writes into the layout's title view and does not call super, so the window title is left
     * unset.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * Only ever shows the bar; no method here hides it again.
     */
    public void enableProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * ProgressBar clamps the value to its own range, so out-of-range percentages do not throw.
     */
    public void setProgress(int percent) {
        mProgressBar.setProgress(percent);
    }

    public void setButtonInfo(int stringRes, View.OnClickListener listener) {
        mButton.setText(stringRes);
        mButtonClickListener = listener;
    }

    public void setProgressMessage(String message) {
        mMessage.setText(message);
    }

    /**
     * Writes the same TextView as setProgressMessage, so whichever of the two is called last is
     * what the dialog shows.
     */
    public void setDescriptionMessage(String message) {
        mMessage.setText(message);
    }
}
