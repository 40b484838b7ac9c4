package com.welnetia.member.sdk.parse;

/**
 * A com.parse.ParseACL; setDefaultACL and the access setters are the SDK's own.
 */
public class ParseACL extends com.parse.ParseACL {

    public ParseACL() {
        super();
    }
}
