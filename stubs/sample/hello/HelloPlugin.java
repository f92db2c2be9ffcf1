package sample.hello;

import com.calmetia.plugin.api.AbstractPlugin;
import com.calmetia.plugin.api.PluginContext;
import com.calmetia.plugin.api.event.Subscribe;
import com.calmetia.plugin.api.gui.GUIComponent;
import com.calmetia.plugin.api.menu.MenuItem;

import java.awt.Font;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Sample third-party plugin "hello", a stand-in for outside plugin code (built into
 * target/sample-plugins/hello-1.0.0.jar): a command with a flag, a valued option and a
 * choice option, a menu item, a small window, and an event-bus subscriber for String names.
 */
public class HelloPlugin extends AbstractPlugin {

    static final String USAGE = "Usage: hello [options] [name]\n"
            + "  -u, --upper            大写输出\n"
            + "  -t, --times <N>        重复次数\n"
            + "  -l, --lang <zh|en>     语言";

    private JFrame window;

    @Override public String getPluginId() { return "hello"; }
    @Override public String getName() { return "Hello"; }
    @Override public String getVersion() { return "1.0.0"; }
    @Override public String getDescription() { return "示例插件: 问候命令, 菜单, 窗口, 事件"; }
    @Override public String getAuthor() { return "CalmeTia Samples"; }

    @Override
    public void onLoad(PluginContext context) {
        super.onLoad(context);
        context.registerCommand("hello", "打个招呼", USAGE, this::hello);
        context.registerMenuItem(new MenuItem("hello_menu", "Hello 窗口", null, "hello", getName(),
                () -> context.showGUI("hello_window"), 10));
        context.registerGUIComponent(new GUIComponent("hello_window", "swing", "Hello 窗口", "hello", getName(),
                null, this::openWindow, 10));
        context.getEventBus().register(this);
    }

    @Override
    public void onUnload() {
        getContext().getEventBus().unregister(this);
        getContext().unregisterCommand("hello");
        if (window != null) window.dispose();
        System.out.println("[hello] 插件已卸载");
        super.onUnload();
    }

    /** greet 等插件经事件总线发来的名字 */
    @Subscribe
    public void onName(String name) {
        System.out.println("[hello] " + greeting(name, "zh") + " (来自事件总线)");
    }

    private void hello(String[] args) {
        String name = "World";
        String lang = "zh";
        boolean upper = false;
        int times = 1;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-u", "--upper" -> upper = true;
                case "-t", "--times" -> times = Integer.parseInt(args[++i]);
                case "-l", "--lang" -> lang = args[++i];
                default -> name = args[i];
            }
        }
        if (!lang.equals("zh") && !lang.equals("en")) {
            System.out.println("hello: 不支持的语言 '" + lang + "' (zh|en)");
            return;
        }
        String text = greeting(name, lang);
        for (int i = 0; i < times; i++) System.out.println(upper ? text.toUpperCase() : text);
    }

    private static String greeting(String name, String lang) {
        return lang.equals("en") ? "Hello, " + name + "!" : "你好, " + name + "!";
    }

    private void openWindow() {
        if (window == null) {
            window = new JFrame("Hello");
            JLabel label = new JLabel(greeting("CalmeTia", "zh"), SwingConstants.CENTER);
            label.setFont(label.getFont().deriveFont(Font.BOLD, 20f));
            try (InputStream in = getContext().getResourceAsStream("sample/hello/logo.png")) {
                if (in != null) label.setIcon(new ImageIcon(ImageIO.read(in)));
            } catch (Exception ignored) {
            }
            window.add(label);
            window.setSize(320, 160);
            window.setLocationRelativeTo(null);
        }
        window.setVisible(true);
    }
}
