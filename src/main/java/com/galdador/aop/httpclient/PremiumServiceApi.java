/*
 * Plain data holders for the premium service; the one nested type is a set of public string fields
 * with no behavior or checks.
 */
package com.galdador.aop.httpclient;

/**
 * Types of the premium (billing) service.
 */
public class PremiumServiceApi {

    /**
     * The upgrade state of one application, as CCD reports it from GetApplicationUpgradeStatus.
     * A field the report leaves out stays null.
     */
    public static class ApplicationUpgradeStatusDetail {
        public String status;
        public String expirationDate;
        public String itemReferenceId;
    }
}
