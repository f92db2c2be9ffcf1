/*
 * Keeps the package manager's plugin records, their dependency lists and the repository list in an
 * SQLite file, guarded by an HMAC-SHA256 signature stored in a separate file. load() checks the
 * signature, deletes both files when it does not match, creates the schema and the default
 * repository, re-signs the file and fills the in-memory caches. Reads are answered only from
 * pluginCache, nameIndex and repoCache. Each write method, unless it returns early on null input,
 * opens a fresh connection, changes the rows and then calls afterWrite, which re-signs the file
 * and rebuilds all three caches from the database. syncInstalledPlugins reconciles the records
 * with the jars found in the plugins directory.
 */
package com.calmetia.core.pm.core;

import com.calmetia.core.util.DirectoryPermission;
import com.calmetia.plugin.api.PluginLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PmDatabase {
    public static final String DB_FILE = "core/pm.db";
    private static final String SIG_FILE = "core/pm.db.sig";

    /**
     * Key for the HMAC over the database file; a stored signature matches only if it was made with
     * the same key bytes, so changing this value makes every existing database fail verification
     * and get rebuilt on the next load.
     */
    private static final byte[] HMAC_KEY = "PLACEHOLDER_HMAC_KEY"
            .getBytes(StandardCharsets.UTF_8);

    private final Path dbPath;
    private final Path sigPath;
    private final PluginLogger logger;

    /**
     * Plugins keyed by id, kept in the order their rows were read; refreshCache rebuilds it
     * wholesale.
     */
    private final Map<String, PmPluginMeta> pluginCache = new LinkedHashMap<>();
    /**
     * Maps the lowercased name and the lowercased id of each plugin to its id, for the
     * case-insensitive lookup in findPlugin; when two plugins share a lowercased key, the one
     * stored last wins.
     */
    private final Map<String, String> nameIndex = new HashMap<>();
    /**
     * Repositories in the order the last SELECT returned them.
     */
    private final List<PmRepository> repoCache = new ArrayList<>();

    public PmDatabase(PluginLogger logger) {
        this.logger = logger;
        // Both paths are resolved against the JVM working directory, so the database location
        // depends on the directory the process was started from.
        this.dbPath = Paths.get(System.getProperty("user.dir")).resolve(DB_FILE);
        this.sigPath = Paths.get(System.getProperty("user.dir")).resolve(SIG_FILE);
        // The permission check on the working directory runs before load() touches any file.
        ensureCoreDir();
        load();
    }

    public PmDatabase(PluginLogger logger, Path dbPath, Path sigPath) {
        this.logger = logger;
        this.dbPath = dbPath;
        this.sigPath = sigPath;
        // A failure to create the parent directory is ignored here, and load() tries again.
        try { Files.createDirectories(dbPath.getParent()); } catch (Exception ignored) {}
        load();
    }

    private void ensureCoreDir() {
        Path coreDir = Paths.get(System.getProperty("user.dir"));
        DirectoryPermission.printIfNeeded(DirectoryPermission.checkAndFixAll(coreDir));
    }

    /**
     * Opens a new connection on every call, which callers close with try-with-resources; any
     * failure, including a missing SQLite driver, is rethrown unchecked and lands in the caller's
     * catch block, which logs it.
     */
    private Connection connect() {
        try {
            Class.forName("org.sqlite.JDBC");
            return DriverManager.getConnection("jdbc:sqlite:" + dbPath.toAbsolutePath());
        } catch (Exception e) {
            throw new RuntimeException("无法连接数据库: " + e.getMessage(), e);
        }
    }

    // ============ HMAC 完整性 ============

    private byte[] computeHmac() {
        try {
            // A missing database gives an empty array, the same result a hashing failure gives, so
            // verifyIntegrity compares against empty bytes in both cases.
            if (!Files.exists(dbPath)) return new byte[0];
            byte[] data = Files.readAllBytes(dbPath);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HMAC_KEY, "HmacSHA256"));
            // The whole file is read into memory and hashed in one pass, so the signature covers
            // the database file's bytes as they are on disk at that moment.
            return mac.doFinal(data);
        } catch (Exception e) {
            logger.error("[pm] HMAC 计算失败: " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * A missing signature file counts as valid only while the database is missing too (the first
     * run); a deleted sig file beside a database, or any read error, counts as tampering.
     */
    private boolean verifyIntegrity() {
        if (!Files.exists(sigPath)) return !Files.exists(dbPath);
        try {
            byte[] stored = Files.readAllBytes(sigPath);
            byte[] computed = computeHmac();
            // Constant-time comparison; an empty stored signature matches only when computeHmac
            // also returns an empty array.
            return MessageDigest.isEqual(stored, computed);
        } catch (Exception e) {
            return false;
        }
    }

    private void saveSignature() {
        try {
            // Whatever computeHmac returns is written, including an empty array after a hashing
            // failure.
            byte[] sig = computeHmac();
            Files.write(sigPath, sig);
        } catch (Exception e) {
            logger.error("[pm] 签名保存失败: " + e.getMessage());
        }
    }

    // ============ 初始化 ============

    public synchronized void load() {
        // The parent directory must exist before SQLite can create the database file.
        try { Files.createDirectories(dbPath.getParent()); } catch (Exception ignored) {}

        // Verification runs before connecting because opening a connection creates the database
        // file if it is absent.
        boolean valid = verifyIntegrity();
        if (!valid) {
            logger.warn("[pm] 数据库签名校验失败! 数据库可能已被篡改, 将重建数据库");
            // Both files are removed together so that the rebuilt database and the signature
            // written at the end of load() match; failed deletes are ignored.
            try { Files.deleteIfExists(dbPath); } catch (Exception ignored) {}
            try { Files.deleteIfExists(sigPath); } catch (Exception ignored) {}
        }

        // Checked before connect(), which creates the file, to tell a first run or a rebuild apart
        // from an existing database.
        boolean isNew = !Files.exists(dbPath);

        try (Connection conn = connect()) {
            try (Statement stmt = conn.createStatement()) {
                // SQLite stores WAL journal mode in the database file, so it persists across later
                // connections.
                stmt.execute("PRAGMA journal_mode=WAL");
                stmt.execute("PRAGMA foreign_keys=ON");

                // status defaults to 'uninstalled' and the numeric columns default to 0;
                // refreshCache reads them back as BigNumber values.
                stmt.execute("CREATE TABLE IF NOT EXISTS plugins (" +
                        "id TEXT PRIMARY KEY, name TEXT, version TEXT, description TEXT, author TEXT, " +
                        "main_class TEXT, file_name TEXT, logo_url TEXT, size INTEGER DEFAULT 0, " +
                        "sha256 TEXT, installed_path TEXT, status TEXT DEFAULT 'uninstalled', " +
                        "installed_at INTEGER DEFAULT 0, updated_at INTEGER DEFAULT 0)");

                // The composite key makes each (plugin, dependency) pair unique, which lets
                // putPlugin rely on INSERT OR IGNORE to drop duplicate entries in a dependency
                // list.
                stmt.execute("CREATE TABLE IF NOT EXISTS plugin_deps (" +
                        "plugin_id TEXT, dep_id TEXT, version_constraint TEXT, " +
                        "PRIMARY KEY (plugin_id, dep_id))");

                stmt.execute("CREATE TABLE IF NOT EXISTS repositories (" +
                        "id TEXT PRIMARY KEY, name TEXT, url TEXT, enabled INTEGER DEFAULT 1)");

                stmt.execute("CREATE INDEX IF NOT EXISTS idx_plugins_name ON plugins(name)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_plugins_status ON plugins(status)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_plugins_updated_at ON plugins(updated_at)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_plugin_deps_plugin ON plugin_deps(plugin_id)");
            }

            // Both branches insert the same default repository with INSERT OR IGNORE, so an
            // existing row with id calmetia is never overwritten.
            if (isNew) {
                initDefaults(conn);
            } else {
                ensureDefaultRepos(conn);
            }
        } catch (Exception e) {
            logger.error("[pm] 数据库初始化失败: " + e.getMessage());
        }

        // Re-signing runs even when schema creation failed, so the signature matches the file as
        // it now stands and the next load does not treat a partial setup as tampering.
        saveSignature();
        refreshCache();
        logger.info("[pm] 数据库就绪: " + dbPath + (valid ? " (校验通过)" : " (已重建)"));
    }

    /**
     * Called only when the database file did not exist before this load, that is, on a first run
     * or after failed verification deleted it.
     */
    private void initDefaults(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO repositories (id, name, url, enabled) VALUES (?,?,?,?)")) {
            ps.setString(1, "calmetia"); ps.setString(2, "CalmeTia 生产仓库");
            ps.setString(3, "https://pm-repo.example:443/pm/"); ps.setInt(4, 1);
            ps.executeUpdate();
        }
    }

    /**
     * Runs on every load of an existing database, so a deleted default repository row comes back
     * the next time load() runs.
     */
    private void ensureDefaultRepos(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO repositories (id, name, url, enabled) VALUES (?,?,?,?)")) {
            ps.setString(1, "calmetia"); ps.setString(2, "CalmeTia 生产仓库");
            ps.setString(3, "https://pm-repo.example:443/pm/"); ps.setInt(4, 1);
            ps.executeUpdate();
        }
    }

    // ============ 刷新缓存 ============

    private void refreshCache() {
        // All three caches are cleared first; if a query fails part way through, they stay partly
        // filled until the next successful refresh.
        pluginCache.clear();
        nameIndex.clear();
        repoCache.clear();

        try (Connection conn = connect()) {
            try (Statement stmt = conn.createStatement()) {
                // Every row is read; getLong returns 0 for NULL numeric columns.
                ResultSet rs = stmt.executeQuery("SELECT * FROM plugins");
                while (rs.next()) {
                    PmPluginMeta p = new PmPluginMeta();
                    p.id = rs.getString("id"); p.name = rs.getString("name");
                    p.version = rs.getString("version"); p.description = rs.getString("description");
                    p.author = rs.getString("author"); p.mainClass = rs.getString("main_class");
                    p.fileName = rs.getString("file_name");
                    p.logoUrl = rs.getString("logo_url");
                    p.size = BigNumber.of(rs.getLong("size"));
                    p.sha256 = rs.getString("sha256"); p.installedPath = rs.getString("installed_path");
                    p.status = rs.getString("status");
                    p.installedAt = BigNumber.of(rs.getLong("installed_at"));
                    p.updatedAt = BigNumber.of(rs.getLong("updated_at"));
                    // Dependency lists start empty and are filled from plugin_deps below, once
                    // every plugin is in the cache.
                    p.dependencies = new ArrayList<>();
                    pluginCache.put(p.id, p);
                    // Name first, then id, so for one plugin the id entry is written last; across
                    // plugins, a later row overwrites an equal lowercased key.
                    if (p.name != null) nameIndex.put(p.name.toLowerCase(), p.id);
                    if (p.id != null) nameIndex.put(p.id.toLowerCase(), p.id);
                }
            }
            try (Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT * FROM plugin_deps");
                while (rs.next()) {
                    String pid = rs.getString("plugin_id"), did = rs.getString("dep_id");
                    // Dependency rows whose plugin_id has no matching plugins row are dropped
                    // here.
                    PmPluginMeta p = pluginCache.get(pid);
                    if (p != null) p.dependencies.add(did);
                }
            }
            try (Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT * FROM repositories");
                while (rs.next()) {
                    PmRepository r = new PmRepository();
                    r.id = rs.getString("id"); r.name = rs.getString("name");
                    // Only the stored value 1 counts as enabled; any other number reads as
                    // disabled.
                    r.url = rs.getString("url"); r.enabled = rs.getInt("enabled") == 1;
                    repoCache.add(r);
                }
            }
        } catch (Exception e) {
            logger.error("[pm] 缓存刷新失败: " + e.getMessage());
        }
    }

    /**
     * Runs after every write, including one that failed and was only logged: the file is re-signed
     * and the caches are reloaded, so in-memory state ends up as whatever the database actually
     * holds.
     */
    private void afterWrite() {
        saveSignature();
        refreshCache();
    }

    // ============ 读操作 ============

    public List<PmPluginMeta> getAllPlugins() { return new ArrayList<>(pluginCache.values()); }
    public List<PmPluginMeta> getInstalledPlugins() {
        List<PmPluginMeta> r = new ArrayList<>();
        for (PmPluginMeta p : pluginCache.values()) if (p.isInstalled()) r.add(p);
        return r;
    }
    public PmPluginMeta getPlugin(String id) { return pluginCache.get(id); }
    /**
     * Tries an exact id match first, then a case-insensitive match on name or id through
     * nameIndex; for example, a plugin with id "my-plugin" and name "MyPlugin" is found by
     * "my-plugin", "MY-PLUGIN" or "myplugin". Null or empty input returns null.
     */
    public PmPluginMeta findPlugin(String nameOrId) {
        if (nameOrId == null || nameOrId.isEmpty()) return null;
        PmPluginMeta p = pluginCache.get(nameOrId);
        if (p != null) return p;
        String id = nameIndex.get(nameOrId.toLowerCase());
        return id != null ? pluginCache.get(id) : null;
    }

    // ============ 写操作 ============

    public void putPlugin(PmPluginMeta p) {
        // The cache is updated before the write, but afterWrite rebuilds it from the database, so
        // after a failed insert the cache reflects the database rather than p.
        pluginCache.put(p.id, p);
        if (p.name != null) nameIndex.put(p.name.toLowerCase(), p.id);
        if (p.id != null) nameIndex.put(p.id.toLowerCase(), p.id);

        try (Connection conn = connect()) {
            // INSERT OR REPLACE swaps the whole row keyed by id, so every column, including status
            // and the timestamps, is rewritten from p.
            PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR REPLACE INTO plugins " +
                            "(id, name, version, description, author, main_class, file_name, logo_url, " +
                            " size, sha256, installed_path, status, installed_at, updated_at) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            ps.setString(1, p.id); ps.setString(2, p.name);
            ps.setString(3, p.version); ps.setString(4, p.description);
            ps.setString(5, p.author); ps.setString(6, p.mainClass);
            ps.setString(7, p.fileName); ps.setString(8, p.logoUrl);
            // size, installedAt and updatedAt must be set on p, because their longValue() is what
            // gets stored.
            ps.setLong(9, p.size.longValue());
            ps.setString(10, p.sha256); ps.setString(11, p.installedPath);
            ps.setString(12, p.status);
            ps.setLong(13, p.installedAt.longValue()); ps.setLong(14, p.updatedAt.longValue());
            ps.executeUpdate();

            // Old dependency rows are deleted first so the stored list becomes exactly
            // p.dependencies; a null or empty list leaves the plugin with no dependency rows.
            try (PreparedStatement del = conn.prepareStatement(
                    "DELETE FROM plugin_deps WHERE plugin_id = ?")) {
                del.setString(1, p.id); del.executeUpdate();
            }
            if (p.dependencies != null && !p.dependencies.isEmpty()) {
                try (PreparedStatement ins = conn.prepareStatement(
                        "INSERT OR IGNORE INTO plugin_deps (plugin_id, dep_id, version_constraint) VALUES (?,?,?)")) {
                    for (String dep : p.dependencies) {
                        ins.setString(1, p.id); ins.setString(2, dep);
                        // Every dependency is stored with the version constraint "*"; repeated ids
                        // in the list are dropped by the primary key and INSERT OR IGNORE.
                        ins.setString(3, "*"); ins.executeUpdate();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("[pm] 保存插件失败: " + e.getMessage());
        }
        afterWrite();
    }

    public void removePlugin(String id) {
        // Cache entries are dropped up front; afterWrite then reloads from the database either
        // way.
        PmPluginMeta old = pluginCache.remove(id);
        if (old != null) { if (old.name != null) nameIndex.remove(old.name.toLowerCase()); nameIndex.remove(id.toLowerCase()); }

        try (Connection conn = connect()) {
            // Dependency rows are deleted first, then the plugin row; rows of other plugins that
            // list this id as a dependency are kept.
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM plugin_deps WHERE plugin_id = ?")) {
                ps.setString(1, id); ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM plugins WHERE id = ?")) {
                ps.setString(1, id); ps.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("[pm] 删除插件失败: " + e.getMessage());
        }
        afterWrite();
    }

    // ============ 仓库管理 ============

    public List<PmRepository> getRepositories() { return new ArrayList<>(repoCache); }

    public void addRepository(PmRepository r) {
        if (r == null) return;
        try (Connection conn = connect()) {
            // Rows with the same URL are deleted first so a re-added repository replaces the old
            // one; a row with the same id is replaced by the insert.
            try (PreparedStatement del = conn.prepareStatement("DELETE FROM repositories WHERE url = ?")) {
                del.setString(1, r.url); del.executeUpdate();
            }
            try (PreparedStatement ins = conn.prepareStatement(
                    "INSERT OR REPLACE INTO repositories (id, name, url, enabled) VALUES (?,?,?,?)")) {
                ins.setString(1, r.id); ins.setString(2, r.name);
                // enabled is stored as 1 or 0, matching the == 1 test in refreshCache.
                ins.setString(3, r.url); ins.setInt(4, r.enabled ? 1 : 0);
                ins.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("[pm] 添加仓库失败: " + e.getMessage());
        }
        afterWrite();
    }

    public void removeRepository(String id) {
        if (id == null) return;
        try (Connection conn = connect()) {
            // If the default repository is removed here, ensureDefaultRepos inserts it again on
            // the next load().
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM repositories WHERE id = ?")) {
                ps.setString(1, id); ps.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("[pm] 删除仓库失败: " + e.getMessage());
        }
        afterWrite();
    }

    public List<PmRepository> getEnabledRepositories() {
        List<PmRepository> r = new ArrayList<>();
        // Skips null entries and reads only the cache, so the result reflects the last refresh.
        for (PmRepository repo : repoCache) { if (repo != null && repo.enabled) r.add(repo); }
        return r;
    }

    /**
     * The logger parameter is used only for this method's own messages and may be null; errors
     * from putPlugin still go to the instance logger.
     */
    public void syncInstalledPlugins(PluginLogger logger) {
        // A relative path, so it resolves against the working directory, like the database path.
        Path pluginsDir = Paths.get("plugins");
        if (!Files.isDirectory(pluginsDir)) return;

        // Matches .jar case-insensitively; listFiles returns null when the directory cannot be
        // read, and the next line handles that.
        File[] jars = pluginsDir.toFile().listFiles(f -> f.getName().toLowerCase().endsWith(".jar"));
        if (jars == null) return;

        int synced = 0;
        for (File jar : jars) {
            try (JarFile jf = new JarFile(jar)) {
                Manifest mf = jf.getManifest();
                // Jars with no manifest, or with no Plugin-Id attribute, are skipped without a
                // message.
                if (mf == null) continue;

                String pluginId = mf.getMainAttributes().getValue("Plugin-Id");
                String name = mf.getMainAttributes().getValue("Plugin-Name");
                String version = mf.getMainAttributes().getValue("Plugin-Version");
                String author = mf.getMainAttributes().getValue("Plugin-Author");
                String description = mf.getMainAttributes().getValue("Plugin-Description");
                String mainClass = mf.getMainAttributes().getValue("Plugin-Main-Class");
                String logoUrl = mf.getMainAttributes().getValue("Plugin-Logo");

                if (pluginId == null || pluginId.isEmpty()) continue;

                // A record already marked installed is kept as it is; only a non-empty Plugin-Logo
                // from the manifest replaces its logo, and that update is not counted in synced.
                PmPluginMeta existing = pluginCache.get(pluginId);
                if (existing != null && existing.isInstalled()) {
                    if (logoUrl != null && !logoUrl.isEmpty()) {
                        existing.logoUrl = logoUrl;
                        // Each putPlugin call re-signs the file and reloads the caches, so
                        // scanning n changed jars costs n full cache rebuilds.
                        putPlugin(existing);
                    }
                    continue;
                }

                // A jar with no installed record gets a fresh record that overwrites any existing
                // row for that id; missing manifest values fall back to the id as name, "0.0.0" as
                // version and an empty description.
                PmPluginMeta meta = new PmPluginMeta();
                meta.id = pluginId;
                meta.name = name != null ? name : pluginId;
                meta.version = version != null ? version : "0.0.0";
                meta.description = description != null ? description : "";
                meta.author = author;
                meta.mainClass = mainClass;
                meta.installedPath = jar.getAbsolutePath();
                meta.fileName = jar.getName();
                // Size is the jar file length in bytes; installedAt and updatedAt both get the
                // scan time.
                meta.size = BigNumber.of(jar.length());
                meta.status = "installed";
                meta.logoUrl = (logoUrl != null && !logoUrl.isEmpty()) ? logoUrl : null;
                meta.installedAt = BigNumber.of(System.currentTimeMillis());
                meta.updatedAt = BigNumber.of(System.currentTimeMillis());

                putPlugin(meta);
                synced++;
            } catch (Exception e) {
                if (logger != null) logger.warn("[pm] 扫描插件失败: " + jar.getName() + " - " + e.getMessage());
            }
        }

        int cleaned = 0;
        // Iterates over a copy because each putPlugin call clears and refills pluginCache through
        // refreshCache.
        for (PmPluginMeta p : new ArrayList<>(pluginCache.values())) {
            // An installed record whose jar path is null or no longer exists is marked uninstalled
            // and its path is cleared; the rest of the row is kept.
            if (p.isInstalled() && (p.installedPath == null || !Files.exists(Paths.get(p.installedPath)))) {
                p.status = "uninstalled";
                p.installedPath = null;
                putPlugin(p);
                cleaned++;
            }
        }
        // Logs only when something changed; logo-only updates do not count.
        if (synced > 0 || cleaned > 0) {
            String msg = "[pm] 自动发现 " + synced + " 个本地已安装插件";
            if (cleaned > 0) msg += ", 清理 " + cleaned + " 个已删除插件记录";
            if (logger != null) logger.info(msg);
        }
    }

    public Path getDbPath() { return dbPath; }

    // ============ 兼容序列化的内部类 ============

    public static class PmDB {
        public Map<String, PmPluginMeta> plugins = new LinkedHashMap<>();
        public List<PmRepository> repositories = new ArrayList<>();
        public long updatedAt;
    }

    /**
     * Builds a PmDB snapshot from the caches: the map and list are new, but the plugin and
     * repository objects are the cached ones, and updatedAt is left at 0.
     */
    public PmDB getDb() {
        PmDB db = new PmDB();
        db.plugins = new LinkedHashMap<>(pluginCache);
        db.repositories = new ArrayList<>(repoCache);
        return db;
    }
}
