/*
 * Stand-in for the Amazon Appstore SDK's product types.
 */
package com.amazon.device.iap.model;

/**
 * The SDK also has SUBSCRIPTION, which this stub lacks.
 */
public enum ProductType {
    CONSUMABLE,
    ENTITLED
}
