/*
 * Builds signed deep-link URLs for payment, refund and transaction-viewing requests, opens them in
 * another app through an Android VIEW intent, and turns the return URI back into a response
 * object. Configuration lives in static fields set by initialise and setProduction, and
 * buildPaymentUrl reads them, so initialise must run before any request method. Each public
 * request method first validates an MTGAppSwitchRequest. It then copies that request's fields into
 * a parameter map and passes the map, with an operation name, to buildPaymentUrl, which hands the
 * finished URL to launchUrl. parseResponseFrom is the separate inbound path: it reads the
 * operation from the URI host and the outcome fields from query parameters.
 */
package com.cyvenia.mintmpos.integrator.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

public class MTGAppSwitch {
    public enum TRANSACTION_STATUS {UNKNOWN, APPROVED, DECLINED, CANCELLED};

    /**
     * Each constant carries an int code. When the caller supplies no scheme, buildPaymentUrl
     * compares these codes to choose the URL scheme.
     */
    public enum CountryCode {
        MTGCountryCodeAustralia(1), MTGCountryCodeNewZealand(2), MTGCountryCodeSingapore(3);

        private int code;

        CountryCode(int code) {
            this.code = code;
        }
    }

    /**
     * Query parameter names shared by the request methods. Other names, such as externalReference
     * and receiptEmail, are written as literals where they are used.
     */
    private static String apiKeyParam = "apiKey";
    private static String signatureParam = "signature";
    private static String returnUrlSchemeParam = "returnUrlScheme";
    private static String amountParam = "amount";
    private static String notesParam = "notes";
    private static String muidParam = "muid";
    private static String packageNameParam = "packageName";

    /**
     * Operation names, used both as the host part of the URL and as the value that gets signed.
     */
    private static String submitPaymentOperation = "submitpayment";
    private static String viewTransactionDetailsOperation = "viewtransactiondetails";
    private static String viewTransactionsOperation = "viewtransactions";
    private static String submitRefundOperation = "submitrefund";

    /**
     * Process-wide settings shared by every call. They stay null until initialise runs, and
     * production stays false (simulator schemes) until setProduction(true).
     */
    private static String apiKey;
    private static String returnUrl;
    private static CountryCode countryCode;
    private static String secret;
    private static boolean production;

    /**
     * Replaces the settings used by every later request. It leaves the production flag unchanged.
     */
    public static void initialise(String apiKey, String secret, String returnUrl, CountryCode countryCode) {
        MTGAppSwitch.apiKey = apiKey; // Merchant Api Key
        MTGAppSwitch.secret = secret; // Secret API Value
        MTGAppSwitch.returnUrl = returnUrl; // custom url scheme such as your app
        MTGAppSwitch.countryCode = countryCode; // Country Code for where mpos is supported
    }

    public static void setProduction(boolean value) {
        production = value;
    }

    private static Exception createException(String exceptionMessage) {
        return new Exception(exceptionMessage);
    }

    private static String buildPaymentUrl(String operation, HashMap<String, String> extraParams) {
        AppSwitchSigner.SignedData signer = new AppSwitchSigner().sign(operation, secret);

        // A caller can force the scheme with a "scheme" entry, for example through extra datas.
        // That entry stays in the map, so the loop below also appends it as a query parameter.
        String scheme = extraParams.get("scheme");

        // With no scheme given, the country code and the production flag choose one of six
        // schemes. For example, New Zealand with production false gives the New Zealand simulator
        // scheme. If initialise never ran, countryCode is null and reading its code throws
        // NullPointerException here.
        if (scheme == null || scheme.equals("")) {
            if (countryCode.code == CountryCode.MTGCountryCodeAustralia.code) {
                if (production) {
                    scheme = "mintmpos";
                } else {
                    scheme = "mintegrate";
                }
            } else if (countryCode.code == CountryCode.MTGCountryCodeNewZealand.code) {
                if (production) {
                    scheme = "payclip";
                } else {
                    scheme = "payclipsimulator";
                }
            } else if (countryCode.code == CountryCode.MTGCountryCodeSingapore.code) {
                if (production) {
                    scheme = "nets";
                } else {
                    scheme = "netssimulator";
                }
            } else scheme = null;

        }

        // Reached only when no scheme was supplied and the country code matched none of the three
        // branches.
        if (scheme == null) {
            throw new NullPointerException("Country code not set");
        }

        String format = "%s://%s?%s=%s&%s=%s&%s=%s&%s=%s";
        String url = String.format(format, scheme, operation, apiKeyParam, apiKey, signatureParam, signer.getSignature(), "timestamp", signer.getTimestamp(), returnUrlSchemeParam, returnUrl);

        // Each pass reformats the whole URL, adding &key=value to its end.
        for (String key : extraParams.keySet()) {
            url = String.format("%s&%s=%s", url, Uri.encode(key), Uri.encode(extraParams.get(key)));
        }

        return url;
    }


    public static void submitPayment(MTGAppSwitchRequest request, Activity activity) throws Exception {
        if (request == null) {
            throw createException("MTGAppSwitchRequest cannot be null");
        } else if (request.getExternalReference() == null || request.getExternalReference().length() == 0) {
            throw createException("Missing External Reference");
        } else if (request.getAmount() == null || request.getAmount().length() == 0) {
            throw createException("Amount is missing");
        } else {
            // The amount must be a whole-number string from 1 to 9999999. For example, "2500"
            // passes, while "0" and "10000000" are rejected. A non-numeric string such as "12.50"
            // makes Integer.valueOf throw NumberFormatException before this message is reached.
            if (Integer.valueOf(request.getAmount()) >= 10000000 || Integer.valueOf(request.getAmount()) <= 0) {
                throw createException("Amount is too big or not valid for payment");
            }
        }

        // Untyped map; every value put into it is a String from the request or the activity.
        HashMap additionalParameters = new HashMap();

        additionalParameters.put("externalReference", request.getExternalReference());
        additionalParameters.put(amountParam, request.getAmount());
        additionalParameters.put(packageNameParam, activity.getPackageName());

        // Optional fields are added only when non-empty, so an absent value produces no query
        // parameter at all.
        if (request.getNotes() != null && !request.getNotes().isEmpty()) {
            additionalParameters.put(notesParam, request.getNotes());
        }

        if (request.getReceiptEmail() != null && !request.getReceiptEmail().isEmpty()) {
            additionalParameters.put("receiptEmail", request.getReceiptEmail());
        }

        if (request.getReceiptPhoneNumber() != null && !request.getReceiptPhoneNumber().isEmpty()) {
            additionalParameters.put("receiptSMS", request.getReceiptPhoneNumber());
        }

        if (request.getMuid() != null && request.getMuid().length() > 0) {
            additionalParameters.put(muidParam, request.getMuid());
        }

        // Only true is ever sent; false is expressed by leaving the parameter out.
        if (request.isRememberLastLogin()) {
            additionalParameters.put("rememberLastLogin", String.valueOf(request.isRememberLastLogin()));
        }

        // Extra entries go in last. A key equal to a built-in one, such as amount, therefore
        // replaces the value set above.
        if (request.getExtraDatas() != null && request.getExtraDatas().size() > 0) {
            for (String key: request.getExtraDatas().keySet()) {
                additionalParameters.put(key, request.getExtraDatas().get(key));
            }
        }

        String payRequest = buildPaymentUrl(submitPaymentOperation, additionalParameters);

        launchUrl(payRequest, activity);
    }

    /**
     * Uses the same pipeline as submitPayment. Here the amount only needs to be positive, so any
     * value Integer.valueOf accepts passes. A string above 2147483647 throws
     * NumberFormatException. The transaction request id is also required.
     */
    public static void submitRefund(MTGAppSwitchRequest request, Activity activity) throws Exception {
        if (request == null) {
            throw createException("MTGAppSwitchRequest cannot be null");
        } else if (request.getExternalReference() == null || request.getExternalReference().length() == 0) {
            throw createException("Missing External Reference");
        } else if (request.getAmount() == null || request.getAmount().length() == 0) {
            throw createException("Amount is missing");
        } else if (Integer.valueOf(request.getAmount()) <= 0) {
            throw createException("Amount is not valid for refund");
        } else if (request.getTransactionRequestId() == null || request.getTransactionRequestId().length() == 0) {
            throw createException("Transaction Id");
        }

        HashMap additionalParameters = new HashMap();

        additionalParameters.put("externalReference", request.getExternalReference());
        additionalParameters.put("transactionRequestId", request.getTransactionRequestId());
        additionalParameters.put(amountParam, request.getAmount());
        additionalParameters.put(packageNameParam, activity.getPackageName());

        // Unlike submitPayment, this sends notes even when empty, as long as it is not null.
        if (request.getNotes() != null) {
            additionalParameters.put(notesParam, request.getNotes());
        }

        if (request.getReceiptEmail() != null && !request.getReceiptEmail().isEmpty()) {
            additionalParameters.put("receiptEmail", request.getReceiptEmail());
        }

        if (request.getReceiptPhoneNumber() != null && !request.getReceiptPhoneNumber().isEmpty()) {
            additionalParameters.put("receiptSMS", request.getReceiptPhoneNumber());
        }

        if (request.getMuid() != null && request.getMuid().length() > 0) {
            additionalParameters.put(muidParam, request.getMuid());
        }

        if (request.isRememberLastLogin()) {
            additionalParameters.put("rememberLastLogin", String.valueOf(request.isRememberLastLogin()));
        }

        if (request.getExtraDatas() != null && request.getExtraDatas().size() > 0) {
            for (String key: request.getExtraDatas().keySet()) {
                additionalParameters.put(key, request.getExtraDatas().get(key));
            }
        }

        String refundRequest = buildPaymentUrl(submitRefundOperation, additionalParameters);

        launchUrl(refundRequest, activity);
    }

    /**
     * Requires only the external reference; no amount or transaction id is added to the URL.
     */
    public static void viewTransactions(MTGAppSwitchRequest request, Activity activity) throws Exception {
        if (request == null) {
            throw createException("MTGAppSwitchRequest cannot be null");
        } else if (request.getExternalReference() == null || request.getExternalReference().length() == 0) {
            throw createException("Missing External Reference");
        }

        HashMap additionalParameters = new HashMap();

        additionalParameters.put("externalReference", request.getExternalReference());
        additionalParameters.put(packageNameParam, activity.getPackageName());

        if (request.getReceiptEmail() != null && !request.getReceiptEmail().isEmpty()) {
            additionalParameters.put("receiptEmail", request.getReceiptEmail());
        }

        if (request.getReceiptPhoneNumber() != null && !request.getReceiptPhoneNumber().isEmpty()) {
            additionalParameters.put("receiptSMS", request.getReceiptPhoneNumber());
        }

        if (request.getMuid() != null && request.getMuid().length() > 0) {
            additionalParameters.put(muidParam, request.getMuid());
        }

        if (request.isRememberLastLogin()) {
            additionalParameters.put("rememberLastLogin", String.valueOf(request.isRememberLastLogin()));
        }

        if (request.getExtraDatas() != null && request.getExtraDatas().size() > 0) {
            for (String key: request.getExtraDatas().keySet()) {
                additionalParameters.put(key, request.getExtraDatas().get(key));
            }
        }

        String viewRequest = buildPaymentUrl(MTGAppSwitch.viewTransactionsOperation, additionalParameters);

        launchUrl(viewRequest, activity);
    }

    /**
     * Requires both the external reference and the transaction request id, and sends no amount.
     */
    public static void viewTransactionDetail(MTGAppSwitchRequest request, Activity activity) throws Exception {
        if (request == null) {
            throw createException("MTGAppSwitchRequest cannot be null");
        } else if (request.getExternalReference() == null || request.getExternalReference().length() == 0) {
            throw createException("Missing External Reference");
        } else if (request.getTransactionRequestId() == null || request.getTransactionRequestId().length() == 0) {
            throw createException("Transaction Request Id is missing");
        }

        HashMap additionalParameters = new HashMap();

        additionalParameters.put("externalReference", request.getExternalReference());
        additionalParameters.put("transactionRequestId", request.getTransactionRequestId());
        additionalParameters.put(packageNameParam, activity.getPackageName());

        // Receipt email and phone are checked only for null here, so an empty string is still sent
        // as a parameter.
        if (request.getReceiptEmail() != null) {
            additionalParameters.put("receiptEmail", request.getReceiptEmail());
        }

        if (request.getReceiptPhoneNumber() != null) {
            additionalParameters.put("receiptSMS", request.getReceiptPhoneNumber());
        }

        if (request.getMuid() != null && request.getMuid().length() > 0) {
            additionalParameters.put(muidParam, request.getMuid());
        }

        if (request.isRememberLastLogin()) {
            additionalParameters.put("rememberLastLogin", String.valueOf(request.isRememberLastLogin()));
        }

        if (request.getExtraDatas() != null && request.getExtraDatas().size() > 0) {
            for (String key: request.getExtraDatas().keySet()) {
                additionalParameters.put(key, request.getExtraDatas().get(key));
            }
        }

        String viewRequest = buildPaymentUrl(viewTransactionDetailsOperation, additionalParameters);

        launchUrl(viewRequest, activity);
    }

    /**
     * startActivity throws ActivityNotFoundException when no installed app handles the URL's
     * scheme. The flags start the target in a new task and clear any activities already in that
     * task.
     */
    private static void launchUrl(String url, Activity activity) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }


    /**
     * Reads the URI back into a response. Any query parameter missing from the URI leaves its
     * field null.
     */
    public static MTGAppSwitchResponse parseResponseFrom(Uri intent) {
        MTGAppSwitchResponse response = new MTGAppSwitchResponse();

        response.setOperation(intent.getHost());
        // Boolean.valueOf returns true only for "true", ignoring case; a missing or any other
        // value gives false.
        response.setAborted(Boolean.valueOf(intent.getQueryParameter("aborted")));
        response.setStatus(intent.getQueryParameter("status"));
        response.setAmountAuthorised(intent.getQueryParameter("amountAuthorised"));
        response.setTransactionRequestId(intent.getQueryParameter("transactionRequestId"));
        response.setTransactionDate(intent.getQueryParameter("transactionDate"));
        response.setExternalReference(intent.getQueryParameter("externalReference"));
        response.setPendingExternalReference(intent.getQueryParameter("pendingExternalReference"));
        response.setPendingOperation(intent.getQueryParameter("pendingOperation"));
        response.setErrorMessage(intent.getQueryParameter("errorMessage"));
        // The accountType parameter is stored through setTransactionAccountType.
        response.setTransactionAccountType(intent.getQueryParameter("accountType"));
        response.setSurchargeAmount(intent.getQueryParameter("surchargeAmount"));

        return response;
    }
}
