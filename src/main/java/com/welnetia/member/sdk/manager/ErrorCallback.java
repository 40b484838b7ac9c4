/*
 * Error contract shared by the SDK's callbacks: integer codes 1 to 12, each paired with a default
 * message constant, and one onError method that callback interfaces extend.
 */
package com.welnetia.member.sdk.manager;

public interface ErrorCallback {
    int INSERT_ERROR = 1;
    int UPDATE_ERROR = 2;
    int DELETE_ERROR = 3;
    int OBJECT_NOT_FOUND = 4;

    String MSG_INSERT_ERROR = "Has error while insert";
    String MSG_UPDATE_ERROR = "Has error while update";
    String MSG_DELETE_ERROR = "Has error while delete";
    String MSG_OBJECT_NOT_FOUND = "Object not found";

    // Membership
    int MEMBERSHIP_EXISTED = 5;
    String MSG_MEMBERSHIP_EXISTED = "Membership existed";

    // Membership
    int MEMBERSHIP_NOT_EXISTED = 6;
    String MSG_MEMBERSHIP_NOT_EXISTED = "Membership not existed";

    // Credit
    int CREDIT_BALANCE_NOT_ENOUGH = 7;
    String MSG_CREDIT_BALANCE_NOT_ENOUGH = "Credit balance not enough";

    int CREDIT_NOT_EXISTED = 8;
    String MSG_CREDIT_NOT_EXISTED = "Credit not existed";

    // Action
    int LOGIN_REQUIRED = 9;
    String MSG_LOGIN_REQUIRED = "Login is required";

    // Action
    int FILE_NOT_FOUND_ERROR = 10;
    String MSG_FILE_NOT_FOUND_ERROR = "File not found";

    // Action
    int FILE_EXTENSION_ERROR = 11;
    String MSG_FILE_EXTENSION_ERROR = "File extension not correct";

    // Unknown error
    int UNKNOWN_ERROR = 12;
    String MSG_UNKNOWN_ERROR = "Unknown error";

    /**
     * Implementations receive one of the codes above. The message can be the matching constant,
     * that constant followed by an exception message, a custom text or a bare exception message.
     */
    void onError(int errorCode, String errorMessage);
}
