/*
 * Holds eleven string fields, each with one getter and setter that do no checks or conversion:
 * card, bank, payment order, payment user and point sale, plus three numbered QR-code slots and
 * three barcode slots. Every field stays null until set.
 */
package com.zendelin.self.baseVo;

public class PrintDetail {
    /**
     * This class does no conversion of the card value; it is stored and returned exactly as given.
     */
    private String cardNo64;

    private String bank;
    private String paymentOrderNo;
    private String paymentUser;
    private String pointSale;
    /**
     * The three QR-code slots and the three barcode slots below are independent. Leaving one null
     * does not shift the others, so callers fill them by position.
     */
    private String qrCode1;
    private String qrCode2;
    private String qrCode3;
    private String barCode1;
    private String barCode2;
    private String barCode3;

    public String getCardNo64() {
        return cardNo64;
    }

    public void setCardNo64(String cardNo64) {
        this.cardNo64 = cardNo64;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getPaymentOrderNo() {
        return paymentOrderNo;
    }

    public void setPaymentOrderNo(String paymentOrderNo) {
        this.paymentOrderNo = paymentOrderNo;
    }

    public String getPaymentUser() {
        return paymentUser;
    }

    public void setPaymentUser(String paymentUser) {
        this.paymentUser = paymentUser;
    }

    public String getPointSale() {
        return pointSale;
    }

    public void setPointSale(String pointSale) {
        this.pointSale = pointSale;
    }

    public String getQrCode1() {
        return qrCode1;
    }

    public void setQrCode1(String qrCode1) {
        this.qrCode1 = qrCode1;
    }

    public String getQrCode2() {
        return qrCode2;
    }

    public void setQrCode2(String qrCode2) {
        this.qrCode2 = qrCode2;
    }

    public String getQrCode3() {
        return qrCode3;
    }

    public void setQrCode3(String qrCode3) {
        this.qrCode3 = qrCode3;
    }

    public String getBarCode1() {
        return barCode1;
    }

    public void setBarCode1(String barCode1) {
        this.barCode1 = barCode1;
    }

    public String getBarCode2() {
        return barCode2;
    }

    public void setBarCode2(String barCode2) {
        this.barCode2 = barCode2;
    }

    public String getBarCode3() {
        return barCode3;
    }

    public void setBarCode3(String barCode3) {
        this.barCode3 = barCode3;
    }

}
