package com.welnetia.member.sdk.parse;

/**
 * A com.parse.ParseUser whose signUp throws this package's ParseException and whose getParseFile
 * returns this package's ParseFile. The class name "_User" comes from com.parse.ParseUser.
 */
public class ParseUser extends com.parse.ParseUser {

    public ParseUser() {
        super();
    }

    /**
     * Blocks on the network. A taken username fails with code USERNAME_TAKEN (202).
     */
    @Override
    public void signUp() throws ParseException {
        try {
            super.signUp();
        } catch (com.parse.ParseException e) {
            throw new ParseException(e);
        }
    }

    /**
     * Returns null when the key holds no file.
     */
    @Override
    public ParseFile getParseFile(String key) {
        com.parse.ParseFile file = super.getParseFile(key);
        if (file == null || file instanceof ParseFile) {
            return (ParseFile) file;
        }
        return new ParseFile(file);
    }
}
