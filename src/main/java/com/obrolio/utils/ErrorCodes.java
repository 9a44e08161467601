package com.obrolio.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Numeric codes of the error messages, shown in dialog titles as "<title>(<code>)" so a user can
 * quote them. Keyed by the message's string key.
 */
public class ErrorCodes {

    public static final Map<String, Integer> CODES;

    static {
        Map<String, Integer> codes = new HashMap<>();
        codes.put("@string/$msgBoxLoginBadUser", 101);
        codes.put("@string/$msgBoxLoginBadUserSso", 102);
        codes.put("@string/$msgBoxInvalidUserName", 103);
        codes.put("@string/$msgBoxLoginPasswordExpired", 104);
        codes.put("@string/$msgBoxDisabledUserException", 105);
        codes.put("@string/$msgBoxMissingRole", 106);
        codes.put("@string/$msgBoxAppNotEnabledForUser", 107);
        codes.put("@string/$msgBoxAtLeastOneLogin", 108);
        codes.put("@string/$msgBoxSerialImeiMissing", 109);
        codes.put("@string/$msgBoxLoginIoException", 201);
        codes.put("@string/$msgBoxLoginNoResponseServer", 202);
        codes.put("@string/$msgBoxObrolioServersUnavailable", 203);
        codes.put("@string/$msgBoxErrorReplicationPushDisabled", 301);
        CODES = Collections.unmodifiableMap(codes);
    }
}
