/*
 * Checks four fixed directories under a root directory. For each one it checks that the path
 * exists, that it is a directory, that it is writable, and that its POSIX bits are exactly
 * rwxr-xr-x. It repairs what it can and records one Entry per directory in a Report keyed by
 * directory name. checkAndFixAll picks the root and passes each name to checkAndFixOne, which
 * creates the directory, chmods it through the POSIX attribute view, or records FAILED with a sudo
 * command. The POSIX helpers do nothing when the default file system has no posix view.
 * printIfNeeded prints the report only when something failed.
 */
package com.calmetia.core.util;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * 严厉的目录读写权限自检工具。
 *
 * <p>在 CalmeTia 启动早期对 {@code run}、{@code plugin-data}、{@code core}、{@code plugins}
 * 四个关键目录进行存在性 + 可写性 + POSIX 权限位的检查，并对"明确可修复"的情形进行自动
 * 修复（创建缺失目录、chmod 为 rwxr-xr-x），存在归属（owner/group）问题需要 root 介入
 * 的情形则输出可直接复制执行的 {@code chown/chmod} 命令，让用户无需猜测即可一键修复。</p>
 *
 * <p>使用方式：</p>
 * <pre>{@code
 *   DirectoryPermission.Report r = DirectoryPermission.checkAndFixAll(workDir);
 *   if (r.hasFailure()) { ... 可以选择直接 exit(1) }
 * }</pre>
 *
 * <p>本类**只负责输出提示和自动修复**，不负责中断启动。</p>
 */
public final class DirectoryPermission {

    /** 检查的关键目录名称（相对于 workDir 或默认的 ./） */
    public static final String[] CRITICAL_DIRS = {
        "run",
        "plugin-data",
        "core",
        "plugins"
    };

    /** POSIX 期望权限位（rwxr-xr-x） */
    private static final String DIR_PERMS = "rwxr-xr-x";

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private DirectoryPermission() {}

    /**
     * 检查结果状态。
     */
    public enum Status { OK, CREATED, FIXED, FAILED }

    /** 单个目录的检查记录 */
    public static final class Entry {
        /**
         * Both fields are set once at construction and read directly by printIfNeeded and by
         * callers of entries().
         */
        public final Status status;
        public final String message;
        Entry(Status status, String message) {
            this.status  = status;
            this.message = message;
        }
    }

    /** 全局检查结果 */
    public static final class Report {
        /**
         * LinkedHashMap keeps entries in CRITICAL_DIRS order for printing; adding the same tag
         * again replaces the earlier entry but keeps its original position.
         */
        private final Map<String, Entry> entries = new LinkedHashMap<>();
        void add(String name, Status s, String msg) { entries.put(name, new Entry(s, msg)); }

        /**
         * True as soon as one entry is FAILED; an empty report gives false.
         */
        public boolean hasFailure() {
            return entries.values().stream().anyMatch(e -> e.status == Status.FAILED);
        }

        /**
         * Hands out the live map itself, so changes made through it alter this report.
         */
        public Map<String, Entry> entries() { return entries; }
    }

    // ────────────────── 公共入口 ──────────────────

    /**
     * 对 {@link #CRITICAL_DIRS} 全部执行"存在性 + 可写性"自检与自动修复。
     *
     * @param workDir  相对路径目录的根目录（一般是 {@code AppConfig.getWorkDir()}；
     *                 传 {@code null} 时使用 {@code user.dir}）
     * @return 结构化检查结果，供调用方根据 {@link Report#hasFailure()} 决定是否终止启动
     */
    public static Report checkAndFixAll(Path workDir) {
        Report report = new Report();
        // A null workDir falls back to the user.dir system property, and to "." if that property
        // is unset.
        Path root = workDir != null ? workDir : Paths.get(System.getProperty("user.dir", "."));

        // Directories are checked one after another and independently; checkAndFixOne records
        // failures instead of throwing, so one bad directory does not stop the rest.
        for (String name : CRITICAL_DIRS) {
            Path dir = root.resolve(name);
            checkAndFixOne(dir, name, report);
        }
        return report;
    }

    /**
     * 检查并尝试自动修复单个目录。
     *
     * <ul>
     *   <li>存在且可写 → 检查 POSIX 权限位，若偏离 rwxr-xr-x 则自动 chmod</li>
     *   <li>不存在 → 尝试创建（含子目录），并刷权限位</li>
     *   <li>存在但不可写 → 先尝试 chmod，仍不可写则输出明确的 chown/chmod sudo 修复命令</li>
     *   <li>非目录或检查中出现异常 → 记 FAILED，给出诊断</li>
     * </ul>
     */
    public static void checkAndFixOne(Path dir, String tag, Report report) {
        try {
            // The order of checks matters: existence, then directory type, then writability, and
            // only writable directories get the permission-bit comparison. Every branch records
            // exactly one entry for the tag.
            if (!Files.exists(dir)) {
                // 不存在 → 尝试创建
                try {
                    // createDirectories also creates missing parents, for example the root itself.
                    // Only the leaf directory and anything below it get rwxr-xr-x; created parents
                    // keep their default mode.
                    Files.createDirectories(dir);
                    // 创建后补一次权限位
                    applyPosixPerms(dir, true);
                    report.add(tag, Status.CREATED, "目录不存在, 已自动创建");
                } catch (IOException e) {
                    // Only an IOException from creation counts as a failure here; applyPosixPerms
                    // swallows its own errors, so a failed chmod after creation is still reported
                    // as CREATED.
                    report.add(tag, Status.FAILED,
                               "创建失败: " + e.getMessage());
                }
                return;
            }

            // Files.exists and Files.isDirectory follow symbolic links, so a link pointing at a
            // directory passes this check.
            if (!Files.isDirectory(dir)) {
                report.add(tag, Status.FAILED,
                           "路径存在但不是目录: " + dir);
                return;
            }

            // 目录存在 →  只有可写性与权限位两项都正常才算 OK
            if (!Files.isWritable(dir)) {
                // 尝试修正权限位（非 owner 时 chmod 会失败）
                if (tryRelaxPerms(dir) && Files.isWritable(dir)) {
                    // Writability is checked again after chmod because rwxr-xr-x grants write only
                    // to the owner; a process that is not the owner stays unable to write and
                    // falls through to the suggestion below.
                    report.add(tag, Status.FIXED,
                               "权限不足, 已自动 chmod 修复");
                    return;
                }
                // 明确无权：输出 sudo 修复命令
                String fixCmd = buildSuggestion(dir, tag);
                // The message carries a ready-to-run command built from user.name and the path as
                // resolved from the root.
                report.add(tag, Status.FAILED,
                           "无法写入目录, " + fixCmd);
                return;
            }

            // 可写 → 再检查 POSIX 权限位是否偏离期望
            if (needsPermFix(dir)) {
                // needsPermFix compares the whole permission set for equality, so both extra bits
                // (rwxrwxrwx) and missing bits (rwx------) lead here.
                if (tryRelaxPerms(dir)) {
                    report.add(tag, Status.FIXED,
                               "权限位已修正为 " + DIR_PERMS);
                } else {
                    // 可写却无法 chmod —— 不算失败
                    report.add(tag, Status.OK,
                               "可写但权限位偏离 " + DIR_PERMS + " (跳过 chmod)");
                }
            } else {
                report.add(tag, Status.OK, "属主匹配且可写");
            }
        } catch (Exception e) {
            // Any other exception from the checks above, for example a SecurityException, becomes
            // a FAILED entry that shows its simple class name.
            report.add(tag, Status.FAILED,
                       "自检异常: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    // ────────────────── POSIX 权限处理 ──────────────────

    /** 判断目录当前权限是否需要修复（相对于 rwxr-xr-x） */
    private static boolean needsPermFix(Path dir) {
        // Returning false on non-POSIX systems or when attributes cannot be read means such
        // directories are reported OK and are never chmod-ed.
        if (!isPosix()) return false;   // 非 POSIX 文件系统不处理
        try {
            PosixFileAttributeView v =
                Files.getFileAttributeView(dir, PosixFileAttributeView.class);
            if (v == null) return false;
            PosixFileAttributes a = v.readAttributes();
            // fromString turns the nine-character form into a set: rwxr-xr-x gives owner
            // read/write/execute plus read/execute for group and others.
            Set<PosixFilePermission> expected = PosixFilePermissions.fromString(DIR_PERMS);
            return !a.permissions().equals(expected);
        } catch (Exception e) {
            return false;   // 读不到 → 不强制 chmod（避免假阳性）
        }
    }

    /** 尝试将目录权限位 chmod 到 rwxr-xr-x；失败不抛异常只返回 false（调用方决定后续） */
    private static boolean tryRelaxPerms(Path dir) {
        try {
            // Every failure maps to false. This includes a missing view, an unsupported operation,
            // and an IOException or SecurityException from setPermissions, for example when the
            // process does not own the directory.
            if (!isPosix()) return false;
            try {
                PosixFileAttributeView v =
                    Files.getFileAttributeView(dir, PosixFileAttributeView.class);
                if (v == null) return false;
                v.setPermissions(PosixFilePermissions.fromString(DIR_PERMS));
                return true;
            } catch (UnsupportedOperationException ignored) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 对新创建的目录设置权限位，mkdirsMode 为 true 时递归处理其下的子目录 */
    private static void applyPosixPerms(Path dir, boolean mkdirsMode) {
        // Sets rwxr-xr-x on dir and then walks down through its subdirectories. Errors at any
        // level are swallowed, so the caller always goes on to record CREATED.
        if (!isPosix()) return;
        try {
            PosixFileAttributeView v =
                Files.getFileAttributeView(dir, PosixFileAttributeView.class);
            if (v != null) {
                v.setPermissions(PosixFilePermissions.fromString(DIR_PERMS));
            }
            // 逐层下钻，对子目录做同样处理
            if (mkdirsMode && Files.isDirectory(dir)) {
                // try-with-resources closes the directory stream that each level opens.
                try (Stream<Path> ss = Files.list(dir)) {
                    ss.forEach(p -> {
                        if (Files.isDirectory(p)) {
                            applyPosixPerms(p, true);
                        }
                    });
                } catch (IOException ignored) {}
            }
        } catch (Exception ignored) {}
    }

    /**
     * Evaluated on every call rather than cached; any error while querying the default file system
     * is treated as "not POSIX".
     */
    private static boolean isPosix() {
        try {
            return FileSystems.getDefault()
                .supportedFileAttributeViews().contains("posix");
        } catch (Exception e) { return false; }
    }

    // ────────────────── 输出 ──────────────────

    /** 构建友好的 sudo 修复命令字符串（用户可直接复制执行） */
    private static String buildSuggestion(Path dir, String tag) {
        // Falls back to "?" when user.name is unset. The same name is used for owner and group, so
        // user.name=app gives "sudo chown -R app:app <dir>".
        String user = System.getProperty("user.name", "?");
        return "请手动执行: sudo chown -R " + user + ":" + user + " " + dir
             + " && sudo chmod -R u+rwX " + dir
             + "  (或删除 " + tag + "/ 后重启 CalmeTia 让其自动重建)";
    }

    /**
     * 仅当存在 FAILED 时，把全部条目以彩色输出到 stderr。
     */
    public static void printIfNeeded(Report report) {
        // Prints nothing for a null or empty report, nor when no entry FAILED. When it does print,
        // OK, CREATED and FIXED entries are listed alongside the failures.
        if (report == null || report.entries().isEmpty()) return;
        boolean anyFail = report.entries().values().stream()
            .anyMatch(e -> e.status == Status.FAILED);
        if (!anyFail) return;

        System.err.println();
        System.err.println("\033[1;33m[权限检查]\033[0m 检测到目录权限问题:");
        for (Map.Entry<String, Entry> en : report.entries().entrySet()) {
            Entry e = en.getValue();
            String color;
            // OK is green, CREATED and FIXED are cyan, FAILED is red; only the bracketed status is
            // coloured, and the reset code comes before the tag and message.
            switch (e.status) {
                case OK:               color = "\033[32m"; break;
                case CREATED: case FIXED: color = "\033[36m"; break;
                case FAILED:           color = "\033[31m"; break;
                default:               color = "\033[0m";
            }
            System.err.println("  " + color + "[" + e.status + "]\033[0m "
                               + en.getKey() + ": " + e.message);
        }
        System.err.println();
    }
}
