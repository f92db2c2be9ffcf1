/*
 * Manages plugin packages on top of PmDatabase. sync pulls each enabled repository's index through
 * PmIndexCache into an in-memory remote cache and writes new or refreshed records to the database.
 * install, upgrade and remove then work from that cache and the database records. The remote cache
 * and its lowercase name index are shared state: they are filled from database records at
 * construction, refilled lazily whenever the cache is found empty, and emptied by clearCache.
 * Installing resolves missing dependencies through PmDependencyResolver first, then downloads each
 * JAR from the first enabled repository that answers, writes it under the plugins directory and
 * marks the record installed. Results are reported as text on the supplied PrintWriter, with
 * boolean returns for most mutating operations.
 */
package com.calmetia.core.pm.core;

import com.calmetia.plugin.api.PluginLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * CalmeTia 插件包管理器 -- 核心调度器
 * 负责插件的安装 / 卸载 / 升级 / 查询的完整编排
 */
public class PmPackageManager {

    private final PmDatabase db;
    private final PmDependencyResolver resolver;
    private final PluginLogger logger;
    private final Path pluginsDir;

    /** 远程仓库索引缓存 (插件id -> 元数据) */
    private Map<String, PmPluginMeta> remoteCache = new LinkedHashMap<>();
    /** 远程插件名称索引 (名称 -> id) -- 支持按 name 查找 */
    private final Map<String, String> remoteNameIndex = new HashMap<>();
    /**
     * Fetches repository index documents for sync; clearCache empties it along with the in-memory
     * maps.
     */
    private PmIndexCache indexCache;

    public PmPackageManager(PmDatabase db, PluginLogger logger) {
        this.db = db;
        this.logger = logger;
        this.resolver = new PmDependencyResolver(db, logger);
        // A relative path, so it resolves against the process working directory.
        this.pluginsDir = Paths.get("plugins");
        // A failure here is swallowed; a missing directory only shows up later, when doInstall's
        // write throws and is reported as a failed install.
        try { Files.createDirectories(pluginsDir); } catch (IOException ignored) {}
        this.indexCache = new PmIndexCache(logger);
        // 从数据库恢复远程插件缓存
        restoreRemoteCacheFromDb();
    }

    /** 确保 remoteCache 已加载 (延迟恢复) */
    private void ensureCache() {
        // Only an empty cache triggers a reload. After clearCache has deleted the uninstalled
        // records, the reload brings back only the records it kept.
        if (remoteCache.isEmpty()) {
            restoreRemoteCacheFromDb();
        }
    }

    /** 从数据库恢复远程缓存 */
    private void restoreRemoteCacheFromDb() {
        List<PmPluginMeta> all = db.getAllPlugins();
        if (all == null || all.isEmpty()) return;
        // Records are keyed by id, so a repeated id overwrites the earlier entry; each record is
        // also added to the name index.
        for (PmPluginMeta m : all) {
            remoteCache.put(m.id, m);
            indexRemotePlugin(m);
        }
        if (!remoteCache.isEmpty()) {
            logger.info("已从数据库恢复 " + remoteCache.size() + " 个远程插件索引");
        }
    }

    /** 索引远程插件 (支持 id 和 name 双重查找) */
    private void indexRemotePlugin(PmPluginMeta meta) {
        // Both keys are lowercased so lookups ignore case. A name equal to another plugin's id or
        // name overwrites that mapping, and the plugin indexed last wins.
        if (meta == null || meta.id == null) return;
        remoteNameIndex.put(meta.id.toLowerCase(), meta.id);
        if (meta.name != null) {
            remoteNameIndex.put(meta.name.toLowerCase(), meta.id);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  -Sy 同步仓库
    // ═══════════════════════════════════════════════════════════

    public boolean sync(PrintWriter out) {
        // Becomes true once any single repository syncs, so the result is false only when every
        // repository failed or none is enabled.
        boolean allOk = false;
        for (PmRepository repo : db.getEnabledRepositories()) {
            out.println(":: 正在同步仓库: " + repo.name);
            out.flush();

            try {
                String indexUrl = repo.getIndexUrl();
                out.print("   正在获取索引 ...");
                out.flush();

                // 通过索引缓存获取仓库索引
                PmRepoIndex index = indexCache.fetch(indexUrl);

                // Null means neither the network nor the cache produced an index; this repository
                // is skipped and the loop moves to the next one.
                if (index == null) {
                    out.println("   错误: 仓库索引拉取失败 (网络/缓存均不可用)");
                    out.flush();
                    continue;
                }

                if (index.plugins == null) {
                    out.println("   错误: 仓库索引格式无效");
                    out.flush();
                    continue;
                }

                // 合并到远程缓存, 已安装插件保留安装状态
                int newCount = 0;
                int updateCount = 0;
                // Every remote entry replaces the cached one, but the database is written in only
                // two cases. An installed local record gets its descriptive fields refreshed while
                // its version, status and paths are kept. An unknown id is stored as a new
                // uninstalled record. A local record that exists but is not installed is left
                // unchanged.
                for (PmPluginMeta meta : index.plugins) {
                    remoteCache.put(meta.id, meta);
                    indexRemotePlugin(meta);

                    // 检查本地安装状态
                    PmPluginMeta local = db.getPlugin(meta.id);
                    if (local != null && local.isInstalled()) {
                        // 检查版本
                        if (!meta.version.equals(local.version)) {
                            updateCount++;
                        }
                        // 合并元数据 (保留安装状态与已安装版本)
                        local.name = meta.name;
                        local.description = meta.description;
                        local.author = meta.author;
                        local.mainClass = meta.mainClass;
                        local.fileName = meta.fileName;
                        local.logoUrl = meta.logoUrl;
                        local.size = meta.size;
                        local.updatedAt = BigNumber.of(System.currentTimeMillis());
                        db.putPlugin(local);
                    } else if (local == null) {
                        meta.status = "uninstalled";
                        meta.installedAt = BigNumber.ZERO;
                        meta.installedPath = null;
                        meta.updatedAt = BigNumber.of(System.currentTimeMillis());
                        db.putPlugin(meta);
                        newCount++;
                    }
                }

                out.println("   已同步 " + index.plugins.size() + " 个插件包"
                        + (newCount > 0 ? " (" + newCount + " 个新增)" : "")
                        + (updateCount > 0 ? " (" + updateCount + " 个可更新)" : ""));
                allOk = true;
            } catch (Exception e) {
                out.println("   错误: " + e.getMessage());
                out.flush();
            }
        }
        return allOk;
    }

    // ═══════════════════════════════════════════════════════════
    //  查询已安装
    // ═══════════════════════════════════════════════════════════

    public void queryInstalled(PrintWriter out) {
        // The database's installed set is refreshed before it is read, so the listing reflects the
        // current state.
        db.syncInstalledPlugins(null);
        List<PmPluginMeta> installed = db.getInstalledPlugins();
        if (installed.isEmpty()) {
            out.println("没有已安装的插件");
            return;
        }
        out.println("已安装的插件 (" + installed.size() + "):");
        for (PmPluginMeta p : installed) {
            String status = statusLabel(p.status);
            out.printf("  %-20s %-12s %s%n", p.id, p.version, status);
        }
    }

    public void searchInstalled(String keyword, PrintWriter out) {
        db.syncInstalledPlugins(null);
        String lower = keyword.toLowerCase();
        int matchCount = 0;
        out.println("已安装插件搜索 '" + keyword + "':");
        for (PmPluginMeta p : db.getInstalledPlugins()) {
            // Matching is a case-insensitive substring test on id, name or description; any one
            // hit includes the plugin.
            if (p.id.toLowerCase().contains(lower) || (p.name != null && p.name.toLowerCase().contains(lower))
                    || (p.description != null && p.description.toLowerCase().contains(lower))) {
                out.printf("  %-20s %-12s %s%n", p.id, p.version, statusLabel(p.status));
                matchCount++;
            }
        }
        out.println(matchCount == 0 ? "  (无匹配结果)" : "共 " + matchCount + " 个匹配");
    }

    /**
     * Maps enabled and disabled to their own labels; any other status, including installed, gets
     * the generic installed label.
     */
    private String statusLabel(String status) {
        if ("enabled".equals(status)) return "[已启用]";
        if ("disabled".equals(status)) return "[已禁用]";
        return "[已安装]";
    }

    // ═══════════════════════════════════════════════════════════
    //  查看插件信息
    // ═══════════════════════════════════════════════════════════

    public void queryInfo(String pluginId, PrintWriter out) {
        // The local record comes from findPlugin. The remote entry is looked up by exact id first,
        // then through the lowercase name index.
        PmPluginMeta local = db.findPlugin(pluginId);
        PmPluginMeta remote = remoteCache.get(pluginId);

        // 如果 ID 找不到, 尝试通过名称查找
        if (remote == null && pluginId != null) {
            String resolvedId = remoteNameIndex.get(pluginId.toLowerCase());
            if (resolvedId != null) remote = remoteCache.get(resolvedId);
        }
        // Remote metadata is preferred for the descriptive fields, so a newer synced version shows
        // even when an older one is installed; the installation state below comes only from the
        // local record.
        PmPluginMeta display = remote != null ? remote : local;

        if (display == null) {
            out.println("错误: 未找到插件 '" + pluginId + "'");
            return;
        }

        out.println("名称       : " + display.name);
        out.println("版本       : " + display.version);
        out.println("描述       : " + display.description);
        if (display.author != null) out.println("作者       : " + display.author);
        // Size is shown in KiB with two decimals, e.g. 3072 bytes prints 3.00 KB; a zero size is
        // omitted.
        if (display.size.longValue() > 0) out.printf("大小       : %.2f KB%n", display.size.longValue() / 1024.0);
        if (display.dependencies != null && !display.dependencies.isEmpty()) {
            out.println("依赖       : " + String.join(", ", display.dependencies));
        }
        if (local != null && local.isInstalled()) {
            out.println("安装状态   : " + local.status);
            // Zero is the constructor default and means no install time was recorded, so the line
            // is skipped.
            if (local.installedAt.longValue() > 0) {
                out.println("安装时间   : " + new Date(local.installedAt.longValue()));
            }
        } else {
            out.println("安装状态   : 未安装");
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  列出远程仓库插件
    // ═══════════════════════════════════════════════════════════

    public void listRemote(PrintWriter out) {
        ensureCache();
        if (remoteCache.isEmpty()) {
            out.println("仓库缓存为空, 请先执行 pm -Sy 同步仓库");
            return;
        }
        out.println("远程仓库插件列表 (" + remoteCache.size() + "):");
        // sort by id for consistent output
        List<PmPluginMeta> sorted = new ArrayList<>(remoteCache.values());
        // The cache iterates in insertion order, so sorting by id while ignoring case keeps the
        // listing stable across syncs.
        sorted.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
        for (PmPluginMeta meta : sorted) {
            PmPluginMeta local = db.getPlugin(meta.id);
            String installed = (local != null && local.isInstalled())
                ? " [已安装: " + local.version + "]" : "";
            // Descriptions are cut to their first 40 characters. The installed suffix shows the
            // local version, which can differ from the remote version in the second column.
            out.printf("  %-24s %-12s %s%s%n",
                meta.id, meta.version,
                meta.description != null ? meta.description.substring(0, Math.min(40, meta.description.length())) : "",
                installed);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  搜索远程仓库
    // ═══════════════════════════════════════════════════════════

    public void searchRemote(String keyword, PrintWriter out) {
        ensureCache();
        if (remoteCache.isEmpty()) {
            out.println("仓库缓存为空, 请先执行 pm -Sy 同步仓库");
            return;
        }
        String lower = keyword.toLowerCase();
        int matchCount = 0;
        out.println("仓库搜索 '" + keyword + "':");
        // Unlike listRemote, matches are printed in cache insertion order without sorting.
        for (PmPluginMeta meta : remoteCache.values()) {
            boolean matches = meta.id.toLowerCase().contains(lower)
                || (meta.name != null && meta.name.toLowerCase().contains(lower))
                || (meta.description != null && meta.description.toLowerCase().contains(lower));
            if (matches) {
                PmPluginMeta local = db.getPlugin(meta.id);
                String installed = (local != null && local.isInstalled())
                    ? " [已安装: " + local.version + "]" : "";
                out.printf("  %-24s %-12s %s%s%n",
                    meta.id, meta.version,
                    meta.description != null ? meta.description.substring(0, Math.min(40, meta.description.length())) : "",
                    installed);
                matchCount++;
            }
        }
        if (matchCount == 0) {
            out.println("  (无匹配结果)");
        } else {
            out.println("共 " + matchCount + " 个匹配");
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  清除缓存
    // ═══════════════════════════════════════════════════════════

    public void clearCache(PrintWriter out) {
        // Clears both in-memory maps and the index cache, then deletes every database record that
        // is not installed. Installed plugins keep their records, and a later ensureCache reloads
        // just those.
        remoteCache.clear();
        remoteNameIndex.clear();
        if (indexCache != null) indexCache.clearAll();
        // 清除数据库中未安装的记录
        List<PmPluginMeta> all = db.getAllPlugins();
        int removed = 0;
        for (PmPluginMeta m : all) {
            if (!m.isInstalled()) {
                db.removePlugin(m.id);
                removed++;
            }
        }
        out.println(":: 已清除远程仓库缓存"
            + (removed > 0 ? " (清理了 " + removed + " 条未安装记录)" : ""));
    }

    // ═══════════════════════════════════════════════════════════
    //  安装插件
    // ═══════════════════════════════════════════════════════════

    public boolean install(String pluginId, PrintWriter out) {
        ensureCache();
        // 首先从仓库缓存获取 (支持 id 或 name)
        PmPluginMeta meta = remoteCache.get(pluginId);
        if (meta == null && pluginId != null) {
            String resolvedId = remoteNameIndex.get(pluginId.toLowerCase());
            if (resolvedId != null) meta = remoteCache.get(resolvedId);
        }
        if (meta == null) {
            out.println("错误: 未在仓库中找到插件 '" + pluginId + "', 请先执行 pm -Sy");
            out.flush();
            return false;
        }

        // 检查是否已安装
        PmPluginMeta local = db.findPlugin(pluginId);
        if (local != null && local.isInstalled()) {
            out.println("警告: '" + pluginId + "' 已安装 (版本 " + local.version + "), 请使用 pm -U 更新");
            out.flush();
            return false;
        }

        // 解析依赖
        List<String> missingDeps = resolver.resolveMissingDeps(meta.id, remoteCache);
        if (!missingDeps.isEmpty()) {
            out.println(":: 需要安装 " + missingDeps.size() + " 个依赖:");
            for (String dep : missingDeps) {
                // A dependency not found by id is tried through the name index; this affects only
                // the version shown in the listing.
                PmPluginMeta depMeta = remoteCache.get(dep);
                if (depMeta == null) {
                    String depResolved = remoteNameIndex.get(dep.toLowerCase());
                    if (depResolved != null) depMeta = remoteCache.get(depResolved);
                }
                out.printf("    %-24s %s%n", dep, depMeta != null ? depMeta.version : "未知版本");
            }
            // 安装依赖 (先装依赖, 再装本体)
            for (String dep : missingDeps) {
                out.println(":: 正在安装依赖: " + dep + "...");
                if (!doInstall(dep, out)) {
                    out.println("错误: 依赖 '" + dep + "' 安装失败, 中止");
                    return false;
                }
            }
        }

        // 下载并安装本体
        return doInstall(meta.id, out);
    }

    /**
     * Installs one plugin by exact id from the remote cache. It checks the target path, downloads
     * the whole file into memory and writes it over any existing file of that name. It then marks
     * the cached metadata object itself as installed and stores it through putPlugin, so the
     * remote cache entry now carries the installed status and path.
     */
    private boolean doInstall(String pluginId, PrintWriter out) {
        PmPluginMeta meta = remoteCache.get(pluginId);
        if (meta == null) {
            out.println("错误: 仓库中没有 '" + pluginId + "' 的元数据");
            out.flush();
            return false;
        }

        try {
            // 下载文件
            out.print(":: 正在下载 " + pluginId + "-" + meta.version + "...");
            out.flush();

            String fileName = meta.getDownloadFileName();
            Path baseDir = pluginsDir.toAbsolutePath().normalize();
            Path targetJar = baseDir.resolve(fileName).normalize();
            // Rejects names whose normalized path leaves the plugins directory or equals it; e.g.
            // '../x.jar' lands outside baseDir, and '.' normalizes to baseDir itself.
            if (!targetJar.startsWith(baseDir) || targetJar.equals(baseDir)) {
                out.println(" 失败");
                out.println("错误: 无效的插件文件名 '" + fileName + "'");
                out.flush();
                return false;
            }

            byte[] data = downloadFile(fileName, out);

            // Nothing has been written yet, so a failed download leaves both the directory and the
            // database unchanged.
            if (data == null) {
                out.println(" 失败");
                out.flush();
                return false;
            }
            // Integer division reports whole KiB, e.g. 1500 bytes prints 1 KB.
            out.println(" " + (data.length / 1024) + " KB");

            // 写入插件目录
            Files.write(targetJar, data);

            // 更新本地数据库
            meta.installedPath = targetJar.toAbsolutePath().toString();
            meta.status = "installed";
            meta.installedAt = BigNumber.of(System.currentTimeMillis());
            meta.updatedAt = BigNumber.of(System.currentTimeMillis());
            db.putPlugin(meta);

            out.println(":: 安装完成: " + pluginId + " " + meta.version);
            return true;
        } catch (Exception e) {
            out.println("错误: 安装失败 - " + e.getMessage());
            out.flush();
            return false;
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  -U 更新插件
    // ═══════════════════════════════════════════════════════════

    public boolean upgrade(String pluginId, PrintWriter out) {
        ensureCache();
        if (remoteCache.isEmpty()) {
            out.println("请先执行 pm -Sy 同步仓库");
            return false;
        }

        // A null id means upgrade every installed plugin whose synced version string differs from
        // the installed one.
        if (pluginId != null) {
            // 更新指定插件
            return upgradeOne(pluginId, out);
        } else {
            // 更新所有可更新插件
            boolean upgraded = false, pending = false;
            // Installed plugins missing from the cache are skipped. pending records whether any
            // candidate existed, so the up-to-date message prints only when none did; the result
            // is true if any single upgrade succeeded.
            for (PmPluginMeta local : db.getInstalledPlugins()) {
                PmPluginMeta remote = remoteCache.get(local.id);
                if (remote != null && !remote.version.equals(local.version)) {
                    pending = true;
                    if (upgradeOne(local.id, out)) upgraded = true;
                }
            }
            if (!pending) out.println("所有插件已是最新");
            return upgraded;
        }
    }

    /**
     * Reinstalls by exact id from the remote cache. With no local record it acts as a plain
     * install and prints an install line instead of an upgrade line.
     */
    private boolean upgradeOne(String pluginId, PrintWriter out) {
        PmPluginMeta old = db.getPlugin(pluginId);
        PmPluginMeta remote = remoteCache.get(pluginId);
        if (remote == null) {
            out.println("错误: 仓库中没有 '" + pluginId + "'");
            return false;
        }

        if (old != null) {
            out.println(":: 升级 " + pluginId + ": " + old.version + " -> " + remote.version);
        } else {
            out.println(":: 安装 " + pluginId + " " + remote.version);
        }

        // 新版本安装成功后再删除旧版本文件 (同名文件已被覆盖)
        String oldPath = old != null ? old.installedPath : null;
        if (!doInstall(pluginId, out)) return false;
        // doInstall stores the new target path in remote.installedPath. The old file is therefore
        // deleted only when its path differs, e.g. when the file name changed between versions,
        // since a same-named file was already overwritten. Deletion errors are ignored.
        if (oldPath != null && !oldPath.equals(remote.installedPath)) {
            try { Files.deleteIfExists(Path.of(oldPath)); } catch (Exception ignored) {}
        }
        return true;
    }

    // ═══════════════════════════════════════════════════════════
    //  卸载插件 (-Rns 级联)
    // ═══════════════════════════════════════════════════════════

    public boolean remove(String pluginId, boolean cascadeDeps, PrintWriter out) {
        PmPluginMeta local = db.getPlugin(pluginId);
        if (local == null || !local.isInstalled()) {
            out.println("错误: '" + pluginId + "' 未安装");
            return false;
        }

        // 检查依赖此插件的包
        List<String> dependents = resolver.getDependents(pluginId);
        // Without cascade, any dependent reported by the resolver blocks the removal and nothing
        // is deleted.
        if (!dependents.isEmpty() && !cascadeDeps) {
            out.println("错误: 以下插件依赖 '" + pluginId + "':");
            for (String dep : dependents) {
                out.println("    " + dep);
            }
            out.println("使用 pm -Rns " + pluginId + " 级联卸载");
            return false;
        }

        // 级联: 卸载完整依赖树中的其他插件
        if (cascadeDeps) {
            // With cascade, every other id the resolver returns for the full tree is removed
            // first, and the requested plugin last. The tree is computed over the currently
            // installed plugins keyed by id, and the results of the individual removals are
            // ignored.
            List<String> fullRemove = new ArrayList<>(resolver.resolveFullDepTree(pluginId, toMap(db.getInstalledPlugins())));
            for (String id : fullRemove) {
                if (!id.equals(pluginId)) doRemove(id, out);
            }
        }

        return doRemove(pluginId, out);
    }

    /**
     * Always returns true. A missing record counts as already removed, and a failed file deletion
     * only prints a warning while the database record is still removed.
     */
    private boolean doRemove(String pluginId, PrintWriter out) {
        PmPluginMeta meta = db.getPlugin(pluginId);
        if (meta == null) return true;

        // 删除插件文件
        if (meta.installedPath != null) {
            try {
                Files.deleteIfExists(Path.of(meta.installedPath));
                out.println(":: 已删除: " + meta.installedPath);
            } catch (Exception e) {
                out.println("警告: 删除文件失败 - " + e.getMessage());
            }
        }

        // 从数据库移除记录
        db.removePlugin(pluginId);
        out.println(":: 已卸载: " + pluginId);
        return true;
    }

    // ═══════════════════════════════════════════════════════════
    //  仓库管理
    // ═══════════════════════════════════════════════════════════

    public void listRepos(PrintWriter out) {
        List<PmRepository> repos = db.getRepositories();
        if (repos.isEmpty()) {
            out.println("没有配置仓库源");
            return;
        }
        for (PmRepository r : repos) {
            // Null entries in the stored repository list are skipped rather than printed.
            if (r == null) continue;
            out.printf("  %-20s [%s]%n", r.id, r.enabled ? "启用" : "禁用");
        }
    }

    public void addRepo(String name, String url, PrintWriter out) {
        // The id is the name lowercased, with every character outside a-z and 0-9 replaced by a
        // hyphen, e.g. 'My Repo!' becomes 'my-repo-'. A new repository starts enabled.
        String id = name.toLowerCase().replaceAll("[^a-z0-9]", "-");
        PmRepository repo = new PmRepository(id, name, url, true);
        db.addRepository(repo);
        out.println(":: 已添加仓库: " + name);
    }

    public void removeRepo(String repoId, PrintWriter out) {
        // The confirmation prints whether or not a repository with that id existed.
        db.removeRepository(repoId);
        out.println(":: 已移除仓库: " + repoId);
    }

    // ═══════════════════════════════════════════════════════════
    //  内部: HTTP 下载
    // ═══════════════════════════════════════════════════════════

    private byte[] downloadFile(String fileName, PrintWriter out) throws Exception {
        // Tries enabled repositories in order and returns the whole body from the first that
        // answers HTTP 200. A non-200 status or any exception moves on to the next repository, and
        // null means every attempt failed or no repository is enabled.
        for (PmRepository repo : db.getEnabledRepositories()) {
            String url = repo.getDownloadUrl(fileName);
            try {
                URI uri = URI.create(url);
                HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
                conn.setRequestMethod("GET");
                // Ten seconds to connect and sixty seconds between reads, both given in
                // milliseconds.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("User-Agent", "CalmeTia-PM/1.0");

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Is -1 when the server sends no length, which selects the progress line that
                    // shows KB only.
                    long total = conn.getContentLengthLong();
                    long downloaded = 0;
                    try (InputStream in = conn.getInputStream();
                         ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                        byte[] buf = new byte[65536];
                        int n;
                        long lastReport = 0;
                        while ((n = in.read(buf)) != -1) {
                            bos.write(buf, 0, n);
                            downloaded += n;
                            // Progress is redrawn in place with a carriage return after each 128
                            // KiB of growth and again when the count reaches the advertised total;
                            // e.g. 262144 of 1048576 bytes prints 25%, computed in long arithmetic
                            // before the int cast.
                            if (downloaded - lastReport >= 128 * 1024 || downloaded == total) {
                                if (total > 0) {
                                    int pct = (int) (downloaded * 100 / total);
                                    out.print("\r:: 正在下载 " + fileName + " ... " + pct + "% (" + (downloaded/1024) + " KB / " + (total/1024) + " KB)");
                                } else {
                                    out.print("\r:: 正在下载 " + fileName + " ... " + (downloaded/1024) + " KB");
                                }
                                out.flush();
                                lastReport = downloaded;
                            }
                        }
                        out.println();
                        out.flush();
                        return bos.toByteArray();
                    }
                }
            } catch (Exception e) {
                // 尝试下一个仓库
            }
        }
        return null;
    }

    /**
     * Keys the entries by id in list order; a repeated id keeps its first position but holds the
     * later entry.
     */
    private Map<String, PmPluginMeta> toMap(List<PmPluginMeta> list) {
        Map<String, PmPluginMeta> map = new LinkedHashMap<>();
        for (PmPluginMeta m : list) map.put(m.id, m);
        return map;
    }

    // ═══════════════════════════════════════════════════════════
    //  访问器
    // ═══════════════════════════════════════════════════════════

    public Map<String, PmPluginMeta> getRemoteCache() { return remoteCache; }
    public PmDatabase getDb() { return db; }
    public PmDependencyResolver getResolver() { return resolver; }
}
