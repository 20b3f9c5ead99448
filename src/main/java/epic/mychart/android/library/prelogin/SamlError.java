package epic.mychart.android.library.prelogin;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * Enum to represent errors returned from a SAML login, each with a numeric error code and a localized message.
 */
public enum SamlError {
    /**
     * Returns an empty message, so getErrorMessageWithCode yields an empty string for this
     * constant instead of a numbered message.
     */
    SUCCESS(0) { // indicates there is no error
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return "";
        }
    },
    /**
     * Constants without a body fall back to the generic default message from the base
     * getErrorMessage.
     */
    PENDING(1),
    INVALID_CONFIGURATION(2) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            // A blank identity system name picks the generic wording; otherwise the name is
            // formatted into the message.
            if (StringUtils.isBlank(idsNicknameObfuscatedUpper)) {
                return context.getString(R.string.wp_login_saml_error_default_generic_identity_system);
            }
            return context.getString(R.string.wp_login_saml_error_default_identity_system, idsNicknameObfuscatedUpper);
        }
    },
    CONFIGURATION_ABSENT(3),
    INVALID_CREDENTIAL(4) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            if (StringUtils.isBlank(idsNicknameObfuscatedUpper)) {
                return context.getString(R.string.wp_login_saml_error_default_generic_identity_system);
            }

            return context.getString(R.string.wp_login_saml_error_default_identity_system, idsNicknameObfuscatedUpper);
        }
    },
    SESSION_EXPIRED(5) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_session_expire);
        }
    },
    REPLAY_ATTACK(6) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            if (StringUtils.isBlank(idsNicknameObfuscatedUpper)) {
                return context.getString(R.string.wp_login_saml_error_replay_attack_generic_identity_system);
            }
            return context.getString(R.string.wp_login_saml_error_replay_attack_identity_system, idsNicknameObfuscatedUpper);
        }
    },
    /**
     * toSamlError also returns this constant for any code that matches no constant, so
     * unrecognized server codes show this message.
     */
    UNKNOWN_ERROR(7) { // an unknown error type
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            if (StringUtils.isBlank(idsNicknameObfuscatedUpper)) {
                return context.getString(R.string.wp_login_saml_error_default_generic_identity_system);
            }
            return context.getString(R.string.wp_login_saml_error_default_identity_system, idsNicknameObfuscatedUpper);
        }
    },
    NO_PATIENT_ACCOUNT(8) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_no_account);
        }
    },
    /**
     * Shares its message with NO_PATIENT_ACCOUNT but keeps its own code, so the two stay distinct
     * in getErrorMessageWithCode.
     */
    NO_MYCHART_ACCOUNT(9) { // This gets the same message as NO_PATIENT_ACCOUNT.
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_no_account);
        }
    },
    NO_LOGIN_TOKEN(10),
    INVALID_IDP(11),
    PATIENT_ON_OTHER_DEPLOYMENT(12),
    DB_IN_SRO(13) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_readonly);
        }
    },
    LOGIN_FAILURE(14) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_login_failure);
        }
    },
    PASSWORD_EXPIRED(15),
    LOGIN_INACTIVE(16) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_login_inactive);
        }
    },
    LOGIN_DELETED(17) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_login_alert_login_deleted_error);
        }
    },
    LOGIN_EXPIRED(18) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_login_alert_login_expired_error);
        }
    },
    UNAUTHORIZED_WEB_SITE(19) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_unauthorized_website);
        }
    },
    NON_HOME_ACCESS(20) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_non_home_access);
        }
    },
    REHOME_OR_MERGE_IN_PROGRESS(21) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_rehome_or_merge_in_progress);
        }
    },
    REMOTELY_AUTHORIZED(22),
    REMOTE_AUTHORIZATION_FAILED(23) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_prelogin_saml_error_remote_authorization_failed);
        }
    },
    PROXY_ACCOUNT_ONLY(24) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_login_alert_proxy_account_only_error);
        }
    },
    MAXIMUM_ATTEMPTS_EXCEEDED(25) {
        @Override
        public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
            return context.getString(R.string.wp_login_alert_maximum_attampts_exceeded_error);
        }
    },
    /**
     * Codes must stay unique; toSamlError returns the first constant whose value matches, in
     * declaration order.
     */
    SAME_DEPLOYMENT_PROXY_LOGIN(26);

    /**
     * The numeric code is kept separate from ordinal(), so reordering constants does not change
     * the codes.
     */
    private final int value;

    /**
     * Convert an integer error code to a SamlError object.
     * @param errorCode Integer code of the error.
     * @return The SamlError that corresponds to that value, or UNKNOWN_ERROR if none does.
     */
    public static SamlError toSamlError(int errorCode) {
        // Linear scan over all constants; for example, code 5 gives SESSION_EXPIRED, and codes
        // such as -1 or 27 fall through to UNKNOWN_ERROR.
        for (SamlError val : SamlError.values()) {
            if (val.getValue() == errorCode) {
                return val;
            }
        }

        return UNKNOWN_ERROR;
    }


    /**
     * Gets the localized error message for this SAML error.
     * @param context Context with localized strings
     * @param idsNicknameObfuscatedUpper The user-visible name of the identity system used for SAML.
     * @return Localized error message.
     */
    public String getErrorMessage(Context context, String idsNicknameObfuscatedUpper) {
        // Default message for constants that do not override this method; the identity system name
        // is ignored here.
        return context.getString(R.string.wp_prelogin_saml_error_default);
    }

    /**
     * Gets the localized error message with the error number tacked on for this SAML error.
     * @param context Context with localized strings.
     * @param idsNicknameObfuscatedUpper The user-visible name of the identity system used for SAML.
     * @return Localized error message, or an empty string if there is no message.
     */
    public String getErrorMessageWithCode(Context context, String idsNicknameObfuscatedUpper) {
        String errorMessage = getErrorMessage(context, idsNicknameObfuscatedUpper);
        // A blank message means there is nothing to show, so no code is added; this covers
        // SUCCESS.
        if (StringUtils.isBlank(errorMessage)) {
            return "";
        }

        // The format string takes the message first and the numeric code second; for example,
        // SESSION_EXPIRED passes its message and 5.
        return String.format(context.getString(R.string.wp_prelogin_saml_error_code),
                errorMessage, value);
    }

    /**
     * Gets the value associated with this SAML error.
     * @return The corresponding value.
     */
    public int getValue() {
        return value;
    }

    SamlError(int errorCode) {
        value = errorCode;
    }
}
