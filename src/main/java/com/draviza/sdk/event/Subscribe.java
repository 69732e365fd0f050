/*
 * Runtime retention lets EventPublisher read it through reflection. event() is compared with == to
 * the int passed to publish.
 */
package com.draviza.sdk.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记接收器中处理某个事件的方法，参数即 publish 时传入的参数
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    int event();
}
