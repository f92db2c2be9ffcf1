/*
 * Fetches a repository index over HTTP and caches it in two layers: a map keyed by the exact URL
 * string, and disk files named by the URL's SHA-1 hex. fetch checks the map first, then sends a
 * GET carrying any stored validator headers. A 304, any other non-200 status, or a thrown
 * exception falls back to parsing the stored JSON; a 200 body is parsed, written to disk with its
 * validators and put in the map. invalidate and clearAll remove entries from both layers, so the
 * next fetch goes to the network.
 */
package com.calmetia.core.pm.core;

import com.calmetia.plugin.api.PluginLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 仓库索引缓存。
 *
 * <h3>机制</h3>
 * <ul>
 *   <li>{@code <user.dir>/core/pm_index_cache/&lt;sha1(repoUrl)&gt;.json}：上次成功获取的索引</li>
 *   <li>{@code <user.dir>/core/pm_index_cache/&lt;sha1&gt;.etag}：上次的 ETag</li>
 *   <li>{@code <user.dir>/core/pm_index_cache/&lt;sha1&gt;.lastmod}：上次的 Last-Modified</li>
 *   <li>GET 时带 {@code If-None-Match: &lt;etag&gt;} / {@code If-Modified-Since}：304 → 复用本地 JSON</li>
 * </ul>
 *
 * <h3>实现</h3>
 * <ul>
 *   <li>使用 {@link HttpURLConnection}（JDK 内置）</li>
 * </ul>
 *
 * <h3>失败策略</h3>
 * <ul>
 *   <li>网络失败 → 尝试读取本地缓存 JSON</li>
 *   <li>本地缓存也没有 → 返回 null（由上层决定 fallback）</li>
 * </ul>
 */
public class PmIndexCache {

    private static final class CacheEntry {
        final PmRepoIndex index;
        final String etag;
        final String lastModified;
        CacheEntry(PmRepoIndex index, String etag, String lastModified) {
            this.index = index;
            this.etag = etag;
            this.lastModified = lastModified;
        }
    }

    private final PluginLogger logger;
    private final Path cacheDir;
    /**
     * Keyed by the raw repoUrl, not its hash. A hit short-circuits fetch, so a cached index is
     * served without revalidation until invalidate or clearAll removes it.
     */
    private final Map<String, CacheEntry> memoryCache = new ConcurrentHashMap<>();

    public PmIndexCache(PluginLogger logger) {
        this.logger = logger;
        this.cacheDir = Paths.get(System.getProperty("user.dir"), "core", "pm_index_cache");
        try {
            // A failure here is swallowed; later writes then fail silently and reads return null,
            // so fetch still works but nothing persists.
            Files.createDirectories(cacheDir);
        } catch (IOException ignored) {
        }
    }

    /**
     * 拉取仓库索引（带 ETag / Last-Modified 条件请求 + 进程内内存缓存）。
     *
     * @param repoUrl 索引 URL
     * @return 索引对象；完全无法获取则返回 null
     */
    public PmRepoIndex fetch(String repoUrl) {
        if (repoUrl == null || repoUrl.isEmpty()) return null;

        // 先看内存缓存
        CacheEntry inMem = memoryCache.get(repoUrl);
        if (inMem != null && inMem.index != null) {
            return inMem.index;
        }

        // The hex digest is the shared base name of the three files belonging to one URL.
        String key = sha1(repoUrl);
        Path jsonPath = cacheDir.resolve(key + ".json");
        Path etagPath = cacheDir.resolve(key + ".etag");
        Path lastModPath = cacheDir.resolve(key + ".lastmod");

        // Either validator may be null when an earlier 200 response lacked that header, and then
        // that conditional header is not sent.
        String cachedEtag = readFile(etagPath);
        String cachedLastMod = readFile(lastModPath);

        try {
            HttpURLConnection conn = (HttpURLConnection)
                    URI.create(repoUrl).toURL().openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("User-Agent", "CalmeTia-PM/1.0");
            conn.setInstanceFollowRedirects(true);
            if (cachedEtag != null) {
                conn.setRequestProperty("If-None-Match", cachedEtag);
            }
            if (cachedLastMod != null) {
                conn.setRequestProperty("If-Modified-Since", cachedLastMod);
            }

            // Connect and read timeouts of 8 s and 20 s, like other I/O errors, surface as
            // exceptions handled by the catch below.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // 304 时从磁盘读 + 解析，成功则写入内存缓存；否则按非 200 处理
                String cached = readFile(jsonPath);
                // If the JSON file is missing or fails to parse, control drops into the non-200
                // branch, which re-reads the same file and returns null.
                if (cached != null) {
                    PmRepoIndex idx = MiniJsonFast.parseRepoIndex(cached);
                    if (idx != null) {
                        memoryCache.put(repoUrl, new CacheEntry(idx, cachedEtag, cachedLastMod));
                        return idx;
                    }
                }
            }

            // Statuses such as 404 or 500 serve the disk copy when it parses, keeping the
            // previously stored validators.
            if (code != HttpURLConnection.HTTP_OK) {
                if (logger != null) logger.warn("[pm] 索引 HTTP " + code + ", 尝试本地缓存");
                String cached = readFile(jsonPath);
                if (cached != null) {
                    PmRepoIndex idx = MiniJsonFast.parseRepoIndex(cached);
                    if (idx != null) {
                        memoryCache.put(repoUrl, new CacheEntry(idx, cachedEtag, cachedLastMod));
                        return idx;
                    }
                }
                return null;
            }

            // 200 OK：读 body 写入磁盘 + 内存
            StringBuilder sb = new StringBuilder();
            // readLine strips line terminators and each line is re-joined with '\n', so a CRLF
            // body is stored with LF endings and always ends in a newline.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append('\n');
            }
            String body = sb.toString();

            PmRepoIndex idx = MiniJsonFast.parseRepoIndex(body);
            // An unparseable 200 body returns before any write, leaving the earlier disk files as
            // they were.
            if (idx == null) return null;

            // 持久化（写失败不影响返回）
            String etag = conn.getHeaderField("ETag");
            String lastMod = conn.getHeaderField("Last-Modified");
            // writeFile swallows errors, so the index is returned even if nothing reached disk; an
            // absent header leaves any earlier validator file untouched.
            writeFile(jsonPath, body);
            if (etag != null) writeFile(etagPath, etag);
            if (lastMod != null) writeFile(lastModPath, lastMod);

            memoryCache.put(repoUrl, new CacheEntry(idx, etag, lastMod));
            return idx;

        } catch (Exception e) {
            // 失败时回退本地缓存 JSON
            String cached = readFile(jsonPath);
            if (cached != null) {
                PmRepoIndex idx = MiniJsonFast.parseRepoIndex(cached);
                if (idx != null) {
                    memoryCache.put(repoUrl, new CacheEntry(idx, cachedEtag, cachedLastMod));
                    return idx;
                }
            }
            return null;
        }
    }

    /** 失效指定 repoUrl 的缓存（内存 + 磁盘，用于强制刷新）。 */
    public void invalidate(String repoUrl) {
        if (repoUrl == null) return;
        memoryCache.remove(repoUrl);
        String key = sha1(repoUrl);
        try { Files.deleteIfExists(cacheDir.resolve(key + ".json")); } catch (Exception ignored) {}
        try { Files.deleteIfExists(cacheDir.resolve(key + ".etag")); } catch (Exception ignored) {}
        try { Files.deleteIfExists(cacheDir.resolve(key + ".lastmod")); } catch (Exception ignored) {}
    }

    /** 清空所有索引缓存（内存 + 磁盘）。 */
    public void clearAll() {
        memoryCache.clear();
        try {
            if (Files.isDirectory(cacheDir)) {
                // Only direct children are visited; deleting a non-empty subdirectory throws, the
                // error is ignored, and that subdirectory stays.
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(cacheDir)) {
                    for (Path p : ds) {
                        try { Files.deleteIfExists(p); } catch (Exception ignored) {}
                    }
                }
            }
        } catch (IOException ignored) {}
    }

    // ─── IO ──────────────────────────────────────────────────

    private static String readFile(Path p) {
        if (!Files.exists(p)) return null;
        try {
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeFile(Path p, String content) {
        try {
            Files.write(p, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    /**
     * If SHA-1 is unavailable it falls back to the hex of String.hashCode, a shorter name that
     * different URLs can share.
     */
    private static String sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // 理论上 SHA-1 必存在
            return Integer.toHexString(s.hashCode());
        }
    }
}
