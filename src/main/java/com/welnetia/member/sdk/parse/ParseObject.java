package com.welnetia.member.sdk.parse;

/**
 * A com.parse.ParseObject. The static registerSubclass is the SDK's own, so a class registered
 * through this name is registered with the Parse SDK.
 */
public class ParseObject extends com.parse.ParseObject {

    protected ParseObject() {
        super();
    }
}
