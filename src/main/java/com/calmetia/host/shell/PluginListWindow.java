/*
 * Builds and shows a Swing window that lists every plugin in the plugin manager's global registry,
 * one card per plugin. Each card holds a logo, name, id, version and author, counts of the
 * plugin's commands, menu entries and GUI entries, a description and a details button. show moves
 * construction onto the event dispatch thread, where buildAndShow reads the registry once and
 * resolves every logo through loadPluginLogo. It then assembles the cards with buildCard and adds
 * a summary bar. Refresh disposes the current frame and rebuilds it from a fresh registry read,
 * overwriting the frame and plugins fields.
 */
package com.calmetia.host.shell;

import com.calmetia.core.plugin.GlobalRegistry;
import com.calmetia.core.plugin.GlobalRegistry.RegisteredPlugin;
import com.calmetia.core.plugin.PluginDescriptor;
import com.calmetia.core.plugin.PluginManager;
import com.calmetia.host.LookAndFeelManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PluginListWindow {
    /**
     * Dark palette for the frame, card, hover and bottom-bar backgrounds, then text colours; each
     * tag kind (commands, menus, GUI) has a foreground/background pair passed to buildTag.
     */
    private static final Color BG_FRAME      = new Color(30, 30, 46);
    private static final Color BG_CARD       = new Color(43, 43, 61);
    private static final Color BG_CARD_HOVER = new Color(53, 58, 85);
    private static final Color BG_BOTTOM     = new Color(37, 37, 53);
    private static final Color BORDER_CARD   = new Color(58, 58, 74);
    private static final Color FG_TITLE      = new Color(240, 240, 255);
    private static final Color FG_NAME       = new Color(255, 255, 255);
    private static final Color FG_META       = new Color(144, 144, 168);
    private static final Color FG_BTN        = new Color(224, 224, 236);
    private static final Color TAG_CMD_BG    = new Color(26, 42, 74);
    private static final Color TAG_CMD_FG    = new Color(94, 170, 255);
    private static final Color TAG_MENU_BG   = new Color(42, 26, 58);
    private static final Color TAG_MENU_FG   = new Color(181, 133, 255);
    private static final Color TAG_GUI_BG    = new Color(26, 58, 48);
    private static final Color TAG_GUI_FG    = new Color(94, 224, 192);

    /**
     * Source of the global registry and of the total loaded memory shown in the summary, and
     * handed on to every details window.
     */
    private final PluginManager pluginManager;
    /**
     * Replaced on each build; set to null by the window listener only when the user closes the
     * window from its title bar.
     */
    private JFrame frame;
    /**
     * Snapshot taken when the window is built; it is not re-read until the next buildAndShow.
     */
    private List<RegisteredPlugin> plugins;

    /**
     * Edge length in pixels for scaled logos and drawn placeholders; buildCard's logo box adds 12
     * for its 1-pixel line border and 5-pixel padding on each side.
     */
    private static final int LOGO_SIZE = 112;

    public PluginListWindow(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    public void show() {
        // Swing components must be created on the event dispatch thread, so calls from other
        // threads queue the build and return before the window exists.
        if (SwingUtilities.isEventDispatchThread()) {
            buildAndShow();
        } else {
            SwingUtilities.invokeLater(this::buildAndShow);
        }
    }

    /**
     * Resolution order: a blank icon path gives a "?" placeholder, then the plugin's class loader,
     * then this class's loader, then a placeholder with the upper-cased first letter of the plugin
     * id (an id "notes" whose icon is missing shows "N").
     */
    private static ImageIcon loadPluginLogo(RegisteredPlugin plugin) {
        PluginDescriptor descriptor = plugin.getDescriptor();
        String iconPath = descriptor.getIcon();
        if (iconPath == null || iconPath.isEmpty()) {
            return createPlaceholderIcon("?");
        }

        // The plugin's own loader is tried first, so an image packaged with the plugin wins over
        // one at the same path in the host.
        ImageIcon icon = loadIconFromClassLoader(
                plugin.getPlugin().getClass().getClassLoader(), iconPath);
        if (icon == null) {
            icon = loadIconFromClassLoader(
                    PluginListWindow.class.getClassLoader(), iconPath);
        }
        if (icon == null) {
            String letter = descriptor.getPluginId().substring(0, 1).toUpperCase();
            return createPlaceholderIcon(letter);
        }

        // Only loaded images are scaled; placeholders are already drawn at LOGO_SIZE.
        return scaleIcon(icon, LOGO_SIZE, LOGO_SIZE);
    }

    private static ImageIcon loadIconFromClassLoader(ClassLoader loader, String iconPath) {
        if (loader == null) return null;
        // ClassLoader resource names take no leading slash, so "/icons/a.png" is looked up as
        // "icons/a.png".
        String resourcePath = iconPath.startsWith("/") ? iconPath.substring(1) : iconPath;
        try {
            try (InputStream in = loader.getResourceAsStream(resourcePath)) {
                if (in == null) return null;
                BufferedImage image = ImageIO.read(in);
                // ImageIO.read returns null when no installed reader recognises the data, which is
                // treated the same as a missing resource.
                if (image == null) return null;
                return new ImageIcon(image);
            }
        } catch (Throwable ignored) {
            // Any failure, errors included, becomes null so the caller moves on to the next
            // source.
            return null;
        }
    }

    private static ImageIcon scaleIcon(ImageIcon icon, int width, int height) {
        Image image = icon.getImage();
        if (image == null) return icon;
        // Stretches to exactly width by height without keeping the aspect ratio.
        Image scaled = image.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        return new ImageIcon(scaled);
    }

    /**
     * Draws a rounded square with a diagonal gradient and centres the given text on it.
     */
    private static ImageIcon createPlaceholderIcon(String text) {
        int size = LOGO_SIZE;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            GradientPaint gradient = new GradientPaint(
                    0, 0, new Color(108, 92, 231),
                    size, size, new Color(80, 134, 197));
            g2.setPaint(gradient);
            g2.fillRoundRect(0, 0, size, size, 18, 18);
            g2.setColor(new Color(74, 74, 106));
            // The outline uses size - 1 so its right and bottom edges fall inside the image.
            g2.drawRoundRect(0, 0, size - 1, size - 1, 18, 18);
            g2.setColor(Color.WHITE);
            g2.setFont(new Font("SansSerif", Font.BOLD, 40));
            FontMetrics metrics = g2.getFontMetrics();
            // Centres the text horizontally; a string 28 pixels wide gives x = (112 - 28) / 2 =
            // 42.
            int x = (size - metrics.stringWidth(text)) / 2;
            // Centres the font's line box vertically, then adds the ascent because drawString
            // takes the baseline, not the top.
            int y = (size - metrics.getHeight()) / 2 + metrics.getAscent();
            g2.drawString(text, x, y);
        } finally {
            g2.dispose();
        }
        return new ImageIcon(image);
    }

    private void buildAndShow() {
        try {
            LookAndFeelManager.initialize();
        } catch (Throwable ignored) {
            // Fall back to the current Swing look and feel if initialization fails.
        }

        GlobalRegistry gr = pluginManager.getGlobalRegistry();
        // Logos are loaded up front, keyed by plugin id; if two plugins shared an id, the later
        // logo would replace the earlier.
        plugins = gr.getAllPlugins();
        Map<String, ImageIcon> logos = new HashMap<>();
        for (RegisteredPlugin plugin : plugins) {
            logos.put(plugin.getPluginId(), loadPluginLogo(plugin));
        }

        frame = new JFrame("CalmeTia - 插件管理");
        // Disposing on close releases only this window, not the host application.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(960, 740);
        frame.setMinimumSize(new Dimension(760, 520));
        // A null reference component centres the frame on the screen.
        frame.setLocationRelativeTo(null);

        Container cp = frame.getContentPane();
        cp.setBackground(BG_FRAME);

        JLabel title = new JLabel("CalmeTia 已加载插件", SwingConstants.CENTER);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
        title.setForeground(FG_TITLE);
        title.setBorder(BorderFactory.createEmptyBorder(16, 12, 12, 12));
        title.setOpaque(true);
        title.setBackground(BG_FRAME);
        // JFrame.add goes to the content pane, whose default layout is BorderLayout, so the title,
        // cards and bottom bar fill north, centre and south.
        frame.add(title, BorderLayout.NORTH);

        JPanel cardsPanel = new JPanel();
        cardsPanel.setLayout(new BoxLayout(cardsPanel, BoxLayout.Y_AXIS));
        cardsPanel.setBackground(BG_FRAME);
        cardsPanel.setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));

        for (RegisteredPlugin plugin : plugins) {
            PluginDescriptor descriptor = plugin.getDescriptor();
            // Each count is recomputed from its registry by plugin id on every build, so the tags
            // reflect registrations at the time the window is built.
            int commandCount = gr.getCommandRegistry().getByPluginId(descriptor.getPluginId()).size();
            int menuCount = gr.getMenuRegistry().getByPlugin(descriptor.getPluginId()).size();
            int guiCount = gr.getGuiRegistry().getByPlugin(descriptor.getPluginId()).size();

            cardsPanel.add(buildCard(plugin, descriptor, logos.get(descriptor.getPluginId()), commandCount, menuCount, guiCount));
            // Fixed 8-pixel gap after each card, including the last.
            cardsPanel.add(Box.createVerticalStrut(8));
        }
        // The glue takes leftover height so cards stay at the top instead of being spread out when
        // the list is shorter than the viewport.
        cardsPanel.add(Box.createVerticalGlue());

        JScrollPane scroll = new JScrollPane(cardsPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        // Scrolls 16 pixels per wheel notch or arrow click instead of Swing's much smaller
        // default.
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.getViewport().setBackground(BG_FRAME);
        frame.add(scroll, BorderLayout.CENTER);

        JPanel bottomBar = new JPanel(new BorderLayout());
        bottomBar.setBorder(BorderFactory.createEmptyBorder(6, 14, 10, 14));
        bottomBar.setBackground(BG_BOTTOM);

        // Shows the plugin count and the manager's total loaded memory, formatted by
        // formatPluginSize.
        JLabel summary = new JLabel("共 " + plugins.size() + " 个插件  |  总大小: "
                + formatPluginSize(pluginManager.getTotalLoadedMemory()));
        summary.setFont(summary.getFont().deriveFont(13f));
        summary.setForeground(FG_META);
        bottomBar.add(summary, BorderLayout.WEST);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonPanel.setOpaque(false);

        JButton refreshBtn = styleButton(new JButton("刷新"));
        // Runs on the event dispatch thread, so show rebuilds immediately, reading the registry
        // again and opening a new frame in place of the disposed one.
        refreshBtn.addActionListener(e -> {
            frame.dispose();
            show();
        });

        JButton closeBtn = styleButton(new JButton("关闭"));
        closeBtn.addActionListener(e -> frame.dispose());

        buttonPanel.add(refreshBtn);
        buttonPanel.add(closeBtn);
        bottomBar.add(buttonPanel, BorderLayout.EAST);
        frame.add(bottomBar, BorderLayout.SOUTH);

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // windowClosing fires only for the title-bar close; the Refresh and Close buttons
                // call dispose directly and leave the field set.
                frame = null;
            }
        });

        frame.setVisible(true);
    }

    /**
     * Applies the shared flat dark style and returns the same button so it can be created and
     * styled in one expression.
     */
    private static JButton styleButton(JButton button) {
        button.setBackground(new Color(58, 58, 85));
        button.setForeground(FG_BTN);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setOpaque(true);
        button.setFont(button.getFont().deriveFont(13f));
        return button;
    }

    /**
     * 构建一张插件卡片控件。
     */
    private JPanel buildCard(final RegisteredPlugin registeredPlugin, PluginDescriptor descriptor,
                             ImageIcon logo, int commandCount, int menuCount, int guiCount) {
        // Logo goes west, details centre and actions east, with a 16-pixel horizontal gap between
        // them.
        JPanel card = new JPanel(new BorderLayout(16, 0));
        card.setBackground(BG_CARD);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_CARD, 1, true),
                BorderFactory.createEmptyBorder(14, 16, 14, 16)));
        // The height cap of 180 stops the vertical BoxLayout from stretching a card, while the
        // unbounded width lets it fill the scroll viewport.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 180));

        JPanel logoPanel = new JPanel(new BorderLayout());
        logoPanel.setOpaque(true);
        logoPanel.setBackground(new Color(26, 26, 40));
        logoPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(74, 74, 106), 1, true),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JLabel logoLabel = new JLabel(logo);
        logoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        logoLabel.setVerticalAlignment(SwingConstants.CENTER);
        logoLabel.setPreferredSize(new Dimension(LOGO_SIZE, LOGO_SIZE));
        int boxSize = LOGO_SIZE + 12;
        // Setting preferred, minimum and maximum to the same 124 pixels keeps the logo box square
        // whatever space the card has.
        logoPanel.setPreferredSize(new Dimension(boxSize, boxSize));
        logoPanel.setMinimumSize(new Dimension(boxSize, boxSize));
        logoPanel.setMaximumSize(new Dimension(boxSize, boxSize));
        logoPanel.add(logoLabel, BorderLayout.CENTER);
        card.add(logoPanel, BorderLayout.WEST);

        JPanel info = new JPanel();
        info.setOpaque(false);
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));

        JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        titleRow.setOpaque(false);
        titleRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel nameLabel = new JLabel(descriptor.getName());
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 18f));
        nameLabel.setForeground(FG_NAME);
        titleRow.add(nameLabel);
        // Caps the row at its preferred height so BoxLayout gives it no extra vertical space,
        // while letting it span the full width.
        titleRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, titleRow.getPreferredSize().height));
        info.add(titleRow);

        // Metadata line in the form "id  ·  vVERSION  ·  author", wrapped if the card is narrow.
        info.add(createWrapTextArea(
                descriptor.getPluginId() + "  ·  v" + descriptor.getVersion() + "  ·  " + descriptor.getAuthor(),
                13f, FG_META, false));

        JPanel tagsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        tagsRow.setOpaque(false);
        tagsRow.setAlignmentX(Component.LEFT_ALIGNMENT);
        tagsRow.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        tagsRow.add(buildTag("命令 " + commandCount, TAG_CMD_FG, TAG_CMD_BG));
        tagsRow.add(buildTag("菜单 " + menuCount, TAG_MENU_FG, TAG_MENU_BG));
        tagsRow.add(buildTag("GUI " + guiCount, TAG_GUI_FG, TAG_GUI_BG));
        tagsRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, tagsRow.getPreferredSize().height));
        info.add(tagsRow);

        // A null description is shown as the placeholder text instead of an empty area.
        JTextArea descArea = createWrapTextArea(
                descriptor.getDescription() == null ? "(无描述)" : descriptor.getDescription(),
                13f, new Color(176, 176, 196), false);
        descArea.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        info.add(descArea);
        card.add(info, BorderLayout.CENTER);

        JPanel actionPanel = new JPanel();
        actionPanel.setOpaque(false);
        actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.Y_AXIS));
        actionPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 0));

        JButton detailBtn = styleButton(new JButton("详情"));
        detailBtn.setAlignmentX(Component.CENTER_ALIGNMENT);
        detailBtn.setMaximumSize(new Dimension(100, 34));
        detailBtn.setPreferredSize(new Dimension(100, 34));
        // Each click opens a new details window; earlier ones are not reused.
        detailBtn.addActionListener(e -> new PluginDetailWindow(pluginManager, registeredPlugin).show());
        actionPanel.add(detailBtn);
        actionPanel.add(Box.createVerticalGlue());
        card.add(actionPanel, BorderLayout.EAST);

        // Hover feedback changes the card background and cursor; a left double-click opens the
        // same details window as the button.
        card.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                card.setBackground(BG_CARD_HOVER);
                card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                card.setBackground(BG_CARD);
                card.setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // A single click or another button does nothing.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    new PluginDetailWindow(pluginManager, registeredPlugin).show();
                }
            }
        });

        return card;
    }

    /**
     * A read-only, non-focusable text area that wraps at word boundaries, used as a multi-line
     * label; null text becomes an empty string.
     */
    private static JTextArea createWrapTextArea(String text, float size, Color foreground, boolean opaque) {
        JTextArea area = new JTextArea(text == null ? "" : text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(opaque);
        // A fully transparent colour lets the card background show through when the area is not
        // opaque.
        area.setBackground(opaque ? BG_CARD : new Color(0, 0, 0, 0));
        area.setForeground(foreground);
        area.setFont(area.getFont().deriveFont(size));
        area.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded maximum lets BoxLayout widen the area to the card's width so the wrapping
        // follows it.
        area.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        return area;
    }

    /**
     * A small bold coloured label; the zero-width line border draws nothing, so only the 2-by-10
     * padding shapes the pill.
     */
    private JLabel buildTag(String text, Color foreground, Color background) {
        JLabel label = new JLabel(text);
        label.setOpaque(true);
        label.setBackground(background);
        label.setForeground(foreground);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 11f));
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(foreground, 0, true),
                BorderFactory.createEmptyBorder(2, 10, 2, 10)));
        return label;
    }

    private static String formatPluginSize(long bytes) {
        // Zero or negative sizes show as "0 B".
        if (bytes <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unitIndex = 0;
        double value = bytes;
        // Divides by 1024 until the value drops below 1024 or TB is reached; 1536 becomes 1.5 with
        // index 1, giving "1.50 KB", and 2^50 bytes stops at "1024.00 TB".
        while (value >= 1024 && unitIndex < units.length - 1) {
            value /= 1024;
            unitIndex++;
        }
        if (unitIndex == 0) {
            // Sizes under 1024 keep the exact integer, so 500 shows as "500 B" rather than "500.00
            // B".
            return bytes + " B";
        }
        // Formats with two decimals in the default locale, so the decimal separator may differ
        // from a dot.
        return String.format("%.2f %s", value, units[unitIndex]);
    }
}
