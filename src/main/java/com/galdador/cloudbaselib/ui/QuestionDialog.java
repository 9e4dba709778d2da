package com.galdador.cloudbaselib.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;

/**
 * A dialog with two buttons for user making decision (Option 1).<br>
 * QuestionDialog<br>
 * |- Title<br>
 * |- Message<br>
 * |- Left Button + Gap + Right Button<br>
 *
 */
public class QuestionDialog extends Dialog {

    protected Context mContext = null;

    /**
     * Rewrite Left(Ok) button click listener, added a dismiss action.
     */
    protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {

        // The caller's callback runs before dismiss, while the dialog is still showing. The dialog
        // closes even with no callback set.
        public void onClick(View v) {

            if (mLeftBtnClickListener != null) {
                mLeftBtnClickListener.onClick(v);
            }
            dismiss();
        }
    };

    /**
     * Rewrite Right(cancel) button click listener, added a dismiss action.
     */
    protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {

        public void onClick(View v) {

            if (mRightBtnClickListener != null) {
                mRightBtnClickListener.onClick(v);
            }
            dismiss();
        }
    };

    /**
     * Read at click time, so a listener set after show still takes effect.
     */
    protected View.OnClickListener mLeftBtnClickListener;
    protected View.OnClickListener mRightBtnClickListener;
    protected TextView mTitle;
    protected TextView mMessage;
    protected Button mButtonLeft;
    protected Button mButtonRight;

    /**
     *
     * @param ConfirmOnly Is the left button "Confirm". If set the left button as confirm, the right button will hide and display a center left button.
     */
    public QuestionDialog(Context context, boolean ConfirmOnly) {
        // Touches outside the dialog don't close it, so a button must close it.
        super(context, R.style.dialog_noborder);
        mContext = context;
        setCanceledOnTouchOutside(false);
        // Overridable and called from the constructor. An override runs before the subclass's own
        // fields are initialized.
        initial(ConfirmOnly);

    }

    public QuestionDialog(Context context) {
        this(context, false);
    }

    /**
     *
     * @param ConfirmOnly Is the left button "Confirm". If set the left button as confirm, the right button will hide and display a center left button.
     */
    protected void initial(boolean ConfirmOnly) {
        setContentView(R.layout.dialog_question);
        mTitle = (TextView) findViewById(R.id.dialog_text_title);
        mMessage = (TextView) findViewById(R.id.dialog_text_message);
        mButtonLeft = (Button) findViewById(R.id.dialog_button_ok);
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonRight = (Button) findViewById(R.id.dialog_button_cancel);
        mButtonRight.setOnClickListener(mThisRightBtnListener);

        // In confirm-only mode, the right button and its gap are removed, leaving the left button
        // alone.
        if(ConfirmOnly == true){
            mButtonRight.setVisibility(View.GONE);
            View buttonGap = findViewById(R.id.button_gap);
            // Layouts without a gap view are tolerated.
            if(buttonGap != null){
                buttonGap.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Set left button(Ok) click listener.
     */
    public void setLeftBtnClickListener(View.OnClickListener OnClickListener) {
        mLeftBtnClickListener = OnClickListener;
    }

    /**
     * Set right button(cancel) click listener.
     */
    public void setRightBtnClickListener(View.OnClickListener OnClickListener) {
        mRightBtnClickListener = OnClickListener;
    }

    /**
     * Set dialog title text.
     */
    public void setDialogTitle(int titleResId) {
        // The id is resolved through mContext. An id of 0 has no default, unlike the button
        // setters.
        CharSequence cs = mContext.getText(titleResId);
        String text = "";
        if (cs != null) {
            text = cs.toString();
        }
        mTitle.setText(text);
    }

    /**
     * Set dialog title text.
     */
    public void setDialogTitle(String text) {
        // Null shows an empty title rather than clearing through setText(null).
        if (text == null) {
            text = "";
        }
        mTitle.setText(text);
    }

    /**
     * Set dialog message text.
     */
    public void setDialogMessage(int messageResId) {
        CharSequence cs = mContext.getText(messageResId);
        String text = "";
        if (cs != null) {
            text = cs.toString();
        }
        mMessage.setText(text);
    }

    /**
     * Set dialog message text.
     */
    public void setDialogMessage(String text) {
        // Null is treated like an empty message.
        if (text == null) {
            text = "";
        }
        mMessage.setText(text);
    }

    /**
     * Set left button text.
     */
    public void setDialogLeftBtnText(int  buttonOkResId) {
        // if resId is 0, sets text as android.R.string.ok
        if (0 == buttonOkResId) {
            // 0 selects the platform's OK label.
            mButtonLeft.setText(android.R.string.ok);
        } else {
            CharSequence cs = mContext.getText(buttonOkResId);
            String text = "";
            if (cs != null) {
                text = cs.toString();
            }

            mButtonLeft.setText(text);
        }
    }

    /**
     * Set right button text.
     */
    public void setDialogRightBtnText(int  buttonCancelResId) {
        // if resId is 0, sets text as android.R.string.cancel
        if (0 == buttonCancelResId) {
            // 0 selects the platform's Cancel label.
            mButtonRight.setText(android.R.string.cancel);
        } else {
            CharSequence cs = mContext.getText(buttonCancelResId);
            String text = "";
            if (cs != null) {
                text = cs.toString();
            }

            mButtonRight.setText(text);
        }
    }
}
