// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.client.sync.registry;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/** Set-up of the sync client and the phone-number check of synced phone fields. */
public final class SyncRegistry {
    private static String defaultRegion = "";

    private SyncRegistry() {
    }

    /**
     * Sets the region (ISO 3166 code, e.g. "AT") that numbers without a country code belong to;
     * with "" every number must be in international form ("+43 ...").
     */
    public static void initialize(String region) {
        defaultRegion = region == null ? "" : region;
    }

    /** Whether libphonenumber takes the number as a valid number of its region. */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumber(util.parse(phoneNumber, defaultRegion));
        } catch (NumberParseException e) {
            return false;
        }
    }
}
