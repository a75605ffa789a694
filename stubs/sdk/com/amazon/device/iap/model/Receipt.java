/*
 * Stand-in for the Amazon Appstore SDK's receipt of a purchase.
 */
package com.amazon.device.iap.model;

/**
 * Unlike the SDK's receipt, it has no purchase or cancel date.
 */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }
}
