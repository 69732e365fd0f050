/*
 * Registration runs in the base constructor, before any subclass field initializer, and the
 * publisher holds it only weakly.
 */
package com.draviza.sdk.event;

/**
 * 事件接收器：创建即注册，detach() 注销
 */
public abstract class BaseReceiver {

    public BaseReceiver() {
        EventPublisher.instance().register(this);
    }

    public void detach() {
        EventPublisher.instance().unregister(this);
    }
}
