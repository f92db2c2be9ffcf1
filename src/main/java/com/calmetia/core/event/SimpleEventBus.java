/*
 * Dispatches events to subscriber methods found by reflection. register files each @Subscribe
 * method under its one parameter type, and post or postSync look up the handlers for the event's
 * exact runtime class. post hands each call to a shared cached pool of daemon threads, while
 * postSync runs the calls in the caller's thread in registration order. Once shutdown sets the
 * flag, both post paths return without dispatching, and the pool is drained for up to five
 * seconds.
 */
package com.calmetia.core.event;

import com.calmetia.plugin.api.event.EventBus;
import com.calmetia.plugin.api.event.Subscribe;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 简单事件总线实现
 * <p>
 * 基于反射的事件分发机制，支持注解标记的订阅者方法。
 * 使用 CopyOnWriteArrayList 保证订阅/取消订阅的线程安全。
 */
public class SimpleEventBus implements EventBus {

    /**
     * 事件类型 → 订阅者方法列表
     */
    private final Map<Class<?>, List<SubscriberMethod>> subscribers = new ConcurrentHashMap<>();

    /**
     * 异步执行器
     */
    private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(r -> {
        // All pool threads share this name, and as daemon threads they do not keep the JVM alive
        // at exit.
        Thread t = new Thread(r, "calmetia-event-bus");
        t.setDaemon(true);
        return t;
    });

    /**
     * 是否已关闭
     */
    private volatile boolean shutdown = false;

    @Override
    public void register(Object subscriber) {
        Class<?> clazz = subscriber.getClass();
        // getDeclaredMethods includes private methods but not inherited ones, so handlers declared
        // in a superclass are never registered.
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                Class<?>[] paramTypes = method.getParameterTypes();
                // Methods are checked one at a time, so this exception leaves the subscriber's
                // earlier valid methods already registered.
                if (paramTypes.length != 1) {
                    throw new IllegalArgumentException(
                            "@Subscribe方法必须只有一个参数: " + clazz.getName() + "." + method.getName()
                    );
                }

                Class<?> eventType = paramTypes[0];
                // Registering the same object twice adds its handlers again, and each post then
                // invokes them twice.
                subscribers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>())
                        .add(new SubscriberMethod(subscriber, method));
            }
        }
    }

    @Override
    public void unregister(Object subscriber) {
        for (List<SubscriberMethod> methods : subscribers.values()) {
            // Matches by identity, not equals, and lists that become empty stay in the map.
            methods.removeIf(sm -> sm.subscriber == subscriber);
        }
    }

    @Override
    public void post(Object event) {
        if (shutdown) {
            return;
        }

        Class<?> eventType = event.getClass();
        // The lookup uses the exact class, so posting a subclass instance does not reach handlers
        // declared for its superclass or interfaces.
        List<SubscriberMethod> methods = subscribers.get(eventType);
        if (methods == null || methods.isEmpty()) {
            return;
        }

        // 异步分发，避免阻塞发布者
        for (SubscriberMethod sm : methods) {
            // Each handler gets its own task, so the handlers for one event may run at the same
            // time and in any order.
            asyncExecutor.submit(() -> {
                try {
                    sm.method.invoke(sm.subscriber, event);
                } catch (Exception e) {
                    // 事件处理异常不应中断其他订阅者
                    System.err.println(
                            "事件处理失败 [" + eventType.getSimpleName() + "]: " + e.getMessage()
                    );
                }
            });
        }
    }

    /**
     * 同步分发事件（发布者线程阻塞等待所有订阅者处理完成）
     */
    public void postSync(Object event) {
        if (shutdown) {
            return;
        }

        Class<?> eventType = event.getClass();
        List<SubscriberMethod> methods = subscribers.get(eventType);
        if (methods == null || methods.isEmpty()) {
            return;
        }

        // Iterating a CopyOnWriteArrayList walks a snapshot, so handlers registered or removed
        // during dispatch do not change this loop.
        for (SubscriberMethod sm : methods) {
            try {
                sm.method.invoke(sm.subscriber, event);
            } catch (Exception e) {
                System.err.println(
                        "事件处理失败 [" + eventType.getSimpleName() + "]: " + e.getMessage()
                );
            }
        }
    }

    /**
     * 异步分发事件（等同于 post）
     */
    public void postAsync(Object event) {
        post(event);
    }

    /**
     * 是否已关闭
     */
    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * 关闭事件总线
     */
    public void shutdown() {
        shutdown = true;
        asyncExecutor.shutdown();
        try {
            // Queued tasks may still run during the wait. If they take longer than five seconds,
            // shutdownNow interrupts the running ones and drops the rest.
            if (!asyncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                asyncExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            asyncExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 订阅者方法包装
     */
    private static class SubscriberMethod {
        final Object subscriber;
        final Method method;

        SubscriberMethod(Object subscriber, Method method) {
            this.subscriber = subscriber;
            this.method = method;
            // Lets invoke call private handler methods, which getDeclaredMethods also returns.
            this.method.setAccessible(true);
        }
    }
}
