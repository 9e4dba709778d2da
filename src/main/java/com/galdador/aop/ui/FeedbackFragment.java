/*
 * Builds a feedback form with a free-text description, an optional contact email and a log-upload
 * toggle, and hands the result to SubmitLogService. The title id travels from getFragment through
 * the argument bundle to onCreateView, which inflates a phone or tablet layout, wires the views,
 * starts SDK initialization and logs versions. Two checkbox images keep their state in boolean
 * fields that one click listener flips. A text watcher keeps the submit button enabled only while
 * the description is non-blank. When the SDK reports success, the email field is filled with the
 * signed-in user name.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.SubmitLogService;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.internal.Version;

public class FeedbackFragment extends Fragment {
	private static final String LOG_TAG = "FeedbackFragment";
	
	/**
	 * Only written to the debug log in onCreateView.
	 */
	private String mAppPackage = "com.galdador.ccd.service";
	
	private ImageView mUploadCheckView;
	private ImageView mEmailCheckView;
	
	/**
	 * Both options start checked, and setupUI draws the initial images from these two values.
	 */
	private boolean mCheckedUploadLog = true;
	private boolean mCheckedEmail = true;
	
	private EditText mDescription;
	private EditText mEmailAddr;
	
	private Button mSubmitButton;
	private RelativeLayout mBackButton;
	
	private Activity mAttachedActivity;
	
	/**
	 * Sent unchanged to the service as the "setAppType" extra.
	 */
	private int mAppType = 5;
	
	private String mTitleId;
	
	private CcdiClient mCcdiClient;
	
	/**
	 * Stores the title id under the same key that onCreateView reads back, so the fragment must be
	 * created here or getArguments() returns null there.
	 */
	public static Fragment getFragment(String titleId) {
		Fragment frag = new FeedbackFragment();
		Bundle bundle = new Bundle();
		bundle.putString("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", titleId);	
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mAttachedActivity = getActivity();
		View v = inflater.inflate(InnerUtil.isTablet(getActivity().getApplicationContext()) ?
				R.layout.aop_feedback_fragment_tablet : R.layout.aop_feedback_fragment, container, false);
		// Views are wired before SDK init starts, so the init listener can write to mEmailAddr
		// when it calls back.
		setupUI(v, null, null);
		Log.d(LOG_TAG, "app package " + mAppPackage);
	    mTitleId = getArguments().getString("com.galdador.aop.extra.EXTRA_APP_TITLE_ID");
		mCcdiClient = new CcdiClient(getActivity(), mTitleId);
		try {
			// Initialization failures are only printed; the form still works, just without the
			// pre-filled email.
			mCcdiClient.initSDK(mOnSdkInitListener, false);
		} catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
		dumpSdkAndAppVersion();
		return v;
	}
	
	/**
	 * Order matters: mDescription and mSubmitButton must be assigned before the first
	 * setCheckBoxes call, because that call ends in setSubmitButton, which reads both. The two
	 * pre-fill arguments are applied only when non-null.
	 */
	private void setupUI(View root, String preDescription, String preEmail) {
		mEmailAddr = (EditText) root.findViewById(R.id.feedback_email);
		mDescription = ((EditText) root.findViewById(R.id.feedback_description));
		mDescription.addTextChangedListener(mTextWatcher);
		mSubmitButton = (Button) root.findViewById(R.id.send_feedback_button);
		mSubmitButton.setOnClickListener(mControlClickListener);
		// Starts disabled; the watcher and setSubmitButton enable it once the description has
		// non-whitespace text.
		mSubmitButton.setEnabled(false);

		mUploadCheckView = (ImageView) root.findViewById(R.id.feedback_log_upload_check);
		mUploadCheckView.setOnClickListener(mControlClickListener);
		setCheckBoxes(mUploadCheckView, mCheckedUploadLog);
		
		mEmailCheckView = (ImageView) root.findViewById(R.id.feedback_email_check);
		mEmailCheckView.setOnClickListener(mControlClickListener);
		setCheckBoxes(mEmailCheckView, mCheckedEmail);
		
		// The whole option rows are clickable too, and the listener handles them in the same cases
		// as their checkboxes.
		View v = root.findViewById(R.id.feedback_upload_option);
		v.setOnClickListener(mControlClickListener);
		
		v = root.findViewById(R.id.feedback_email_option);
		v.setOnClickListener(mControlClickListener);
		
		if (preDescription != null) {
			mDescription.setText(preDescription);
		}
		if (preEmail != null) {
			mEmailAddr.setText(preEmail);
		}
		
	}
	
	/**
	 * Swaps the on/off image. For the email box only, it also shows or hides the address field and
	 * dismisses the keyboard; INVISIBLE rather than GONE keeps the layout from shifting.
	 */
	private void setCheckBoxes(ImageView checkbox, boolean checked) {
		checkbox.setImageResource(checked? R.drawable.aop_btn_check_on : R.drawable.aop_btn_check_off);
		int checkViewId = checkbox.getId();
		if (checkViewId == R.id.feedback_email_check) {
			// show or hide editbox for email address
			if (mEmailAddr != null) {
				mEmailAddr.setVisibility(checked? View.VISIBLE : View.INVISIBLE);
			}
			InputMethodManager imm = (InputMethodManager) mAttachedActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(checkbox.getWindowToken(), 0);
		}
		setSubmitButton();
	}
	
	/**
	 * The enabled state depends only on the trimmed description: "  " gives length 0, so the
	 * button stays gray and disabled whatever the checkboxes say.
	 */
	private void setSubmitButton() {
		boolean enabled = (mDescription.getText().toString().trim().length() > 0);
		int textColor = Color.GRAY;
		if (enabled) {
			textColor = Color.WHITE;
		}
		mSubmitButton.setTextColor(textColor);
		mSubmitButton.setEnabled(enabled);
		Log.d(LOG_TAG, "setSubmitbutton enabled:" + enabled);
	}

	private View.OnClickListener mControlClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			boolean shouldSend = false;
			switch (viewId) {			
			case R.id.feedback_log_upload_check:
			case R.id.feedback_upload_option:
				mCheckedUploadLog = mCheckedUploadLog ? false : true;
				setCheckBoxes(mUploadCheckView, mCheckedUploadLog);
				break;
			case R.id.feedback_email_check:
			case R.id.feedback_email_option:
				mCheckedEmail = mCheckedEmail ? false : true;
				setCheckBoxes(mEmailCheckView, mCheckedEmail);
				break;
			case R.id.send_feedback_button:
				// Outside sync mode a submit click does nothing.
				if (InnerUtil.isSyncMode(mAttachedActivity)) {
					Intent intent = new Intent(mAttachedActivity, SubmitLogService.class);
					intent.putExtra("setAppType", mAppType);
					intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mTitleId);
					shouldSend = false;
					if (true == mCheckedUploadLog) {
						intent.putExtra("command", "uploadCcdLog");
						shouldSend = true;
					}
					if (true == mCheckedEmail) {
						String email = mEmailAddr.getText().toString().trim();
						// The breaks in this block leave the whole switch, so an empty or
						// malformed address shows a dialog and nothing is sent; the activity stays
						// open so the user can correct it.
						if (email.length() == 0) {
							L.i(LOG_TAG, "User email was empty");
							new MessageDialog(mAttachedActivity)
								.setDialogTitle(android.R.string.dialog_alert_title)
									.setDialogMessage(R.string.message_email_empty).show();
							break;
						}
						boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches();
						if (! validEmail) {
							L.i(LOG_TAG, "User email was not valid");
							new MessageDialog(mAttachedActivity)
								.setDialogTitle(android.R.string.dialog_alert_title)
									.setDialogMessage(R.string.message_email_invalid).show();
							break;
						}
						intent.putExtra("email", email);
					}
					// shouldSend becomes true if logs were requested or the description is
					// non-blank; for example, with upload unchecked and the description "bug", the
					// feedback is still sent.
					String des = mDescription.getText().toString().trim();
					if (des.length() > 0) {
						intent.putExtra("description", des);
						shouldSend = true;
					}
					if (true == shouldSend) {
						mAttachedActivity.startService(intent);
						// The host activity closes right after the service starts, and the upload
						// continues in the service.
						mAttachedActivity.finish();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			setSubmitButton();
		}
	};
	
	private CcdiClient.OnSDKInitListener mOnSdkInitListener = new CcdiClient.OnSDKInitListener() {
		@Override
		public void onResult(int initResult) {
			Log.i(LOG_TAG, "onResult() result = " + initResult);
			// Zero is treated as success, and any other code leaves the email field unchanged. On
			// success the user name replaces whatever the user already typed.
			if (initResult == 0) {
				String userName = null;
				try {
					userName = mCcdiClient.getUserName();
				} catch (AcerCloudException e) {
					e.printStackTrace();
				}
				if (userName != null) {
					mEmailAddr.setText(userName);
				}
			}
		}
	};
	
    private void dumpSdkAndAppVersion() {
		try {
			String packageName = mAttachedActivity.getPackageName();
			// A NameNotFoundException is only printed, and nothing else depends on this logging.
			PackageInfo packageInfo = mAttachedActivity.getPackageManager().getPackageInfo(packageName, 0);
			L.i(LOG_TAG, "Portal Version: " + packageInfo.versionName + ", SDK version: " + Version.AOP_SDK_VERSION_NAME);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }
}
