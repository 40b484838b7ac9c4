package com.zendelin.self.integerfaceVo;

import com.zendelin.self.baseVo.GoodsDetail;

import java.util.ArrayList;

public class QrcodeSaleReqVo {

	private String traceNo;
	private String totalAmount;
	private String undiscountAmount;
	private ArrayList<GoodsDetail> goodsDetail;
	private String qrcode;

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public String getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(String totalAmount) {
		this.totalAmount = totalAmount;
	}

	public String getUndiscountAmount() {
		return undiscountAmount;
	}

	public void setUndiscountAmount(String undiscountAmount) {
		this.undiscountAmount = undiscountAmount;
	}

	public ArrayList<GoodsDetail> getGoodsDetail() {
		return goodsDetail;
	}

	public void setGoodsDetail(ArrayList<GoodsDetail> goodsDetail) {
		this.goodsDetail = goodsDetail;
	}

	public String getQrcode() {
		return qrcode;
	}

	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}

}
