/*
 * Entry point of the background process that startDaemon launches. It records its PID in the run
 * directory, loads plugins from the configured plugin directory and registers a shutdown hook that
 * stops the plugins and deletes the PID and lock files. It then idles until its main thread is
 * interrupted.
 */
package com.calmetia.host.daemon;

import com.calmetia.core.plugin.PluginManager;
import com.calmetia.host.config.AppConfig;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 守护进程启动程序
 */
public class DaemonBootstrap {

    public static void main(String[] args) {
        // The terminal's Ctrl+C reaches the whole foreground group; the daemon ends only through stopDaemon (TERM).
        try { sun.misc.Signal.handle(new sun.misc.Signal("INT"), sig -> { }); } catch (Throwable ignored) {}
        // 获取工作目录
        Path workDir = Paths.get(System.getProperty("daemon.workdir", System.getProperty("user.dir")));

        // 创建守护进程管理器
        DaemonManager daemonManager = new DaemonManager(workDir);
        // The work directory comes from daemon.workdir, which startDaemon passes, falling back to
        // user.dir.
        daemonManager.setDaemonMode(true);

        // 创建锁文件
        daemonManager.createLockFile();

        // 加载配置
        AppConfig config = AppConfig.getInstance();

        // 初始化插件管理器
        PluginManager pluginManager = new PluginManager(config.getPluginDir());
        pluginManager.loadDefaultPlugins();

        // 注册关闭钩子
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Runs on a normal JVM exit, such as after the termination request sent by stopDaemon;
            // plugins stop before the files that mark the daemon as running are removed.
            System.out.println("GYscan守护进程正在关闭...");
            pluginManager.shutdown();
            daemonManager.cleanupPidFile();
            daemonManager.cleanupLockFile();
        }));

        System.out.println("GYscan守护进程已启动");
        System.out.println("PID: " + daemonManager.getCurrentPid());
        System.out.println("工作目录: " + workDir);
        System.out.println("插件目录: " + config.getPluginDir());

        // 保持守护进程运行
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Wakes once a minute only to recheck the interrupt flag.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
