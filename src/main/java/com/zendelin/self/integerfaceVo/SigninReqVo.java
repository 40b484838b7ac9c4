/*
 * Request payload for sign-in: SigninService sets traceNo and posModel, and
 * MiddlewareBaseVo.buildSignBaseReq serializes it through its getters into the Base64 body.
 */
package com.zendelin.self.integerfaceVo;

public class SigninReqVo {

	private String traceNo;
	private String request8583;

	public String getPosModel() {
		return posModel;
	}

	public void setPosModel(String posModel) {
		this.posModel = posModel;
	}

	private String posModel;

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public String getRequest8583() {
		return request8583;
	}

	public void setRequest8583(String request8583) {
		this.request8583 = request8583;
	}

}
