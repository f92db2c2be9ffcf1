/*
 * Runs the terminal read loop and dispatches each line: first a built-in command after the
 * completer resolves the name, then a plugin command by name or alias, and otherwise the raw line
 * goes to a persistent ShellSession. The built-in table serves as help text and also decides which
 * commands need an argument. start owns the terminal for the length of its loop; stop can run on
 * another thread, and it clears running, shuts down the session and closes the terminal.
 */
package com.calmetia.host.shell;

import com.calmetia.core.help.CommandSpec;
import com.calmetia.core.help.HelpCommandRegistry;
import com.calmetia.core.plugin.GlobalRegistry;
import com.calmetia.core.plugin.PluginCommand;
import com.calmetia.core.plugin.PluginManager;
import com.calmetia.plugin.api.gui.GUIComponent;

import java.awt.GraphicsEnvironment;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.Parser;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.DefaultParser;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.Signals;

/**
 * 交互式 Shell：一行依次交给内置命令、插件命令（名称或别名），其余交给持久的系统 Shell 会话。
 */
public class InteractiveShell {

    /** 内置命令的用法与说明，help 与缺少参数时显示 */
    private static final Map<String, String> BUILTIN_HELP = new LinkedHashMap<>();
    static {
        // Insertion order is the order help prints. A "<" anywhere in a usage string makes
        // runBuiltin demand an argument, while "[...]" marks one as optional.
        BUILTIN_HELP.put("help", "help [命令]              显示帮助");
        BUILTIN_HELP.put("version", "version                  显示版本");
        BUILTIN_HELP.put("sysinfo", "sysinfo                  显示系统信息");
        BUILTIN_HELP.put("pwd", "pwd                      显示当前目录");
        BUILTIN_HELP.put("cd", "cd [目录]                切换目录");
        // The exit entry also covers quit, because handleLine maps quit to exit.
        BUILTIN_HELP.put("exit", "exit | quit              退出 CalmeTia");
        BUILTIN_HELP.put("list-plugins", "list-plugins             列出已加载插件");
        BUILTIN_HELP.put("list-commands", "list-commands            列出插件命令");
        BUILTIN_HELP.put("list-guis", "list-guis                列出 GUI 组件");
        BUILTIN_HELP.put("show-gui", "show-gui <ID>            打开 GUI 组件 (插件ID:组件ID 或 组件ID)");
        BUILTIN_HELP.put("load-plugin", "load-plugin <JAR>        加载 JAR 插件");
        BUILTIN_HELP.put("reload-plugin", "reload-plugin <ID>       重新加载插件");
        BUILTIN_HELP.put("reload-plugins", "reload-plugins           重新加载全部插件");
    }

    private final PluginManager pluginManager;
    private final ShellCompleter completer;
    /**
     * The session keeps the current directory across lines; cd runs inside it, and the prompt
     * reads from it.
     */
    private final ShellSession session = new ShellSession();
    private final Parser parser = new DefaultParser();
    /**
     * volatile lets stop on another thread end the loop.
     */
    private volatile boolean running;
    private Terminal terminal;

    public InteractiveShell(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
        this.completer = new ShellCompleter(pluginManager);
    }

    /** 读取循环，用户退出 (exit / quit / Ctrl+D) 时返回 */
    public void start() {
        running = true;
        try {
            // A system terminal resets SIGINT to the JVM default; its INT goes on to the handler set before it
            // (none under -Xrs, where the VM keeps SIGINT).
            Object previous = Signals.register("INT", () -> { });
            terminal = TerminalBuilder.builder().system(true).build();
            if (previous instanceof sun.misc.SignalHandler handler) {
                terminal.handle(Terminal.Signal.INT, signal -> handler.handle(new sun.misc.Signal("INT")));
            }
            // The completer and parser are shared with handleLine, so completion and execution
            // split words the same way; history is kept in user.dir/run/.history.
            LineReader reader = LineReaderBuilder.builder()
                    .terminal(terminal)
                    .appName("calmetia")
                    .completer(completer)
                    .parser(parser)
                    .variable(LineReader.HISTORY_FILE, Paths.get(System.getProperty("user.dir"), "run", ".history"))
                    .build();
            System.out.println("CalmeTia v1.0.0 - 输入 'help' 查看命令, 'exit' 退出");
            while (running) {
                String line;
                try {
                    line = reader.readLine("calmetia:" + session.getCurrentDirectory() + "> ");
                } catch (UserInterruptException e) {
                    continue;  // Ctrl+C 丢弃当前行
                } catch (EndOfFileException e) {
                    break;     // Ctrl+D
                }
                // The "&& running" keeps a stop() made during handleLine from being overwritten by
                // its true result.
                running = handleLine(line) && running;
            }
        } catch (Exception e) {
            System.err.println("Shell 错误: " + e.getMessage());
        } finally {
            // running is cleared even when the loop ends with an error.
            running = false;
        }
    }

    public void stop() {
        running = false;
        // The session is shut down before the terminal is closed.
        session.shutdown();
        try {
            if (terminal != null) terminal.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * 处理一行输入；返回 false 表示用户要退出。
     */
    public boolean handleLine(String line) {
        // Blank input runs nothing and keeps the loop going.
        if (line == null || line.isBlank()) return true;
        try {
            // Empty words are dropped before dispatch; a parse error is caught below and printed.
            List<String> words = parser.parse(line, 0, Parser.ParseContext.ACCEPT_LINE).words()
                    .stream().filter(w -> !w.isEmpty()).toList();
            String name = words.get(0);
            String[] args = words.subList(1, words.size()).toArray(new String[0]);
            // Only the resolved name is compared with the built-in keys, so resolveCommand must
            // not return null.
            String builtin = completer.resolveCommand(name);
            if (builtin.equals("quit")) builtin = "exit";
            if (BUILTIN_HELP.containsKey(builtin)) {
                if (builtin.equals("exit")) return false;
                runBuiltin(builtin, args, line);
                return true;
            }
            // Plugin lookup uses the word as typed, not the name the completer resolved.
            PluginCommand command = pluginManager.getCommandRegistry().get(name);
            if (command != null) {
                command.execute(args);
                return true;
            }
            // The system shell receives the whole raw line, not the parsed words.
            session.executeCommand(line, System.out, System.err);
        } catch (Throwable t) {
            System.err.println("错误: " + (t.getMessage() != null ? t.getMessage() : t.toString()));
        }
        return true;
    }

    private void runBuiltin(String name, String[] args, String line) throws Exception {
        // For example, show-gui, load-plugin and reload-plugin print their usage when called bare,
        // while cd and help run without an argument.
        boolean needsArg = BUILTIN_HELP.get(name).contains("<");
        if (needsArg && args.length == 0) {
            System.out.println("用法: " + BUILTIN_HELP.get(name));
            return;
        }
        GlobalRegistry registry = pluginManager.getGlobalRegistry();
        switch (name) {
            case "help" -> help(args);
            case "version" -> System.out.println("CalmeTia v1.0.0");
            case "sysinfo" -> {
                Runtime rt = Runtime.getRuntime();
                System.out.println("操作系统   : " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
                System.out.println("架构       : " + System.getProperty("os.arch"));
                System.out.println("Java       : " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
                System.out.println("工作目录   : " + System.getProperty("user.dir"));
                System.out.println("插件目录   : " + pluginManager.getPluginDir());
                System.out.println("已加载插件 : " + registry.getPluginCount());
                // Used memory is total minus free, divided down to whole MB: 268435456 total with
                // 134217728 free gives 128 MB.
                System.out.println("内存       : " + (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024) + " MB 已用 / "
                        + rt.maxMemory() / (1024 * 1024) + " MB 最大");
            }
            case "pwd" -> System.out.println(session.getCurrentDirectory());
            // The whole trimmed line goes to the session, so its own cd changes the directory the
            // prompt shows.
            case "cd" -> session.executeCommand(line.trim(), System.out, System.err);
            case "list-plugins" -> {
                System.out.println("已加载插件 (" + registry.getPluginCount() + "):");
                for (GlobalRegistry.RegisteredPlugin rp : registry.getAllPlugins()) {
                    String id = rp.getPluginId();
                    System.out.printf("  %-16s %-20s v%-10s %-16s 命令 %d  菜单 %d  GUI %d%n", id, rp.getPluginName(),
                            rp.getDescriptor().getVersion(), rp.getDescriptor().getAuthor(),
                            registry.getCommandRegistry().getByPluginId(id).size(),
                            registry.getMenuRegistry().getByPlugin(id).size(),
                            registry.getGuiRegistry().getByPlugin(id).size());
                }
                // A window listing the plugins opens as well when a display is available.
                if (!GraphicsEnvironment.isHeadless()) new PluginListWindow(pluginManager).show();
            }
            case "list-commands" -> {
                List<PluginCommand> commands = new ArrayList<>(pluginManager.getCommandRegistry().getAll());
                // The sort is by name and case-sensitive.
                commands.sort((a, b) -> a.getName().compareTo(b.getName()));
                System.out.println("插件命令 (" + commands.size() + "):");
                for (PluginCommand c : commands) {
                    List<String> aliases = pluginManager.getCommandRegistry().getAliasesFor(c.getName());
                    System.out.printf("  %-16s [%s] %s%s%n", c.getName(), c.getPluginId(), c.getDescription(),
                            aliases.isEmpty() ? "" : "  (别名: " + String.join(", ", aliases) + ")");
                }
            }
            case "list-guis" -> {
                System.out.println("GUI 组件:");
                for (GUIComponent c : registry.getGuiRegistry().getAll()) {
                    System.out.printf("  %-28s %s%n", c.getPluginId() + ":" + c.getId(), c.getTitle());
                }
            }
            case "show-gui" -> showGui(args[0]);
            case "load-plugin" -> {
                // A relative JAR path resolves against the session's directory, not the JVM's
                // working directory.
                pluginManager.loadPluginFromPath(session.getCurrentDirectory().resolve(args[0]));
                System.out.println("已加载插件: " + args[0]);
            }
            case "reload-plugin" -> {
                pluginManager.reloadPlugin(args[0]);
                System.out.println("已重新加载插件: " + args[0]);
            }
            case "reload-plugins" -> {
                pluginManager.reloadAllPlugins();
                // The count is read after the reload, so it reflects the plugins that loaded this
                // time.
                System.out.println("已重新加载全部插件 (" + registry.getPluginCount() + ")");
            }
            default -> System.out.println("用法: " + BUILTIN_HELP.get(name));
        }
    }

    private void help(String[] args) {
        if (args.length > 0) {
            // A registered spec found by name or alias wins; only then is the resolved name
            // checked against the built-ins.
            String name = completer.resolveCommand(args[0]);
            CommandSpec spec = HelpCommandRegistry.get(args[0]);
            if (spec != null) System.out.println(spec.help());
            else if (BUILTIN_HELP.containsKey(name)) System.out.println(BUILTIN_HELP.get(name));
            else System.err.println("错误: 未知命令 '" + args[0] + "'");
            return;
        }
        System.out.println("内置命令:");
        BUILTIN_HELP.values().forEach(h -> System.out.println("  " + h));
        System.out.println("\n命令:");
        for (CommandSpec spec : HelpCommandRegistry.all()) {
            // 已卸载插件的命令不再列出
            if (spec.pluginId != null && !pluginManager.getCommandRegistry().exists(spec.name)) continue;
            System.out.printf("  %-24s %s%n", spec.name, spec.description == null ? "" : spec.description);
        }
        System.out.println("\n其他输入作为系统命令执行。");
    }

    private void showGui(String id) {
        GUIComponent target = null;
        for (GUIComponent c : pluginManager.getGlobalRegistry().getGuiRegistry().getAll()) {
            // The loop does not break, so when several components match the id, the last one wins.
            if (id.equals(c.getPluginId() + ":" + c.getId()) || id.equals(c.getId())) target = c;
        }
        if (target == null) {
            System.err.println("错误: 未找到 GUI 组件 '" + id + "' (使用 list-guis 查看)");
        } else if (GraphicsEnvironment.isHeadless()) {
            System.err.println("错误: 当前没有可用的图形界面 (headless)");
        } else if (!target.hasLauncher()) {
            System.err.println("错误: GUI 组件 '" + id + "' 未配置启动器");
        } else {
            // The launcher runs later on the Swing event thread, so the message prints before the
            // window appears.
            SwingUtilities.invokeLater(target.getLauncher());
            System.out.println("已打开: " + target.getTitle());
        }
    }
}
