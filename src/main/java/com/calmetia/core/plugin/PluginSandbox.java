/*
 * Runs one plugin's work on its own bounded thread pool, so tasks from different plugins never
 * share threads. Callers either submit work and get a Future, or use executeWithTimeout to block
 * for the result and cancel the task if it runs too long. The shutdown flag and the executor are
 * shared by every method. Once shutdown() sets the flag, both submit methods, and so
 * executeWithTimeout, throw RejectedExecutionException naming the plugin.
 */
package com.calmetia.core.plugin;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 插件沙箱 — 每个插件独立的线程池。
 *
 * <h3>线程池策略</h3>
 * <ul>
 *   <li>核心线程数：2</li>
 *   <li>最大线程数：8</li>
 *   <li>空闲线程存活时间：60 秒</li>
 *   <li>队列容量：256 — 有界队列</li>
 *   <li>拒绝策略：{@code AbortPolicy}</li>
 * </ul>
 */
public class PluginSandbox {

    private static final int DEFAULT_CORE_POOL_SIZE = 2;
    private static final int DEFAULT_MAX_POOL_SIZE = 8;
    private static final long DEFAULT_KEEP_ALIVE_SECONDS = 60L;
    /**
     * Used only by the one-argument executeWithTimeout, which blocks the caller for up to 30
     * seconds.
     */
    private static final long DEFAULT_TASK_TIMEOUT_SECONDS = 30L;

    private final String pluginName;
    private final ExecutorService executor;
    /**
     * Volatile so a shutdown() on one thread is seen by submit calls on other threads without
     * locking.
     */
    private volatile boolean shutdown;

    /**
     * 创建插件沙箱。
     *
     * @param pluginName 插件名称
     */
    public PluginSandbox(String pluginName) {
        this(pluginName, DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SIZE);
    }

    /**
     * 创建插件沙箱（自定义线程池参数）。
     *
     * @param pluginName   插件名称
     * @param corePoolSize 核心线程数
     * @param maxPoolSize  最大线程数
     */
    public PluginSandbox(String pluginName, int corePoolSize, int maxPoolSize) {
        this.pluginName = pluginName;
        // There is one counter per sandbox, so thread names count from 1 for each plugin, e.g.
        // calmetia-plugin-foo-1, then -2.
        AtomicInteger threadCounter = new AtomicInteger(0);
        // With a bounded queue the pool grows past corePoolSize only once the 256-slot queue is
        // full. With the defaults, 2 threads run, up to 256 tasks wait, then up to 6 more threads
        // start, and the 265th concurrent task is rejected by AbortPolicy.
        this.executor = new ThreadPoolExecutor(
                corePoolSize,
                maxPoolSize,
                DEFAULT_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(256),
                r -> {
                    Thread t = new Thread(r, "calmetia-plugin-" + pluginName + "-" + threadCounter.incrementAndGet());
                    // Daemon threads do not keep the JVM alive at exit.
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy()
        );
        this.shutdown = false;
    }

    /**
     * 提交异步任务到沙箱线程池。
     *
     * @param task 异步任务
     * @param <T>  返回类型
     * @return Future 对象
     */
    public <T> Future<T> submit(Callable<T> task) {
        if (shutdown) {
            throw new RejectedExecutionException("沙箱已关闭: " + pluginName);
        }
        return executor.submit(task);
    }

    /**
     * 提交无返回值的异步任务到沙箱线程池。
     *
     * @param task 异步任务
     * @return Future 对象
     */
    public Future<?> submit(Runnable task) {
        if (shutdown) {
            throw new RejectedExecutionException("沙箱已关闭: " + pluginName);
        }
        return executor.submit(task);
    }

    /**
     * 在沙箱中执行任务，带超时保护。
     * 超时后强制中断线程（通过 {@link Future#cancel(boolean)} 的 mayInterruptIfRunning=true）。
     *
     * @param task           异步任务
     * @param timeoutSeconds 超时秒数
     * @param <T>            返回类型
     * @return 任务结果
     * @throws TimeoutException 执行超时
     */
    public <T> T executeWithTimeout(Callable<T> task, long timeoutSeconds) throws TimeoutException {
        Future<T> future = submit(task);
        try {
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Passing true interrupts the worker thread, so only a task that responds to
            // interrupts actually stops.
            future.cancel(true);
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new RuntimeException("任务被中断", e);
        } catch (ExecutionException e) {
            // Unwraps the cause so callers see what the task threw, not the ExecutionException
            // wrapper.
            throw new RuntimeException("任务执行失败", e.getCause());
        }
    }

    /**
     * 在沙箱中执行任务（使用默认超时）。
     *
     * @param task 异步任务
     * @param <T>  返回类型
     * @return 任务结果
     * @throws TimeoutException 执行超时
     */
    public <T> T executeWithTimeout(Callable<T> task) throws TimeoutException {
        return executeWithTimeout(task, DEFAULT_TASK_TIMEOUT_SECONDS);
    }

    /**
     * 关闭沙箱线程池。
     * 最多等待 5 秒让已提交的任务完成，之后强制关闭。
     */
    public void shutdown() {
        // Set first so that new submissions fail with the plugin name in the message.
        shutdown = true;
        executor.shutdown();
        try {
            // 等待线程池完全关闭
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                // Interrupts running tasks and drops queued ones still pending after 5 seconds.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public String getPluginName() {
        return pluginName;
    }
}
