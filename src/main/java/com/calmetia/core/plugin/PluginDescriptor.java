/*
 * Holds the immutable metadata of one plugin. fromJar builds it from the main attributes of a JAR
 * manifest, and createBuiltin builds it from values supplied in code. Both factories check the id
 * with validatePluginId before calling the private constructor, which is the single place that
 * turns missing website, lists, icon and exec into defaults. fromJar also defaults version and
 * author and sanitizes the logo path through normalizeLogoPath. compareVersion gives a numeric,
 * part-by-part ordering of version strings.
 */
package com.calmetia.core.plugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

public class PluginDescriptor {
    /**
     * Ids must start with an ASCII letter followed only by letters, digits or underscores, so
     * "my_plugin2" passes while "my-plugin" and "_x" fail.
     */
    private static final Pattern PLUGIN_ID_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
    
    /**
     * Fallback icon used when no icon is given or when a manifest logo path is rejected.
     */
    private static final String DEFAULT_LOGO_PATH = "images/plugin_default.jpg";
    
    /**
     * Checked against the lower-cased extension, so "LOGO.PNG" is accepted.
     */
    private static final Set<String> SUPPORTED_LOGO_EXTS = Set.of("png", "jpg", "jpeg");

    private final String pluginId;

    private final String name;

    private final String version;

    private final String author;

    private final String mainClass;

    private final String description;

    private final String website;

    private final List<String> dependencies;

    private final List<String> aliases;

    private final String icon;

    private final String minJavaVersion;

    private final String maxJavaVersion;

    private final List<String> coreDependencies;

    /**
     * Trimmed command text, or null when none was given or it was only whitespace.
     */
    private final String exec;

    private final Path jarPath;

    /**
     * Parent directory of jarPath, computed once in the constructor.
     */
    private final Path jarDir;

    /**
     * File size read when the descriptor is made from a JAR; builtin descriptors always carry 0.
     */
    private final long jarSize;

    /**
     * Requires a non-null jarPath, since its parent is always taken. Description, version and Java
     * bounds are kept as passed and may be null, while a null website becomes an empty string and
     * null lists become empty ones.
     */
    private PluginDescriptor(
            String pluginId,
            String name,
            String version,
            String author,
            String mainClass,
            String description,
            String website,
            List<String> dependencies,
            List<String> aliases,
            String icon,
            String minJavaVersion,
            String maxJavaVersion,
            List<String> coreDependencies,
            String exec,
            Path jarPath,
            long jarSize) {
        this.pluginId = pluginId;
        this.name = name;
        this.version = version;
        this.author = author;
        this.mainClass = mainClass;
        this.description = description;
        this.website = website != null ? website : "";
        this.dependencies = dependencies != null ? dependencies : List.of();
        this.aliases = aliases != null ? aliases : List.of();
        this.icon = icon != null ? icon : DEFAULT_LOGO_PATH;
        this.minJavaVersion = minJavaVersion;
        this.maxJavaVersion = maxJavaVersion;
        this.coreDependencies = coreDependencies != null ? coreDependencies : List.of();
        this.exec = (exec != null && !exec.isBlank()) ? exec.trim() : null;
        this.jarPath = jarPath;
        this.jarDir = jarPath.getParent();
        this.jarSize = jarSize;
    }

    /**
     * The id is validated first, so an invalid id throws IllegalArgumentException before anything
     * is built. The icon is used as given, without normalizeLogoPath, and builtins get no Java
     * version bounds, no core dependencies, no exec and a size of 0.
     */
    public static PluginDescriptor createBuiltin(
            String pluginId,
            String name,
            String version,
            String author,
            String mainClass,
            String description,
            String website,
            String icon,
            List<String> dependencies,
            List<String> aliases,
            Path jarPath) {
        // 校验 pluginId
        validatePluginId(pluginId);
        return new PluginDescriptor(
            pluginId,
            name,
            version,
            author,
            mainClass,
            description,
            website,
            dependencies != null ? dependencies : List.of(),
            aliases != null ? aliases : List.of(),
            icon != null ? icon : DEFAULT_LOGO_PATH,
            null,
            null,
            List.of(),
            null,
            jarPath,
            0
        );
    }

    public static PluginDescriptor fromJar(Path jarPath) throws IOException {
        // The size is read before the JAR is opened, so a missing file fails here with an
        // IOException. A missing manifest, name or main class then also raises IOException.
        long jarSize = Files.size(jarPath);
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Manifest manifest = jar.getManifest();
            if (manifest == null) {
                throw new IOException("JAR文件缺少MANIFEST.MF: " + jarPath);
            }

            Attributes attrs = manifest.getMainAttributes();
            
            String pluginId = attrs.getValue("Plugin-Id");
            String name = attrs.getValue("Plugin-Name");
            String version = attrs.getValue("Plugin-Version");
            String author = attrs.getValue("Plugin-Author");
            String mainClass = attrs.getValue("Plugin-Main-Class");
            String description = attrs.getValue("Plugin-Description");
            String website = attrs.getValue("Plugin-Website");
            String minJavaVersion = attrs.getValue("Plugin-Min-Java-Version");
            String maxJavaVersion = attrs.getValue("Plugin-Max-Java-Version");

            if (name == null || name.isEmpty()) {
                throw new IOException("MANIFEST.MF缺少Plugin-Name属性");
            }
            if (mainClass == null || mainClass.isEmpty()) {
                throw new IOException("MANIFEST.MF缺少Plugin-Main-Class属性");
            }
            
            // Without Plugin-Id the id is derived from the name: "My Tool" becomes "my_tool",
            // because each character outside ASCII letters, digits and underscore becomes one
            // underscore. A name starting with a digit or a non-ASCII character therefore yields
            // an id that the next check rejects with IllegalArgumentException rather than
            // IOException.
            if (pluginId == null || pluginId.isEmpty()) {
                pluginId = name.toLowerCase().replaceAll("[^a-zA-Z0-9_]", "_");
            }
            // 校验 pluginId 合法性
            validatePluginId(pluginId);
            
            // Only absent attributes get defaults; an empty Plugin-Version or Plugin-Author value
            // is kept as an empty string.
            if (version == null) {
                version = "0.0.0";
            }
            if (author == null) {
                author = "Unknown";
            }

            List<String> dependencies = parseList(attrs.getValue("Plugin-Dependencies"));
            List<String> aliases = parseList(attrs.getValue("Plugin-Aliases"));
            List<String> coreDependencies = parseList(attrs.getValue("Plugin-Core-Dependencies"));
            String exec = attrs.getValue("Plugin-Exec");

            // 图标：优先 Plugin-Logo，其次 Plugin-Icon
            String iconPath = attrs.getValue("Plugin-Logo");
            // A blank Plugin-Logo counts as absent, so Plugin-Icon is tried next. Whatever
            // results, including null, is then sanitized, and rejected or missing paths become the
            // default logo.
            if (iconPath == null || iconPath.isBlank()) {
                iconPath = attrs.getValue("Plugin-Icon");
            }
            iconPath = normalizeLogoPath(iconPath, jarPath.getFileName().toString());

            return new PluginDescriptor(
                pluginId,
                name,
                version,
                author,
                mainClass,
                description,
                website,
                dependencies,
                aliases,
                iconPath,
                minJavaVersion,
                maxJavaVersion,
                coreDependencies,
                exec,
                jarPath,
                jarSize
            );
        }
    }

    public String getMinJavaVersion() {
        return minJavaVersion;
    }
    
    public String getMaxJavaVersion() {
        return maxJavaVersion;
    }
    
    public List<String> getCoreDependencies() {
        return coreDependencies;
    }

    /**
     * Public so other callers can apply the same rule; a null or empty id gets a different message
     * from a malformed one, but both throw IllegalArgumentException.
     */
    public static void validatePluginId(String pluginId) {
        if (pluginId == null || pluginId.isEmpty()) {
            throw new IllegalArgumentException("插件ID不能为空");
        }
        if (!PLUGIN_ID_PATTERN.matcher(pluginId).matches()) {
            throw new IllegalArgumentException(
                "插件ID格式无效: '" + pluginId + "'，" +
                "只能包含英文字母、下划线和阿拉伯数字，且必须以英文字母开头"
            );
        }
    }

    private static List<String> parseList(String value) {
        // Splits on commas, trims each part and drops empty ones, so "core, net,,ui " gives [core,
        // net, ui]; null or empty input gives an empty list.
        if (value == null || value.isEmpty()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        String[] parts = value.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }

    /**
     * Returns the default for any path starting with a slash or backslash, any drive path such as
     * "C:\img.png", and any path containing "..", which also covers a name like "a..png". Other
     * paths have backslashes turned into slashes, runs of slashes collapsed and trailing slashes
     * dropped before the extension check. For example, "img\logo.PNG" becomes "img/logo.PNG",
     * while "icons/logo.gif" falls back to the default.
     */
    public static String normalizeLogoPath(String logoPath, String pluginFileName) {
        if (logoPath == null) {
            return DEFAULT_LOGO_PATH;
        }
        
        String normalized = logoPath.trim();
        if (normalized.isEmpty()) {
            return DEFAULT_LOGO_PATH;
        }
        
        if (normalized.startsWith("/") || normalized.startsWith("\\")) {
            return DEFAULT_LOGO_PATH;
        }
        if (normalized.matches("^[A-Za-z]:[\\\\/].*")) {
            return DEFAULT_LOGO_PATH;
        }
        if (normalized.contains("..")) {
            return DEFAULT_LOGO_PATH;
        }
        
        normalized = normalized.replace('\\', '/');
        
        normalized = normalized.replaceAll("/+", "/");
        
        // Leading slashes were already rejected, so this loop only strips trailing ones, turning
        // "a.png/" into "a.png".
        while (normalized.endsWith("/") && normalized.length() > 1) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        
        if (!hasSupportedLogoExtension(normalized)) {
            return DEFAULT_LOGO_PATH;
        }
        
        return normalized;
    }

    public static boolean hasSupportedLogoExtension(String path) {
        if (path == null) {
            return false;
        }
        // Takes the text after the last dot anywhere in the path, so "logo." and "logo" fail, and
        // "dir.v2/logo" yields "v2/logo", which also fails.
        int lastDot = path.lastIndexOf('.');
        if (lastDot < 0 || lastDot == path.length() - 1) {
            return false;
        }
        String ext = path.substring(lastDot + 1).toLowerCase();
        return SUPPORTED_LOGO_EXTS.contains(ext);
    }

    public static String getDefaultLogoPath() {
        return DEFAULT_LOGO_PATH;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAuthor() {
        return author;
    }

    public String getMainClass() {
        return mainClass;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Path getJarPath() {
        return jarPath;
    }

    public Path getJarDir() {
        return jarDir;
    }

    public long getJarSize() {
        return jarSize;
    }

    public String getIcon() {
        return icon;
    }

    public String getExec() {
        return exec;
    }

    /**
     * Compares this descriptor's version with another; descriptors from a JAR never have a null
     * version because of the "0.0.0" default.
     */
    public int compareVersion(String otherVersion) {
        return compareVersion(this.version, otherVersion);
    }

    /**
     * Splits on dots and hyphens, treats missing trailing parts as 0 and compares part by part.
     * For example, "1.2" equals "1.2.0", "1.10" ranks above "1.9", and "1.0-rc2" ranks above
     * "1.0". A null version ranks below any non-null one.
     */
    public static int compareVersion(String version1, String version2) {
        if (version1 == null && version2 == null) {
            return 0;
        }
        if (version1 == null) {
            return -1;
        }
        if (version2 == null) {
            return 1;
        }

        String[] parts1 = version1.split("[.\\-]");
        String[] parts2 = version2.split("[.\\-]");

        int maxLen = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < maxLen; i++) {
            int v1 = i < parts1.length ? parsePart(parts1[i]) : 0;
            int v2 = i < parts2.length ? parsePart(parts2[i]) : 0;

            if (v1 != v2) {
                return Integer.compare(v1, v2);
            }
        }
        return 0;
    }

    /**
     * Keeps only the digits of a part, so "rc2" counts as 2. "beta", which has no digits, and a
     * number too large for int both count as 0, which makes "1.0-beta" compare equal to "1.0".
     */
    private static int parsePart(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
