package com.welnetia.member.sdk.parse;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the Parse class a model is stored under. Java has no annotation aliases and
 * com.parse.ParseClassName cannot be extended, so this is an annotation of its own with the same
 * shape. The Parse SDK reads only com.parse.ParseClassName when it registers a subclass: a model
 * that goes through ParseObject.registerSubclass must carry com.parse.ParseClassName or inherit
 * it. MembershipModel, the one model registered here, inherits "_User" from com.parse.ParseUser.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ParseClassName {
    /**
     * The Parse class name.
     */
    String value();
}
