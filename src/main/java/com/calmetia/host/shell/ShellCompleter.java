/*
 * Tab completion for the interactive shell through JLine: complete() picks the command word, maps
 * aliases to a canonical name through resolveCommand, and routes to one strategy. Plugin commands
 * are completed from a schema parsed out of their usage string each time, which yields option
 * tokens, option values or the next positional. Other commands use fixed name sets that choose
 * file-path, GUI-component or URL completion. The static sets are filled once at class load and
 * only read afterwards. Plugin commands and GUI components are read from the PluginManager on
 * every call, so newly loaded plugins appear without rebuilding the completer.
 */
package com.calmetia.host.shell;

import com.calmetia.core.help.OptionSpec;
import com.calmetia.core.help.PositionalSpec;
import com.calmetia.core.help.SchemaParser;
import com.calmetia.core.plugin.GlobalRegistry;
import com.calmetia.core.plugin.PluginCommand;
import com.calmetia.core.plugin.PluginManager;
import com.calmetia.plugin.api.gui.GUIComponent;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jline.reader.Candidate;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.ParsedLine;

/**
 * CalmeTia-Shell 参数补全器（Schema 驱动）。
 * <p>
 * 每个插件通过 {@link PluginCommand#getUsage()}
 * 在运行时声明其参数 schema。
 * 本补全器只**解析 usage schema**，不维护任何插件业务知识。
 * <p>
 * 补全优先级：
 * <ol>
 *   <li>命令名补全（首词）</li>
 *   <li>选项 token 补全（{@code -} / {@code --} 开头）</li>
 *   <li>选项值补全（显式枚举 / 参数名启发）</li>
 *   <li>位置参数补全（按 positional 名称推断类型）</li>
 *   <li>通用兜底（文件路径 / URL / Cookie / Integer）</li>
 * </ol>
 */
public class ShellCompleter implements Completer {

    /**
     * Source of the command registry and the GUI registry; it is queried fresh on each completion
     * rather than cached.
     */
    private final PluginManager pluginManager;

    /** 内置命令列表 */
    private static final Set<String> BUILTIN_COMMANDS = new LinkedHashSet<>();
    static {
        // Holds canonical names and their aliases together; the insertion order is the order in
        // which first-word candidates are offered.
        BUILTIN_COMMANDS.add("load-plugin");
        BUILTIN_COMMANDS.add("reload-plugin");
        BUILTIN_COMMANDS.add("reload-plugins");
        BUILTIN_COMMANDS.add("list-plugins");
        BUILTIN_COMMANDS.add("list-commands");
        BUILTIN_COMMANDS.add("show-gui");
        BUILTIN_COMMANDS.add("list-guis");
        BUILTIN_COMMANDS.add("help");
        BUILTIN_COMMANDS.add("cd");
        BUILTIN_COMMANDS.add("pwd");
        BUILTIN_COMMANDS.add("exit");
        BUILTIN_COMMANDS.add("quit");
        BUILTIN_COMMANDS.add("version");
        BUILTIN_COMMANDS.add("sysinfo");
        BUILTIN_COMMANDS.add("load");
        BUILTIN_COMMANDS.add("install");
        BUILTIN_COMMANDS.add("add");
        BUILTIN_COMMANDS.add("reload");
        BUILTIN_COMMANDS.add("reload-all");
        BUILTIN_COMMANDS.add("plugins");
        BUILTIN_COMMANDS.add("list");
        BUILTIN_COMMANDS.add("plist");
        BUILTIN_COMMANDS.add("ls-plugins");
        BUILTIN_COMMANDS.add("commands");
        BUILTIN_COMMANDS.add("cmds");
        BUILTIN_COMMANDS.add("lsc");
        BUILTIN_COMMANDS.add("ls-commands");
        BUILTIN_COMMANDS.add("guis");
        BUILTIN_COMMANDS.add("windows");
        BUILTIN_COMMANDS.add("ls-guis");
        BUILTIN_COMMANDS.add("ls-windows");
        BUILTIN_COMMANDS.add("gui");
        BUILTIN_COMMANDS.add("open");
        BUILTIN_COMMANDS.add("window");
        BUILTIN_COMMANDS.add("info");
    }

    /** 只接受文件路径参数的命令（前缀补全即可） */
    private static final Set<String> FILE_PATH_COMMANDS = new LinkedHashSet<>();
    static {
        // Checked against the already-resolved command name, so only entries that resolveCommand
        // leaves unchanged can match here.
        FILE_PATH_COMMANDS.add("load-plugin");
        FILE_PATH_COMMANDS.add("load");
        FILE_PATH_COMMANDS.add("install");
        FILE_PATH_COMMANDS.add("add");
        FILE_PATH_COMMANDS.add("cd");
    }

    /** GUI 相关命令 */
    private static final Set<String> GUI_COMMANDS = new LinkedHashSet<>();
    static {
        // An alias like "open" resolves to "show-gui" first and then matches this set by that
        // canonical name.
        GUI_COMMANDS.add("show-gui");
        GUI_COMMANDS.add("gui");
        GUI_COMMANDS.add("open");
        GUI_COMMANDS.add("window");
    }

    /** URL 相关命令 */
    private static final Set<String> URL_COMMANDS = new LinkedHashSet<>();
    static {
        URL_COMMANDS.add("load");
        URL_COMMANDS.add("install");
        URL_COMMANDS.add("add");
    }

    /** Cookie 相关关键词 */
    private static final Set<String> COOKIE_KEYWORDS = new LinkedHashSet<>();
    static {
        // Both casings are listed because these sets are matched with plain contains, not
        // case-insensitively.
        COOKIE_KEYWORDS.add("cookie");
        COOKIE_KEYWORDS.add("Cookie");
    }

    /** Header 相关关键词 */
    private static final Set<String> HEADER_KEYWORDS = new LinkedHashSet<>();
    static {
        HEADER_KEYWORDS.add("header");
        HEADER_KEYWORDS.add("Header");
        HEADER_KEYWORDS.add("ua");
        HEADER_KEYWORDS.add("user-agent");
        HEADER_KEYWORDS.add("User-Agent");
    }

    /** 已知的 flag 名（用于判定选项是否带值） */
    private static final Set<String> KNOWN_FLAGS = new HashSet<>();
    static {
        // Stored without leading dashes because countPositionalsUsed looks them up by the stripped
        // option name; a name listed here never consumes a value, even when the schema says it
        // does.
        KNOWN_FLAGS.add("v");
        KNOWN_FLAGS.add("h");
        KNOWN_FLAGS.add("verbose");
        KNOWN_FLAGS.add("help");
        KNOWN_FLAGS.add("no-rest");
        KNOWN_FLAGS.add("no-graphql");
        KNOWN_FLAGS.add("no-ws");
        KNOWN_FLAGS.add("browser");
        KNOWN_FLAGS.add("browser-headless");
        KNOWN_FLAGS.add("browser-gui");
        KNOWN_FLAGS.add("no-pings");
        KNOWN_FLAGS.add("quiet");
        KNOWN_FLAGS.add("dry-run");
        KNOWN_FLAGS.add("no-sandbox");
        KNOWN_FLAGS.add("no-color");
    }

    /**
     * Stores the manager as given; completion calls it directly, so it must be non-null before the
     * first Tab press.
     */
    public ShellCompleter(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    public void complete(LineReader reader, ParsedLine line, List<Candidate> candidates) {
        // Any exception from the registries or schema parsing ends completion silently; candidates
        // added before the failure stay in the list.
        try {
            // A negative word index or an empty line means there is no word to complete.
            if (line.wordIndex() < 0 || line.words().isEmpty()) {
                return;
            }

            // --- 第一层：命令名补全（首词）---
            if (line.wordIndex() == 0) {
                String word = line.word();
                // An empty first word yields no candidates, so pressing Tab on a blank prompt
                // lists nothing.
                if (word != null && !word.isEmpty()) {
                    completeCommands(word, candidates);
                }
                return;
            }

            // --- 识别当前命令 ---
            String rawFirst = line.words().get(0).toLowerCase();
            // Aliases become canonical names here, e.g. "LS-Plugins" is lowercased and then
            // resolved to "list-plugins", and every routing check below uses that name.
            String cmd = resolveCommand(rawFirst);
            String curWord = line.word();
            // The previous word lets completeBySchema tell whether the cursor sits on a value of
            // an option that was just typed.
            String prevWord = line.wordIndex() > 0 ? line.words().get(line.wordIndex() - 1) : null;

            // --- 第二层~第五层：按命令路由 ---

            // 1. 插件命令 → Schema 驱动补全
            PluginCommand pc = findPluginCommand(cmd);
            // Plugin commands are tried before any built-in set, so a plugin whose name equals a
            // built-in gets schema completion instead.
            if (pc != null) {
                completeBySchema(pc, prevWord, curWord, line, candidates);
                return;
            }

            // 2. 文件路径命令（load / cd 等）
            if (FILE_PATH_COMMANDS.contains(cmd)) {
                completeFilePaths(curWord, candidates);
                return;
            }

            // 3. GUI 命令
            if (GUI_COMMANDS.contains(cmd)) {
                completeGuiComponents(curWord, candidates);
                return;
            }

            // 4. URL 命令
            if (URL_COMMANDS.contains(cmd)) {
                completeUrls(curWord, candidates);
                return;
            }

            // 5. list-plugins / info 等无需补全的命令
            if (BUILTIN_COMMANDS.contains(cmd)) {
                // Built-in commands outside the routed sets take no completable arguments; unknown
                // commands also end with no candidates.
                return;
            }

        } catch (Exception e) {
            // 补全失败时静默
        }
    }

    // =====================================================================
    // 第一层：命令名补全
    // =====================================================================

    private void completeCommands(String prefix, List<Candidate> candidates) {
        // Only the prefix is lowercased, so a plugin command whose name has uppercase letters is
        // never matched by this prefix test.
        String lp = prefix.toLowerCase();
        for (String c : BUILTIN_COMMANDS) {
            if (c.startsWith(lp)) {
                candidates.add(new Candidate(c, c, "builtin", "内置命令", null, null, true));
            }
        }
        // Plugin commands are appended after the built-ins; a name present in both lists is
        // offered twice, once per group.
        for (PluginCommand pc : pluginManager.getCommandRegistry().getAll()) {
            if (pc.getName().startsWith(lp)) {
                String desc = pc.getDescription();
                candidates.add(new Candidate(pc.getName(), pc.getName(), "plugin", desc, null, null, true));
            }
        }
    }

    // =====================================================================
    // 第二~五层：Schema 驱动补全
    // =====================================================================

    /**
     * 根据插件命令的 usage schema 进行补全。
     * 这是引擎的通用能力，不包含任何插件业务知识。
     */
    private void completeBySchema(PluginCommand pc, String prevWord, String curWord,
                                  ParsedLine line, List<Candidate> candidates) {
        // Commands without a usage string get no argument completion at all.
        String usage = pc.getUsage();
        if (usage == null || usage.isEmpty()) return;

        // The schema is parsed again on every Tab press, so a change to a command's usage takes
        // effect without caching concerns.
        SchemaParser.Schema schema = SchemaParser.parse(usage);

        // 当前词以 - 开头 → 补选项 token
        if (curWord != null && curWord.startsWith("-")) {
            completeOptions(schema, curWord, candidates);
            return;
        }

        // 上一个词是选项 → 补选项值
        if (prevWord != null && !prevWord.isEmpty()) {
            // Only an option that takes a value claims the word after it; for a flag the cursor
            // word falls through to positional completion.
            OptionSpec owner = schema.findValueOwner(prevWord);
            if (owner != null) {
                completeOptionValue(owner, curWord, line, candidates);
                return;
            }
        }

        // 否则根据已用位置参数个数推进到下一个 positional
        int usedPositionals = countPositionalsUsed(line, schema);
        // Once all declared positionals are filled, nothing further is offered.
        if (usedPositionals < schema.positionals.size()) {
            completePositionalValue(schema.positionals.get(usedPositionals), curWord, candidates);
        }
    }

    /**
     * 补选项 token（短选项 {@code -} 与长选项 {@code --}）。
     */
    private void completeOptions(SchemaParser.Schema schema, String prefix, List<Candidate> candidates) {
        String lp = prefix.toLowerCase();
        for (OptionSpec opt : schema.options) {
            if (opt.displayShort() != null && opt.displayShort().toLowerCase().startsWith(lp)) {
                // The inserted value is just the option token; the value hint only appears in the
                // displayed text, e.g. shown as "-t MS" but inserting "-t".
                String value = opt.displayShort() + (opt.isFlag() ? "" : " " + opt.valueHint());
                String desc = opt.longName != null ? "短选项/同 --" + opt.longName : "短选项";
                candidates.add(new Candidate(opt.displayShort(), value, null, desc, null, null, true));
            }
            if (opt.displayLong() != null && opt.displayLong().toLowerCase().startsWith(lp)) {
                String value = opt.displayLong() + (opt.isFlag() ? "" : " " + opt.valueHint());
                String desc = opt.shortName != null ? "长选项/同 -" + opt.shortName : "长选项";
                candidates.add(new Candidate(opt.displayLong(), value, null, desc, null, null, true));
            }
        }
    }

    /**
     * 补选项值。优先级：
     * <ol>
     *   <li>显式枚举 choices</li>
     *   <li>整数型参数名或全大写占位符</li>
     *   <li>参数名启发（file / url / cookie / header / timeout / port 等通用词）</li>
     * </ol>
     */
    private void completeOptionValue(OptionSpec opt, String cur, ParsedLine line, List<Candidate> candidates) {
        // 1. 显式枚举
        if (!opt.choices.isEmpty()) {
            // Choices are matched case-insensitively; a null current word offers every choice.
            for (String choice : opt.choices) {
                if (cur == null || choice.toLowerCase().startsWith(cur.toLowerCase())) {
                    candidates.add(new Candidate(choice, choice, null, "可选值", null, null, true));
                }
            }
            return;
        }

        // 2. 按参数名语义补全
        String longName = opt.longName != null ? opt.longName : opt.argName;
        // Short-only options fall back to their argument name, and a missing name becomes an empty
        // string so the contains checks below simply fail.
        String lc = longName == null ? "" : longName.toLowerCase();

        // An all-uppercase placeholder counts as numeric only when it reads as a number, such as N
        // or MAX_N; FILE or URL go on to the name checks below.
        if (looksLikeInt(longName) || (opt.argName != null && isAllUpperCase(opt.argName) && looksLikeInt(opt.argName))) {
            // 数字
            completeIntegers(cur, candidates);
            return;
        }

        // The order of these checks decides overlaps: "cookie-file" contains "file", so it gets
        // file paths and never reaches the cookie sample below.
        if (isFileParam(lc)) {
            completeFilePaths(cur, candidates);
            return;
        }

        if (isUrlParam(lc)) {
            completeUrls(cur, candidates);
            return;
        }

        if (lc.contains("cookie")) {
            candidates.add(new Candidate("k1=v1; k2=v2", "k1=v1; k2=v2", null, "Cookie 字符串", null, null, true));
            return;
        }

        // An option named just "h" is treated as a header, which only happens when it was not
        // already matched by an earlier check.
        if (lc.contains("header") || lc.equals("h")) {
            candidates.add(new Candidate("User-Agent: calmetia/1.0", "User-Agent: calmetia/1.0", null, "Header 格式", null, null, true));
            candidates.add(new Candidate("Authorization: Bearer <token>", "Authorization: Bearer <token>", null, "Header 格式", null, null, true));
            return;
        }

        if (lc.equals("ua") || lc.contains("user-agent") || lc.contains("user_agent")) {
            candidates.add(new Candidate("calmetia/1.0", "calmetia/1.0", null, "UA 字符串", null, null, true));
            candidates.add(new Candidate("Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0", "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0", null, "UA 字符串", null, null, true));
            return;
        }

        // A name such as "timeout" or "port" exactly was already caught by looksLikeInt; a name
        // like "remote-port" arrives here and gets the integer list plus 9222.
        if (lc.equals("port") || lc.endsWith("-port") || lc.contains("port")) {
            completeIntegers(cur, candidates);
            candidates.add(new Candidate("9222", "9222", null, "Chrome 远程调试默认端口", null, null, true));
            return;
        }

        // Example: "delay-ms" fails looksLikeInt because it ends in "-MS" rather than "_MS", and
        // lands here, getting integers plus 5000 and 30000.
        if (lc.contains("timeout") || lc.contains("time") || lc.contains("duration")
                || lc.contains("delay")) {
            completeIntegers(cur, candidates);
            candidates.add(new Candidate("5000", "5000", null, "ms", null, null, true));
            candidates.add(new Candidate("30000", "30000", null, "ms", null, null, true));
            return;
        }

        if (lc.contains("include") || lc.contains("exclude") || lc.contains("pattern")) {
            completeFilePaths(cur, candidates);
            return;
        }

        if (lc.equals("body") || lc.contains("body")) {
            candidates.add(new Candidate("username=admin&password=admin", "username=admin&password=admin", null, "登录 body", null, null, true));
            return;
        }

        if (lc.endsWith("-url") || lc.startsWith("url") || lc.contains("target")) {
            completeUrls(cur, candidates);
            return;
        }

        if (lc.equals("file") || lc.startsWith("out") || lc.contains("output")) {
            completeFilePaths(cur, candidates);
            return;
        }

        // 3. 兜底：不主动提供
    }

    /**
     * 补位置参数值。
     */
    private void completePositionalValue(PositionalSpec pos, String cur, List<Candidate> candidates) {
        // A null positional name becomes empty and falls through to the file-path default at the
        // end.
        String name = pos.name == null ? "" : pos.name.toLowerCase();
        if (name.contains("url") || name.contains("host") || name.contains("target")) {
            completeUrls(cur, candidates);
            return;
        }
        if (name.contains("file") || name.contains("path")) {
            completeFilePaths(cur, candidates);
            return;
        }
        if (name.contains("cookie")) {
            candidates.add(new Candidate("k=v", "k=v", null, "Cookie 字符串", null, null, true));
            return;
        }
        // Any positional whose name matches none of the words above defaults to file paths.
        completeFilePaths(cur, candidates);
    }

    /**
     * 判断参数名是否像文件参数。
     */
    private boolean isFileParam(String lc) {
        // Matches on lowercase substrings, so any name merely containing "dir" or "path", such as
        // "output-dir", counts as a file parameter.
        return lc.equals("file") || lc.equals("cookie-file") || lc.equals("output")
                || lc.equals("o") || lc.contains("file") || lc.contains("path")
                || lc.contains("output") || lc.contains("dir")
                || lc.contains("include") || lc.contains("exclude") || lc.contains("pattern");
    }

    /** 判断参数名是否像 URL 参数 */
    private boolean isUrlParam(String lc) {
        // A name containing "host" counts as a URL, so host-like positionals and options are
        // offered URL schemes.
        return lc.contains("url") || lc.contains("host") || lc.contains("target");
    }

    /** 判断是否是整数 hint */
    private boolean looksLikeInt(String hint) {
        if (hint == null) return false;
        // Uppercasing makes the match case-insensitive: "timeout", "Depth" and "MAX_N" all
        // qualify, while "delay-ms" does not because only underscore suffixes are recognised.
        String h = hint.toUpperCase();
        return h.equals("N") || h.equals("NUM") || h.equals("MS") || h.equals("INT")
                || h.equals("PORT") || h.equals("TIMEOUT") || h.equals("DEPTH")
                || h.equals("THREADS") || h.equals("MAX") || h.equals("RETRY")
                || h.endsWith("_N") || h.endsWith("_MS") || h.endsWith("_NUM");
    }

    /** 判断字符串是否全大写（用于识别全大写的值占位符） */
    private static boolean isAllUpperCase(String s) {
        // Non-letter characters are ignored, so "MAX_N" counts as uppercase and a name made only
        // of digits or underscores does too; empty returns false.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i)) && !Character.isUpperCase(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 统计当前已输入的位置参数个数（跳过选项和选项值）。
     */
    private int countPositionalsUsed(ParsedLine line, SchemaParser.Schema schema) {
        // Example: words "scan -t 10 host" with the cursor on the fourth word; "-t" takes a value,
        // "10" is skipped, and the count is 0, so the first positional is completed.
        int count = 0;
        List<String> words = line.words();
        // Word 0 is the command itself, so counting starts at index 1 and stops before the word
        // being completed. An option that the schema declares as a flag, or that is in
        // KNOWN_FLAGS, takes no value; any other option is taken to consume the next word as its
        // value, and that word is not counted as a positional. Only "--name" and two-character
        // "-x" tokens are checked; a longer single-dash token such as "-abc" is skipped without
        // consuming a value.
        for (int i = 1; i < line.wordIndex(); i++) {
            String w = words.get(i);
            if (w == null || w.isEmpty()) continue;
            if (w.startsWith("-")) {
                // 这是选项 token。看它是不是一个要 value 的选项
                String optName = null;
                if (w.startsWith("--")) {
                    optName = w.substring(2);
                } else if (w.length() == 2) {
                    optName = w.substring(1);
                }
                // "--name" is looked up by long name and "-x" by short name; anything else leaves
                // declared null with optName null, so the token is ignored.
                OptionSpec declared = optName == null ? null
                        : w.startsWith("--") ? schema.findByLong(optName) : schema.findByShort(optName);
                // An option the schema does not declare is assumed to take a value, so one unknown
                // option hides the word after it from the positional count.
                if (optName != null && !isFlagLike(optName) && (declared == null || declared.takesValue())) {
                    // 这个选项要 value，跳过下一个词
                    if (i + 1 < words.size()) {
                        // Advancing i here makes the loop's own increment step past the option's
                        // value.
                        i++;
                    }
                }
            } else {
                // 普通词，位置参数
                count++;
            }
        }
        return count;
    }

    /**
     * The check uses only the fixed KNOWN_FLAGS set; the schema's own flag information is applied
     * separately in countPositionalsUsed.
     */
    private boolean isFlagLike(String optName) {
        return KNOWN_FLAGS.contains(optName);
    }

    // =====================================================================
    // 通用补全能力
    // =====================================================================

    private void completeIntegers(String prefix, List<Candidate> candidates) {
        // Prefix matching is textual, so typing "3" offers "30" and "30000", and typing "0" offers
        // nothing.
        for (String n : new String[]{"1", "2", "4", "5", "8", "10", "16", "20", "30",
                "50", "100", "200", "500", "1000", "5000", "10000", "30000", "60000"}) {
            // An empty prefix offers the whole fixed list in this order.
            if (prefix == null || prefix.isEmpty() || n.startsWith(prefix)) {
                candidates.add(new Candidate(n, n, null, null, null, null, true));
            }
        }
    }

    private void completeFilePaths(String prefix, List<Candidate> candidates) {
        File parentDir;
        String filterPrefix;

        // An empty prefix lists the JVM working directory, and each candidate is then the bare
        // entry name.
        if (prefix == null || prefix.isEmpty()) {
            parentDir = new File(System.getProperty("user.dir"));
            filterPrefix = "";
        } else {
            File f = new File(prefix);
            // A prefix ending in the separator, or naming an existing directory, lists that
            // directory's contents with no name filter.
            if (prefix.endsWith(File.separator)) {
                parentDir = f;
                filterPrefix = "";
            } else if (f.isDirectory()) {
                parentDir = f;
                filterPrefix = "";
            } else {
                // Otherwise the last path element is the filter, e.g. "src/ma" lists "src" and
                // keeps entries whose names start with "ma"; a bare name like "pom" lists the
                // working directory.
                parentDir = f.getParentFile();
                if (parentDir == null) parentDir = new File(System.getProperty("user.dir"));
                filterPrefix = f.getName();
            }
        }

        // listFiles gives null for a missing or unreadable directory, which ends completion with
        // no candidates.
        File[] entries = parentDir.listFiles();
        if (entries == null) return;

        for (File f : entries) {
            // The name filter is case-sensitive, unlike the command and option matching.
            if (!f.getName().startsWith(filterPrefix)) continue;
            String candidateValue = f.getName();
            if (f.isDirectory()) candidateValue += File.separator;

            String delimited;
            // When the typed prefix names the listed directory itself, the separator is added if
            // absent, so "src" plus entry "main" becomes "src/main/".
            if (parentDir.equals(new File(prefix)) || prefix.endsWith(File.separator)) {
                delimited = prefix + (prefix.endsWith(File.separator) ? "" : File.separator) + candidateValue;
            } else if (prefix.contains(File.separator)) {
                int lastSep = prefix.lastIndexOf(File.separator);
                // Keeps everything the user typed up to the last separator, e.g. "src/ma" with
                // entry "main" yields "src/main/".
                delimited = prefix.substring(0, lastSep + 1) + candidateValue;
            } else {
                delimited = candidateValue;
            }

            // Directory candidates carry the separator as a JLine suffix and stay incomplete, so no
            // space follows and completion can go on inside them; files are complete.
            String suffix = f.isDirectory() ? File.separator : null;
            candidates.add(new Candidate(delimited, candidateValue, null, null, suffix, null, suffix == null));
        }
    }

    private void completeUrls(String prefix, List<Candidate> candidates) {
        // A null prefix is treated as empty, which offers both schemes.
        String p = prefix == null ? "" : prefix;
        for (String scheme : new String[]{"https://", "http://"}) {
            if (scheme.startsWith(p) || p.startsWith(scheme)) {
                candidates.add(new Candidate(scheme, scheme, "url", "URL 协议", null, null, true));
            }
        }
    }

    private void completeGuiComponents(String prefix, List<Candidate> candidates) {
        // Components are gathered plugin by plugin, keyed by each plugin's descriptor id.
        GlobalRegistry globalRegistry = pluginManager.getGlobalRegistry();
        List<GlobalRegistry.RegisteredPlugin> allPlugins = globalRegistry.getAllPlugins();
        String lp = prefix == null ? "" : prefix.toLowerCase();
        for (GlobalRegistry.RegisteredPlugin rp : allPlugins) {
            String pluginId = rp.getDescriptor().getPluginId();
            for (GUIComponent comp : globalRegistry.getGuiRegistry().getByPlugin(pluginId)) {
                // Each component is offered both qualified as "pluginId:componentId" and bare,
                // each tested against the prefix case-insensitively, so an empty prefix yields two
                // candidates per component.
                String fullId = pluginId + ":" + comp.getId();
                if (fullId.toLowerCase().startsWith(lp)) {
                    candidates.add(new Candidate(fullId, fullId, null, comp.getTitle(), null, null, true));
                }
                if (comp.getId().toLowerCase().startsWith(lp)) {
                    candidates.add(new Candidate(comp.getId(), comp.getId(), null, comp.getTitle(), null, null, true));
                }
            }
        }
    }

    private PluginCommand findPluginCommand(String cmdName) {
        // A linear scan returning the first name that matches ignoring case; null means the word
        // is not a plugin command.
        for (PluginCommand pc : pluginManager.getCommandRegistry().getAll()) {
            if (pc.getName().equalsIgnoreCase(cmdName)) return pc;
        }
        return null;
    }

    String resolveCommand(String raw) {
        // Lowercases again so the method also works when called with raw input; names without an
        // alias come back lowercased, e.g. "CD" becomes "cd".
        String lc = raw.toLowerCase();
        switch (lc) {
            case "load":      return "load-plugin";
            case "install":   return "load-plugin";
            case "add":       return "load-plugin";
            case "reload":    return "reload-plugin";
            case "reload-all":return "reload-plugins";
            case "plugins":   return "list-plugins";
            case "list":      return "list-plugins";
            case "plist":     return "list-plugins";
            case "ls-plugins":return "list-plugins";
            case "commands":  return "list-commands";
            case "cmds":      return "list-commands";
            case "lsc":       return "list-commands";
            case "ls-commands":return "list-commands";
            case "guis":      return "list-guis";
            case "windows":   return "list-guis";
            case "ls-guis":   return "list-guis";
            case "ls-windows":return "list-guis";
            case "gui":       return "show-gui";
            case "open":      return "show-gui";
            case "window":    return "show-gui";
            case "info":      return "sysinfo";
            default:          return lc;
        }
    }
}
