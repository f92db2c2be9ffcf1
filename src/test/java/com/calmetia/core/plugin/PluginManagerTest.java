/*
 * Tests PluginManager end to end against sample plugin jars. The tests cover loading, aliases,
 * dependency order, refusals for duplicates, Java version bounds and bad main classes, unload and
 * reload, events sent between plugins, and the context services a loaded plugin sees. Each test
 * makes a fresh manager over a JUnit temp directory through manager(), which keeps it in a field
 * so the AfterEach hook can shut it down. run() captures System.out and System.err around a
 * registry lookup and an execute call. withManifest rewrites manifest attributes so one sample jar
 * can act as several plugin ids.
 */
package com.calmetia.core.plugin;

import com.calmetia.core.help.HelpCommandRegistry;
import com.calmetia.plugin.api.AbstractPlugin;
import com.calmetia.plugin.api.PluginContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static com.calmetia.TestSupport.capture;
import static com.calmetia.TestSupport.captureUntil;
import static com.calmetia.TestSupport.sample;
import static org.junit.jupiter.api.Assertions.*;

class PluginManagerTest {

    /**
     * A new directory for each test; it is the manager's plugins folder and also where the variant
     * jars are written.
     */
    @TempDir
    Path dir;
    PluginManager manager;

    @AfterEach
    void shutdown() {
        // Runs even after a failed assertion; the null check covers a test that never created a
        // manager.
        if (manager != null) manager.shutdown();
    }

    private PluginManager manager() {
        return manager = new PluginManager(dir);
    }

    /**
     * Looks the command up by name on every call, so an alias such as "hi" goes through the same
     * path. A name with no registered command makes execute fail on null inside capture.
     */
    private String run(String command, String... args) throws Exception {
        return capture(() -> manager.getCommandRegistry().get(command).execute(args));
    }

    /** A copy of a sample jar with some manifest attributes replaced. */
    static Path withManifest(Path jar, Path dest, Map<String, String> attributes) throws Exception {
        try (JarFile in = new JarFile(jar.toFile())) {
            // The Manifest copy constructor keeps every attribute of the sample. putValue then
            // overwrites the keys that are given and adds the missing ones, so only those keys
            // change.
            Manifest mf = new Manifest(in.getManifest());
            attributes.forEach((k, v) -> mf.getMainAttributes().putValue(k, v));
            // JarOutputStream writes the new manifest as the first entry by itself before any
            // entries are copied.
            try (OutputStream file = Files.newOutputStream(dest); JarOutputStream out = new JarOutputStream(file, mf)) {
                for (JarEntry e : Collections.list(in.entries())) {
                    // META-INF entries are skipped: copying the old MANIFEST.MF would add a second
                    // entry with that name, which the zip stream rejects, and it would also bring
                    // along any other metadata.
                    if (e.getName().startsWith("META-INF/")) continue;
                    // A fresh JarEntry carries only the name, so the output stream works out size
                    // and CRC itself instead of reusing values from the source entry.
                    out.putNextEntry(new JarEntry(e.getName()));
                    try (InputStream data = in.getInputStream(e)) {
                        data.transferTo(out);
                    }
                }
            }
        }
        return dest;
    }

    @Test
    void loadsJarAndRunsCommandByNameAndAlias() throws Exception {
        manager().loadPluginFromPath(sample("hello-1.0.0.jar"));
        assertEquals(PluginState.ACTIVE, manager.getPluginState("hello"));
        assertEquals(PluginHealth.HEALTHY, manager.getPluginHealth("hello"));
        // The expected text is two upper-case lines for Bob, which matches the -u and -t 2 options
        // passed.
        assertEquals("HELLO, BOB!\nHELLO, BOB!", run("hello", "-u", "--lang", "en", "-t", "2", "Bob").trim());
        assertEquals("你好, Ann!", run("hi", "Ann").trim());
        // With only this jar loaded, the total loaded memory is expected to equal the jar's size
        // in bytes.
        assertEquals(Files.size(sample("hello-1.0.0.jar")), manager.getTotalLoadedMemory());
    }

    @Test
    void dependencyRefusedThenLoadedInOrderFromFolder() throws Exception {
        // Loading greet alone must fail on its missing dependency and leave no registration
        // behind.
        Exception e = assertThrows(Exception.class, () -> manager().loadPluginFromPath(sample("greet-1.0.0.jar")));
        assertEquals("插件 'greet' 缺少依赖: hello", e.getMessage());
        assertFalse(manager.getGlobalRegistry().isPluginRegistered("greet"));

        // greet sorts before hello, so the folder load must wait for its dependency
        Files.copy(sample("greet-1.0.0.jar"), dir.resolve("greet-1.0.0.jar"));
        Files.copy(sample("hello-1.0.0.jar"), dir.resolve("hello-1.0.0.jar"));
        // The order of the two load messages shows that hello loaded first, even though greet's
        // file name sorts earlier.
        String out = capture(() -> manager.loadDefaultPlugins());
        assertTrue(out.indexOf("已加载插件: hello") < out.indexOf("已加载插件: greet"), out);
        // pm is expected to be active as well; loadDefaultPlugins brings it up next to the jars in
        // the folder.
        for (String id : new String[]{"pm", "hello", "greet"}) {
            assertEquals(PluginState.ACTIVE, manager.getPluginState(id), id);
        }
        assertNotNull(manager.getCommandRegistry().get("plugin-manager"), "pm's alias from its getAliases()");
    }

    @Test
    void duplicateAndJavaBoundsAndBadMainClassRefused() throws Exception {
        manager().loadPluginFromPath(sample("hello-1.0.0.jar"));
        // Loading the same id a second time must throw the dedicated DuplicatePluginException.
        assertThrows(DuplicatePluginException.class, () -> manager.loadPluginFromPath(sample("hello-1.0.0.jar")));

        // Every variant gets a new Plugin-Id so the duplicate check does not fire before the
        // version check. The ranged case sets both bounds to 17, so this test expects to run on
        // Java 17.
        Path tooNew = withManifest(sample("hello-1.0.0.jar"), dir.resolve("a.jar"),
                Map.of("Plugin-Id", "needs99", "Plugin-Min-Java-Version", "99"));
        Exception e = assertThrows(Exception.class, () -> manager.loadPluginFromPath(tooNew));
        assertTrue(e.getMessage().contains("需要 Java 99"), e.getMessage());
        Path tooOld = withManifest(sample("hello-1.0.0.jar"), dir.resolve("b.jar"),
                Map.of("Plugin-Id", "max11", "Plugin-Max-Java-Version", "11"));
        e = assertThrows(Exception.class, () -> manager.loadPluginFromPath(tooOld));
        assertTrue(e.getMessage().contains("最高支持 Java 11"), e.getMessage());
        Path inRange = withManifest(sample("hello-1.0.0.jar"), dir.resolve("c.jar"),
                Map.of("Plugin-Id", "ranged", "Plugin-Min-Java-Version", "17", "Plugin-Max-Java-Version", "17"));
        manager.loadPluginFromPath(inRange);
        assertEquals(PluginState.ACTIVE, manager.getPluginState("ranged"));

        // java.lang.Object can be loaded as a class but does not implement Plugin. The id is
        // expected to end up FAILED while staying out of the global registry.
        Path notPlugin = withManifest(sample("hello-1.0.0.jar"), dir.resolve("d.jar"),
                Map.of("Plugin-Id", "bad", "Plugin-Main-Class", "java.lang.Object"));
        e = assertThrows(Exception.class, () -> manager.loadPluginFromPath(notPlugin));
        assertTrue(e.getMessage().contains("未实现 Plugin 接口"), e.getMessage());
        assertEquals(PluginState.FAILED, manager.getPluginState("bad"));
        assertFalse(manager.getGlobalRegistry().isPluginRegistered("bad"));
    }

    @Test
    void unloadRemovesRegistrationsAndReloadRestoresThem() throws Exception {
        manager().loadPluginFromPath(sample("hello-1.0.0.jar"));
        GlobalRegistry gr = manager.getGlobalRegistry();
        // The first instance is kept so the test can show that reload makes a new plugin object
        // rather than reusing the old one.
        Object first = gr.getRegisteredPlugin("hello").getPlugin();
        manager.reloadPlugin("hello");
        assertNotSame(first, gr.getRegisteredPlugin("hello").getPlugin());
        assertEquals(PluginState.ACTIVE, manager.getPluginState("hello"));
        assertNotNull(manager.getCommandRegistry().get("hi"), "aliases come back with the reload");

        // onUnload prints a message tagged with the plugin id, which is captured here.
        String out = capture(() -> manager.unloadPlugin("hello"));
        assertTrue(out.contains("[hello] 插件已卸载"), "onUnload ran");
        assertNull(manager.getCommandRegistry().get("hello"));
        assertNull(manager.getCommandRegistry().get("hi"));
        assertTrue(gr.getMenuRegistry().getByPlugin("hello").isEmpty());
        assertNull(gr.getGuiRegistry().getComponent("hello", "hello_window"));
        assertEquals(PluginState.STOPPED, manager.getPluginState("hello"));
        // Once unloaded, the id is unknown to reload, which must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager.reloadPlugin("hello"));
    }

    @Test
    void greetEventReachesHello() throws Exception {
        manager().loadPluginFromPath(sample("hello-1.0.0.jar"));
        manager.loadPluginFromPath(sample("greet-1.0.0.jar"));
        // The event reaches hello on another thread, so captureUntil waits up to 5 seconds for
        // "[hello]" to appear.
        String out = captureUntil("[hello]",
                () -> manager.getCommandRegistry().get("greet").execute(new String[]{"Bob"}));
        assertTrue(out.contains("[greet] 已发送: Bob"), out);
        assertTrue(out.contains("[hello] 你好, Bob! (来自事件总线)"), out);
    }

    @Test
    void contextReadsJarResourceAndRunsAsync() throws Exception {
        manager().loadPluginFromPath(sample("hello-1.0.0.jar"));
        // The cast works because the sample plugin extends AbstractPlugin, which exposes the
        // context it was loaded with.
        PluginContext context = ((AbstractPlugin) manager.getGlobalRegistry().getRegisteredPlugin("hello").getPlugin()).getContext();
        // Reading a known file from inside the jar shows that lookups reach the plugin's own jar;
        // the absent path below must return null rather than throw.
        try (InputStream logo = context.getResourceAsStream("sample/hello/logo.png")) {
            byte[] png = logo.readAllBytes();
            assertEquals("PNG", new String(png, 1, 3));
        }
        assertNull(context.getResourceAsStream("no/such.png"));
        // Async tasks are expected on threads named with the prefix calmetia-plugin-hello-, which
        // carries the plugin id.
        assertTrue(context.executeAsync(() -> Thread.currentThread().getName()).get().startsWith("calmetia-plugin-hello-"));
        // The data directory is expected under the working directory, not under the temp plugins
        // folder.
        assertEquals(Paths.get(System.getProperty("user.dir"), "plugin-data", "hello"), context.getPluginDataDir());
        // A 50 ms limit against a 2000 ms sleep must throw TimeoutException. The catch swallows
        // the interrupt, so the task still returns 0 if it is interrupted.
        assertThrows(TimeoutException.class, () -> context.executeWithTimeout(50, TimeUnit.MILLISECONDS, () -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }
            return 0;
        }));
        // A task that finishes in time hands back its own value.
        assertEquals(7, context.executeWithTimeout(5, TimeUnit.SECONDS, () -> 7));
    }

    @Test
    void contextRegistersCommandsWithParametersAndGuiParts() throws Exception {
        manager().loadPluginFromPath(sample("hello-1.0.0.jar"));
        PluginContext context = ((AbstractPlugin) manager.getGlobalRegistry().getRegisteredPlugin("hello").getPlugin()).getContext();
        ParameterRegistry parameters = manager.getGlobalRegistry().getParameterRegistry();
        // Registering through the context is expected to tag the command with the plugin id and to
        // store its parameter list in the ParameterRegistry under the command name.
        context.registerCommand("hello-extra", "x", "Usage: hello-extra <n>", args -> { },
                List.of(new ParameterDefinition("n", "int", "数量", true)));
        assertEquals("n", parameters.getParameters("hello-extra").get(0).name);
        assertEquals("hello", manager.getCommandRegistry().get("hello-extra").getPluginId());
        // Unregistering is expected to remove the command, its parameter list and its help entry
        // all together.
        context.unregisterCommand("hello-extra");
        assertFalse(context.isCommandRegistered("hello-extra"));
        assertTrue(parameters.getParameters("hello-extra").isEmpty());
        assertNull(HelpCommandRegistry.get("hello-extra"), "its help entry goes with it");

        assertEquals("hello_window", context.listGUIComponents().get(0).getId());
        context.unregisterGUIComponent("hello_window");
        // Showing a removed component must just return; the failure is expected in the log only.
        context.showGUI("hello_window");  // reported in the log, not thrown
        assertTrue(context.listGUIComponents().isEmpty());
        context.unregisterMenuItem("hello_menu");
        assertNull(manager.getGlobalRegistry().getMenuRegistry().getMenuItem("hello", "hello_menu"));
        // The flag set here must read back through isEnabled().
        context.setEnabled(false);
        assertFalse(context.isEnabled());
    }
}
