/*
 * A NetsPos command whose transmit message uses function code "80". AsyncNetsTerminal runs it
 * before the real command in mode 2, and its overrides only defer to NetsPos.
 */
package com.peldetia.android.cafe.payment.NetsTerminal.data;

import android.app.Activity;

import com.peldetia.android.cafe.payment.NetsTerminal.AsyncNetsTerminal;

public class NetsLogon extends NetsPos {

  public NetsLogon() {
    // The static code is set when the class initializes, so it is ready here even though it is
    // declared below.
    this.setTransmit(new MessageTransmit(NetsLogon.LOGON_FUNCTION_CODE));
  }

  static String LOGON_FUNCTION_CODE = "80";



  @Override
  public String commandName() {
    return "NETS Logon";
  }

  @Override
  public void onSuccess(Activity activity, boolean isActive) {
    super.onSuccess(activity,isActive);
  }

  @Override
  public void onFail(AsyncNetsTerminal netTerminal, Activity activity, boolean isActive, String reason) {
    super.onFail(netTerminal,activity,isActive,reason);
  }

  @Override
  public boolean isSuccess() {
    return super.isSuccess();
  }

  @Override
  public String getResponseMsg() {
    return super.getResponseMsg();
  }
}
