/*
 * Gives activities a passcode lock that asks again after the app was left, after the screen went
 * off, or after more than thirty seconds stopped. The lock is active only when Sys reports app
 * type 3 for this package; otherwise every override just delegates. Each start-activity override
 * marks the launch as in-app and stamps a per-process random token into the intent, so onStop does
 * not re-arm the check and the started activity's onCreate skips it. When the user is signed in,
 * onResume registers the unlock and screen-off receivers and opens the lock screen for a result if
 * a check is due. onDestroy unregisters both receivers.
 */
package com.galdador.cloudbaselib.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.galdador.cloudbaselib.utility.Sys;

import java.math.BigInteger;
import java.security.SecureRandom;

public class PasscodeBaseActivity extends ActionBarActivity {
	private final String TAG = "PasscodeBaseActivity";
	/**
	 * Milliseconds, compared with a strict greater-than in isTimeOutToCheck.
	 */
	private final long TIME_OUT_TO_CHECK = 30000; // 30 secs
	
	/**
	 * Starts true so a fresh launch without the token prompts. It is cleared by onCreate or an
	 * unlock-success broadcast, and set again by onStop or screen-off.
	 */
	protected boolean isNeedToCheck = true;
	protected boolean isStartActivity = false;

	private String KEY_INTERNAL_LAUNCH = "key_internel_launch";
	/**
	 * 130 random bits in base 32, generated once per process, so only intents built in this
	 * process carry a matching value.
	 */
	private static final String INTERNAL_LAUNCH_TOKEN = new BigInteger(130, new SecureRandom()).toString(32);
	private final int PASSCODE_LOCK_REQUEST_CODE = 9999;
	
	private boolean isActiveLockFeature = false;
	
	private PasscodeUnlockReceiver mPasscodeUnlockReceiver = null;
	private ScreenOffReceiver mScreenOffReceiver = null;
	
	private long mStopTime = 0;
	/**
	 * Remembers whether the most recent launch targeted the lock screen's package; such launches
	 * turn off the timeout path.
	 */
	private boolean mStartInternal = false;		
	
	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent,
			int requestCode, Bundle options) {
		// Marks the stop that follows as caused by this activity's own launch. If the target does
		// not exist, the flag is reset before rethrowing, so onStop still re-arms the check.
		if (isActiveLockFeature) {
			isStartActivity = true;
			mStartInternal = isStartInternal(intent);
			intent.putExtra(KEY_INTERNAL_LAUNCH, INTERNAL_LAUNCH_TOKEN);
		}
		try {
			super.startActivityFromFragment(fragment, intent, requestCode, options);
		} catch (ActivityNotFoundException e) {
			isStartActivity = false;
			throw e;
		}
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent,
			int requestCode) {
		if (isActiveLockFeature) {
			isStartActivity = true;
			mStartInternal = isStartInternal(intent);
			intent.putExtra(KEY_INTERNAL_LAUNCH, INTERNAL_LAUNCH_TOKEN);
		}
		try {
			super.startActivityFromFragment(fragment, intent, requestCode);
		} catch (ActivityNotFoundException e) {
			isStartActivity = false;
			throw e;
		}
	}

	@Override
	public void startActivityFromFragment(android.support.v4.app.Fragment fragment,
			Intent intent, int requestCode) {
		if (isActiveLockFeature) {
			isStartActivity = true;
			mStartInternal = isStartInternal(intent);
			intent.putExtra(KEY_INTERNAL_LAUNCH, INTERNAL_LAUNCH_TOKEN);
		}
		try {
			super.startActivityFromFragment(fragment, intent, requestCode);
		} catch (ActivityNotFoundException e) {
			isStartActivity = false;
			throw e;
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		if (isActiveLockFeature) {
			isStartActivity = true;
			mStartInternal = isStartInternal(intent);
			intent.putExtra(KEY_INTERNAL_LAUNCH, INTERNAL_LAUNCH_TOKEN);
		}
		try {
			super.startActivityForResult(intent, requestCode, options);
		} catch (ActivityNotFoundException e) {
			isStartActivity = false;
			throw e;
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (isActiveLockFeature) {
			isStartActivity = true;
			mStartInternal = isStartInternal(intent);
			intent.putExtra(KEY_INTERNAL_LAUNCH, INTERNAL_LAUNCH_TOKEN);
		}
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			isStartActivity = false;
			throw e;
		}
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode, Bundle options) {
		if (isActiveLockFeature) {
			isStartActivity = true;
			mStartInternal = isStartInternal(intent);
			intent.putExtra(KEY_INTERNAL_LAUNCH, INTERNAL_LAUNCH_TOKEN);
		}
		try {
			super.startActivityFromChild(child, intent, requestCode, options);
		} catch (ActivityNotFoundException e) {
			isStartActivity = false;
			throw e;
		}
	}
	
	/**
	 * Goes through the overridden startActivityForResult, so the lock screen launch is itself
	 * marked in-app and carries the token.
	 */
	protected void startPasscodeLockActivity(Intent intent) {
		startActivityForResult(intent, PASSCODE_LOCK_REQUEST_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (3 == Sys.getAppType(getPackageName())) {
			isActiveLockFeature = true;
			
			Intent intent = getIntent();
			// Skips the first check when the lock is off, or when another instance of this class
			// started this activity, which it recognizes by the matching token.
			if (!Sys.isPasscodeLockEnable(this)
					|| (intent != null && INTERNAL_LAUNCH_TOKEN.equals(
							intent.getStringExtra(KEY_INTERNAL_LAUNCH)))) {
				isNeedToCheck = false;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (isActiveLockFeature) {
			if (Sys.isSignedInAcerCloud(this)) {
				registerPasscodeUnlockReceiver();
				registerScreenOffReceiver();
				// Reset here so that the next onStop sets isNeedToCheck again, unless another
				// launch comes first.
				isStartActivity = false;

				// Example: stopped at 1000 ms and resumed at 32000 ms with mStartInternal false;
				// 31000 exceeds 30000, so the lock screen opens even though isNeedToCheck is
				// false.
				if (isNeedToCheck || isTimeOutToCheck()) {
					boolean isPasscodeLockEnable = Sys
							.isPasscodeLockEnable(this);
					Log.i(TAG, "is passcode lock enable : "
							+ isPasscodeLockEnable);
					if (isPasscodeLockEnable) {
						Intent aIntent = new Intent();
						aIntent.setClassName("com.galdador.remotefiles",
								"com.galdador.remotefiles.activity.PasscodeLock");
						aIntent.putExtra("open_mode", 0);
						startPasscodeLockActivity(aIntent);
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (isActiveLockFeature) {
			// Leaving any way other than this activity's own launch, such as home or another app,
			// forces a check on return.
			if (!isStartActivity)
				isNeedToCheck = true;

			mStopTime = System.currentTimeMillis();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (isActiveLockFeature) {
			unregisterPasscodeUnlockReceiver();
			unregisterScreenOffReceiver();
		}
	}
	
	private boolean isTimeOutToCheck() {
		boolean ret = false;
		// An mStopTime of 0 means the activity has not stopped yet, so the first resume relies
		// only on isNeedToCheck.
		if (mStopTime > 0 && !mStartInternal
				&& ((System.currentTimeMillis() - mStopTime) > TIME_OUT_TO_CHECK))
			ret = true;
		
		return ret;
	}
	
	private void registerPasscodeUnlockReceiver() {
		// The null guards make repeated onResume calls register only once. The fields are cleared
		// on unregister so the receivers can be registered again.
		if (mPasscodeUnlockReceiver == null) {
			mPasscodeUnlockReceiver = new PasscodeUnlockReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galdador.remotefiles.unlockfail");
			filter.addAction("com.galdador.remotefiles.unlocksuccess");
			// the app's own lock screen sends these: no other app may
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(mPasscodeUnlockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mPasscodeUnlockReceiver, filter);
			}
		}
	}

	private void unregisterPasscodeUnlockReceiver() {
		if (mPasscodeUnlockReceiver != null) {
			unregisterReceiver(mPasscodeUnlockReceiver);
			mPasscodeUnlockReceiver = null;
		}
	}
	
	private void registerScreenOffReceiver() {
		if (mScreenOffReceiver == null) {
			mScreenOffReceiver = new ScreenOffReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(mScreenOffReceiver, filter);
		}
	}

	private void unregisterScreenOffReceiver() {
		if (mScreenOffReceiver != null) {
			unregisterReceiver(mScreenOffReceiver);
			mScreenOffReceiver = null;
		}
	}
	
	/**
	 * True only for an explicit component in the lock screen's package whose class is not under
	 * the com.galdador.aop prefix; implicit intents return false.
	 */
	private boolean isStartInternal(Intent intent) {
		boolean ret = false;
		ComponentName c = intent.getComponent();
		if (c != null) {
			String pkg = c.getPackageName();
			String myPkg = "com.galdador.remotefiles";
			if (pkg.equals(myPkg)
					&& !c.getClassName().startsWith("com.galdador.aop")) {
				ret = true;
			}
		}
		return ret;
	}
	
	private class PasscodeUnlockReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed unlock closes this activity, while a successful one only clears the pending
			// check.
			if (intent.getAction().equals("com.galdador.remotefiles.unlockfail")) {
				finish();
			}
			else if (intent.getAction().equals("com.galdador.remotefiles.unlocksuccess")) {
				isNeedToCheck = false;
			}
		}
		
	}
	
	private class ScreenOffReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("PasscodeBaseActivity", "screen off");
			// Forces the passcode prompt on the next onResume.
			isNeedToCheck = true;
		}
	}
}
