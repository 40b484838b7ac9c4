package com.welnetia.member.sdk.parse;

/**
 * A com.parse.ParseQuery whose getFirst throws this package's ParseException.
 */
public class ParseQuery<T extends com.parse.ParseObject> extends com.parse.ParseQuery<T> {

    public ParseQuery(Class<T> subclass) {
        super(subclass);
    }

    public ParseQuery(String theClassName) {
        super(theClassName);
    }

    public static <T extends com.parse.ParseObject> ParseQuery<T> getQuery(Class<T> subclass) {
        return new ParseQuery<>(subclass);
    }

    public static <T extends com.parse.ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<>(className);
    }

    /**
     * Blocks on the network. Throws with code OBJECT_NOT_FOUND when nothing matches.
     */
    @Override
    public T getFirst() throws ParseException {
        try {
            return super.getFirst();
        } catch (com.parse.ParseException e) {
            throw new ParseException(e);
        }
    }
}
