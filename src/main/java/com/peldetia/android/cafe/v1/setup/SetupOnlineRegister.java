package com.peldetia.android.cafe.v1.setup;

import com.peldetia.android.cafe.v3.setup.SetupOnlineRegisterV3;

/**
 * Account registration opened from the v1 login screen. It is the same screen as
 * SetupOnlineRegisterV3; since the login screen closes itself when it opens this one, no
 * "intentFromKey" is given and back simply leaves (or returns to Cafe at setup step 48).
 */
public class SetupOnlineRegister extends SetupOnlineRegisterV3 {
}
