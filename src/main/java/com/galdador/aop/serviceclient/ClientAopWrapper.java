/*
 * Adds nothing to CcdiClientCore: the constructor passes context, title id and binder straight
 * through.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;

/**
 * The core of a title with entry (freemium) access.
 */
class ClientAopWrapper extends CcdiClientCore {

    ClientAopWrapper(Context c, String titleId, CcdiClientRemoteBinder binder) {
        super(c, titleId, binder);
    }
}
