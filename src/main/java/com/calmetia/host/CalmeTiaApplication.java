/*
 * Starts the host process. main may first relaunch the JVM with native access enabled, refuses
 * Windows, and routes stderr and java.util.logging through a colouring stream before building the
 * application and calling start. The constructor runs the directory self-check and then wires
 * configuration, plugin manager, daemon manager and shell around one shared AppConfig and
 * PluginManager. start works in stages: argument validation, completion output and version/help
 * come first, then the steps that change state, then the blocking shell loop. shutdown runs from a
 * JVM hook and unloads plugins under a timeout before stopping the shell and the daemon.
 */
package com.calmetia.host;

import com.calmetia.core.help.ArgumentParser;
import com.calmetia.core.help.ArgumentValidator;
import com.calmetia.core.help.CommandSpec;
import com.calmetia.core.help.HelpCommandRegistry;
import com.calmetia.core.plugin.PluginManager;
import com.calmetia.core.util.DirectoryPermission;
import com.calmetia.host.config.AppConfig;
import com.calmetia.host.daemon.DaemonManager;
import com.calmetia.host.shell.InteractiveShell;

import java.awt.GraphicsEnvironment;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.regex.Pattern;

public class CalmeTiaApplication {
    /**
     * All set once in the constructor. The shutdown hook reads pluginManager, shell and
     * daemonManager from its own thread after start has run.
     */
    private final AppConfig config;
    private final PluginManager pluginManager;
    private final DaemonManager daemonManager;
    private final InteractiveShell shell;
    private final boolean headless;

    public CalmeTiaApplication() {
        this.config = AppConfig.getInstance();
        // ── 严厉的目录权限自检 ──
        // 在正式启动流水线之前对 run/plugin-data/core/plugins 进行读写位检查 + 自动修复；
        // 失败项会被 printIfNeeded 打印到 stderr 后供用户操作，不终止启动流程。
        DirectoryPermission.printIfNeeded(
            DirectoryPermission.checkAndFixAll(config.getWorkDir()));
        // Built after the self-check, so any of the four work-dir directories that could be
        // created already exist when the managers are constructed.
        this.pluginManager = new PluginManager(config.getPluginDir());
        this.daemonManager = new DaemonManager(config.getWorkDir());
        this.shell = new InteractiveShell(pluginManager);
        // Computed once here; start uses it to choose between the headless notice and
        // look-and-feel setup.
        this.headless = isHeadless();
        // 注册命令规格
        HelpCommandRegistry.register(HostCommandSpec.spec());
    }

    private static boolean isHeadless() {
        // On Linux or Android a missing or empty DISPLAY also counts as headless even when AWT
        // reports a display; other systems rely on GraphicsEnvironment alone.
        if (GraphicsEnvironment.isHeadless()) return true;
        String os = System.getProperty("os.name", "").toLowerCase();
        if ((os.contains("android") || os.contains("linux"))) {
            String display = System.getenv("DISPLAY");
            if (display == null || display.isEmpty()) return true;
        }
        return false;
    }

    public void start(String[] args) {
        // ── 第一阶段：解析 + 校验命令行参数（不修改任何状态） ──
        CommandSpec spec = HostCommandSpec.spec();
        ArgumentParser.Result parsed = spec.parse(args);
        List<ArgumentValidator.Issue> issues = spec.validate(parsed);
        boolean hasFatal = false;
        for (ArgumentValidator.Issue iss : issues) {
            System.err.println("[参数错误] " + iss);
            // Every issue is printed, but only ERROR severity blocks startup; warnings are shown
            // and the run continues.
            if (iss.severity == ArgumentValidator.Severity.ERROR) hasFatal = true;
        }
        // On a fatal issue the help text goes to stdout and start returns, after which main exits
        // with status 0.
        if (hasFatal) {
            System.out.println(spec.help());
            return;
        }

        // ── 第二阶段：处理补全生成（快速退出，不需要配置/插件）──
        List<String> compShells = parsed.getAll("generate-completion");
        // Only the first generate-completion value is used, lower-cased, so "BASH" and "bash" both
        // select the bash script.
        if (compShells != null && !compShells.isEmpty()) {
            String sh = compShells.get(0).toLowerCase();
            String script;
            switch (sh) {
                case "bash": script = spec.bashCompletion(); break;
                case "zsh":  script = spec.zshCompletion();  break;
                case "fish": script = spec.fishCompletion(); break;
                case "json": script = spec.helpJson();       break;
                case "md": case "markdown":
                    script = spec.helpMarkdown(); break;
                default:
                    System.err.println("不支持的 shell: " + sh + " (支持: bash, zsh, fish, json, md)");
                    // An unknown name returns without printing any script.
                    return;
            }
            // print rather than println, so the script is written exactly as the spec produced it.
            System.out.print(script);
            return;
        }

        // ── 第三阶段：识别「不启动 Shell」的即时命令，避免重量级初始化 ──
        boolean noDaemonFlag = parsed.has("no-daemon");
        // Long and short forms are both accepted. Version is tested first, so "--version --help"
        // prints only the version.
        boolean versionFlag  = parsed.has("version") || parsed.has("v");
        boolean helpFlag     = parsed.has("help") || parsed.has("h");

        if (versionFlag) {
            System.out.println("CalmeTia v1.0.0");
            return;
        }

        if (helpFlag) {
            System.out.println(spec.help());
            System.out.println();
            System.out.println("启动后将进入交互式Shell环境，支持以下操作:");
            System.out.println("  - 直接输入系统命令执行");
            System.out.println("  - 使用内部命令管理插件和配置");
            System.out.println("  - 输入 'help' 查看完整命令列表");
            return;
        }

        // ── 第四阶段：正式启动（插件加载、守护进程启动、Shell 循环）──

        // 1. 初始化 LAF（GUI 可用时）
        if (headless) {
            System.out.println("[info] Headless 模式 (无 GUI 支持)");
        } else {
            LookAndFeelManager.initializeFromProperty();
        }

        // 2. 处理 --plugin-dir 覆盖配置（修改运行时状态 → 必须在 --version/--help 之后才执行）
        List<String> pluginDirArgs = parsed.getAll("plugin-dir");
        // Only the first --plugin-dir value counts. It is applied before the explicit plugin load
        // and the default plugin load below.
        if (pluginDirArgs != null && !pluginDirArgs.isEmpty()) {
            // Skipped for --version and --help; the manager built in the constructor is told too.
            config.setPluginDir(Paths.get(pluginDirArgs.get(0)));
            pluginManager.setPluginDir(config.getPluginDir());
        }

        // 3. 加载外部插件
        List<String> loadPlugins = parsed.getAll("load-plugin");
        // Only the first --load-plugin path is loaded. A failure is reported on stderr and startup
        // goes on to the daemon and default plugins.
        if (loadPlugins != null && !loadPlugins.isEmpty()) {
            try {
                pluginManager.loadPluginFromPath(Paths.get(loadPlugins.get(0)));
            } catch (Exception e) {
                System.err.println("加载指定插件失败: " + e.getMessage());
            }
        }

        // 4. 注册 SIGINT 处理（反射调用 JVM 内部 API, 不可用时优雅降级）
        // 双重 Ctrl+C 语义: 第一次 → 提示并正常退出, 第二次 → halt(130)
        // 用 AtomicInteger 计数, 收到第 2 个信号直接 halt(130) 不等 shutdown hook
        try {
            // The SignalHandler interface is known only by name here, so it is implemented with a
            // java.lang.reflect.Proxy whose calls all go to the handler below.
            Class<?> signalClass = Class.forName("sun.misc.Signal");
            Class<?> signalHandlerClass = Class.forName("sun.misc.SignalHandler");
            Object sigInt = signalClass.getConstructor(String.class).newInstance("INT");
            final AtomicInteger intCount = new AtomicInteger(0);
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // The first SIGINT exits through System.exit, so the shutdown hook registered
                    // below stops plugins, the shell and the daemon; a second one while that runs
                    // halts with 130.
                    int n = intCount.incrementAndGet();
                    // incrementAndGet keeps the count correct if signals are delivered on
                    // different threads. A count of 1 runs System.exit, so hooks run; any later
                    // count halts at once.
                    if (n >= 2) {
                        // 第二次 halt(130) 强制退出 (shutdown hook 不再等待)
                        System.err.println();
                        System.err.println("第二次 Ctrl+C, 强制退出 CalmeTia...");
                        Runtime.getRuntime().halt(130);
                    } else {
                        System.err.println();
                        System.err.println("收到 Ctrl+C, 正在退出... (再按一次强制退出)");
                        System.exit(130);
                    }
                    return null;
                }
            };
            Object proxyHandler = Proxy.newProxyInstance(
                signalHandlerClass.getClassLoader(),
                new Class<?>[] { signalHandlerClass },
                handler
            );
            // Signal.handle is static, so invoke receives null as its target.
            signalClass.getMethod("handle", signalClass, signalHandlerClass)
                .invoke(null, sigInt, proxyHandler);
        } catch (Throwable ignored) {
            // sun.misc.Signal 不可用时让 JVM 默认处理
        }

        // 5. 注册关闭钩子
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The hook runs whenever the JVM exits normally, including main's System.exit(0) and
            // the first SIGINT's exit(130). A Throwable is swallowed so it cannot disturb other
            // hooks.
            try { shutdown(); } catch (Throwable ignored) {}
        }, "CalmeTia-shutdown-hook"));

        // 6. 启动/确认后台守护进程
        if (!noDaemonFlag) {
            // With --no-daemon this is skipped; otherwise the daemon is started or confirmed
            // before default plugins load and the shell begins.
            daemonManager.ensureDaemonRunning();
        }

        // 7. 加载默认插件
        pluginManager.loadDefaultPlugins();

        // 8. 启动交互式 Shell
        shell.start();
    }

    private void shutdown() {
        System.out.println("\nGYscan正在关闭...");
        try {
            // 用单独的 daemon 线程卸载插件并加超时, 防止插件卡死阻塞 shutdown
            ExecutorService ex = Executors.newSingleThreadExecutor(r -> {
                // A daemon thread cannot keep the JVM alive if a plugin's shutdown hangs past the
                // timeout.
                Thread t = new Thread(r, "CalmeTia-shutdown-plugins");
                t.setDaemon(true);
                return t;
            });
            Future<?> task = ex.submit(() -> pluginManager.shutdown());
            try {
                // Waits at most 60 seconds; on timeout cancel(true) interrupts the task. Any other
                // failure goes to the outer catch, so the shell and daemon are still stopped
                // below.
                task.get(60, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
                System.err.println("插件卸载超时 (60s), 跳过剩余等待");
                task.cancel(true);
            }
            ex.shutdownNow();
        } catch (Throwable t) {
            // 插件卸载过程不能阻断 shell/daemon 关闭
        }
        // Plugins stop first, then the shell, then the daemon. Each stop has its own try, so a
        // failure in one does not skip the next.
        try { shell.stop(); } catch (Throwable ignored) {}
        try { daemonManager.shutdown(); } catch (Throwable ignored) {}
        System.out.println("GYscan已关闭");
    }

    /**
     * JDK 21+ 下 System.load 会触发 Restricted Method 警告。检测当前 JVM 版本，
     * 必要时注入 --enable-native-access=ALL-UNNAMED 参数后自重启一次，无需用户手动加参数。
     */
    private static void ensureNativeAccess(String[] args) {
        // 避免无限自重启
        if (Boolean.getBoolean("calmetia.jvm.restarted")) return;

        // Matched by prefix of java.version, so "21.0.2" and "25" go on while "17.0.9" returns
        // here.
        String jdk = System.getProperty("java.version", "");
        // 仅 JDK 21–26 处理
        if (!jdk.startsWith("21") && !jdk.startsWith("22") && !jdk.startsWith("23")
                && !jdk.startsWith("24") && !jdk.startsWith("25") && !jdk.startsWith("26")) return;

        // 已带显式 native-access → 无需自重启
        for (String a : args) {
            // Both the program arguments and the JVM's own input arguments are searched, so the
            // flag is found wherever it was given.
            if (a != null && a.contains("--enable-native-access")) return;
        }
        try {
            for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (a.contains("--enable-native-access")) return;
            }
        } catch (Throwable ignored) {}

        // 自重启子 JVM（仅注入一次 flag）
        String javaHome = System.getProperty("java.home", "");
        String classPath = System.getProperty("java.class.path", "");
        // An empty java.home falls back to "java" on the PATH. A java.home containing "/" gets
        // "/bin/java"; otherwise a backslash path to java.exe is built.
        String javaExe = javaHome.isEmpty()
            ? "java"
            : javaHome + (javaHome.contains("/") ? "/bin/java" : "\\bin\\java.exe");

        // The child command is java, then the current JVM options, the added flag and the marker
        // property, the same class path, this class as main, and finally the original arguments.
        // The marker makes the child's own ensureNativeAccess return at once.
        List<String> cmd = new ArrayList<>();
        cmd.add(javaExe);
        try {
            cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        } catch (Throwable ignored) {}
        cmd.add("--enable-native-access=ALL-UNNAMED");
        cmd.add("-Dcalmetia.jvm.restarted=true");
        cmd.add("-cp");
        cmd.add(classPath);
        cmd.add(CalmeTiaApplication.class.getName());
        for (String a : args) cmd.add(a);

        try {
            // inheritIO shares this process's stdin, stdout and stderr with the child, so the
            // child talks to the terminal directly.
            Process p = new ProcessBuilder(cmd).inheritIO().start();
            // Ctrl+C reaches the child too, which handles it; the parent waits on instead of dying.
            try { sun.misc.Signal.handle(new sun.misc.Signal("INT"), sig -> { }); } catch (Throwable ignored) {}
            // The parent blocks until the child ends and then exits with the child's code, so on
            // success nothing after this call runs in the parent.
            int rc = p.waitFor();
            System.exit(rc);
        } catch (Exception e) {
            // If launching fails, the method returns and this JVM keeps starting up without the
            // flag.
            System.err.println("[CalmeTia] JVM 自重启失败, 可能会有 native-access 警告: " + e.getMessage());
            // 允许继续运行, 不阻断启动
        }
    }

    public static void main(String[] args) {
        ensureNativeAccess(args);
        // 平台检查: 当前版本不支持 Windows, 直接打印状态后 exit(1)
        if (System.getProperty("os.name", "").toLowerCase().contains("win")) {
            // This check runs after ensureNativeAccess, so on JDK 21–26 the relaunched child
            // prints this and exits with 1, and the parent passes that code on.
            System.out.println("CalmeTia 启动失败");
            System.out.println("--------------------");
            System.out.println("当前操作系统: " + System.getProperty("os.name")
                + " " + System.getProperty("os.version"));
            System.out.println("状态: Windows 平台暂不支持");
            System.out.println("建议: 在 Linux 或 macOS 环境下运行 CalmeTia");
            System.out.println();
            System.exit(1);
            return;
        }
        // 统一字符编码属性为 UTF-8
        System.setProperty("file.encoding", "UTF-8");
        System.setProperty("sun.jnu.encoding", "UTF-8");
        // Installed before the constructor, so the directory check's stderr report and every later
        // log record pass through ColorizeOutputStream.
        configureColorJul();
        CalmeTiaApplication app = new CalmeTiaApplication();
        // start returns after an early-exit command or when the shell loop ends. The System.exit
        // that follows also runs the shutdown hook registered in start.
        app.start(args);
        // Open windows keep the AWT thread alive; leaving the shell ends the program.
        System.exit(0);
    }

    /**
     * 把 java.util.logging 路由到 stderr,
     * 输出含 ANSI 颜色: SEVERE=红, WARNING=黄, INFO=白, 其他=灰.
     */
    private static void configureColorJul() {
        // 1) 所有 System.err 输出经 ColorizeOutputStream 统一染色 (不论来源)
        ColorizeOutputStream colorErr = new ColorizeOutputStream(System.err);
        // autoflush is on, so each println reaches the terminal at once. Every later use of
        // System.err, including the log handler below, goes through colorErr.
        System.setErr(new PrintStream(colorErr, true));

        // 2) java.util.logging 路由到 stderr (走 ColorizeOutputStream)
        try {
            // reset removes all existing handlers, including the default console handler, so
            // records are not printed twice.
            LogManager.getLogManager().reset();
            Logger root = Logger.getLogger("");
            // INFO on the root logger drops FINE and lower records before they reach the handler,
            // even though the handler itself accepts ALL.
            root.setLevel(Level.INFO);
            Formatter colorFmt = new Formatter() {
                @Override
                public String format(LogRecord r) {
                    String color;
                    if (r.getLevel() == Level.SEVERE)        color = "\u001b[31;1m"; // red
                    else if (r.getLevel() == Level.WARNING)  color = "\u001b[33;1m"; // yellow
                    else if (r.getLevel() == Level.INFO)     color = "\u001b[37m";   // white
                    else                                      color = "\u001b[90m";   // gray
                    // formatMessage applies resource-bundle lookup and {0}-style parameters before
                    // the colour and logger name are added.
                    String msg = formatMessage(r);
                    return color + "[" + r.getLoggerName() + "] " + msg + "\u001b[0m\n";
                }
            };
            // Flushing after each publish makes every record appear at once instead of waiting in
            // StreamHandler's buffer. Each record carries its own escape codes, so
            // ColorizeOutputStream leaves those writes as they are.
            StreamHandler h = new StreamHandler(System.err, colorFmt) {
                @Override
                public synchronized void publish(LogRecord r) {
                    super.publish(r);
                    flush();
                }
            };
            h.setLevel(Level.ALL);
            root.addHandler(h);
        } catch (Throwable ignored) {}
    }

    /**
     * 按行给 stderr 输出中检测到关键词的行整行加 ANSI 颜色.
     * 识别两类:
     * 1. 应用级关键词 (行首): WARNING: / WARN / 警告: (黄) 与 ERROR: / 错误: / SEVERE: / FATAL:
     *    / Exception in thread (红)
     * 2. JVM 受限方法警告 (开头是 WARNING:), 翻译为中文, 黄色显示.
     * 已含 ANSI 转义的输出原样写出.
     */
    private static final class ColorizeOutputStream extends FilterOutputStream {
        // (1) 应用级关键词
        private static final Pattern WARN_PAT = Pattern.compile(
            "^WARNING:|^\u8b66\u544a:|^WARN\\s");
        /**
         * Both keyword patterns are anchored with ^ and tested with find on single lines, so a
         * keyword counts only at the very start of a line. ERR_PAT is tried first, so a line that
         * fits both is red.
         */
        private static final Pattern ERR_PAT = Pattern.compile(
            "^ERROR:|^\u9519\u8bef:|^SEVERE:|^FATAL:|^Exception in thread");
        // (2) JVM 受限方法警告 — 正则预编译
        private static final Pattern JVM_WARN_RESTRICTED_HEADER = Pattern.compile(
            "^WARNING: A restricted method in java\\.lang\\.System has been called\\s*$");
        /**
         * The four JVM patterns are used with matches(), so the whole line must fit. Only trailing
         * whitespace or the .+ and .* parts may vary.
         */
        private static final Pattern JVM_WARN_RESTRICTED_CALLER = Pattern.compile(
            "^WARNING: java\\.lang\\.System::load has been called by .+ in an unnamed module .*");
        private static final Pattern JVM_WARN_RESTRICTED_HINT = Pattern.compile(
            "^WARNING: Use --enable-native-access=ALL-UNNAMED to avoid a warning for callers in this module\\s*$");
        private static final Pattern JVM_WARN_RESTRICTED_FUTURE = Pattern.compile(
            "^WARNING: Restricted methods will be blocked in a future release unless native access is enabled\\s*$");

        ColorizeOutputStream(OutputStream out) { super(out); }

        /**
         * Single-byte writes bypass colorize, so text written byte by byte is never coloured or
         * translated; IOExceptions are dropped.
         */
        @Override public void write(int b) {
            try { super.write(b); } catch (IOException e) { /* noop */ }
        }
        @Override public void write(byte[] buf, int off, int len) {
            try {
                // Each chunk is decoded and coloured on its own, so line matching only sees the
                // text within this one write.
                String s = new String(buf, off, len, StandardCharsets.UTF_8);
                String colored = colorize(s);
                byte[] cb = colored.getBytes(StandardCharsets.UTF_8);
                // The coloured bytes are usually longer than len, so cb's full length is written.
                // "ERROR: x\n" goes from 9 bytes to 20 once the 7-byte red code and the 4-byte
                // reset are added.
                super.write(cb, 0, cb.length);
            } catch (IOException e) { /* noop */ }
        }

        /** 检查单行是否是 JVM 受限方法警告的某一种格式, 是则返回中文翻译 */
        private String translateJvmWarning(String line) {
            // Returns null when none of the four patterns match, which tells colorize to fall back
            // to keyword colouring.
            if (JVM_WARN_RESTRICTED_HEADER.matcher(line).matches()) {
                return "\u8b66\u544a: java.lang.System \u7684\u53d7\u9650\u65b9\u6cd5\u88ab\u8c03\u7528";
            }
            if (JVM_WARN_RESTRICTED_CALLER.matcher(line).matches()) {
                // 格式: WARNING: java.lang.System::load has been called by <方法> in an unnamed module ...
                int calledByIdx = line.indexOf(" has been called by ");
                String caller = "";
                // The caller is the text between " has been called by " and " in an unnamed
                // module". "... called by org.example.Lib in an unnamed module (file:/a.jar)"
                // yields "org.example.Lib"; if either marker is missing, the caller stays empty.
                if (calledByIdx > 0) {
                    int moduleIdx = line.indexOf(" in an unnamed module", calledByIdx);
                    if (moduleIdx > calledByIdx) caller = line.substring(calledByIdx + " has been called by ".length(), moduleIdx);
                }
                return "\u8b66\u544a: \u53d7\u9650\u65b9\u6cd5 java.lang.System::load \u88ab "
                    + caller + " \u5728\u672a\u547d\u540d\u6a21\u5757\u4e2d\u8c03\u7528";
            }
            if (JVM_WARN_RESTRICTED_HINT.matcher(line).matches()) {
                return "\u63d0\u793a: \u542f\u52a8 JVM \u65f6\u6dfb\u52a0 --enable-native-access=ALL-UNNAMED \u5373\u53ef\u6d88\u9664\u6b64\u7c7b\u8b66\u544a";
            }
            if (JVM_WARN_RESTRICTED_FUTURE.matcher(line).matches()) {
                return "\u8b66\u544a: \u5728\u672a\u6765\u7684 JDK \u7248\u672c\u4e2d, \u82e5\u4e0d\u542f\u7528 native access, \u53d7\u9650\u65b9\u6cd5\u5c06\u88ab\u5b8c\u5168\u963b\u6b62";
            }
            return null;
        }

        private String colorize(String s) {
            // A chunk containing an ESC[ sequence anywhere is passed through whole, so already
            // coloured text is not wrapped again; an empty chunk is also returned unchanged.
            if (s.contains("\u001b[") || s.isEmpty()) return s;
            StringBuilder sb = new StringBuilder(s.length() + 64);
            int lineStart = 0;
            // The loop runs up to i == length so a last line without a trailing newline is still
            // handled. A newline is put back only where the input had one, so "a\nb" stays two
            // lines with one newline between them.
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || s.charAt(i) == '\n') {
                    String line = s.substring(lineStart, i);
                    boolean done = false;
                    // (A) 先查 JVM 受限方法警告 — 翻译中文
                    String translated = translateJvmWarning(line);
                    if (translated != null) {
                        // A translated line replaces the original text, is shown in yellow, and
                        // skips the ERR/WARN checks.
                        sb.append("\u001b[33;1m").append(translated).append("\u001b[0m");
                        done = true;
                    }
                    // (B) 否则查应用级 WARNING/ERROR 关键词
                    if (!done) {
                        // The colour codes wrap only the line's text; the newline is added after
                        // the reset code.
                        if (ERR_PAT.matcher(line).find()) {
                            sb.append("\u001b[31;1m").append(line).append("\u001b[0m");  // 红
                            done = true;
                        } else if (WARN_PAT.matcher(line).find()) {
                            sb.append("\u001b[33;1m").append(line).append("\u001b[0m");  // 黄
                            done = true;
                        }
                    }
                    if (!done) sb.append(line);
                    if (i < s.length()) sb.append('\n');
                    lineStart = i + 1;
                }
            }
            return sb.toString();
        }
    }
}
