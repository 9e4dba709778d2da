/*
 * An EditText that shows and hides the soft keyboard around focus changes. showSoftKeyBoard posts
 * a show at once if the view is focused. Otherwise it sets a pending flag and requests focus, and
 * the focus listener posts the show once focus arrives. Losing focus hides the keyboard right
 * away, while hideSoftKeyBoard clears any pending show and posts a hide. Every constructor runs
 * initView, which fetches the input method manager and installs the focus listener.
 */
package com.galdador.cloudbaselib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KbHandleEditText extends EditText {
    /**
     * Both runnables skip their call while this is null.
     */
    private InputMethodManager mInm = null;
    /**
     * Set only by showSoftKeyBoard when focus must come first; the focus listener consumes it.
     */
    private boolean mReqShowKeyBoard = false;

    private Runnable mShowKeyBoard = new Runnable() {
        public void run() {
            if (mInm != null) {
                mInm.showSoftInput(KbHandleEditText.this, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };


    private Runnable mHideKeyBoard = new Runnable() {
        public void run() {
            if (mInm != null) {
                mInm.hideSoftInputFromWindow(KbHandleEditText.this.getWindowToken(), 0);
            }
        }
    };

    private OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {

        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (mReqShowKeyBoard) {
                    mReqShowKeyBoard = false;
                    // post queues the show on the view's message queue, so it runs after this
                    // focus callback returns.
                    post(mShowKeyBoard);
                }
            } else {
                mHideKeyBoard.run();
            }
        }
    };

    public KbHandleEditText(Context context) {
        super(context);
        initView(context);
    }

    public KbHandleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public KbHandleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mInm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        setOnFocusChangeListener(mFocusChangeListener);
    }

    public void hideSoftKeyBoard() {
        // Clearing the flag stops a show that is still waiting for focus from firing later.
        mReqShowKeyBoard = false;
        post(mHideKeyBoard);
    }

    public void showSoftKeyBoard() {
        if (isFocused()) {
            post(mShowKeyBoard);
        } else {
            mReqShowKeyBoard = true;
            requestFocus();
        }
    }
}
