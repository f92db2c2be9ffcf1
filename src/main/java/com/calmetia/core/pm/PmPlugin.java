/*
 * Package-manager plugin that on load builds a package database, syncs installed plugins into it
 * and wraps it in a package manager. It then exposes these through a pm command, a pm-gui command
 * and, when the GUI classes load, a menu entry and a window. handlePmCommand walks its arguments
 * left to right. Repository options are matched first, everything else is split by PmFlag into an
 * operation letter plus sub-flags, and operands are consumed by advancing the loop index. Install,
 * remove and upgrade report whether anything changed, and only then is every plugin reloaded
 * through PluginManager. onUnload removes the same command, menu and GUI names that loading
 * registered.
 */
package com.calmetia.core.pm;

import com.calmetia.core.plugin.PluginManager;
import com.calmetia.core.pm.core.PmDatabase;
import com.calmetia.core.pm.core.PmPackageManager;
import com.calmetia.core.pm.gui.PmWindow;
import com.calmetia.plugin.api.AbstractPlugin;
import com.calmetia.plugin.api.ParameterDefinition;
import com.calmetia.plugin.api.PluginContext;
import com.calmetia.plugin.api.PluginLogger;
import com.calmetia.plugin.api.gui.GUIComponent;
import com.calmetia.plugin.api.menu.MenuItem;

import java.io.PrintWriter;
import java.util.List;

/**
 * pm 插件包管理器。
 * <p>
 * 提供 CLI + FlatLaf GUI 界面，支持远程仓库下载/安装/更新/卸载插件。
 * <p>
 * 使用方式：
 * <ul>
 * <li>{@code pm -Sy} — 刷新仓库数据库</li>
 * <li>{@code pm -Ss <关键词>} — 搜索插件</li>
 * <li>{@code pm -S <插件>} — 安装插件</li>
 * <li>{@code pm -Syu} — 更新所有插件</li>
 * <li>{@code pm -Q} — 列出已安装</li>
 * <li>{@code pm -Rs <插件>} — 级联卸载</li>
 * <li>{@code pm-gui} — 打开 FlatLaf 图形界面</li>
 * </ul>
 */
public class PmPlugin extends AbstractPlugin {

    private PluginLogger logger;
    /**
     * This stays null if onLoad fails before assigning it, which is why the version and help
     * output check db for null.
     */
    private PmDatabase db;
    /**
     * The pm command is registered only after this is built, so the command handler never sees it
     * null.
     */
    private PmPackageManager pm;
    /**
     * This is null unless registerGUI got as far as constructing the window, so onUnload checks it
     * before disposing.
     */
    private PmWindow window;

    @Override
    public String getPluginId() { return "pm"; }

    @Override
    public String getName() { return "pm"; }

    @Override
    public String getVersion() { return "1.0.0"; }

    @Override
    public String getDescription() {
        return "CalmeTia 插件包管理器 - CLI + FlatLaf GUI, 支持下载/安装/更新/卸载/依赖管理";
    }

    @Override
    public String getAuthor() { return "Example Devs"; }

    @Override
    public String getWebsite() { return "https://plugin-hub.example"; }

    @Override
    public List<String> getAliases() { return List.of("plugin-manager", "插件管理"); }

    @Override
    public void onLoad(PluginContext context) {
        super.onLoad(context);
        this.logger = new PluginLogger(context);
        // The steps run in dependency order: the manager is built from the synced database, and
        // commands are registered only once both exist. Any Throwable skips the remaining steps
        // and is only logged, so the plugin stays loaded with no commands.
        try {
            this.db = new PmDatabase(logger);
            // 启动时同步已安装插件到数据库
            db.syncInstalledPlugins(logger);
            this.pm = new PmPackageManager(db, logger);
            logger.info("数据库路径: " + db.getDbPath());
            logger.info("已加载 " + db.getInstalledPlugins().size() + " 个已安装插件");
            registerCommands();
            safeRegisterGUI();
            logger.info("插件包管理器已就绪");
        } catch (Throwable e) {
            logger.error("加载失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaded() { }

    @Override
    public void onUnload() {
        if (window != null) {
            // Errors from dispose are ignored so that the unregister calls below still run.
            try { window.dispose(); } catch (Throwable ignored) { }
        }
        // These ids must match the ones used in registerCommands, registerMenuItems and
        // registerGUI.
        getContext().unregisterCommand("pm");
        getContext().unregisterCommand("pm-gui");
        getContext().unregisterMenuItem("pm_menu");
        getContext().unregisterGUIComponent("pm_window");
        super.onUnload();
    }

    // ==================== CLI 注册 ====================

    private void registerCommands() {
        getContext().registerCommand("pm", "插件包管理器",
                "pm <操作> [...]\n" +
                "  pm {-S --sync}     [选项] [插件]\n" +
                "  pm {-Q --query}    [选项] [插件]\n" +
                "  pm {-R --remove}   [选项] <插件>\n" +
                "  pm {-U --upgrade}  [选项] <插件>\n" +
                "  pm {-D --database} [选项]\n" +
                "  pm {-h --help}\n" +
                "  pm {-V --version}",
                this::handlePmCommand,
                List.of(new ParameterDefinition("args", "String", "CLI 参数", false, "")));
        // The lambda ignores its arguments and opens the component registered as pm_window.
        getContext().registerCommand("pm-gui", "打开 pm 包管理器 GUI 界面",
                args -> getContext().showGUI("pm_window"));
    }

    // ==================== GUI 注册（容错） ====================

    private void registerMenuItems() {
        getContext().registerMenuItem(new MenuItem("pm_menu", "pm 包管理器",
                null, getPluginId(), getName(),
                () -> getContext().showGUI("pm_window"), 45));
    }

    private void safeRegisterGUI() {
        // Catching NoClassDefFoundError, an Error rather than an Exception, lets loading continue
        // when the GUI classes are absent. The menu item is registered first, so it stays
        // registered if only registerGUI fails.
        try { registerMenuItems(); registerGUI(); }
        catch (NoClassDefFoundError | Exception e) {
            logger.warn("FlatLaf 不可用，跳过 GUI 注册 (headless 模式)");
        }
    }

    private void registerGUI() {
        this.window = new PmWindow(db, pm, logger);
        getContext().registerGUIComponent(new GUIComponent(
                "pm_window", "flatlaf", "pm 插件包管理器",
                getPluginId(), getName(), window,
                () -> window.showWindow(), 45));
    }

    // ==================== CLI 入口 ====================

    private void handlePmCommand(String[] args) {
        // With no arguments the help is printed and no operation runs.
        if (args == null || args.length == 0) { printHelp(); return; }
        // Auto-flush makes each println reach System.out at once, the same stream printHelp writes
        // to directly.
        PrintWriter out = new PrintWriter(System.out, true);
        // Any exception ends the loop, so arguments after the failing one are not processed.
        try {
            // Each argument is read as an option, and operands are taken by advancing i. For
            // example, pm -S a -Q installs a and then lists the installed plugins.
            for (int i = 0; i < args.length; i++) {
            String arg = args[i];

            // 自定义命令
            if ("--repo-list".equals(arg)) { pm.listRepos(out); continue; }
            if ("--repo-add".equals(arg)) {
                // This needs two operands. With args {--repo-add, n, u}, i=0 and 0+2<3, so both
                // operands are read and i moves to 2.
                if (i + 2 < args.length) { pm.addRepo(args[i + 1], args[i + 2], out); i += 2; }
                else out.println("用法: pm --repo-add <名称> <URL>");
                continue;
            }
            if ("--repo-rm".equals(arg)) {
                if (i + 1 < args.length) pm.removeRepo(args[++i], out);
                else out.println("用法: pm --repo-rm <ID>");
                continue;
            }

            PmFlag flag = PmFlag.parse(arg);
            // An unknown option is reported and skipped, and the remaining arguments still run.
            if (flag == null) {
                out.println("错误: 未知选项 '" + arg + "'");
                out.println("使用 pm -h 查看帮助");
                continue;
            }

            switch (flag.op) {

                // ---- -S --sync ----
                case 'S' -> {
                    boolean doSync = flag.hasSub('y');
                    boolean doUpgrade = flag.hasSub('u');
                    boolean doSearch = flag.hasSub('s');
                    boolean doInfo = flag.hasSub('i');
                    boolean doList = flag.hasSub('l');
                    // Clearing needs the two-letter sequence cc, which hasSub cannot test, so -Sc
                    // alone does not clear.
                    boolean doClear = flag.subFlags != null && flag.subFlags.contains("cc");
                    // 先安装/升级，成功后再重载所有插件
                    boolean needReload = false;

                    // Sync runs before upgrade, so -Syu refreshes repository data before
                    // upgrading.
                    if (doSync) pm.sync(out);
                    if (doUpgrade && doSync) {
                        // Passing null requests the all-plugins upgrade that -Syu and -Su both ask
                        // for.
                        needReload = pm.upgrade(null, out);
                    } else if (doUpgrade) {
                        needReload = pm.upgrade(null, out);
                    }
                    // At most one of clear, list, search, info or install runs per flag, in this
                    // priority order. For example, -Ssi searches and ignores i.
                    if (doClear) {
                        pm.clearCache(out);
                    } else if (doList) {
                        pm.listRemote(out);
                    } else if (doSearch) {
                        if (i + 1 < args.length) pm.searchRemote(args[++i], out);
                        else out.println("用法: pm -Ss <关键词>");
                    } else if (doInfo) {
                        if (i + 1 < args.length) pm.queryInfo(args[++i], out);
                        else out.println("用法: pm -Si <插件>");
                    } else if (!doSync && !doUpgrade) {
                        // 安装指定插件
                        if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                            needReload = pm.install(args[++i], out);
                        }
                    }
                    // 操作完成后一次性重载所有插件
                    if (needReload) reloadAllPlugins(out);
                }

                // ---- -Q --query ----
                case 'Q' -> {
                    boolean doSearch = flag.hasSub('s');
                    boolean doInfo = flag.hasSub('i');
                    // Info takes priority over search, so -Qsi shows info.
                    if (doInfo) {
                        if (i + 1 < args.length) pm.queryInfo(args[++i], out);
                        else out.println("用法: pm -Qi <插件>");
                    } else if (doSearch) {
                        if (i + 1 < args.length) pm.searchInstalled(args[++i], out);
                        else out.println("用法: pm -Qs <关键词>");
                    } else {
                        pm.queryInstalled(out);
                    }
                }

                // ---- -R --remove ----
                case 'R' -> {
                    // Under -R the letter s means recursive removal, not search as under -S and
                    // -Q.
                    boolean doRecursive = flag.hasSub('s');
                    if (i + 1 < args.length) {
                        // Plugins are reloaded only when remove reports a change.
                        if (pm.remove(args[++i], doRecursive, out)) reloadAllPlugins(out);
                    } else {
                        out.println("用法: pm -R <插件>  或 pm -Rs <插件> (级联)");
                    }
                }

                // ---- -U --upgrade ----
                case 'U' -> {
                    if (i + 1 < args.length) {
                        if (pm.upgrade(args[++i], out)) reloadAllPlugins(out);
                    } else {
                        out.println("用法: pm -U <插件>");
                    }
                }

                // ---- -D --database ----
                case 'D' -> pm.listRepos(out);

                // ---- -h --help ----
                case 'h' -> printHelp();

                // ---- -V --version ----
                case 'V' -> {
                    out.println("pm v" + getVersion() + " - CalmeTia 插件包管理器");
                    out.println("数据库: " + (db != null ? db.getDbPath() : "未初始化"));
                }

                // This branch is reached for an uppercase letter that is not an operation, such as
                // -X, which PmFlag.parse accepts.
                default -> {
                    out.println("错误: 未知操作 '-" + flag.op + "'");
                    out.println("使用 pm -h 查看帮助");
                }
            }
            }
        } catch (Exception e) {
            out.println("错误: " + e.getMessage());
            out.flush();
        }
    }

    /**
     * A failed reload is printed as a warning and not rethrown, so the command's earlier output
     * stands. A null PluginManager instance skips the reload without any message.
     */
    private void reloadAllPlugins(PrintWriter out) {
        try {
            PluginManager pmgr = PluginManager.getInstance();
            if (pmgr != null) {
                out.println(":: 正在重载所有插件 ...");
                out.flush();
                pmgr.reloadAllPlugins();
                out.println(":: 插件重载完成");
                out.flush();
            }
        } catch (Exception e) {
            out.println("警告: 重载插件失败 - " + e.getMessage());
            out.flush();
        }
    }

    // ==================== 帮助 ====================

    private void printHelp() {
        p("用法:  pm <操作> [...]");
        p("");
        p("操作:");
        p("    pm {-h --help}");
        p("    pm {-V --version}");
        p("    pm {-D --database} [选项]");
        p("    pm {-Q --query}    [选项] [插件]");
        p("    pm {-R --remove}   [选项] <插件>");
        p("    pm {-S --sync}     [选项] [插件]");
        p("    pm {-U --upgrade}  [选项] <插件>");
        p("");
        p("--sync (-S) 选项:");
        p("    -S  <插件>        从仓库安装插件");
        p("    -Sy                  刷新仓库数据库");
        p("    -Syu                 刷新仓库并升级所有插件");
        p("    -Ss  <关键词>        搜索远程仓库");
        p("    -Si  <插件>        查看远程插件信息");
        p("    -Sl                   列出远程仓库所有插件");
        p("    -Scc                  清理远程仓库缓存");
        p("");
        p("--query (-Q) 选项:");
        p("    -Q                   列出所有已安装插件");
        p("    -Qs  <关键词>        搜索已安装插件");
        p("    -Qi  <插件>        查看已安装插件信息");
        p("");
        p("--remove (-R) 选项:");
        p("    -R   <插件>        卸载插件");
        p("    -Rs  <插件>        级联卸载 (含不被需要的依赖)");
        p("");
        p("--upgrade (-U) 选项:");
        p("    -U   <插件>        升级指定插件");
        p("");
        p("--database (-D) 选项:");
        p("    -D                   查看仓库源列表");
        p("");
        p("仓库源管理:");
        p("    pm --repo-list                列出仓库源");
        p("    pm --repo-add <名称> <URL>    添加仓库源");
        p("    pm --repo-rm  <ID>            移除仓库源");
        p("");
        p("GUI:");
        p("    pm-gui                        打开包管理器图形界面");
        p("");
        p("示例:");
        p("    pm -Sy               # 刷新仓库数据库");
        p("    pm -Ss starx         # 搜索 starx 插件");
        p("    pm -S  starx         # 安装 starx");
        p("    pm -Syu              # 更新全部");
        p("    pm -Rs  starx        # 级联卸载 starx");
        p("    pm -Q                # 列出已安装");
        p("    pm -Qi starx         # 查看 starx 信息");
        p("");
        p("数据库: " + (db != null ? db.getDbPath() : "未初始化"));
    }

    /** 打印辅助 */
    private static void p(String msg) { System.out.println(msg); }

    // ==================== CLI 选项标志解析 ====================

    /** 解析短/长选项如 -S, -Sy, --sync, --database */
    private static class PmFlag {
        final char op;           // 主操作字符: S/Q/R/U/D/h/V
        /**
         * This is empty for long options, so --sync behaves like a bare -S.
         */
        final String subFlags;   // 子标志: "y", "i", "s", "l", "cc" 等
        final boolean isLong;
        final String longOp;     // 长选项: sync/query/remove/...

        PmFlag(char op, String subFlags) { this.op=op; this.subFlags=subFlags; this.isLong=false; this.longOp=null; }
        PmFlag(char op, String subFlags, boolean isLong, String longOp) {
            this.op=op; this.subFlags=subFlags; this.isLong=isLong; this.longOp=longOp;
        }

        /**
         * This tests for one character anywhere in subFlags, so -Syu and -Suy behave the same.
         */
        boolean hasSub(char c) {
            return subFlags != null && subFlags.indexOf(c) >= 0;
        }

        static PmFlag parse(String arg) {
            // Strings shorter than two characters, such as a lone '-', are not options.
            if (arg == null || arg.length() < 2) return null;

            // 长选项
            if (arg.startsWith("--")) {
                String body = arg.substring(2);
                // Long options carry no sub-flags, and any other name gives null.
                return switch (body) {
                    case "sync"    -> new PmFlag('S', "", true, body);
                    case "query"   -> new PmFlag('Q', "", true, body);
                    case "remove"  -> new PmFlag('R', "", true, body);
                    case "upgrade" -> new PmFlag('U', "", true, body);
                    case "database"-> new PmFlag('D', "", true, body);
                    case "help"    -> new PmFlag('h', "", true, body);
                    case "version" -> new PmFlag('V', "", true, body);
                    default -> null;
                };
            }

            // 短选项: 取第一个大写字母作为 op，其后为子标志
            if (arg.charAt(0) != '-') return null;
            String body = arg.substring(1);
            int op = -1;
            // Characters before the first uppercase letter are dropped, so -xSy gives op S with
            // sub-flags y.
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c >= 'A' && c <= 'Z') {
                    op = i;
                    break;
                }
            }
            // -h has no uppercase letter, so it needs this special case. Any other body with no
            // uppercase letter, such as -y, is rejected.
            if (op < 0) {
                // 没有大写字母 — 如 -h
                if (body.equals("h")) return new PmFlag('h', "", false, "help");
                if (body.equals("V")) return new PmFlag('V', "", false, "version");
                return null;
            }
            char opChar = body.charAt(op);
            // Everything after the op letter becomes sub-flags, including later uppercase letters,
            // so -SQ gives op S with sub-flag Q.
            String subs = body.substring(op + 1);
            return new PmFlag(opChar, subs);
        }
    }
}
