/*
 * Drives the pm command the way the running program does. A PluginManager over a plugins folder in
 * the working directory loads pm with the other default plugins, and each call looks up "pm" in
 * the command registry and captures its console output. A local HTTP repository server serves the
 * sample jars from a temp directory. The Order-numbered tests share this static state and build on
 * each other: repositories, sync and search, install with a dependency, upgrade, cascaded removal,
 * clearing the cache, benchmarking the index and finally the GUI window. The unordered tests check
 * the parsers, BigNumber and the signed database on their own, without the shared server.
 */
package com.calmetia.core.pm;

import com.calmetia.core.plugin.PluginManager;
import com.calmetia.core.pm.core.BigNumber;
import com.calmetia.core.pm.core.MiniJson;
import com.calmetia.core.pm.core.MiniJsonFast;
import com.calmetia.core.pm.core.PmBench;
import com.calmetia.core.pm.core.PmDatabase;
import com.calmetia.core.pm.core.PmIndexFormat;
import com.calmetia.core.pm.core.PmPackageManager;
import com.calmetia.core.pm.core.PmPluginMeta;
import com.calmetia.core.pm.core.PmRepoIndex;
import com.calmetia.core.pm.gui.PmWindow;
import com.calmetia.plugin.api.PluginLogger;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import sample.repo.RepoServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import static com.calmetia.TestSupport.await;
import static com.calmetia.TestSupport.capture;
import static com.calmetia.TestSupport.sample;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** pm as the program joins it: the manager loads pm, its command runs from the registry, against the repository stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PmTest {

    /**
     * A static TempDir is shared by all tests in the class; it holds the served jars and later the
     * saved index.json.
     */
    @TempDir
    static Path repo;
    static HttpServer server;
    static String url;
    static PluginManager manager;

    /**
     * Walks in reverse order so children are deleted before their parents, since a directory must
     * be empty before it can be deleted. A missing path is simply skipped.
     */
    static void delete(Path path) throws Exception {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // These folders sit in the working directory and survive between runs, so they are emptied
        // before the manager starts.
        delete(Paths.get("plugins"));
        delete(Paths.get("core"));
        Files.createDirectories(Paths.get("plugins"));
        Files.copy(sample("hello-1.0.0.jar"), repo.resolve("hello-1.0.0.jar"));
        Files.copy(sample("greet-1.0.0.jar"), repo.resolve("greet-1.0.0.jar"));
        // Port 0 lets the system pick a free port; url is then built from the actual port and the
        // /pm/ prefix.
        server = RepoServer.start(0, repo, "/pm/");
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pm/";
        manager = new PluginManager(Paths.get("plugins").toAbsolutePath());
        // Loads the default plugins, pm among them, while hiding their console output.
        capture(manager::loadDefaultPlugins);
    }

    @AfterAll
    static void stop() throws Exception {
        capture(manager::shutdown);
        server.stop(0);
    }

    /**
     * Looks pm up again on each call, because an install or removal reloads the plugins and can
     * replace the registered command.
     */
    static String pm(String... args) throws Exception {
        return capture(() -> manager.getCommandRegistry().get("pm").execute(args));
    }

    @Test
    @Order(1)
    void repositoriesAddedAndRemoved() throws Exception {
        // The seeded calmetia repository is listed first. After it is removed only local remains,
        // so every later sync goes to the local server.
        assertTrue(pm("-D").contains("calmetia"));
        assertTrue(pm("--repo-add", "local", url).contains(":: 已添加仓库: local"));
        assertTrue(pm("--repo-rm", "calmetia").contains(":: 已移除仓库: calmetia"));
        String list = pm("--repo-list");
        assertTrue(list.contains("local") && !list.contains("calmetia"), list);
        // A missing argument is expected to print usage text rather than throw.
        assertTrue(pm("--repo-add").contains("用法: pm --repo-add <名称> <URL>"));
        assertTrue(pm("-V").contains("pm v1.0.0"));
        assertTrue(pm("-h").contains("--sync (-S) 选项:"));
        assertTrue(pm().contains("用法:  pm <操作> [...]"));
        assertTrue(pm("-X").contains("错误: 未知操作 '-X'"));
    }

    @Test
    @Order(2)
    void syncAndSearch() throws Exception {
        // Both served jars are expected to be new to the empty cache, so the sync reports 2
        // packages and 2 new.
        assertTrue(pm("-Sy").contains("已同步 2 个插件包 (2 个新增)"));
        String list = pm("-Sl");
        assertTrue(list.contains("远程仓库插件列表 (2)") && list.contains("greet") && list.contains("hello"), list);
        // The keyword "hel" is expected to match both packages; "zzz" matches none and a missing
        // keyword prints usage.
        assertTrue(pm("-Ss", "hel").contains("共 2 个匹配"));
        assertTrue(pm("-Ss", "zzz").contains("(无匹配结果)"));
        assertTrue(pm("-Ss").contains("用法: pm -Ss <关键词>"));
        // -Qs looks only at installed plugins, and nothing is installed yet.
        assertTrue(pm("-Qs", "hel").contains("(无匹配结果)"), "-Qs searches the installed plugins only");
        String info = pm("-Si", "greet");
        assertTrue(info.contains("依赖       : hello") && info.contains("安装状态   : 未安装"), info);
    }

    @Test
    @Order(3)
    void installWithDependencyThenQuery() throws Exception {
        assertTrue(pm("-S", "nosuch").contains("错误: 未在仓库中找到插件 'nosuch'"));
        // Installing greet is expected to install hello first as its dependency; comparing the two
        // message positions checks that order.
        String out = pm("-S", "greet");
        assertTrue(out.indexOf(":: 安装完成: hello 1.0.0") < out.indexOf(":: 安装完成: greet 1.0.0"), out);
        assertTrue(out.contains(":: 插件重载完成"), out);
        assertTrue(Files.exists(Paths.get("plugins/greet-1.0.0.jar")) && Files.exists(Paths.get("plugins/hello-1.0.0.jar")));
        // A repeated install is refused with a message instead of downloading again.
        assertTrue(pm("-S", "greet").contains("已安装"), "a second install is refused");
        assertNotNull(manager.getCommandRegistry().get("greet"), "loaded at once by the reload");

        String query = pm("-Q");
        // (?s) lets .* run across lines; the pattern needs name, version and installed tag
        // separated by spaces.
        assertTrue(query.contains("已安装的插件 (2)") && query.matches("(?s).*hello +1\\.0\\.0 +\\[已安装].*"), query);
        assertTrue(pm("-Qi", "hello").contains("安装状态   : installed"));
        assertTrue(pm("-Qs", "gre").contains("greet"));
    }

    @Test
    @Order(4)
    void upgradeToNewVersion() throws Exception {
        // Swapping hello 1.0.0 for 1.1.0 in the repository makes the next sync report one
        // upgradable package while the installed version stays as it was.
        Files.delete(repo.resolve("hello-1.0.0.jar"));
        Files.copy(sample("next/hello-1.1.0.jar"), repo.resolve("hello-1.1.0.jar"));
        assertTrue(pm("-Sy").contains("(1 个可更新)"));
        assertTrue(pm("-Q").matches("(?s).*hello +1\\.0\\.0 .*"), "sync keeps the installed version");
        // With the jar renamed the upgrade download fails. -Su must report the failure, not claim
        // everything is current, and keep the old jar.
        Files.move(repo.resolve("hello-1.1.0.jar"), repo.resolve("hello.bak"));
        String failed = pm("-Su");
        assertTrue(failed.contains(" 失败") && !failed.contains("所有插件已是最新"), failed);
        assertTrue(Files.exists(Paths.get("plugins/hello-1.0.0.jar")), "a failed download keeps the old jar");
        Files.move(repo.resolve("hello.bak"), repo.resolve("hello-1.1.0.jar"));
        // -Syu syncs and then upgrades. The old jar is removed and the registry is expected to
        // report version 1.1.0 after the reload.
        String out = pm("-Syu");
        assertTrue(out.contains(":: 升级 hello: 1.0.0 -> 1.1.0"), out);
        assertTrue(pm("-Q").matches("(?s).*hello +1\\.1\\.0 .*"));
        assertFalse(Files.exists(Paths.get("plugins/hello-1.0.0.jar")), "the old jar is gone");
        assertEquals("1.1.0", manager.getGlobalRegistry().getRegisteredPlugin("hello").getDescriptor().getVersion());
        // A second -Syu is expected to find nothing left to upgrade.
        assertTrue(pm("-Syu").contains("所有插件已是最新"));
    }

    @Test
    @Order(5)
    void removeRefusedThenCascaded() throws Exception {
        // Removing hello while greet depends on it is refused, and the dependents are listed on
        // indented lines.
        String refused = pm("-R", "hello");
        assertTrue(refused.contains("以下插件依赖 'hello'") && refused.contains("    greet"), refused);
        // -Rs on greet is expected to remove hello too, leaving nothing installed and hello's
        // command gone after the reload.
        String out = pm("-Rs", "greet");
        assertTrue(out.contains(":: 已卸载: hello") && out.contains(":: 已卸载: greet"), out);
        assertTrue(pm("-Q").contains("没有已安装的插件"));
        assertNull(manager.getCommandRegistry().get("hello"), "reloaded without the removed jars");
        assertTrue(pm("-R", "hello").contains("错误: 'hello' 未安装"));
    }

    @Test
    @Order(6)
    void cacheCleared() throws Exception {
        // After clearing, -Sl reports an empty cache; the Order 8 window test relies on that empty
        // cache.
        assertTrue(pm("-Scc").contains(":: 已清除远程仓库缓存"));
        assertTrue(pm("-Sl").contains("仓库缓存为空"));
    }

    @Test
    @Order(7)
    void benchOnServedIndex() throws Exception {
        // Fetches the served index and saves it to disk so PmBench can read it as a file argument.
        Path index = repo.resolve("index.json");
        HttpURLConnection conn = (HttpURLConnection) URI.create(url + "index.json").toURL().openConnection();
        try (InputStream in = conn.getInputStream()) {
            Files.write(index, in.readAllBytes());
        }
        String out = capture(() -> PmBench.main(new String[]{index.toString()}));
        assertTrue(out.contains("解析得到: 2 个插件") && out.trim().endsWith("=== 全部验证通过 ==="), out);
        // A path that does not exist makes PmBench print its usage.
        assertTrue(capture(() -> PmBench.main(new String[]{repo.resolve("none.json").toString()})).contains("用法: PmBench"));

        HttpURLConnection again = (HttpURLConnection) URI.create(url + "index.json").toURL().openConnection();
        // Sending the first response's ETag back as If-None-Match is expected to produce 304, so
        // the server answers conditional requests.
        again.setRequestProperty("If-None-Match", conn.getHeaderField("ETag"));
        assertEquals(304, again.getResponseCode());
    }

    @Test
    void miniJsonFastReadsPastLiterals() {
        // The input mixes null, true, false and a size string, and the parser must step past each
        // literal. Expected results: logoUrl stays null, "2KB" becomes 2 × 1024 = 2048, the null
        // in the dependency list is dropped, fields after the plugins array are still read, and
        // updatedAt becomes epoch milliseconds.
        PmRepoIndex index = MiniJsonFast.parseRepoIndex("{\"plugins\": ["
                + "{\"id\": \"a\", \"logoUrl\": null, \"beta\": true, \"old\": false, \"size\": \"2KB\"},"
                + "{\"id\": \"b\", \"dependencies\": [\"a\", null]}],"
                + " \"name\": \"repo\", \"updatedAt\": \"2020-01-02\"}");
        assertEquals(2, index.plugins.size());
        assertNull(index.plugins.get(0).logoUrl);
        assertEquals(BigNumber.of(2048), index.plugins.get(0).size);
        assertEquals(java.util.List.of("a"), index.plugins.get(1).dependencies);
        assertEquals("repo", index.name);
        assertEquals(BigNumber.of(1577923200000L), index.updatedAt);
        // A root that is not an object makes the parser return null.
        assertNull(MiniJsonFast.parseRepoIndex("[1]"), "the root must be an object");
    }

    @Test
    void indexFormatSizesAndTimestamps() {
        // "1.5 mb" is expected to give 1.5 × 1024 × 1024 = 1572864, with the unit in any case. An
        // unknown unit keeps the number as bytes, a unit with no number gives zero, and 20 digits,
        // beyond long range, are kept whole.
        assertEquals(BigNumber.of(1572864), PmIndexFormat.parseSize("1.5 mb"));
        assertEquals(BigNumber.of(12), PmIndexFormat.parseSize("12QB"), "an unknown unit is bytes");
        assertEquals(BigNumber.ZERO, PmIndexFormat.parseSize("KB"));
        assertEquals(BigNumber.parse("99999999999999999999"), PmIndexFormat.parseSize("99999999999999999999"));
        // Formatting 1572864 is expected to give "1.50 MB" with two decimals, while exactly 150 MB
        // is expected with none.
        assertEquals("1.50 MB", PmIndexFormat.formatSize(BigNumber.of(1572864)));
        assertEquals("150 MB", PmIndexFormat.formatSize(BigNumber.of(150L * 1024 * 1024)));
        // The T-and-Z, space and slash forms must all give the same milliseconds. Text that cannot
        // be parsed gives zero, and formatting gives the T-and-Z form back.
        assertEquals(BigNumber.of(1577934245000L), PmIndexFormat.parseTimestamp("2020-01-02T03:04:05Z"));
        assertEquals(BigNumber.of(1577934245000L), PmIndexFormat.parseTimestamp("2020-01-02 03:04:05"));
        assertEquals(BigNumber.of(1577934245000L), PmIndexFormat.parseTimestamp("2020/01/02 03:04:05"));
        assertEquals(BigNumber.ZERO, PmIndexFormat.parseTimestamp("yesterday"));
        assertEquals("2020-01-02T03:04:05Z", PmIndexFormat.formatTimestamp(1577934245000L));
    }

    /**
     * Boxed, list and nested fields check that MiniJson converts the JSON number 2 into Double 2.0
     * and fills the inner Bean as well as the list.
     */
    public static class Bean {
        Integer count;
        Double ratio;
        List<Integer> ids;
        Bean inner;
    }

    @Test
    void miniJsonFillsBeanFields() {
        Bean bean = MiniJson.fromJson("{\"count\": 3, \"ratio\": 2, \"ids\": [1, 2], \"inner\": {\"count\": 4}}", Bean.class);
        assertEquals(3, bean.count);
        assertEquals(2.0, bean.ratio);
        assertEquals(List.of(1, 2), bean.ids);
        assertEquals(4, bean.inner.count);
    }

    @Test
    void bigNumberBeyondLong() {
        // This value is Long.MAX_VALUE + 1, so it cannot be held as a long. toJson quotes it as a
        // string, while values in long range print bare.
        BigNumber big = BigNumber.parse("9223372036854775808");
        assertFalse(big.isLong());
        assertEquals("\"9223372036854775808\"", big.toJson());
        assertEquals(1, big.compareTo(BigNumber.of(Long.MAX_VALUE)));
        assertThrows(ArithmeticException.class, big::longValueExact);
        assertEquals(BigNumber.of(5), BigNumber.of(java.math.BigInteger.valueOf(5)));
        assertEquals("5", BigNumber.of(5).toJson());
        // assertAll runs all three checks and reports every failure, not just the first.
        assertAll("of(BigInteger) holds a value within long range as a long",
                () -> assertEquals("1000000000000", BigNumber.of(java.math.BigInteger.TEN.pow(12)).toJson()),
                () -> assertTrue(BigNumber.of(java.math.BigInteger.valueOf(Long.MIN_VALUE)).isLong()),
                () -> assertFalse(BigNumber.of(big.bigIntegerValue()).isLong()));
    }

    /**
     * A database signed on write must load as it is. Appending one byte breaks the signature, so
     * the next load starts over without x but with the default repository seeded again. Deleting
     * the signature file is treated the same way.
     */
    @Test
    void tamperedDatabaseIsRebuilt(@TempDir Path dir) throws Exception {
        PluginLogger logger = new PluginLogger("PmTest");
        Path db = dir.resolve("pm.db"), sig = dir.resolve("pm.db.sig");
        new PmDatabase(logger, db, sig).putPlugin(new PmPluginMeta("x", "X", "1.0", "d"));
        assertNotNull(new PmDatabase(logger, db, sig).getPlugin("x"), "a signed database loads as it is");
        Files.write(db, new byte[]{1}, java.nio.file.StandardOpenOption.APPEND);
        PmDatabase rebuilt = new PmDatabase(logger, db, sig);
        assertNull(rebuilt.getPlugin("x"));
        assertEquals("calmetia", rebuilt.getRepositories().get(0).id, "the default repository is seeded again");
        rebuilt.putPlugin(new PmPluginMeta("y", "Y", "1.0", "d"));
        Files.delete(sig);
        assertNull(new PmDatabase(logger, db, sig).getPlugin("y"), "a deleted signature counts as tampering");
    }

    /**
     * Depth-first search for the first button whose text matches exactly; returns null when there
     * is none.
     */
    private static AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
            if (c instanceof Container) {
                AbstractButton b = button((Container) c, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first JTable in the component tree; returns null when there is
     * none.
     */
    private static JTable table(Container root) {
        for (Component c : root.getComponents()) {
            if (c instanceof JTable) return (JTable) c;
            if (c instanceof Container && table((Container) c) != null) return table((Container) c);
        }
        return null;
    }

    @Test
    @Order(8)
    void windowSyncFillsTable() throws Exception {
        // Skipped when there is no display, since it opens a real window.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        PluginLogger logger = new PluginLogger("PmTest");
        PmDatabase db = new PmDatabase(logger);
        PmPackageManager pm = new PmPackageManager(db, logger);
        PmWindow window = new PmWindow(db, pm, logger);
        JTable table = table(window.getContentPane());
        // The table starts empty because cacheCleared ran earlier in the order.
        assertEquals(0, table.getRowCount(), "the cache was cleared");
        // The click runs on the event dispatch thread through invokeAndWait. The sync then
        // finishes on its own, so await polls up to 5 seconds for the two rows.
        SwingUtilities.invokeAndWait(() -> button(window.getContentPane(), "同步仓库 (-Sy)").doClick());
        assertTrue(await(() -> table.getRowCount() == 2), "rows: " + table.getRowCount());
        // Disposed on the event dispatch thread so the window does not outlive the test.
        SwingUtilities.invokeAndWait(window::dispose);
    }
}
