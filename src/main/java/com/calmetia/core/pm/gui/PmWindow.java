/*
 * A Swing window over the plugin package manager. It lists plugins from the local database merged
 * with the manager's remote cache. It runs sync, search, install, upgrade and remove through the
 * manager and copies each call's printed output into the log area under the table. The constructor
 * builds every widget before filling the table, because refreshTable reads the filter combo,
 * search field, table model and status label. Each state-changing action ends with refreshTable,
 * which rebuilds all rows from scratch. Logos for the ID column load on background threads into a
 * shared concurrent cache, and each finished load queues a table repaint on the event thread.
 */
package com.calmetia.core.pm.gui;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.calmetia.core.pm.core.PmDatabase;
import com.calmetia.core.pm.core.PmPackageManager;
import com.calmetia.core.pm.core.PmPluginMeta;
import com.calmetia.core.pm.core.PmRepository;
import com.calmetia.plugin.api.PluginLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * 插件包管理器图形界面
 */
public class PmWindow extends JFrame {

    /**
     * Local store read for plugin rows, installed counts, enabled repositories and the path shown
     * in the status bar.
     */
    private final PmDatabase db;
    /**
     * Runs the package operations and holds the remote cache used by the update filter, the
     * remote-only rows and remote logo URLs.
     */
    private final PmPackageManager pm;
    private final PluginLogger logger;

    private JTable pluginTable;
    /**
     * Rows are positional: column 0 holds the plugin ID string, which installSelected and
     * removeSelected read back by row index.
     */
    private DefaultTableModel tableModel;
    private JTextArea logArea;
    private JLabel statusLabel;
    private JButton syncBtn, installBtn, removeBtn, upgradeBtn, searchBtn;
    private JTextField searchField;
    private JComboBox<String> filterCombo;

    // 主题和主机信息
    private JButton themeBtn;
    private JLabel hostInfoLabel;

    // 图标缓存
    private final Map<String, ImageIcon> iconCache = new ConcurrentHashMap<>();
    /**
     * Drawn once in initUI before any table rendering; returned while a logo is loading and cached
     * when none can be found.
     */
    private ImageIcon defaultIcon;

    public PmWindow(PmDatabase db, PmPackageManager pm, PluginLogger logger) {
        this.db = db;
        this.pm = pm;
        this.logger = logger;
        this.initUI();
        this.refreshTable();
        // Centring comes after initUI has set the size, since setLocationRelativeTo(null)
        // positions the frame using its current size.
        this.setLocationRelativeTo(null);
    }

    /**
     * Can be called off the event thread: the visibility and focus changes are queued onto it.
     */
    public void showWindow() {
        SwingUtilities.invokeLater(() -> {
            this.setVisible(true);
            this.toFront();
            this.requestFocus();
        });
    }

    // ─────────────────────────────────────────────
    //  UI 构建
    // ─────────────────────────────────────────────
    private void initUI() {
        this.setTitle("CalmeTia 插件包管理器 (pm)");
        this.setSize(1150, 720);
        this.setMinimumSize(new Dimension(850, 520));
        // Closing disposes only this frame rather than ending the process.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.getContentPane().setLayout(new BorderLayout(0, 0));

        // 初始化默认图标
        {
            // Placeholder is 60×40, the same size logos are scaled to, so rows keep one layout
            // whether or not a logo has loaded.
            BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xE0E0E0));
            g.fillRoundRect(0, 0, 60, 40, 8, 8);
            g.setColor(new Color(0xBDBDBD));
            g.setFont(new Font("SansSerif", Font.PLAIN, 9));
            g.drawString("N/A", 18, 25);
            g.dispose();
            defaultIcon = new ImageIcon(img);
        }

        this.getContentPane().add(this.createTopPanel(), BorderLayout.NORTH);
        this.getContentPane().add(this.createCenterPanel(), BorderLayout.CENTER);
        this.getContentPane().add(this.createBottomPanel(), BorderLayout.SOUTH);
    }

    private JPanel createTopPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.setBorder(new EmptyBorder(10, 14, 6, 14));

        JLabel title = new JLabel("pm - 插件包管理器");
        title.setFont(new Font("Microsoft YaHei UI", Font.BOLD, 18));

        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        btnPanel.setOpaque(false);

        syncBtn = new JButton("同步仓库 (-Sy)");
        syncBtn.addActionListener(e -> syncRepo());

        installBtn = new JButton("安装 (-S)");
        installBtn.addActionListener(e -> installSelected());

        upgradeBtn = new JButton("升级 (-Syu)");
        upgradeBtn.addActionListener(e -> upgradeAll());

        removeBtn = new JButton("卸载 (-R)");
        removeBtn.addActionListener(e -> removeSelected());

        // 主题切换按钮
        themeBtn = new JButton("切换主题");
        themeBtn.addActionListener(e -> toggleTheme());

        btnPanel.add(syncBtn);
        btnPanel.add(installBtn);
        btnPanel.add(upgradeBtn);
        btnPanel.add(removeBtn);
        btnPanel.add(themeBtn);

        panel.add(title, BorderLayout.WEST);
        panel.add(btnPanel, BorderLayout.EAST);
        return panel;
    }

    private JPanel createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setBorder(new EmptyBorder(0, 12, 0, 12));

        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        searchPanel.setOpaque(false);

        searchField = new JTextField(20);
        // FlatLaf reads this client property to show hint text while the field is empty.
        searchField.putClientProperty("JTextField.placeholderText", "搜索插件...");
        searchBtn = new JButton("搜索");
        searchBtn.addActionListener(e -> search());
        // Pressing Enter in the field runs the same search as the button.
        searchField.addActionListener(e -> search());

        filterCombo = new JComboBox<>(new String[]{"全部", "已安装", "可更新", "未安装"});
        // Changing the filter rebuilds the table, and that rebuild also applies whatever text is
        // in the search field.
        filterCombo.addActionListener(e -> refreshTable());

        searchPanel.add(new JLabel("搜索:"));
        searchPanel.add(searchField);
        searchPanel.add(searchBtn);
        searchPanel.add(new JLabel("  过滤:"));
        searchPanel.add(filterCombo);
        panel.add(searchPanel, BorderLayout.NORTH);

        // 表格列: ID, 名称, 版本, 状态, 描述
        String[] cols = {"ID", "名称", "版本", "状态", "描述"};
        tableModel = new DefaultTableModel(cols, 0) {
            // Read-only table: double-clicking a cell starts no editor.
            @Override
            public boolean isCellEditable(int r, int c) { return false; }
            // ID 列返回 Object 类型
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Only the ID column reports Object; the column-level renderer set below is what
                // draws its icon and text.
                if (columnIndex == 0) return Object.class;
                return String.class;
            }
        };
        pluginTable = new JTable(tableModel);
        pluginTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // 行高容纳 60×40 的 logo
        pluginTable.setRowHeight(48);
        pluginTable.getColumnModel().getColumn(0).setPreferredWidth(120); // ID+图标
        pluginTable.getColumnModel().getColumn(1).setPreferredWidth(120); // 名称
        pluginTable.getColumnModel().getColumn(2).setPreferredWidth(70);  // 版本
        pluginTable.getColumnModel().getColumn(3).setPreferredWidth(70);  // 状态
        pluginTable.getColumnModel().getColumn(4).setPreferredWidth(500); // 描述

        // FlatLaf 行高样式
        pluginTable.putClientProperty("FlatLaf.style", "rowHeight:48");

        // 自定义ID列渲染器 - 显示logo图标 + ID文字
        pluginTable.getColumnModel().getColumn(0).setCellRenderer(
            new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {
                    // The default renderer returns itself as a JLabel, one instance reused for
                    // every ID cell, so icon, gap, font and alignment are set on each call.
                    JLabel label = (JLabel) super.getTableCellRendererComponent(
                        table, value, isSelected, hasFocus, row, column);
                    // The cast holds because both row-building loops in refreshTable put the
                    // plugin ID String in column 0.
                    String pluginId = (String) value;
                    if (pluginId != null) {
                        // Gives the cached logo or, the first time an ID is seen, the placeholder
                        // while a loader starts; the loader's later repaint calls this again and
                        // picks up the cached image.
                        label.setIcon(fetchIcon(pluginId));
                        label.setIconTextGap(8);
                    }
                    label.setFont(new Font("SansSerif", Font.BOLD, 12));
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                    return label;
                }
            }
        );

        JScrollPane tableScroll = new JScrollPane(pluginTable);
        // FlatLaf style property gives the table's scroll pane a 1-pixel border.
        tableScroll.putClientProperty("FlatLaf.style", "borderWidth:1");

        // 垂直分割面板（表格+日志）
        logArea = new JTextArea(5, 20);
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.putClientProperty("FlatLaf.style", "borderWidth:1");

        JSplitPane vertSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tableScroll, logScroll);
        // On resize, 65% of the extra height goes to the table and 35% to the log; 380 only sets
        // the first divider position.
        vertSplit.setResizeWeight(0.65);
        vertSplit.setDividerLocation(380);

        panel.add(vertSplit, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createBottomPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.setBorder(new EmptyBorder(6, 12, 8, 12));

        // Initial text; the constructor's refreshTable replaces it with counts straight away.
        statusLabel = new JLabel("就绪 - 数据库: " + db.getDbPath());
        statusLabel.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 11));

        // 左侧放状态
        panel.add(statusLabel, BorderLayout.WEST);
        return panel;
    }

    // ─────────────────────────────────────────────
    //  操作
    // ─────────────────────────────────────────────
    private void syncRepo() {
        // Unlike the other package actions, this one catches failures: the error is logged and the
        // table is left unchanged.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pm.sync(pw);
            pw.flush();
            // The whole captured output is appended to the log in one piece after the manager call
            // returns.
            this.appendLog(sw.toString());
            this.refreshTable();
            statusLabel.setText("仓库同步完成");
        } catch (Exception e) {
            this.appendLog("[error] 同步失败: " + e.getMessage());
        }
    }

    private void search() {
        String keyword = searchField.getText().trim();
        // An empty query restores the table; a non-empty one only logs remote results and leaves
        // rows as they are, though refreshTable applies the same text the next time it runs.
        if (keyword.isEmpty()) {
            this.refreshTable();
            return;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pm.searchRemote(keyword, pw);
        pw.flush();
        this.appendLog(sw.toString());
    }

    private void installSelected() {
        int row = pluginTable.getSelectedRow();
        if (row < 0) {
            this.appendLog("请先选择要安装的插件");
            return;
        }
        // No row sorter is set, so the view row index is also the model row index read here.
        String pluginId = (String) tableModel.getValueAt(row, 0);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pm.install(pluginId, pw);
        pw.flush();
        this.appendLog(sw.toString());
        this.refreshTable();
    }

    /**
     * Needs no selection; output is logged and the table rebuilt so new versions and statuses
     * show.
     */
    private void upgradeAll() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pm.upgrade(null, pw);
        pw.flush();
        this.appendLog(sw.toString());
        this.refreshTable();
    }

    private void removeSelected() {
        int row = pluginTable.getSelectedRow();
        if (row < 0) {
            this.appendLog("请先选择要卸载的插件");
            return;
        }
        String pluginId = (String) tableModel.getValueAt(row, 0);
        int confirm = JOptionPane.showConfirmDialog(this,
            "确定卸载 '" + pluginId + "' ?", "确认卸载", JOptionPane.YES_NO_OPTION);
        // Nothing is removed unless the user picks Yes; closing the dialog counts as No.
        if (confirm != JOptionPane.YES_OPTION) return;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pm.remove(pluginId, false, pw);
        pw.flush();
        this.appendLog(sw.toString());
        this.refreshTable();
    }

    // ─────────────────────────────────────────────
    //  主题切换
    // ─────────────────────────────────────────────
    private void toggleTheme() {
        try {
            // Current theme is detected by the look-and-feel class's simple name, so any look and
            // feel other than FlatDarkLaf switches to dark.
            boolean dark = "FlatDarkLaf".equals(UIManager.getLookAndFeel().getClass().getSimpleName());
            if (dark) {
                FlatLightLaf.setup();
                UIManager.setLookAndFeel(new FlatLightLaf());
            } else {
                FlatDarkLaf.setup();
                UIManager.setLookAndFeel(new FlatDarkLaf());
            }
            // Existing components keep their old UI delegates until this walks the window's
            // component tree and reinstalls them.
            SwingUtilities.updateComponentTreeUI(this);
            // dark is the state before switching, so true logs the light mode.
            appendLog("[theme] 已切换到 " + (dark ? "亮色" : "暗色") + " 模式");
        } catch (Exception e) {
            appendLog("[error] 主题切换失败: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────
    //  刷新表格（带本地状态）
    // ─────────────────────────────────────────────
    private void refreshTable() {
        // 先同步已安装插件状态
        db.syncInstalledPlugins(null);

        // Clearing first means every refresh rebuilds all rows; nothing from the previous view is
        // kept.
        tableModel.setRowCount(0);
        String filter = (String) filterCombo.getSelectedItem();

        // 显示所有本地插件（不只是已安装的）
        List<PmPluginMeta> allPlugins = db.getAllPlugins();

        // Lower-casing both this text and the joined id, name and description makes matching
        // case-insensitive: typing 'SQL' matches an ID 'mysql'.
        String searchText = searchField.getText().trim().toLowerCase();
        for (PmPluginMeta p : allPlugins) {
            if (p == null) continue;
            // 应用过滤条件
            boolean include = true;
            // Each condition can only clear include, so a plugin stays only if it passes the
            // filter and the search text together.
            if ("已安装".equals(filter) && !p.isInstalled()) include = false;
            if ("未安装".equals(filter) && p.isInstalled()) include = false;
            if ("可更新".equals(filter)) {
                PmPluginMeta remote = pm.getRemoteCache().get(p.id);
                // Versions are compared for string equality only: local 1.0 with remote 1.1 is
                // kept, while equal versions or no remote entry are dropped; any difference, even
                // an older remote, counts as updatable.
                if (remote == null || remote.version.equals(p.version)) include = false;
            }
            if (!searchText.isEmpty()) {
                String text = (p.id + " " + p.name + " " + p.description).toLowerCase();
                if (!text.contains(searchText)) include = false;
            }
            if (!include) continue;

            // Name falls back to the ID and version to '-' when null; the status text comes from
            // statusLabel(p).
            tableModel.addRow(new Object[]{
                p.id,
                p.name != null ? p.name : p.id,
                p.version != null ? p.version : "-",
                this.statusLabel(p),
                p.description
            });
        }

        // 显示远程独有的（本地数据库中没有的）
        for (PmPluginMeta p : pm.getRemoteCache().values()) {
            // This second pass adds remote entries with no local record, which cannot be
            // installed, so they are hidden under 已安装 and 可更新 and always labelled 未安装.
            if (p == null) continue;
            // Skipping IDs the database knows keeps a plugin from appearing twice, once from each
            // source.
            if (db.getPlugin(p.id) != null) continue;
            if (!searchText.isEmpty()) {
                String text = (p.id + " " + p.name + " " + p.description).toLowerCase();
                if (!text.contains(searchText)) continue;
            }
            if ("已安装".equals(filter) || "可更新".equals(filter)) continue;
            tableModel.addRow(new Object[]{
                p.id,
                p.name != null ? p.name : p.id,
                p.version != null ? p.version : "-",
                "[未安装]",
                p.description
            });
        }

        // 更新底部状态信息
        int installed = db.getInstalledPlugins().size();
        // Counts ignore the current filter and search: installed comes from the database, and
        // available is the whole remote cache size.
        int remote = pm.getRemoteCache().size();
        statusLabel.setText("本地: " + installed + " 个已安装 | 仓库: " + remote + " 个可用 | 数据库: " + db.getDbPath());
    }

    /**
     * Not-installed plugins are always 未安装; installed ones map status enabled and disabled to
     * their labels, and any other value, including null, to plain 已安装.
     */
    private String statusLabel(PmPluginMeta p) {
        if (!p.isInstalled()) return "[未安装]";
        if ("enabled".equals(p.status)) return "[已启用]";
        if ("disabled".equals(p.status)) return "[已禁用]";
        return "[已安装]";
    }

    // ─────────────────────────────────────────────
    //  图标加载
    // ─────────────────────────────────────────────
    /**
     * 获取插件图标。
     * 优先从已安装 JAR 内部读取（logoUrl 字段指定的路径），
     * 其次从远程仓库 URL 下载，
     * 最后使用占位图标。
     * 未缓存时在后台加载，并先返回占位图标。
     */
    private ImageIcon fetchIcon(String pluginId) {
        // 先检查缓存
        ImageIcon cached = iconCache.get(pluginId);
        // A hit, whether a logo or the cached placeholder, returns at once without starting a
        // thread.
        if (cached != null) return cached;

        // 在后台线程加载（避免阻塞UI）
        new Thread(() -> {
            // Loader order is the logo inside the installed JAR, then the remote cache's URL, then
            // the local record's URL, then the placeholder; the first image that decodes wins.
            try {
                // 1. 优先尝试从本地已安装的 JAR 内部加载 logo
                PmPluginMeta localMeta = db.getPlugin(pluginId);
                if (localMeta != null && localMeta.isInstalled()
                        && localMeta.installedPath != null && localMeta.logoUrl != null
                        && !localMeta.logoUrl.isEmpty()) {
                    try (JarFile jar = new JarFile(localMeta.installedPath)) {
                        // Backslashes become forward slashes because JAR entry names use '/':
                        // 'img\logo.png' looks up 'img/logo.png'.
                        String logoPath = localMeta.logoUrl.replace('\\', '/');
                        JarEntry entry = jar.getJarEntry(logoPath);
                        if (entry != null) {
                            try (InputStream is = jar.getInputStream(entry)) {
                                BufferedImage img =
                                    ImageIO.read(is);
                                // ImageIO.read returns null for data it cannot decode, which falls
                                // through to the URL steps instead of failing.
                                if (img != null) {
                                    // Scaled to 60×40 to match the placeholder and fit the
                                    // 48-pixel rows.
                                    Image scaled = img.getScaledInstance(60, 40, Image.SCALE_SMOOTH);
                                    ImageIcon icon = new ImageIcon(scaled);
                                    iconCache.put(pluginId, icon);
                                    // Repaint is queued on the event thread, where Swing
                                    // components must be touched; it re-runs the renderer, which
                                    // now finds this icon in the cache.
                                    SwingUtilities.invokeLater(() -> pluginTable.repaint());
                                    // Returning here skips the placeholder store and the trailing
                                    // repaint at the end of the loader.
                                    return;
                                }
                            }
                        }
                    }
                }

                // 2. 尝试从远程仓库 URL 下载
                String logoUrl = null;
                // A remote URL takes precedence over the local record's URL when both are set.
                PmPluginMeta remote = pm.getRemoteCache().get(pluginId);
                if (remote != null && remote.logoUrl != null && !remote.logoUrl.isEmpty()) {
                    logoUrl = remote.logoUrl;
                }
                // 其次使用本地记录的 logoUrl
                if (logoUrl == null && localMeta != null && localMeta.logoUrl != null
                        && !localMeta.logoUrl.isEmpty()) {
                    logoUrl = localMeta.logoUrl;
                }
                if (logoUrl != null) {
                    // 如果是相对路径，尝试从各仓库 URL 构建完整 URL
                    String fullUrl = logoUrl;
                    if (!logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
                        List<PmRepository> repos = db.getEnabledRepositories();
                        for (PmRepository repo : repos) {
                            String repoBase = repo.url.endsWith("/") ? repo.url : repo.url + "/";
                            fullUrl = repoBase + logoUrl;
                            // Each repository's failure is swallowed so the next one is tried; if
                            // none yields an image, control reaches the placeholder step.
                            try {
                                BufferedImage img =
                                    ImageIO.read(URI.create(fullUrl).toURL());
                                if (img != null) {
                                    Image scaled = img.getScaledInstance(60, 40, Image.SCALE_SMOOTH);
                                    ImageIcon icon = new ImageIcon(scaled);
                                    iconCache.put(pluginId, icon);
                                    SwingUtilities.invokeLater(() -> pluginTable.repaint());
                                    return;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        // 直接是 http(s):// URL
                        BufferedImage img =
                            ImageIO.read(URI.create(fullUrl).toURL());
                        // An unreachable or undecodable absolute URL throws to the outer catch,
                        // which also stores the placeholder.
                        if (img != null) {
                            Image scaled = img.getScaledInstance(60, 40, Image.SCALE_SMOOTH);
                            ImageIcon icon = new ImageIcon(scaled);
                            iconCache.put(pluginId, icon);
                            SwingUtilities.invokeLater(() -> pluginTable.repaint());
                            return;
                        }
                    }
                }

                // 3. 使用默认占位图标
                iconCache.put(pluginId, defaultIcon);
            } catch (Exception e) {
                // Errors also cache the placeholder, so a failing ID is not retried on later
                // renders.
                iconCache.put(pluginId, defaultIcon);
            }
            // Reached only after the placeholder was stored, to redraw rows that were waiting on
            // this ID.
            SwingUtilities.invokeLater(() -> pluginTable.repaint());
        }, "pm-icon-loader-" + pluginId).start();

        // 立即返回默认图标，避免阻塞表格渲染
        return defaultIcon;
    }

    private void appendLog(String text) {
        logArea.append(text + "\n");
        // Moving the caret to the end of the document makes the scroll pane follow the newest
        // output.
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }
}
