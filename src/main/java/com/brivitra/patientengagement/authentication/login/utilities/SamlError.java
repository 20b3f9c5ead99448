/*
 * Maps integer status codes from SAML login to named constants and to localized error messages.
 * toSamlError turns a code into a constant, getErrorMessage picks the text, and
 * getErrorMessageWithCode adds the numeric code for display. Constants without a body use the
 * generic default message, while the others override it. Some overrides switch to a generic
 * wording when no customer name is given.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public enum SamlError {
    /**
     * SUCCESS returns an empty message, which makes getErrorMessageWithCode return an empty string
     * as well.
     */
    SUCCESS(0) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            // There is no message on success, so context and customer are not used.
            return "";
        }
    },
    /**
     * PENDING, like every constant with no body, falls back to the shared default message.
     */
    PENDING(1),
    /**
     * INVALID_CONFIGURATION, INVALID_CREDENTIAL and UNKNOWN_ERROR produce identical text. They
     * give the generic identity-system message when customer is blank and otherwise the version
     * with the customer name filled in.
     */
    INVALID_CONFIGURATION(2) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            if (StringUtils.isBlank(customer)) {
                return context.getString(R.string.wp_login_saml_error_default_generic_identity_system);
            }

            return context.getString(R.string.wp_login_saml_error_default_identity_system, customer);
        }
    },
    CONFIGURATION_ABSENT(3),
    INVALID_CREDENTIAL(4) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            if (StringUtils.isBlank(customer)) {
                return context.getString(R.string.wp_login_saml_error_default_generic_identity_system);
            }

            return context.getString(R.string.wp_login_saml_error_default_identity_system, customer);
        }
    },
    SESSION_EXPIRED(5) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_session_expire);
        }
    },
    /**
     * Uses its own pair of strings, again choosing the generic one when customer is blank.
     */
    REPLAY_ATTACK(6) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            if (StringUtils.isBlank(customer)) {
                return context.getString(R.string.wp_login_saml_error_replay_attack_generic_identity_system);
            }

            return context.getString(R.string.wp_login_saml_error_replay_attack_identity_system, customer);
        }
    },
    /**
     * Besides code 7, this constant is what toSamlError returns for any unmatched code.
     */
    UNKNOWN_ERROR(7) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            if (StringUtils.isBlank(customer)) {
                return context.getString(R.string.wp_login_saml_error_default_generic_identity_system);
            }

            return context.getString(R.string.wp_login_saml_error_default_identity_system, customer);
        }
    },
    NO_PATIENT_ACCOUNT(8) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_no_account);
        }
    },
    /**
     * Shares the no-account string with NO_PATIENT_ACCOUNT, so the two differ only in the code
     * shown.
     */
    NO_MYCHART_ACCOUNT(9) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_no_account);
        }
    },
    NO_LOGIN_TOKEN(10),
    INVALID_IDP(11),
    PATIENT_ON_OTHER_DEPLOYMENT(12),
    /**
     * DB_IN_SRO ignores the customer name and always returns the read-only message.
     */
    DB_IN_SRO(13) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_readonly);
        }
    },
    LOGIN_FAILURE(14) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_login_failure);
        }
    },
    PASSWORD_EXPIRED(15),
    LOGIN_INACTIVE(16) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_login_inactive);
        }
    },
    LOGIN_DELETED(17) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_alert_login_deleted_error);
        }
    },
    LOGIN_EXPIRED(18) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_alert_login_expired_error);
        }
    },
    UNAUTHORIZED_WEB_SITE(19) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_unauthorized_website);
        }
    },
    NON_HOME_ACCESS(20) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_non_home_access);
        }
    },
    REHOME_OR_MERGE_IN_PROGRESS(21) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_rehome_or_merge_in_progress);
        }
    },
    /**
     * REMOTELY_AUTHORIZED uses the default message even though it has its own code.
     */
    REMOTELY_AUTHORIZED(22),
    REMOTE_AUTHORIZATION_FAILED(23) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_error_remote_authorization_failed);
        }
    },
    PROXY_ACCOUNT_ONLY(24) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_alert_proxy_account_only_error);
        }
    },
    MAXIMUM_ATTEMPTS_EXCEEDED(25) {
        @Override
        public String getErrorMessage(Context context, String customer) {
            return context.getString(R.string.wp_login_saml_alert_maximum_attampts_exceeded_error);
        }
    },
    SAME_DEPLOYMENT_PROXY_LOGIN(26);

    /**
     * Linear scan over all constants. Codes 0 to 26 are each used once, so at most one constant
     * matches. Any other value, for example 99 or -1, yields UNKNOWN_ERROR rather than null.
     */
    public static SamlError toSamlError(int value) {
        for (SamlError error : SamlError.values()) {
            if (error.getValue() == value) {
                return error;
            }
        }
        return UNKNOWN_ERROR;
    }

    /**
     * Stored explicitly rather than taken from the ordinal, so reordering the constants does not
     * change their codes.
     */
    private final int value;
    SamlError(int value) {
        this.value = value;
    }

    /**
     * Default text for constants that do not override it; the context supplies the string, and the
     * customer name is not used here.
     */
    public String getErrorMessage(Context context, String customer) {
        return context.getString(R.string.wp_login_saml_error_default);
    }

    /**
     * A blank message short-circuits to an empty string. Otherwise the code template is filled
     * with the message and the numeric value, so SESSION_EXPIRED supplies its session-expired text
     * and 5.
     */
    public String getErrorMessageWithCode(Context context, String customer) {
        String text = getErrorMessage(context, customer);
        if (StringUtils.isBlank(text)) {
            return "";
        }

        return String.format(context.getString(R.string.wp_login_saml_error_code), text, value);
    }

    public int getValue() {
        return value;
    }
}
