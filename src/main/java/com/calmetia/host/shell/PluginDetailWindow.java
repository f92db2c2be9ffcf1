/*
 * Builds and shows a Swing window for one registered plugin. The window lists its descriptor
 * fields, the manager's current state and health for its id, and the commands, menu items and GUI
 * components that the global registry holds under that id. show() moves construction onto the
 * event dispatch thread. There buildAndShow() stacks section headings, read-only text blocks and
 * action rows in a vertical panel inside a scroll pane. The static helpers section, text, row and
 * button build each piece with a shared dark palette. Every buildAndShow run creates a new frame,
 * so the window shows the registry as it was at that moment.
 */
package com.calmetia.host.shell;

import com.calmetia.core.plugin.GlobalRegistry;
import com.calmetia.core.plugin.GlobalRegistry.RegisteredPlugin;
import com.calmetia.core.plugin.PluginCommand;
import com.calmetia.core.plugin.PluginDescriptor;
import com.calmetia.core.plugin.PluginManager;
import com.calmetia.plugin.api.gui.GUIComponent;
import com.calmetia.plugin.api.menu.MenuItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 插件详情窗口：描述信息、状态与健康度，以及插件注册的命令、菜单项和 GUI 组件。
 */
public class PluginDetailWindow {
    /**
     * Palette used by every panel: BG_FRAME fills the window, content and bottom bar, and BG_CARD
     * backs the text blocks and rows.
     */
    private static final Color BG_FRAME = new Color(30, 30, 46);
    private static final Color BG_CARD = new Color(43, 43, 61);
    private static final Color FG_TITLE = new Color(240, 240, 255);
    private static final Color FG_TEXT = new Color(176, 176, 196);

    private final PluginManager pluginManager;
    private final RegisteredPlugin plugin;
    /**
     * Null until buildAndShow runs on the event dispatch thread; each run assigns a new frame
     * here.
     */
    private JFrame frame;

    public PluginDetailWindow(PluginManager pluginManager, RegisteredPlugin plugin) {
        this.pluginManager = pluginManager;
        this.plugin = plugin;
    }

    /**
     * Swing components must be created on the event dispatch thread. When already on it the window
     * is built at once; otherwise the build is queued and show() returns before the window exists.
     */
    public void show() {
        if (SwingUtilities.isEventDispatchThread()) buildAndShow();
        else SwingUtilities.invokeLater(this::buildAndShow);
    }

    private void buildAndShow() {
        // The plugin id read here is the key for every later lookup: state, health and the three
        // registries.
        PluginDescriptor d = plugin.getDescriptor();
        String id = d.getPluginId();
        GlobalRegistry gr = pluginManager.getGlobalRegistry();

        frame = new JFrame("CalmeTia - 插件详情: " + d.getName());
        // DISPOSE_ON_CLOSE releases only this window, so closing it leaves the host and its other
        // windows running.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(720, 640);
        frame.setLocationRelativeTo(null);
        frame.getContentPane().setBackground(BG_FRAME);

        JPanel content = new JPanel();
        // A Y_AXIS BoxLayout stacks the children top to bottom, and the scroll pane added below
        // takes over when they are taller than the 640-pixel frame.
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(BG_FRAME);
        content.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));

        JLabel title = new JLabel(d.getName() + "  v" + d.getVersion());
        title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
        title.setForeground(FG_TITLE);
        content.add(title);

        content.add(section("基本信息"));
        // Only the description gets a placeholder for null; empty dependency and alias lists show
        // "无", otherwise they are joined with ", ". State and health are read once here, so they
        // are not refreshed while the window stays open.
        content.add(text("ID        : " + id
                + "\n作者      : " + d.getAuthor()
                + "\n网站      : " + d.getWebsite()
                + "\n描述      : " + (d.getDescription() == null ? "(无描述)" : d.getDescription())
                + "\nJAR       : " + d.getJarPath() + " (" + d.getJarSize() + " 字节)"
                + "\n依赖      : " + (d.getDependencies().isEmpty() ? "无" : String.join(", ", d.getDependencies()))
                + "\n别名      : " + (d.getAliases().isEmpty() ? "无" : String.join(", ", d.getAliases()))
                + "\n状态      : " + pluginManager.getPluginState(id)
                + "\n健康度    : " + pluginManager.getPluginHealth(id)));

        content.add(section("命令"));
        // Each command becomes one text block; the usage goes on a second line only when it is
        // non-empty, so a command with empty usage shows just "name - description".
        for (PluginCommand c : gr.getCommandRegistry().getByPluginId(id)) {
            content.add(text(c.getName() + " - " + c.getDescription()
                    + (c.getUsage().isEmpty() ? "" : "\n" + c.getUsage())));
        }
        content.add(section("菜单项"));
        for (MenuItem item : gr.getMenuRegistry().getByPlugin(id)) {
            // A menu item whose action is null gets a label-only row, because row() adds no button
            // for a null runnable.
            content.add(row(item.getTitle() + "  (" + item.getId() + ")", "运行", item.getAction()));
        }
        content.add(section("GUI 组件"));
        for (GUIComponent c : gr.getGuiRegistry().getByPlugin(id)) {
            // The label shows pluginId:componentId and the type. The open button appears only when
            // hasLauncher() is true, since passing null makes row() leave the button out.
            content.add(row(c.getTitle() + "  (" + id + ":" + c.getId() + ", " + c.getType() + ")", "打开",
                    c.hasLauncher() ? c.getLauncher() : null));
        }

        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // Each unit step of the vertical scroll bar moves 16 pixels.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        frame.add(scroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.setBackground(BG_FRAME);
        // The lambda reads the frame field when the button is clicked, not when it is created.
        bottom.add(button("关闭", () -> frame.dispose()));
        frame.add(bottom, BorderLayout.SOUTH);
        frame.setVisible(true);
    }

    private static JLabel section(String name) {
        JLabel label = new JLabel(name);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 15f));
        label.setForeground(FG_TITLE);
        label.setBorder(BorderFactory.createEmptyBorder(12, 0, 4, 0));
        return label;
    }

    /**
     * Monospaced text keeps the space-padded labels such as "ID        :" in one column.
     * LEFT_ALIGNMENT lines the blocks up on the left edge in the Y_AXIS BoxLayout.
     */
    private static JTextArea text(String value) {
        JTextArea area = new JTextArea(value);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        area.setBackground(BG_CARD);
        area.setForeground(FG_TEXT);
        area.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        return area;
    }

    /**
     * The label takes the centre and the optional button sits at the east edge with an 8-pixel
     * gap. With a null runnable the row is only text and offers nothing to click.
     */
    private static JPanel row(String label, String action, Runnable runnable) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setBackground(BG_CARD);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel l = new JLabel(label);
        l.setForeground(FG_TEXT);
        row.add(l, BorderLayout.CENTER);
        if (runnable != null) row.add(button(action, runnable), BorderLayout.EAST);
        return row;
    }

    /**
     * The listener ignores the event object and runs the action on the event dispatch thread,
     * where Swing delivers action events.
     */
    private static JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.addActionListener(e -> action.run());
        return b;
    }
}
