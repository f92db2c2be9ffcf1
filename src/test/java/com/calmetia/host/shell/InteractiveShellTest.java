/*
 * Puts two sample plugin jars in a scratch plugins folder once for the whole class, loads them,
 * and registers the host spec with the help registry. One shared InteractiveShell then receives
 * single lines, and each line's printed output is checked. The manager and shell are shared, so a
 * line in one test can affect the shell state that later lines see. The tests expect three loaded
 * plugins: hello, greet and pm. Other tests drive a fresh ShellSession (persistence, timeout,
 * restart), the completer through JLine's parser, Swing windows found among the open frames, and
 * the daemon manager with its run files.
 */
package com.calmetia.host.shell;

import com.calmetia.core.help.HelpCommandRegistry;
import com.calmetia.core.plugin.PluginCommand;
import com.calmetia.core.plugin.PluginManager;
import com.calmetia.host.HostCommandSpec;
import com.calmetia.host.daemon.DaemonManager;
import org.jline.reader.Candidate;
import org.jline.reader.Parser;
import org.jline.reader.impl.DefaultParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import static com.calmetia.TestSupport.await;
import static com.calmetia.TestSupport.capture;
import static com.calmetia.TestSupport.sample;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

class InteractiveShellTest {

    /**
     * A static TempDir is created once for all tests and shared by them.
     */
    @TempDir
    static Path dir;
    static PluginManager manager;
    static InteractiveShell shell;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(sample("hello-1.0.0.jar"), dir.resolve("plugins/hello-1.0.0.jar"));
        Files.copy(sample("greet-1.0.0.jar"), dir.resolve("plugins/greet-1.0.0.jar"));
        manager = new PluginManager(dir.resolve("plugins"));
        // Loading messages are captured so they do not reach the test output.
        capture(manager::loadDefaultPlugins);
        // Registering the host spec lets "help" list the calmetia command next to the plugin
        // commands.
        HelpCommandRegistry.register(HostCommandSpec.spec());
        shell = new InteractiveShell(manager);
    }

    @AfterAll
    static void stop() throws Exception {
        // The shell is stopped before the manager shuts down the plugins it uses.
        shell.stop();
        capture(manager::shutdown);
    }

    /**
     * Runs one line and requires handleLine to return true, which means the shell goes on. Returns
     * what the line printed.
     */
    private static String line(String text) throws Exception {
        return capture(() -> assertTrue(shell.handleLine(text)));
    }

    @Test
    void helpVersionAndSysinfo() throws Exception {
        String help = line("help");
        for (String text : new String[]{"show-gui <ID>", "reload-plugins", "calmetia", "hello", "greet", "pm-gui"}) {
            assertTrue(help.contains(text), text + " in\n" + help);
        }
        assertTrue(line("help hello").contains("-l, --lang <zh|en>"));
        assertTrue(line("help list").contains("list-plugins"), "a built-in alias shows the built-in's line");
        assertTrue(line("help nosuch").contains("未知命令 'nosuch'"));
        assertEquals("CalmeTia v1.0.0", line("version").trim());
        String info = line("info");
        assertTrue(info.contains("插件目录   : " + dir.resolve("plugins")) && info.contains("已加载插件 : 3"), info);
        // "quit" and "exit" make handleLine return false, while a blank line returns true.
        assertFalse(shell.handleLine("quit"));
        assertFalse(shell.handleLine("exit"));
        assertTrue(shell.handleLine("   "));
    }

    @Test
    void listingsAndGuiErrors() throws Exception {
        String plugins = line("plugins");
        // (?s) lets .* span lines. The hello row must show its id, display name, version and its
        // command, menu and GUI counts.
        assertTrue(plugins.contains("已加载插件 (3)") && plugins.matches("(?s).*hello +Hello +v1.0.0 .*命令 1 +菜单 1 +GUI 1.*"), plugins);
        String commands = line("list-commands");
        for (String text : new String[]{"pm ", "pm-gui", "hello ", "(别名: hi)", "greet "}) {
            assertTrue(commands.contains(text), text + " in\n" + commands);
        }
        assertTrue(line("list-guis").contains("hello:hello_window"));
        assertTrue(line("show-gui").contains("用法: show-gui <ID>"));
        assertTrue(line("show-gui nosuch").contains("未找到 GUI 组件 'nosuch'"));
        assertTrue(line("load-plugin").contains("用法: load-plugin <JAR>"));
    }

    @Test
    void pluginCommandsAliasesAndReloads() throws Exception {
        // "hi" is an alias of hello, and the quotes around Ann are removed before the plugin sees
        // it.
        assertEquals("Hello, Ann!", line("hi --lang en \"Ann\"").trim());
        assertTrue(line("plugin-manager -V").contains("pm v1.0.0"));
        // The number parse failure inside the plugin is printed with the 错误 prefix, and line()
        // still sees handleLine return true.
        assertTrue(line("hello -t x").contains("错误: For input string: \"x\""), "a plugin's exception is printed");
        assertTrue(line("load-plugin " + sample("hello-1.0.0.jar")).contains("已加载"));
        assertTrue(line("reload-plugin hello").contains("已重新加载插件: hello"));
        assertTrue(line("reload-plugin nosuch").contains("插件未加载: nosuch"));
        // Reloading everything still yields three plugins, even after the jar was loaded again
        // above.
        assertTrue(line("reload-plugins").contains("已重新加载全部插件 (3)"));
    }

    @Test
    void systemCommandsInOneSession() throws Exception {
        Files.writeString(dir.resolve("marker.txt"), "x");
        // Each later line depends on the one before, so the working folder, exported variables and
        // $? persist across lines.
        line("cd " + dir);
        assertEquals(dir.toString(), line("pwd").trim());
        assertTrue(line("ls").contains("marker.txt"), "runs in the folder cd chose");
        line("export CT_VALUE=kept");
        assertEquals("kept", line("echo $CT_VALUE").trim());
        // false leaves $? at 1 for the next line.
        line("false");
        assertEquals("1", line("echo $?").trim(), "the exit code carries over");
        line("cd /nonexistent-dir");
        assertEquals("1", line("echo $?").trim(), "a failed cd keeps its exit code");
        // A trailing semicolon and a trailing # comment are both accepted and ignored.
        assertEquals("a", line("echo a;").trim());
        assertEquals("b", line("echo b # note").trim());
        // An unbalanced quote is reported instead of being run.
        assertTrue(line("echo \"open").contains("引号不匹配"));
    }

    @Test
    void hungCommandTimesOutAndTheSessionGoesOn() throws Exception {
        ShellSession session = new ShellSession();
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // sleep 120 outlasts the session's timeout, so executeCommand returns 130 and reports the
        // timeout on err. The next command must still run.
        assertEquals(130, session.executeCommand("sleep 120", out, err));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("命令执行超时"));
        assertEquals(0, session.executeCommand("echo ok", out, err));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("ok"));
        session.shutdown();
    }

    @Test
    void sessionKeepsSplitOutputAndRestartsADeadShell() throws Exception {
        ShellSession session = new ShellSession();
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // The output is 4095 zero digits followed by a three-byte UTF-8 character, so the
        // character begins at byte 4095. It must still arrive whole.
        session.executeCommand("printf '%04095d中\\n' 0", out, err);
        assertTrue(out.toString(StandardCharsets.UTF_8).endsWith("0中\n"), "a character split between reads stays whole");
        // Makes echo sleep 0.3 s after printing for the rest of this session; per the next
        // assertion, the exit code must still be read when it arrives later.
        session.executeCommand("echo() { builtin echo \"$@\"; sleep 0.3; }", out, err);
        assertEquals(1, session.executeCommand("false", out, err), "the exit code comes in a later read");
        out.reset();
        // builtin bypasses the echo function, and $$ prints the process id of the session's shell.
        session.executeCommand("builtin echo $$", out, err);
        long pid = Long.parseLong(out.toString(StandardCharsets.UTF_8).trim());
        // That shell is killed forcibly, and the test waits until the process is gone before
        // running another command.
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        assertTrue(await(() -> ProcessHandle.of(pid).isEmpty()));
        assertEquals(0, session.executeCommand("true", out, err), "a dead shell is started again");
        session.shutdown();
    }

    private static List<Candidate> candidates(String text) {
        List<Candidate> candidates = new ArrayList<>();
        // Parses the text with the cursor at its end in COMPLETE mode and passes a null LineReader
        // to a fresh completer.
        new ShellCompleter(manager).complete(null,
                new DefaultParser().parse(text, text.length(), Parser.ParseContext.COMPLETE), candidates);
        return candidates;
    }

    private static List<String> complete(String text) {
        return candidates(text).stream().map(Candidate::value).collect(Collectors.toList());
    }

    @Test
    void completion() {
        // Only names starting with "hel" are offered, in this order.
        assertEquals(List.of("help", "hello"), complete("hel"));
        List<String> pm = complete("pm -");
        assertTrue(pm.containsAll(List.of("-S", "--sync", "-Q", "--query", "-V")), pm.toString());
        assertEquals(List.of("zh", "en"), complete("hello --lang "));
        assertEquals(List.of(sample("hello-1.0.0.jar").toString()), complete("load-plugin " + sample("hel")));
        assertTrue(complete("show-gui hel").contains("hello_window"));

        // sample("") gives the samples folder, and hello is the full path of the jar inside it.
        String samples = sample("").toString(), hello = samples + File.separator + "hello-1.0.0.jar";
        assertEquals(List.of(hello), complete("hello " + samples + File.separator + "hel"), "the word being typed is [name] itself");
        // -u takes no value, so Bob fills [name] and nothing more is offered.
        assertTrue(complete("hello -u Bob ").isEmpty(), "-u is a flag of the schema, so Bob fills [name]");
        assertTrue(complete("load-plugin " + samples).contains(hello));
        // "ne" matches the folder next. The candidate ends with a separator and is not complete,
        // so JLine adds no trailing space.
        Candidate next = candidates("load-plugin " + samples + File.separator + "ne").get(0);
        assertEquals(samples + File.separator + "next" + File.separator, next.value());
        assertFalse(next.complete(), "completion goes on inside a folder");
        // A temporary command whose usage names a <FILE> value; it is removed at the end so the
        // shared registry goes back to its earlier contents.
        manager.getCommandRegistry().register(new PluginCommand("ctest", "", "test", args -> { }));
        manager.getCommandRegistry().get("ctest").setUsage("Usage: ctest\n  -o, --output <FILE>  输出");
        assertEquals(List.of(hello), complete("ctest --output " + samples + File.separator + "hel"), "FILE is a file, not a number");
        manager.getCommandRegistry().unregister("ctest", "test");
    }

    /**
     * Walks the component tree depth first and collects every component of the type, including
     * nested ones.
     */
    private static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    private static JFrame frame(String title) throws Exception {
        await(() -> frameOrNull(title) != null);
        // An empty invokeAndWait waits for pending Swing events, so the frame's contents are built
        // before it is searched.
        SwingUtilities.invokeAndWait(() -> { });
        return frameOrNull(title);
    }

    private static JFrame frameOrNull(String title) {
        for (Frame f : Frame.getFrames()) {
            // Frames are matched by title prefix and cast to JFrame.
            if (f.isVisible() && f.getTitle().startsWith(title)) return (JFrame) f;
        }
        return null;
    }

    @Test
    void pluginListAndDetailWindows() throws Exception {
        // The test needs a real display and is skipped when headless.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        new PluginListWindow(manager).show();
        JFrame list = frame("CalmeTia - 插件管理");
        List<String> labels = find(list, JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
        assertTrue(labels.containsAll(List.of("Hello", "Greet", "pm")), labels.toString());
        AbstractButton details = find(list, AbstractButton.class).stream()
                .filter(b -> "详情".equals(b.getText())).findFirst().orElseThrow();
        // The click runs on the event thread and opens the detail window for the first plugin row.
        SwingUtilities.invokeAndWait(details::doClick);
        JFrame detail = frame("CalmeTia - 插件详情");
        String text = find(detail, JTextComponent.class).stream().map(JTextComponent::getText).collect(Collectors.joining("\n"));
        assertTrue(text.contains("状态      : ACTIVE") && text.contains("健康度    : HEALTHY"), text);
        SwingUtilities.invokeAndWait(() -> { detail.dispose(); list.dispose(); });
    }

    @Test
    void daemonStartsIsFoundRunningAndStops() throws Exception {
        // The daemon uses the scratch folder as its base and keeps its pid, lock and output files
        // under run/.
        DaemonManager daemon = new DaemonManager(dir);
        String out = capture(daemon::startDaemon);
        assertTrue(out.contains("守护进程已启动"), out);
        // A second manager over the same folder must detect the running daemon.
        assertTrue(new DaemonManager(dir).isDaemonRunning(), "a second manager finds it");
        // Waits until the daemon's output log shows that greet was loaded from the folder's
        // plugins.
        assertTrue(await(() -> {
            try {
                return Files.readString(dir.resolve("run/daemon.out")).contains("已加载插件: greet");
            } catch (Exception e) {
                return false;
            }
        }), "the daemon loads the plugins of its folder");
        assertTrue(Files.exists(dir.resolve("run/calmetia.lock")));
        String pid = Files.readString(dir.resolve("run/calmetia.pid")).trim();
        // Sends SIGINT to the daemon's recorded pid; one second later it must still be running.
        new ProcessBuilder("kill", "-INT", pid).start().waitFor();
        Thread.sleep(1000);
        assertTrue(daemon.isDaemonRunning(), "a terminal's Ctrl+C leaves the daemon running");
        // shutdown must stop the daemon and delete both its pid and lock files.
        capture(daemon::shutdown);
        assertFalse(daemon.isDaemonRunning());
        assertFalse(Files.exists(dir.resolve("run/calmetia.pid")));
        assertFalse(Files.exists(dir.resolve("run/calmetia.lock")));
    }
}
