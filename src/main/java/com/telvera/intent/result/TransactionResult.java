/*
 * Abstract transaction outcome. It carries identifiers, the date and time, the amount with its
 * Currency and the Card, response and authorisation details, a reversal flag, the TransactionType,
 * and trace, app label and aid strings. Instances come from builder(), and the type is Parcelable.
 * The KEY_ constants give a string key per field, built from the fully qualified class name.
 */
package com.telvera.intent.result;

import android.os.Parcelable;

import com.telvera.intent.TransactionType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public abstract class TransactionResult implements Parcelable {

    /**
     * Key suffixes do not always match accessor names: KEY_RESULT_TYPE ends in ".type_id" and
     * KEY_RESULT_AUTH_ID in ".auth_id". Currency and card get no key here because those classes
     * define their own.
     */
    public static final String KEY_RESULT_ID = TransactionResult.class.getName() + ".id";
    public static final String KEY_RESULT_REFERENCE =
            TransactionResult.class.getName() + ".reference";
    public static final String KEY_RESULT_EXTERNAL_REFERENCE =
            TransactionResult.class.getName() + ".external_reference";
    public static final String KEY_RESULT_DATE_TIME =
            TransactionResult.class.getName() + ".datetime";
    public static final String KEY_RESULT_AMOUNT =
            TransactionResult.class.getName() + ".amount";
    public static final String KEY_RESULT_RESPONSE_CODE =
            TransactionResult.class.getName() + ".response_code";
    public static final String KEY_RESULT_RESPONSE_DESCRIPTION =
            TransactionResult.class.getName() + ".response_description";
    public static final String KEY_RESULT_CVM_DESCRIPTION =
            TransactionResult.class.getName() + ".cvm_description";
    public static final String KEY_RESULT_DESCRIPTION =
            TransactionResult.class.getName() + ".description";
    public static final String KEY_RESULT_AUTH_RESPONSE_CODE =
            TransactionResult.class.getName() + ".auth_response_code";
    public static final String KEY_RESULT_AUTH_RESPONSE =
            TransactionResult.class.getName() + ".auth_response";
    public static final String KEY_RESULT_AUTH_ID =
            TransactionResult.class.getName() + ".auth_id";
    public static final String KEY_RESULT_IS_REVERSED =
            TransactionResult.class.getName() + ".is_reversed";
    public static final String KEY_RESULT_TYPE =
            TransactionResult.class.getName() + ".type_id";
    public static final String KEY_SYSTEM_TRACE_AUDIT_NUMBER =
            TransactionResult.class.getName() + ".system_trace_audit_number";
    public static final String KEY_APP_LABEL = TransactionResult.class.getName() + ".app_label";
    public static final String KEY_AID = TransactionResult.class.getName() + ".aid";

    /**
     * Package-private, so only classes in this package can subclass TransactionResult.
     */
    TransactionResult() {
    }

    /**
     * In the parcel form, id, reference, external_reference, cvmDescription, the three
     * authorisation fields, systemTraceAuditNumber, appLabel and aid each get a presence flag, so
     * they may be null.
     */
    public abstract UUID id();

    public abstract String reference();

    public abstract String external_reference();

    public abstract Date datetime();

    public abstract BigDecimal amount();

    public abstract Currency currency();

    public abstract Card card();

    /**
     * A primitive int, so a value is always present and no presence flag is needed.
     */
    public abstract int responseCode();

    public abstract String responseDescription();

    public abstract String cvmDescription();

    public abstract String description();

    public abstract String authorisationResponseCode();

    public abstract String authorisationResponse();

    public abstract String authorisationId();

    public abstract boolean isReversed();

    /**
     * Must be non-null when parcelled, because writeToParcel calls name() on it.
     */
    public abstract TransactionType type();

    public abstract String systemTraceAuditNumber();

    public abstract String appLabel();

    public abstract String aid();

    public static Builder builder() {
        return new $AutoValue_TransactionResult.Builder();
    }

    public interface Builder {

        Builder id(UUID id);

        Builder reference(String reference);

        Builder external_reference(String external_reference);

        Builder datetime(Date datetime);

        Builder amount(BigDecimal amount);

        Builder currency(Currency currency);

        Builder card(Card card);

        Builder responseCode(int responseCode);

        Builder responseDescription(String responseDescription);

        Builder cvmDescription(String cvmDescription);

        Builder description(String description);

        Builder authorisationResponseCode(String authorisationResponseCode);

        Builder authorisationResponse(String authorisationResponse);

        Builder authorisationId(String authorisationId);

        /**
         * The parameter is named reversed, but this setter fills the isReversed accessor.
         */
        Builder isReversed(boolean reversed);

        Builder type(TransactionType type);

        Builder systemTraceAuditNumber(String systemTraceAuditNumber);

        Builder appLabel(String appLabel);

        Builder aid(String aid);

        TransactionResult build();
    }

}
