package com.calmetia.host;

import java.awt.Font;
import java.awt.Window;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * FlatLaf 外观管理器
 *
 * <p>为 CalmeTia 应用程序提供统一的 FlatLaf 外观管理。</p>
 *
 * <h3>支持的 FlatLaf 主题:</h3>
 * <ul>
 *   <li>{@link Theme#LIGHT} - FlatLaf 标准浅色模式</li>
 *   <li>{@link Theme#DARK} - FlatLaf 标准暗色模式</li>
 *   <li>{@link Theme#ARC} - Arc Dark (IntelliJ 主题包)</li>
 *   <li>{@link Theme#ONEDARK} - One Dark (IntelliJ 主题包)</li>
 *   <li>{@link Theme#MATERIAL_DESIGN_DARK} - Material Design Dark</li>
 *   <li>{@link Theme#IDEA} - IntelliJ IDEA 浅色</li>
 *   <li>{@link Theme#DRACULA} - Dracula 暗色</li>
 * </ul>
 *
 * <h3>使用示例:</h3>
 * <pre>{@code
 * // 使用当前主题
 * LookAndFeelManager.initialize();
 *
 * // 指定主题
 * LookAndFeelManager.initialize(Theme.ARC);
 *
 * // 运行时切换主题
 * LookAndFeelManager.setTheme(Theme.DRACULA);
 * }</pre>
 */
public class LookAndFeelManager {

    /**
     * FlatLaf 主题枚举
     */
    public enum Theme {
        /** FlatLaf 标准浅色模式 */
        LIGHT("Flat Light", "com.formdev.flatlaf.FlatLightLaf"),
        /** FlatLaf 标准暗色模式 */
        DARK("Flat Dark", "com.formdev.flatlaf.FlatDarkLaf"),
        /** Arc Dark (JetBrains IntelliJ 主题包) */
        ARC("Arc Dark (IntelliJ)", "com.formdev.flatlaf.intellijthemes.FlatArcDarkIJTheme"),
        /** One Dark (JetBrains IntelliJ 主题包) */
        ONEDARK("One Dark (IntelliJ)", "com.formdev.flatlaf.intellijthemes.FlatOneDarkIJTheme"),
        /** Material Design Dark (JetBrains IntelliJ 主题包) */
        MATERIAL_DESIGN_DARK("Material Design Dark (IntelliJ)", "com.formdev.flatlaf.intellijthemes.FlatMaterialDesignDarkIJTheme"),
        /** IntelliJ 浅色 (FlatLaf 内置) */
        IDEA("IntelliJ Light", "com.formdev.flatlaf.FlatIntelliJLaf"),
        /** Dracula 暗色 (JetBrains IntelliJ 主题包) */
        DRACULA("Dracula (IntelliJ)", "com.formdev.flatlaf.intellijthemes.FlatDraculaIJTheme");

        private final String displayName;
        private final String className;

        Theme(String displayName, String className) {
            this.displayName = displayName;
            this.className = className;
        }

        /** 获取主题显示名称 */
        public String getDisplayName() {
            return displayName;
        }

        /** 获取 LookAndFeel 类全限定名 */
        public String getClassName() {
            return className;
        }
    }

    private static Theme currentTheme = Theme.LIGHT;
    private static boolean initialized = false;

    /**
     * 初始化外观管理器 (使用当前主题)
     */
    public static void initialize() {
        initialize(currentTheme);
    }

    /**
     * 使用指定主题初始化外观管理器
     *
     * @param theme 要使用的 FlatLaf 主题，不能为 null
     */
    public static void initialize(Theme theme) {
        // Initialization happens only once, and later calls return here even with a different
        // theme. Use setTheme to change the theme at runtime.
        if (initialized) {
            return;
        }
        // The requested theme is recorded even if loading fails below, so getCurrentTheme may name
        // a theme that is not active after a fallback.
        currentTheme = theme;

        // 设置中文字体，确保中文文本正确显示
        setupChineseFont();

        try {
            Class<?> laf = Class.forName(theme.getClassName());
            // 尝试使用静态 setup() 方法
            try {
                // FlatLaf themes expose a static setup() that installs the look and feel itself;
                // when it succeeds, the constructor path below is skipped.
                laf.getMethod("setup").invoke(null);
                initialized = true;
                return;
            } catch (NoSuchMethodException e) {
                // 回退到传统方式
            }
            // Used only for classes without setup(); needs a public no-arg constructor.
            UIManager.setLookAndFeel((LookAndFeel) laf.getDeclaredConstructor().newInstance());

            // 如果有 UI 已加载，更新组件树
            if (Window.getWindows().length > 0) {
                // Windows created before the switch keep their old UI delegates unless the
                // component tree is refreshed.
                updateAllWindowsUI();
            }
            initialized = true;
        } catch (ClassNotFoundException e) {
            // A missing theme jar lands here, and the system look and feel is used instead.
            System.err.println("[LookAndFeel] 主题类未找到: " + theme.getClassName() + "，请确认 FlatLaf 依赖是否完整");
            fallbackToSystem();
        } catch (Throwable e) {
            System.err.println("[LookAndFeel] FlatLaf 初始化失败: " + e.getMessage()
                + (e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : ""));
            fallbackToSystem();
        }
    }

    /**
     * 为 Swing 组件设置中文字体，避免中文显示为方块
     */
    private static void setupChineseFont() {
        try {
            // 尝试使用系统默认的 SansSerif 字体，它通常对中文有良好支持
            Font font = new Font("SansSerif", Font.PLAIN, 12);
            // 为常用控件设置默认字体
            UIManager.put("OptionPane.messageFont", font);
            UIManager.put("OptionPane.buttonFont", font);
            UIManager.put("Menu.font", font);
            UIManager.put("MenuItem.font", font);
            UIManager.put("Label.font", font);
            UIManager.put("Button.font", font);
            UIManager.put("ComboBox.font", font);
            UIManager.put("List.font", font);
            UIManager.put("Table.font", font);
            UIManager.put("TableHeader.font", font);
            UIManager.put("TextField.font", font);
            UIManager.put("TextArea.font", font);
            UIManager.put("ScrollPane.font", font);
            UIManager.put("Tree.font", font);
            UIManager.put("Panel.font", font);
            UIManager.put("TitledBorder.font", font);            
        } catch (Throwable e) {
            // 静默处理，不影响启动
        }
    }

    /**
     * 更新所有已打开窗口的 UI
     */
    private static void updateAllWindowsUI() {
        for (Window window : Window.getWindows()) {
            if (window != null) {
                SwingUtilities.updateComponentTreeUI(window);
            }
        }
    }

    /**
     * 降级方案：使用系统外观
     */
    private static void fallbackToSystem() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            // Initialization is marked done on both paths, so a failed fallback is never retried.
            initialized = true;
        } catch (Exception e) {
            System.err.println("[LookAndFeel] 系统 LookAndFeel 也无法加载: " + e.getMessage());
            initialized = true; // 标记为已初始化，即使外观未加载也不再重试
        }
    }

    /**
     * 运行时切换主题
     *
     * @param theme 要切换到的主题
     */
    public static void setTheme(Theme theme) {
        // Before initialization, switching a theme is the same as initializing with it.
        if (!initialized) {
            initialize(theme);
            return;
        }
        Theme oldTheme = currentTheme;
        try {
            // The theme is set first and restored in the catch, so a failed switch leaves the
            // previous value.
            currentTheme = theme;
            // Loading the class first makes a missing theme fail before UIManager is touched.
            Class.forName(theme.getClassName());
            UIManager.setLookAndFeel(theme.getClassName());
            updateAllWindowsUI();
        } catch (Exception e) {
            System.err.println("[LookAndFeel] 切换主题失败: " + e.getMessage());
            currentTheme = oldTheme;
        }
    }

    /**
     * 获取当前使用的主题
     */
    public static Theme getCurrentTheme() {
        return currentTheme;
    }

    /**
     * 检查外观管理器是否已初始化
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 列出所有可用的主题
     */
    public static void listAvailableThemes() {
        System.out.println("可用 FlatLaf 主题:");
        for (Theme theme : Theme.values()) {
            String marker = (theme == currentTheme) ? " [当前]" : "";
            System.out.printf("  - %s%s%n", theme.getDisplayName(), marker);
        }
    }

    /**
     * 根据系统属性初始化应用程序的外观
     *
     * <p>读取系统属性 {@code calmetia.laf} 来确定要使用的主题:
     * <ul>
     *   <li>空值或未设置 → DARK</li>
     *   <li>与主题枚举名、显示名称或类全限定名匹配 (忽略大小写) → 对应主题</li>
     *   <li>其他值 → DARK</li>
     * </ul>
     * </p>
     */
    public static void initializeFromProperty() {
        // An empty or unmatched value gives DARK, not the field default LIGHT that initialize()
        // would use.
        String lafName = System.getProperty("calmetia.laf", "").trim();
        // 空值 → 默认暗色模式
        if (lafName.isEmpty()) {
            initialize(Theme.DARK);
            return;
        }

        // Matching goes in enum order and ignores case, so the first theme whose name, display
        // name or class name matches wins.
        for (Theme theme : Theme.values()) {
            if (theme.name().equalsIgnoreCase(lafName)
                    || theme.getDisplayName().equalsIgnoreCase(lafName)
                    || theme.getClassName().equalsIgnoreCase(lafName)) {
                initialize(theme);
                return;
            }
        }

        System.err.println("[LookAndFeel] 未知的主题: " + lafName + "，使用默认主题");
        initialize(Theme.DARK);
    }
}
