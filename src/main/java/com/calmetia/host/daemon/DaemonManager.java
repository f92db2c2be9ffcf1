/*
 * Controls a background JVM running DaemonBootstrap, tracked through files in a run directory
 * under the work directory. startDaemon spawns the child with the current classpath and writes its
 * PID to calmetia.pid. isDaemonRunning reads that file and asks the OS whether the process is
 * alive, and stopDaemon requests termination and removes the marker files. The daemon side uses
 * the same class, calling createLockFile at startup and the cleanup methods from its shutdown
 * hook.
 */
package com.calmetia.host.daemon;

import com.calmetia.core.util.DirectoryPermission;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * 守护进程管理器，负责启动/停止/监控守护进程
 */
public class DaemonManager {
    private static final String RUNTIME_DIR_NAME = "run";
    private static final String PID_FILE_NAME = "calmetia.pid";
    private static final String DAEMON_LOCK_FILE = "calmetia.lock";
    private static final String DAEMON_OUT_FILE = "daemon.out";
    private static final String DAEMON_ERR_FILE = "daemon.err";

    private final Path workDir;
    private final Path runtimeDir;
    private final Path pidFile;
    private final Path lockFile;
    private final Path daemonOutFile;
    private final Path daemonErrFile;
    private Process daemonProcess;
    private boolean isDaemonMode;

    public DaemonManager(Path workDir) {
        this.workDir = workDir;
        // All marker and log files live in run/, e.g. <work>/run/calmetia.pid.
        this.runtimeDir = workDir.resolve(RUNTIME_DIR_NAME);
        this.pidFile = runtimeDir.resolve(PID_FILE_NAME);
        this.lockFile = runtimeDir.resolve(DAEMON_LOCK_FILE);
        this.daemonOutFile = runtimeDir.resolve(DAEMON_OUT_FILE);
        this.daemonErrFile = runtimeDir.resolve(DAEMON_ERR_FILE);
        this.isDaemonMode = false;
        // The run directory is checked and prepared at construction, before any file in it is
        // written.
        ensureRuntimeDir();
    }

    /**
     * 确保 run 目录存在，并检查权限
     */
    private void ensureRuntimeDir() {
        DirectoryPermission.Report report = new DirectoryPermission.Report();
        DirectoryPermission.checkAndFixOne(runtimeDir, RUNTIME_DIR_NAME, report);
    }

    /**
     * 检查守护进程是否正在运行
     */
    public boolean isDaemonRunning() {
        if (!pidFile.toFile().exists()) {
            return false;
        }

        // An unreadable or non-numeric PID file counts as not running but is left in place; only a
        // parsed PID whose process is gone leads to the file being deleted below.
        try {
            String pidStr = Files.readString(pidFile).trim();
            long pid = Long.parseLong(pidStr);

            ProcessHandle handle = ProcessHandle.of(pid).orElse(null);
            if (handle != null && handle.isAlive()) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        // Reached when the recorded process is no longer alive, so the stale PID file is removed
        // and a later start is not blocked by it.
        cleanupPidFile();
        return false;
    }

    /**
     * 启动守护进程
     */
    public void startDaemon() {
        if (isDaemonRunning()) {
            System.out.println("守护进程已在运行中");
            return;
        }

        try {
            // Starts the same java binary and classpath as this process, so the daemon loads the
            // same classes.
            String javaExe = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            String classPath = System.getProperty("java.class.path");
            String mainClass = "com.calmetia.host.daemon.DaemonBootstrap";

            List<String> command = new ArrayList<>();
            command.add(javaExe);
            command.add("-cp");
            command.add(classPath);
            command.add("-Ddaemon.mode=true");
            command.add("-Ddaemon.workdir=" + workDir.toString());
            command.add("-Dfile.encoding=UTF-8");
            command.add(mainClass);

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(workDir.toFile());
            pb.redirectErrorStream(false);
            // Child stdout and stderr go to daemon.out and daemon.err in run/, replacing earlier
            // contents at each start.
            pb.redirectOutput(daemonOutFile.toFile());
            pb.redirectError(daemonErrFile.toFile());

            daemonProcess = pb.start();

            // Half a second lets a child that fails at once exit, so the check below reports its
            // exit code instead of writing a PID.
            Thread.sleep(500);

            if (daemonProcess.isAlive()) {
                long pid = daemonProcess.pid();
                // The child writes its own PID to the same file on startup, so both writes hold
                // the same number.
                Files.writeString(pidFile, String.valueOf(pid));
                System.out.println("守护进程已启动 (PID: " + pid + ")");
            } else {
                System.err.println("守护进程启动失败");
                int exitCode = daemonProcess.exitValue();
                System.err.println("退出码: " + exitCode);
            }
        } catch (Exception e) {
            System.err.println("启动守护进程失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 停止守护进程
     */
    public void stopDaemon() {
        if (!isDaemonRunning()) {
            System.out.println("守护进程未在运行");
            return;
        }

        try {
            String pidStr = Files.readString(pidFile).trim();
            long pid = Long.parseLong(pidStr);

            ProcessHandle handle = ProcessHandle.of(pid).orElse(null);
            if (handle != null) {
                // destroy asks for normal termination, letting the daemon's shutdown hook stop
                // plugins; onExit().get() waits with no time limit, and the forced kill runs only
                // if that wait throws.
                handle.destroy();

                try {
                    handle.onExit().get();
                } catch (Exception e) {
                    handle.destroyForcibly();
                }

                System.out.println("守护进程已停止 (PID: " + pid + ")");
            }
        } catch (Exception e) {
            System.err.println("停止守护进程失败: " + e.getMessage());
        }

        // Runs even when stopping failed, so the files no longer mark a daemon as running.
        cleanupPidFile();
        cleanupLockFile();
    }

    /**
     * 重启守护进程
     */
    public void restartDaemon() {
        stopDaemon();
        try {
            // An interrupt here only restores the flag; the start still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        startDaemon();
    }

    /**
     * 确保守护进程运行
     */
    public void ensureDaemonRunning() {
        if (!isDaemonRunning()) {
            startDaemon();
        }
    }

    /**
     * 设置守护进程模式
     */
    public void setDaemonMode(boolean daemonMode) {
        this.isDaemonMode = daemonMode;
    }

    /**
     * 是否运行在守护进程模式
     */
    public boolean isDaemonMode() {
        return isDaemonMode;
    }

    /**
     * 创建PID文件和锁文件
     */
    public void createLockFile() {
        try {
            // Writes this process's PID into both files; called by the daemon itself, overwriting
            // the PID the parent wrote.
            long pid = ProcessHandle.current().pid();
            Files.writeString(pidFile, String.valueOf(pid));
            Files.writeString(lockFile, String.valueOf(pid));
        } catch (IOException e) {
            System.err.println("创建锁文件失败: " + e.getMessage());
        }
    }

    /**
     * 清理PID文件
     */
    public void cleanupPidFile() {
        try {
            Files.deleteIfExists(pidFile);
        } catch (IOException e) {
            // 忽略清理异常
        }
    }

    /**
     * 清理锁文件
     */
    public void cleanupLockFile() {
        try {
            Files.deleteIfExists(lockFile);
        } catch (IOException e) {
            // 忽略清理异常
        }
    }

    /**
     * 获取当前进程的PID
     */
    public long getCurrentPid() {
        return ProcessHandle.current().pid();
    }

    public Path getRuntimeDir() {
        return runtimeDir;
    }

    /**
     * stopDaemon returns early when no daemon runs, so the cleanups here still remove leftover
     * files; run/ is deleted only when empty, so once daemon.out or daemon.err exist after a start
     * the directory stays.
     */
    public void shutdown() {
        stopDaemon();
        cleanupPidFile();
        cleanupLockFile();
        // 清理空目录
        try {
            if (Files.exists(runtimeDir) && Files.isDirectory(runtimeDir)) {
                boolean isEmpty = true;
                try (var stream = Files.newDirectoryStream(runtimeDir)) {
                    isEmpty = !stream.iterator().hasNext();
                }
                if (isEmpty) {
                    Files.deleteIfExists(runtimeDir);
                }
            }
        } catch (IOException e) {
            // 忽略
        }
    }
}
