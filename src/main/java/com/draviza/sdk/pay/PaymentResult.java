/*
 * Mutable holder for one payment. It has nine string fields, each with a getter and setter that
 * store and return the value exactly as given, with no checks, defaults or derived values.
 */
package com.draviza.sdk.pay;

/**
 * 支付结果，补单时提交给服务器
 */
public class PaymentResult {
    /**
     * Every field starts as null, so readers must handle any field that was never set.
     */
    private String orderNum;
    private String productName;
    /**
     * The price is kept as text, so this class does no amount arithmetic or currency parsing.
     */
    private String priceText;
    /**
     * The date is also a plain string, and its format is never parsed or checked here.
     */
    private String purchaseDate;
    private String payResult;
    private String payToken;
    private String signature;
    private String channelOrderNum;
    private String protocolVersion;

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getPayResult() {
        return payResult;
    }

    public void setPayResult(String payResult) {
        this.payResult = payResult;
    }

    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getChannelOrderNum() {
        return channelOrderNum;
    }

    public void setChannelOrderNum(String channelOrderNum) {
        this.channelOrderNum = channelOrderNum;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
}
