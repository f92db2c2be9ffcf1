package com.calmetia.plugin.api.event;

/**
 * 事件总线：订阅者的 {@link Subscribe} 方法按参数类型接收 post 的事件。
 */
public interface EventBus {

    void register(Object subscriber);

    void unregister(Object subscriber);

    void post(Object event);
}
