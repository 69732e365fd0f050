package com.draviza.sdk.event;

/**
 * SDK 事件接收器，接入方继承并用 @Subscribe 声明要接收的事件
 */
public class SDKEventReceiver extends BaseReceiver {
}
