/*
 * Keeps one shell process alive and runs caller commands in it one after another, so shell state
 * such as the working directory, variables and aliases carries over between calls. start launches
 * the shell and two daemon threads that copy its stdout and stderr into shared buffers.
 * executeCommand clears those buffers, writes a wrapped command to stdin, and waits on outputLock
 * until the stdout thread sees a fresh sentinel line followed by the exit-code line. The text
 * before the sentinel goes to the caller's stdout and the stderr buffer goes to its stderr; the
 * parsed number is returned, and a timeout restarts the session.
 */
package com.calmetia.host.shell;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class ShellSession {

    /**
     * New shells start in this directory. It begins as the JVM's user.dir and changes only when a
     * cd command reports its pwd, so a restarted session resumes where the last successful cd left
     * it.
     */
    private Path currentDirectory;

    // 持久 Shell 会话: 单次 start, 多次 executeCommand 复用。

    private Process shellProcess;                    // Shell进程
    private BufferedOutputStream shellStdin;          // Shell标准输入
    private InputStream shellStdout;                  // Shell标准输出
    private InputStream shellStderr;                  // Shell标准错误
    private Thread stdoutReader;                      // stdout 读取线程
    private Thread stderrReader;                      // stderr 读取线程

    // 每条命令执行的缓冲区
    private final Object outputLock = new Object(); // 输出锁
    private final Object errorLock = new Object(); // 错误锁
    private final StringBuilder outputBuffer = new StringBuilder();     // 输出缓冲区
    private final StringBuilder errorBuffer = new StringBuilder();      // 错误缓冲区
    /**
     * Cleared by shutdown and cleanup. Both reader loops test it before each read, and start
     * returns at once while it is set.
     */
    private volatile boolean running = false;               // 运行状态
    private volatile int lastExitCode = 0;                  // 最后退出码
    /**
     * A new value is made for each command, and the stdout thread reads it, hence volatile; while
     * it is null no match is attempted.
     */
    private volatile String sentinel;                       // 当前命令的 sentinel
    /**
     * Set to true by the stdout thread under outputLock and reset before each command is sent.
     */
    private volatile boolean sentinelFound;                 // sentinel 是否已找到

    public ShellSession() {
        this.currentDirectory = Paths.get(System.getProperty("user.dir"));
    }

    /**
     * 启动持久 shell 会话。已运行则直接返回。
     * 依次尝试多种 shell 参数组合, 全部失败时抛出最后一次的异常。
     */
    public void start() throws IOException {
        if (running) return;

        String shellPath = findShell();

        // 尝试多种 shell 参数组合
        // 1. 带 -i 参数 (交互式)
        // 2. 不带 -i 参数 (某些精简 shell 不支持 -i)
        // 3. 最基本的 sh
        String[][] tries = {
            {shellPath, "-i", "--norc", "--noprofile"},  // bash 跳过配置文件
            {shellPath, "--norc", "--noprofile"},        // 精简
            {"/bin/sh"},                                 // 最后保底
            {"sh"},
        };

        IOException lastError = null;
        // Each failed attempt, whether it returned false or threw, is cleaned up before the next
        // one, so a later try never inherits a dead process; only the last IOException is kept.
        for (String[] cmd : tries) {
            try {
                if (tryStartShell(cmd)) {
                    return; // 成功启动
                }
            } catch (IOException e) {
                lastError = e;
            }
            // 清理失败的 process
            cleanup();
        }

        if (lastError != null) throw lastError;
        throw new IOException("无法在 Termux/headless 环境中启动 shell 进程");
    }

    private boolean tryStartShell(String[] cmd) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(currentDirectory.toFile());
        pb.redirectErrorStream(false);

        // An empty PS1 keeps prompt text out of the captured streams, which matters for the -i
        // variants.
        pb.environment().put("PS1", "");
        pb.environment().put("TERM", "xterm-256color");
        pb.environment().put("LANG", "zh_CN.UTF-8");

        shellProcess = pb.start();
        shellStdin = new BufferedOutputStream(shellProcess.getOutputStream());
        shellStdout = shellProcess.getInputStream();
        shellStderr = shellProcess.getErrorStream();
        running = true;

        // 启动读取线程
        stdoutReader = new Thread(this::readStdoutLoop, "shell-stdout-reader");
        // Daemon threads, so a reader blocked in read does not keep the JVM alive.
        stdoutReader.setDaemon(true);
        stdoutReader.start();

        stderrReader = new Thread(this::readStderrLoop, "shell-stderr-reader");
        stderrReader.setDaemon(true);
        stderrReader.start();

        // 等待 shell 初始化
        try { Thread.sleep(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

        // 验证 shell 是否真的活了
        if (!shellProcess.isAlive()) {
            // A shell that rejects its arguments has exited by the end of the 200 ms pause;
            // returning false lets start move on to the next argument set.
            running = false;
            return false;
        }

        // 发送初始化命令: 设置别名展开, 关闭提示符
        try {
            // Nothing is echoed here: a late line would land in the first command's output. The
            // 2>/dev/null parts silence plain sh, which lacks shopt and may lack pipefail.
            sendCommand("unset PROMPT_COMMAND; export PS1=''; shopt -s expand_aliases 2>/dev/null; set -o pipefail 2>/dev/null");
            return true;
        } catch (IOException e) {
            running = false;
            return false;
        }
    }

    /** 清理 shell 进程资源 */
    private void cleanup() {
        // Unlike shutdown, this nulls every field and does not wait for the reader threads.
        running = false;
        if (stdoutReader != null) { stdoutReader.interrupt(); stdoutReader = null; }
        if (stderrReader != null) { stderrReader.interrupt(); stderrReader = null; }
        if (shellStdin != null) { try { shellStdin.close(); } catch (Throwable ignored) {} shellStdin = null; }
        if (shellStdout != null) { try { shellStdout.close(); } catch (Throwable ignored) {} shellStdout = null; }
        if (shellStderr != null) { try { shellStderr.close(); } catch (Throwable ignored) {} shellStderr = null; }
        if (shellProcess != null) { shellProcess.destroyForcibly(); shellProcess = null; }
    }

    /**
     * 查找可用的 Shell
     * 优先 Termux 的 PREFIX 路径, 其次常用路径。
     */
    private String findShell() {
        // 1. Termux PREFIX 环境变量
        String prefix = System.getenv("PREFIX");
        // Search order is bash under PREFIX, sh under PREFIX, then the fixed list in order, and
        // finally /bin/sh. Only existence is checked.
        if (prefix != null && !prefix.isEmpty()) {
            String bash = prefix + "/bin/bash";
            if (new File(bash).exists()) return bash;
            String sh = prefix + "/bin/sh";
            if (new File(sh).exists()) return sh;
        }

        // 2. 硬编码常用路径
        String[] candidates = {
            "/data/data/com.termux/files/usr/bin/bash",
            "/data/data/com.termux/files/usr/bin/sh",
            "/bin/bash",
            "/usr/bin/bash",
            "/bin/sh",
            "/usr/bin/sh"
        };

        for (String path : candidates) {
            if (new File(path).exists()) return path;
        }

        return "/bin/sh";
    }

    /** 持续读取 stdout, 直到进程结束 */
    private void readStdoutLoop() {
        char[] buf = new char[4096];
        int n;
        try {
            // Each chunk is appended under outputLock. The executing thread clears and reads the
            // buffer under the same lock. The reader keeps a character split between reads whole.
            Reader in = new InputStreamReader(shellStdout, StandardCharsets.UTF_8);
            // The loop ends on EOF when the shell exits, on an IOException once the stream is
            // closed, or when running is false at the top of an iteration.
            while (running && (n = in.read(buf)) != -1) {
                String text = new String(buf, 0, n);
                synchronized (outputLock) {
                    outputBuffer.append(text);
                    // 检查 sentinel, 且其后的退出码行已完整到达
                    String buffered = outputBuffer.toString();
                    int at = sentinel != null ? buffered.indexOf(sentinel) : -1;
                    // The waiting thread is woken only after the newline that ends the exit-code
                    // line. For example, with "out\nSENT\n0\n" buffered, the search starts one
                    // past the newline after SENT and finds the one after 0, so the number is
                    // complete.
                    if (at >= 0 && buffered.indexOf('\n', at + sentinel.length() + 1) >= 0) {
                        sentinelFound = true;
                        outputLock.notifyAll();
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** 持续读取 stderr, 直到进程结束 */
    private void readStderrLoop() {
        char[] buf = new char[4096];
        int n;
        try {
            Reader in = new InputStreamReader(shellStderr, StandardCharsets.UTF_8);
            while (running && (n = in.read(buf)) != -1) {
                String text = new String(buf, 0, n);
                synchronized (errorLock) {
                    errorBuffer.append(text);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * 向 Shell 发送命令 (写入 stdin)
     */
    private void sendCommand(String command) throws IOException {
        // The trailing newline makes the shell read the text as one line, and flush pushes it past
        // the BufferedOutputStream at once.
        byte[] cmdBytes = (command + "\n").getBytes(StandardCharsets.UTF_8);
        shellStdin.write(cmdBytes);
        shellStdin.flush();
    }

    /**
     * 执行命令 (复用持久 shell 会话)
     *
     *   1. 持久会话 — aliases/functions/traps 在多次命令间持久
     *   2. 超时 — 30s 超时, 超时后重启 shell 会话
     *   3. 语法预检查 — 发送前检查引号是否平衡
     */
    public int executeCommand(String command, OutputStream stdout, OutputStream stderr) throws IOException {
        // 确保 shell 已启动; 进程已退出时先清理旧会话再重启
        if (!isRunning()) {
            // shutdown runs first because start returns at once while running is still true, even
            // when the process has died.
            shutdown();
            start();
            if (!running) {
                throw new IOException("Shell会话未启动");
            }
        }

        // ── 语法预检查 ──
        String script = command;
        // A rejected command never reaches the shell, and the return value is 1.
        if (hasUnbalancedQuotes(script)) {
            stderr.write(("shell: 命令语法错误 (引号不匹配): " + command + "\n")
                .getBytes(StandardCharsets.UTF_8));
            stderr.flush();
            return 1;
        }

        // ── cd 命令特殊处理 (需要更新工作目录) ──
        // cd 命令在当前 shell 中执行, 改变 shell 的工作目录
        // 同时把新目录输出到缓冲区
        String cdPwdMarkerBegin = null;
        String cdPwdMarkerEnd = null;
        String trimmedForCd = script.trim();
        // Matches a bare cd or cd followed by a space, so words such as cdrom are left alone.
        if (trimmedForCd.equals("cd") || trimmedForCd.startsWith("cd ")) {
            cdPwdMarkerBegin = "<<CALMETIA_PWD_BEGIN_" + UUID.randomUUID().toString().replace("-", "_") + ">>";
            // The appended line saves cd's status in __ec and prints a newline, then the pwd
            // between the two random markers. It ends with (exit $__ec), so the wrapper still
            // reports cd's own status, for example 1 for a missing directory.
            cdPwdMarkerEnd = "<<CALMETIA_PWD_END_" + UUID.randomUUID().toString().replace("-", "_") + ">>";
            // 在 sentinel 之前追加 pwd 输出, 用标记包围以便提取; 之后恢复 cd 的退出码
            script = script + "\n__ec=$?; printf '\\n" + cdPwdMarkerBegin + "%s" + cdPwdMarkerEnd + "\\n' \"$(pwd)\"; (exit $__ec)";
        }

        synchronized (outputLock) {
            // The buffers are emptied before the new sentinel exists, so output left over from
            // earlier cannot match this command's sentinel.
            outputBuffer.setLength(0);
        }
        synchronized (errorLock) {
            errorBuffer.setLength(0);
        }
        // The wrapper single-quotes the script for eval by turning each ' into '\''. For example,
        // echo 'hi' is sent as eval 'echo '\''hi'\'''. After that it echoes the sentinel and the
        // saved status on two separate lines.
        sentinel = "CALMETIA_SENTINEL_" + UUID.randomUUID().toString().replace("-", "_");
        sentinelFound = false;

        // ── 追加 sentinel 与退出码输出 ──
        String wrappedCommand = "(exit ${__ec:-0}); eval '" + script.replace("'", "'\\''") + "'; __ec=$?; echo '" + sentinel + "'; echo $__ec";

        // The command runs through eval, so a trailing ';', '&' or comment cannot reach the
        // sentinel part. The exit status is captured into __ec first, because the echo of the
        // sentinel would otherwise overwrite $?; the next command starts by restoring it, so $?
        // carries over.
        sendCommand(wrappedCommand);

        // ── 等待 sentinel (带超时) ──
        synchronized (outputLock) {
            try {
                long waitTimeout = 30000; // 30秒超时
                long startTime = System.currentTimeMillis();
                // wait(1000) re-checks sentinelFound at least once a second, which also covers
                // spurious wakeups. The loop gives up once 30000 ms have passed since startTime.
                while (!sentinelFound && (System.currentTimeMillis() - startTime) < waitTimeout) {
                    outputLock.wait(1000); // 每秒检查一次
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and -1 is returned without reading the buffers;
                // the shell is not touched.
                Thread.currentThread().interrupt();
                lastExitCode = -1;
                return -1;
            }
        }

        if (!sentinelFound) {
            // 超时 — 可能 shell 挂了, 尝试重启
            synchronized (errorLock) {
                stderr.write("shell: 命令执行超时, 强制重启 shell 会话\n"
                    .getBytes(StandardCharsets.UTF_8));
                stderr.flush();
            }
            // The restart kills the shell, so variables and aliases are lost. currentDirectory
            // survives because the new shell is started in it.
            restartSession();
            lastExitCode = 130;
            return 130;
        }

        // ── 提取 stdout/stderr ──
        String rawOutput;
        synchronized (outputLock) {
            rawOutput = outputBuffer.toString();
        }
        String rawError;
        synchronized (errorLock) {
            rawError = errorBuffer.toString();
        }

        // 从 stdout 提取 exit code
        int sentinelIdx = rawOutput.indexOf(sentinel);
        String resultOutput;
        String exitStr;
        if (sentinelIdx >= 0) {
            // Everything before the sentinel is the command's stdout; after it comes only the
            // exit-code line.
            resultOutput = rawOutput.substring(0, sentinelIdx);
            // sentinel 后是 exit code
            exitStr = rawOutput.substring(sentinelIdx + sentinel.length()).trim();
            // exitStr 可能是 "$?" 的值, 如 "0", "1", "127"
        } else {
            // 不应该发生
            resultOutput = rawOutput;
            exitStr = "1";
        }

        // 解析 exit code
        try {
            // Characters other than digits and '-' are dropped, so "1\r" still parses as 1. An
            // empty result throws, and the code falls back to 0.
            lastExitCode = Integer.parseInt(exitStr.replaceAll("[^\\-0-9]", ""));
        } catch (NumberFormatException e) {
            lastExitCode = 0;
        }

        // ── 处理 cd pwd 标记: 提取新工作目录 ──
        if (cdPwdMarkerBegin != null && cdPwdMarkerEnd != null) {
            int beginIdx = resultOutput.indexOf(cdPwdMarkerBegin);
            int endIdx = resultOutput.indexOf(cdPwdMarkerEnd);
            if (beginIdx >= 0 && endIdx > beginIdx) {
                String actualPwd = resultOutput.substring(
                    beginIdx + cdPwdMarkerBegin.length(), endIdx).trim();
                if (!actualPwd.isEmpty()) {
                    try {
                        // Paths.get can throw on an invalid path; in that case the previous
                        // directory is kept.
                        currentDirectory = Paths.get(actualPwd);
                    } catch (Exception ignored) {}
                }
                // 从输出中移除 pwd 标记行
                int markerLineStart = beginIdx;
                // The walk back removes the newline the printf put before the begin marker,
                // together with any newlines right before it, and one newline after the end marker
                // is dropped. For a silent cd, "\n<<B>>/home<<E>>\n" shrinks to an empty string,
                // so nothing is written.
                while (markerLineStart > 0 && resultOutput.charAt(markerLineStart - 1) == '\n') {
                    markerLineStart--;
                }
                int markerLineEnd = endIdx + cdPwdMarkerEnd.length();
                if (markerLineEnd < resultOutput.length() && resultOutput.charAt(markerLineEnd) == '\n') {
                    markerLineEnd++;
                }
                resultOutput = resultOutput.substring(0, markerLineStart)
                             + resultOutput.substring(markerLineEnd);
            }
        }

        // ── 写出到 caller ──
        if (!resultOutput.isEmpty()) {
            byte[] outBytes = resultOutput.getBytes(StandardCharsets.UTF_8);
            stdout.write(outBytes);
            // A newline is added when the text does not end in one, so the caller always receives
            // whole lines.
            if (outBytes[outBytes.length - 1] != '\n') {
                stdout.write('\n');
            }
            stdout.flush();
        }
        // stderr is not cut at any marker: everything the shell wrote there since the buffers were
        // cleared is passed on.
        if (!rawError.isEmpty()) {
            byte[] errBytes = rawError.getBytes(StandardCharsets.UTF_8);
            stderr.write(errBytes);
            if (errBytes[errBytes.length - 1] != '\n') {
                stderr.write('\n');
            }
            stderr.flush();
        }

        return lastExitCode;
    }

    public Path getCurrentDirectory() { return currentDirectory; }
    public int getLastExitCode() { return lastExitCode; }

    /** 关闭 shell 会话 */
    public void shutdown() {
        // The streams are closed first so pending reads can end. Then each reader is interrupted
        // and given up to 1000 ms to finish, and finally the process is killed. The fields keep
        // their references.
        running = false;
        if (shellStdin != null) {
            try { shellStdin.close(); } catch (IOException ignored) {}
        }
        if (shellStdout != null) {
            try { shellStdout.close(); } catch (IOException ignored) {}
        }
        if (shellStderr != null) {
            try { shellStderr.close(); } catch (IOException ignored) {}
        }
        if (stdoutReader != null) {
            stdoutReader.interrupt();
            try { stdoutReader.join(1000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        if (stderrReader != null) {
            stderrReader.interrupt();
            try { stderrReader.join(1000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        if (shellProcess != null && shellProcess.isAlive()) {
            shellProcess.destroyForcibly();
        }
    }

    /** 重启 shell 会话 (超时后调用) */
    private void restartSession() {
        // A failed start is only printed, so the session stays stopped until the next
        // executeCommand tries start again.
        shutdown();
        try {
            start();
        } catch (IOException e) {
            // 重启失败, 仅输出错误信息
            System.err.println("重启 Shell 会话失败: " + e.getMessage());
        }
    }

    /**
     * 快速预检查: 引号是否平衡
     * 只检查最常见的引号不匹配场景
     */
    private boolean hasUnbalancedQuotes(String command) {
        // A quote counts only while the other kind is balanced, and a backslash skips the next
        // character. For example, it's gives one single quote and is rejected, while 'say "hi'
        // counts two single quotes and no double quotes, so it passes.
        int singleQuotes = 0;
        int doubleQuotes = 0;
        boolean escaped = false;
        for (int i = 0; i < command.length(); i++) {
            char ch = command.charAt(i);
            if (escaped) { escaped = false; continue; }
            if (ch == '\\') { escaped = true; continue; }
            if (ch == '\'' && doubleQuotes % 2 == 0) singleQuotes++;
            if (ch == '"' && singleQuotes % 2 == 0) doubleQuotes++;
        }
        return (singleQuotes % 2 != 0) || (doubleQuotes % 2 != 0);
    }

    /**
     * 是否处于运行状态
     */
    public boolean isRunning() {
        // The flag alone is not enough, because the shell can exit, for example after an exit
        // command, while running is still true.
        return running && shellProcess != null && shellProcess.isAlive();
    }
}
