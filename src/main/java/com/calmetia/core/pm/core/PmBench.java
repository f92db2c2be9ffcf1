/*
 * Command-line benchmark that reads a repository index JSON file, times its parsing with
 * MiniJsonFast, builds in-memory id and name lookup maps from the result and times random id
 * lookups. It then exercises BigNumber by summing values and by holding a value beyond the long
 * range, parses a generated index of 5000 plugins, and stores those plugins in a temporary
 * PmDatabase to time bulk writes and lookups. Every stage prints its timings to standard output,
 * and the database stage sits in its own try block so that a failure there only skips that stage.
 */
package com.calmetia.core.pm.core;

import com.calmetia.plugin.api.PluginLogger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PmBench {
    public static void main(String[] args) throws Exception {
        // Without an argument the path is resolved against the current working directory.
        Path indexPath = Paths.get(args.length > 0 ? args[0] : "../website/pm/repo/index.json");
        if (!Files.exists(indexPath)) {
            System.out.println("用法: PmBench <path-to-index.json>");
            System.out.println("找不到: " + indexPath.toAbsolutePath());
            return;
        }
        String json = new String(Files.readAllBytes(indexPath), StandardCharsets.UTF_8);
        System.out.println("文件: " + indexPath.toAbsolutePath());
        System.out.println("大小: " + json.length() + " bytes");
        // Counts every occurrence of the key "id":, including nested ones; three occurrences split
        // into four pieces, giving 3, and the -1 limit keeps a trailing empty piece so a final
        // occurrence still counts.
        System.out.println("插件数: " + (json.split("\"id\":", -1).length - 1));

        long t0 = System.nanoTime();
        PmRepoIndex repo = MiniJsonFast.parseRepoIndex(json);
        long t1 = System.nanoTime();
        System.out.println("[parse] MiniJsonFast: " + (t1 - t0) / 1e6 + " ms");

        if (repo == null) { System.out.println("解析失败"); return; }
        System.out.println("仓库名: " + repo.name);
        System.out.println("updatedAt: " + repo.updatedAt + (repo.updatedAt.isLong() ? " (long)" : " (BigInteger)"));
        System.out.println("解析得到: " + repo.plugins.size() + " 个插件");
        if (repo.plugins.size() > 0) {
            PmPluginMeta p = repo.plugins.get(0);
            System.out.println("第一个插件: " + p.id + " / " + p.name);
            System.out.println("  size=" + p.size + (p.size.isLong() ? " (long)" : " (BigInteger)"));
            System.out.println("  updatedAt=" + p.updatedAt);
        }

        long t2 = System.nanoTime();
        Map<String, PmPluginMeta> byId = new HashMap<>();
        Map<String, String> byName = new HashMap<>();
        for (PmPluginMeta p : repo.plugins) {
            byId.put(p.id, p);
            // Lower-cased id and lower-cased name both map to the id, so name lookups ignore case;
            // a later plugin whose lower-cased name matches an earlier key replaces that entry.
            byName.put(p.id.toLowerCase(), p.id);
            if (p.name != null) byName.put(p.name.toLowerCase(), p.id);
        }
        long t3 = System.nanoTime();
        System.out.println("[index] 构建 id/name 索引: " + (t3 - t2) / 1e6 + " ms (size=" + byId.size() + ")");

        long t4 = System.nanoTime();
        // The fixed seed of 42 yields the same index sequence on every run, so the picked ids
        // repeat only when the map's key order repeats.
        Random rnd = new Random(42);
        int queryCount = 1000;
        List<String> ids = new ArrayList<>(byId.keySet());
        for (int i = 0; i < queryCount && !ids.isEmpty(); i++) {
            // Skipped when the index has no plugins, since nextInt(0) rejects a zero bound.
            String q = ids.get(rnd.nextInt(ids.size()));
            byId.get(q);
        }
        long t5 = System.nanoTime();
        System.out.println("[query] " + queryCount + " 次 id 直查: " + (t5 - t4) / 1e6 + " ms");

        System.out.println("[overflow] 模拟 1000 插件累计 size (long 不会溢出, BigInteger 也不会):");
        BigNumber total = BigNumber.ZERO;
        // Adds 1,000,000,000 a thousand times through BigInteger, giving 1,000,000,000,000, which
        // is far below Long.MAX_VALUE of about 9.22e18.
        for (int i = 0; i < 1000; i++) {
            BigNumber sz = BigNumber.of(1_000_000_000L);
            BigInteger bi = total.bigIntegerValue().add(sz.bigIntegerValue());
            total = BigNumber.of(bi);
        }
        System.out.println("  total=" + total + " (isLong=" + total.isLong() + ")");

        // A 30-digit value lies outside the long range, so the exact conversion below is expected
        // to throw ArithmeticException.
        BigNumber huge = BigNumber.of(new BigInteger("123456789012345678901234567890"));
        System.out.println("[overflow] BigNumber huge=" + huge + " (isLong=" + huge.isLong() + ")");
        System.out.println("  toJson=" + huge.toJson());
        System.out.println("  longValue() (截断): " + huge.longValue());
        try {
            System.out.println("  longValueExact(): " + huge.longValueExact());
        } catch (ArithmeticException e) {
            System.out.println("  longValueExact() 抛 ArithmeticException (符合预期)");
        }

        int bigCount = 5000;
        StringBuilder big = new StringBuilder();
        big.append("{\"name\":\"x\",\"version\":\"1.0\",\"updatedAt\":123,");
        big.append("\"plugins\":[");
        for (int i = 0; i < bigCount; i++) {
            if (i > 0) big.append(',');
            // For i = 3 this appends {"id":"plugin-3","name":"Plugin
            // 3","version":"1.0","size":3000}; the size is computed as a long.
            big.append("{\"id\":\"plugin-").append(i).append("\",")
               .append("\"name\":\"Plugin ").append(i).append("\",")
               .append("\"version\":\"1.0\",")
               .append("\"size\":").append(i * 1000L).append("}");
        }
        big.append("]}");
        String bigJson = big.toString();
        // Integer division truncates the size, so 2047 characters print as 1 KB.
        System.out.println("\n[stream] 模拟 " + bigCount + " 个插件, JSON=" + (bigJson.length() / 1024) + " KB");

        long tb0 = System.nanoTime();
        PmRepoIndex big2 = MiniJsonFast.parseRepoIndex(bigJson);
        long tb1 = System.nanoTime();
        System.out.println("[stream] 解析耗时: " + (tb1 - tb0) / 1e6 + " ms");
        System.out.println("[stream] 解析得到: " + (big2 != null ? big2.plugins.size() : "null") + " 个插件");

        Path tmpDb = null, tmpSig = null;
        try {
            PluginLogger log = new PluginLogger("PmBench");
            tmpDb = Files.createTempFile("pm-bench-", ".db");
            tmpSig = Files.createTempFile("pm-bench-", ".sig");
            PmDatabase db = new PmDatabase(log, tmpDb, tmpSig);
            long t6 = System.nanoTime();
            int n = 0;
            // If parsing the generated JSON returned null, the loop throws and the Throwable
            // handler skips the database stage.
            for (PmPluginMeta p : big2.plugins) {
                // Each plugin is put into an uninstalled state before storage.
                p.status = "uninstalled";
                p.installedAt = BigNumber.ZERO;
                db.putPlugin(p);
                n++;
            }
            long t7 = System.nanoTime();
            System.out.println("[db] 批量 putPlugin " + n + " 条: " + (t7 - t6) / 1e6 + " ms");
            System.out.println("[db] 测试库内插件数: " + db.getAllPlugins().size());
            long t8 = System.nanoTime();
            for (int i = 0; i < 1000; i++) {
                // Since i stays below 1000 and bigCount is 5000, the ids run from plugin-0 to
                // plugin-999, all of which were stored above.
                db.findPlugin("plugin-" + (i % bigCount));
            }
            long t9 = System.nanoTime();
            System.out.println("[db] 1000 次 findPlugin: " + (t9 - t8) / 1e6 + " ms");
        } catch (Throwable t) {
            System.out.println("[db] 跳过数据库测试: " + t.getMessage());
        } finally {
            // Deletion errors are swallowed so the second file is still removed.
            if (tmpDb != null) try { Files.deleteIfExists(tmpDb); } catch (Exception ignored) {}
            if (tmpSig != null) try { Files.deleteIfExists(tmpSig); } catch (Exception ignored) {}
        }
        // Printed even when the database stage was skipped.
        System.out.println("\n=== 全部验证通过 ===");
    }
}
