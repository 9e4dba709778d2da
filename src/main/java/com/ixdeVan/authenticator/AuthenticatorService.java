/*
 * Android bound service that gives the account manager the binder of an authenticator created on
 * first use; a bind with any other action gets no binder.
 */
package com.ixdeVan.authenticator;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    private AccountAuthenticatorImpl mAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
    }

    /**
     * Creates the authenticator once and reuses it for every later bind to this service instance.
     */
    private AccountAuthenticatorImpl getAuthenticator() {
        if (mAuthenticator == null)
            mAuthenticator = new AccountAuthenticatorImpl(this);
        return mAuthenticator;
    }
}
