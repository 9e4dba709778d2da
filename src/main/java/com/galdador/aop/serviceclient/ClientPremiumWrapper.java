/*
 * Adds nothing to CcdiClientCore: the constructor passes context, title id and binder straight
 * through.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;

/**
 * The core of a title with full (premium) access.
 */
class ClientPremiumWrapper extends CcdiClientCore {

    ClientPremiumWrapper(Context c, String titleId, CcdiClientRemoteBinder binder) {
        super(c, titleId, binder);
    }
}
