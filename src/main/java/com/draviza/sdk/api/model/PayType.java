package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * Payment channels. Java serializes enum constants by name, so renaming one breaks stored values.
 */
public enum PayType implements Serializable {
    GOOGLE,//Google 支付
    OneStore, // OneStore支付

}
