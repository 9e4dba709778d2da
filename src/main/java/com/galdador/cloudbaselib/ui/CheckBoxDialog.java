package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.cloudbaselib.R;

/**
 * A dialog with a checkbox to allow user make decision (Option 2).
 * CheckBoxDialog<br>
 * |- Title<br>
 * |- Message<br>
 * |- CheckBox and its message<br>
 * |- Left Button + Gap + Right Button<br>
 *
 */
public class CheckBoxDialog extends QuestionDialog {

    private TextView mCheckBoxText = null;
    private ImageView mCheckBox = null;
    private View mCheckBoxArea = null;
    private boolean mCheckBoxChecked = false;

    /**
     * CheckBox click listener.
     */
    protected View.OnClickListener mCheckBoxClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // The state lives in this field, not in the view. The image is only redrawn to match
            // it.
            mCheckBoxChecked = !mCheckBoxChecked;
            if (mCheckBox != null) {
                mCheckBox.setImageResource(mCheckBoxChecked ? R.drawable.btn_check_on : R.drawable.btn_check_off);
            }
        }
    };

    /**
     * Reuses the question-dialog layout, whose checkbox views are shown here. The image and the
     * area around it share one listener, so a tap on either toggles the state once.
     */
    public CheckBoxDialog(Context context) {
        super(context);
        mCheckBoxText = (TextView) findViewById(R.id.dialog_text_check_box);
        mCheckBoxText.setVisibility(View.VISIBLE);
        mCheckBox = (ImageView) findViewById(R.id.dialog_check_box);
        mCheckBox.setVisibility(View.VISIBLE);
        mCheckBox.setOnClickListener(mCheckBoxClickListener);
        mCheckBoxArea = findViewById(R.id.dialog_check_box_area);
        mCheckBoxArea.setOnClickListener(mCheckBoxClickListener);
    }

    /**
     * Returned checkbox state.
     */
    public boolean isCheckBoxChecked() {
        // Holds the result of every toggle since construction. Nothing resets it on dismiss.
        return mCheckBoxChecked;
    }

    /**
     * Set the checkbox text resource id.
     */
    public void setCheckBoxTextRes(int res) {
        if (mCheckBoxText != null) {
            mCheckBoxText.setText(res);
        }
    }
}
