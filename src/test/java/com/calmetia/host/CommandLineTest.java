/*
 * Exercises the host program's command line in two ways. Most checks run the application
 * in-process and compare what it printed, as gathered by capture. Start-up and interrupt behaviour
 * is checked instead in separate JVMs, whose merged output is written to a file in a scratch
 * folder. The tests cover version and help text, completion scripts in five forms (the bash one is
 * really sourced by bash), look-and-feel themes, and the usage-schema parser, argument parser and
 * validator called directly. Some tests rely on bash, script, kill and JDKs installed under
 * /usr/lib/jvm.
 */
package com.calmetia.host;

import com.calmetia.core.help.ArgumentParser;
import com.calmetia.core.help.ArgumentValidator;
import com.calmetia.core.help.CommandSpec;
import com.calmetia.core.help.OptionSpec;
import com.calmetia.core.help.SchemaParser;
import com.calmetia.core.pm.core.MiniJson;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.UIManager;

import static com.calmetia.TestSupport.capture;
import static com.calmetia.TestSupport.sample;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class CommandLineTest {

    /**
     * Starts a new application with the given arguments and returns everything it printed while
     * start ran, so each call begins with fresh application state.
     */
    private static String run(String... args) throws Exception {
        return capture(() -> new CalmeTiaApplication().start(args));
    }

    @Test
    void versionAndHelp() throws Exception {
        // The long and short flags must both print exactly this line once surrounding whitespace
        // is trimmed.
        assertEquals("CalmeTia v1.0.0", run("--version").trim());
        assertEquals("CalmeTia v1.0.0", run("-v").trim());
        // Both help flags must list every option with its value hint and description; a failure
        // message includes the whole help text.
        for (String flag : new String[]{"--help", "-h"}) {
            String help = run(flag);
            for (String text : new String[]{"-h, --help", "显示帮助", "-v, --version", "--no-daemon", "不启动守护进程",
                    "--plugin-dir <DIR>", "指定插件目录", "--load-plugin <JAR>", "--generate-completion <SHELL>",
                    "启动后将进入交互式Shell环境"}) {
                assertTrue(help.contains(text), flag + " lacks " + text + ":\n" + help);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void generateCompletionForms() throws Exception {
        // The json output is parsed back into maps, so the checks below test structure rather than
        // spacing or key order.
        Map<String, Object> json = MiniJson.fromJson(run("--generate-completion", "json"), Map.class);
        assertEquals("calmetia", json.get("name"));
        List<Map<String, Object>> options = (List<Map<String, Object>>) json.get("options");
        // The options must keep their declared order, which is why index 3 below is plugin-dir.
        assertEquals(List.of("help", "version", "no-daemon", "plugin-dir", "load-plugin", "generate-completion"),
                options.stream().map(o -> o.get("long")).collect(Collectors.toList()));
        assertEquals("DIR", options.get(3).get("arg"));
        assertEquals("指定插件目录", options.get(3).get("description"));

        String md = run("--generate-completion", "md");
        assertTrue(md.startsWith("# calmetia") && md.contains("`--plugin-dir <DIR>` | 指定插件目录"), md);
        String zsh = run("--generate-completion", "zsh");
        // The zsh form marks plugin-dir's value as a directory through the _files -/ action.
        assertTrue(zsh.startsWith("#compdef calmetia") && zsh.contains("'--plugin-dir[指定插件目录]:DIR:_files -/'"), zsh);
        String fish = run("--generate-completion", "fish");
        assertTrue(fish.contains("complete -c calmetia -l plugin-dir -x -a '(__fish_complete_directories)'"), fish);
        // An unknown shell name is reported in the output rather than thrown.
        assertTrue(run("--generate-completion", "foo").contains("不支持的 shell: foo"));
    }

    @Test
    void bashCompletionSourcedInBash() throws Exception {
        File script = File.createTempFile("calmetia", ".bash");
        Files.writeString(script.toPath(), run("--generate-completion", "bash"));
        // The bash command sources the script, prints the registered completion spec, then
        // simulates completing "--pl" as word 1 by setting COMP_WORDS and COMP_CWORD and calling
        // _calmetia directly, echoing what it left in COMPREPLY.
        Process p = new ProcessBuilder("bash", "-c", "source " + script + "; complete -p calmetia; "
                + "COMP_WORDS=(calmetia --pl); COMP_CWORD=1; _calmetia; echo \"${COMPREPLY[@]}\"")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Standard error is merged into the output, so a bash error shows up in the assertion
        // message.
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("complete -o default -F _calmetia calmetia"), out);
        // The completion reply for "--pl" must be plugin-dir, printed last after the spec line.
        assertTrue(out.trim().endsWith("--plugin-dir"), out);
    }

    /** The program started by the given java from a scratch folder, with no display and its input held open,
     *  on a pseudo-terminal made by script when asked. */
    private static Process launch(Path java, Path dir, boolean terminal, String... args) throws Exception {
        // Runs the application's main class on the test classpath and always passes --no-daemon
        // before the caller's arguments.
        List<String> command = new ArrayList<>(List.of(java.toString(), "-cp", System.getProperty("java.class.path"),
                CalmeTiaApplication.class.getName(), "--no-daemon"));
        command.addAll(List.of(args));
        if (terminal) {
            // script -qec runs the command on a pseudo-terminal. Each argument is wrapped in
            // single quotes so script's shell keeps it as one word, and /dev/null takes the
            // typescript script would otherwise save.
            command = List.of("script", "-qec", command.stream().map(a -> "'" + a + "'").collect(Collectors.joining(" ")), "/dev/null");
        }
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
        // DISPLAY is removed so the child runs without an X display.
        pb.environment().remove("DISPLAY");
        Process p = pb.start();
        // Polls out.txt every 50 ms, up to 600 times (about 30 seconds), until the shell's prompt
        // text with "'exit' 退出" appears. On timeout the process is returned anyway.
        for (int i = 0; i < 600 && !new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8).contains("'exit' 退出"); i++) Thread.sleep(50);
        return p;
    }

    @Test
    void startWithPluginDirThenCtrlCEndsThroughTheShutdownHook(@TempDir Path dir) throws Exception {
        // The jar goes into a relative folder, so "--plugin-dir plugs" resolves against the
        // scratch working directory.
        Files.copy(sample("hello-1.0.0.jar"), Files.createDirectories(dir.resolve("plugs")).resolve("hello-1.0.0.jar"));
        // Uses the JVM that runs the tests, on a pseudo-terminal, so the byte written below is
        // handled as a typed Ctrl+C.
        Process p = launch(Paths.get(System.getProperty("java.home"), "bin", "java"), dir, true, "--plugin-dir", "plugs");
        p.getOutputStream().write("sleep 30\n".getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().flush();
        // Waits up to 10 seconds (200 × 50 ms) for a descendant whose command ends in sleep. This
        // makes the Ctrl+C arrive while the command runs rather than at the prompt.
        for (int i = 0; i < 200 && p.descendants().noneMatch(h -> h.info().command().orElse("").endsWith("sleep")); i++) Thread.sleep(50);
        p.getOutputStream().write(3);  // Ctrl+C typed while the command runs
        p.getOutputStream().flush();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the first Ctrl+C exits");
        // The test expects exit status 130 after this single interrupt.
        assertEquals(130, p.exitValue());
        String out = Files.readString(dir.resolve("out.txt"));
        assertTrue(out.contains("已加载插件: hello v1.0.0"), "--plugin-dir is used on this run:\n" + out);
        // The directory given on the command line must also be written to calmetia.properties in
        // the working directory.
        assertTrue(Files.readString(dir.resolve("calmetia.properties")).contains("plugin.dir=plugs"), "and saved");
        // The closing message is taken as evidence that the shutdown hook ran.
        assertTrue(out.contains("GYscan已关闭"), "the shutdown hook ran");

        Optional<Path> newer;
        // Looks for an installed JDK whose release file declares a major version of at least 21.
        // The pattern takes the leading digits of JAVA_VERSION, so "21.0.2" yields 21.
        try (Stream<Path> jdks = Files.list(Paths.get("/usr/lib/jvm"))) {
            newer = jdks.filter(jdk -> {
                try {
                    Matcher m = Pattern.compile("JAVA_VERSION=\"(\\d+)").matcher(Files.readString(jdk.resolve("release")));
                    return m.find() && Integer.parseInt(m.group(1)) >= 21;
                } catch (Exception e) {
                    return false;
                }
            }).findFirst();
        }
        // Without such a JDK the second half is skipped, not failed.
        assumeTrue(newer.isPresent(), "a JDK 21+ restarts the program in a child JVM");
        Path child = Files.createDirectories(dir.resolve("child"));
        // This run has no pseudo-terminal, and its standard input stays an open pipe, so the
        // program keeps waiting for input.
        Process parent = launch(newer.get().resolve("bin/java"), child, false);
        new ProcessBuilder("kill", "-INT", String.valueOf(parent.pid())).start().waitFor();
        // The parent must still be alive one second after the interrupt, since it waits for its
        // child.
        assertFalse(parent.waitFor(1, TimeUnit.SECONDS), "the parent waits for its child");
        // Closing standard input gives the child end of input, after which the parent must end
        // with status 0.
        parent.getOutputStream().close();
        assertTrue(parent.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, parent.exitValue(), "the child ended at the end of its input");
    }

    @Test
    void lookAndFeelThemesFromFlatLafAndTheIntelliJPack() {
        // Each theme is installed in turn, and the active look-and-feel class must be exactly the
        // one the theme names.
        for (LookAndFeelManager.Theme theme : new LookAndFeelManager.Theme[]{
                LookAndFeelManager.Theme.DRACULA, LookAndFeelManager.Theme.DARK, LookAndFeelManager.Theme.ONEDARK,
                LookAndFeelManager.Theme.IDEA}) {
            LookAndFeelManager.setTheme(theme);
            assertEquals(theme.getClassName(), UIManager.getLookAndFeel().getClass().getName());
        }
    }

    @Test
    void schemaOfHostAndPmUsages() {
        SchemaParser.Schema host = HostCommandSpec.spec().getSchema();
        assertEquals("calmetia", host.name);
        assertEquals(6, host.options.size());
        // The literal "[options]" in the usage line is not turned into a positional.
        assertTrue(host.positionals.isEmpty(), "[options] is not a positional");
        assertEquals("h", host.findByLong("help").shortName);
        assertNull(host.findByLong("no-daemon").shortName);
        assertEquals("<DIR>", host.findValueOwner("--plugin-dir").valueHint());
        assertNull(host.findValueOwner("-h"), "a flag owns no value");
        // A parenthesised list in the description does not become allowed values.
        assertTrue(host.findByLong("generate-completion").choices.isEmpty(), "(bash/zsh/fish) is only text");

        // Options are written in braces; a positional in angle brackets is required and one in
        // square brackets is optional.
        SchemaParser.Schema pm = SchemaParser.parse("pm <操作> [...]\n"
                + "  pm {-S --sync}     [选项] [插件]\n"
                + "  pm {-R --remove}   [选项] <插件>\n"
                + "  pm {-h --help}");
        assertEquals("pm", pm.name);
        // Options keep first-seen order and are compared by short name.
        assertEquals(List.of("S", "R", "h"), pm.options.stream().map(o -> o.shortName).collect(Collectors.toList()));
        assertTrue(pm.findByLong("sync").isFlag());
        // "[选项]" and "[...]" yield no positionals, and the repeated 插件 is kept only once.
        assertEquals(2, pm.positionals.size());
        assertEquals("操作", pm.positionals.get(0).name);
        assertTrue(pm.positionals.get(0).required);
        assertEquals("插件", pm.positionals.get(1).name);
        assertFalse(pm.positionals.get(1).required, "the first use of a name decides");

        // A usage line with only a command name gives a schema with no options and no positionals.
        SchemaParser.Schema bare = SchemaParser.parse("Usage: greet");
        assertEquals("greet", bare.name);
        assertTrue(bare.options.isEmpty() && bare.positionals.isEmpty());
    }

    @Test
    void argumentParserBranches() {
        CommandSpec spec = HostCommandSpec.spec();
        // The value may follow as the next word or after "="; only the first "=" splits, so
        // "--plugin-dir=a=b" yields "a=b".
        assertEquals("X", spec.parse(new String[]{"--plugin-dir", "X"}).get("plugin-dir"));
        assertEquals("a=b", spec.parse(new String[]{"--plugin-dir=a=b"}).get("plugin-dir"));
        assertTrue(spec.parse(new String[]{"-v"}).has("version"), "short name stored under the long one");
        // "--" ends option parsing, so later words stay positionals even when they look like
        // options.
        ArgumentParser.Result r = spec.parse(new String[]{"--", "--help", "x"});
        assertFalse(r.has("help"));
        assertEquals(List.of("--help", "x"), r.positionals);
        // Strict mode reports each unknown long and short option as a warning, in argument order.
        ArgumentParser.Result strict = ArgumentParser.parse(spec.getSchema(), new String[]{"--bogus", "-z"}, true);
        assertEquals(List.of("未知选项: --bogus", "未知选项: -z"), strict.warnings);
        // The lenient parse used by spec.parse keeps an unknown option as a flag under its own
        // name.
        assertTrue(spec.parse(new String[]{"--bogus"}).has("bogus"), "lenient mode keeps it as a flag");
    }

    @Test
    void argumentValidatorErrors() {
        // A pipe-separated value hint such as <zh|en> becomes the option's list of allowed
        // choices.
        SchemaParser.Schema hello = SchemaParser.parse("Usage: hello [options] [name]\n"
                + "  -t, --times <N>        重复次数\n"
                + "  -l, --lang <zh|en>     语言");
        assertEquals(List.of("zh", "en"), hello.findByLong("lang").choices);
        ArgumentValidator v = new ArgumentValidator();
        assertTrue(v.validate(hello, ArgumentParser.parse(hello, new String[]{"-l", "en", "-t", "3"})).isEmpty());
        // "-t1.5" attaches the value directly to the short option. The test expects the lang issue
        // first, then the integer issue for times.
        List<ArgumentValidator.Issue> issues = v.validate(hello, ArgumentParser.parse(hello, new String[]{"--lang", "fr", "-t1.5"}));
        assertEquals(2, issues.size());
        assertTrue(issues.get(0).message.contains("'fr' 不在允许值内"), issues.toString());
        assertTrue(issues.get(1).message.contains("'1.5' 不是整数"), issues.toString());

        SchemaParser.Schema pm = SchemaParser.parse("pm <操作> [...]");
        // An empty argument list leaves the required positional unset, and it is reported in its
        // angle-bracket form.
        assertEquals("缺少必填位置参数: <操作>", v.validate(pm, ArgumentParser.parse(pm, new String[0])).get(0).message);

        // The option is built with true as its fourth argument; its absence must give an ERROR
        // naming both the short and long forms.
        CommandSpec required = CommandSpec.builder("x").option(new OptionSpec("o", "out", "FILE", true, "输出")).build();
        List<ArgumentValidator.Issue> missing = required.validate(required.parse(new String[0]));
        assertEquals("缺少必填选项: -o/--out", missing.get(0).message);
        assertEquals(ArgumentValidator.Severity.ERROR, missing.get(0).severity);
    }
}
