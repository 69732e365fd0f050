/*
 * Key names for the access and refresh token parameters.
 */
package com.draviza.sdk.api.model;

public class ParamsConstant {
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String REFRESH_TOKEN = "refreshToken";
}
