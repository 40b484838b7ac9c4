package com.welnetia.member.sdk.model.membership;

/**
 * Base of the membership models that hold their data in public fields. Their @ParseClassName
 * records the Parse class each one is stored under; they are not ParseObjects and none of them is
 * registered with the Parse SDK.
 */
public class Model {
}
