/*
 * Answers dependency questions about plugins on top of PmDatabase: which installed plugins depend
 * directly on a given one, which dependencies of a plugin are not yet installed, and the full
 * transitive set. Metadata is looked up first in the caller's downloadCache and then in the
 * database cache, so records for plugins that are not installed can still supply their dependency
 * lists. Each recursive walk uses one visited set per call, which stops cycles and repeated
 * subtrees.
 */
package com.calmetia.core.pm.core;

import com.calmetia.plugin.api.PluginLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 依赖解析器 - 递归解析插件的完整依赖树
 */
public class PmDependencyResolver {

    private final PmDatabase db;
    private final PluginLogger logger;

    public PmDependencyResolver(PmDatabase db, PluginLogger logger) {
        this.db = db;
        this.logger = logger;
    }

    /**
     * 获取所有直接依赖于目标插件的已安装插件ID
     */
    public List<String> getDependents(String pluginId) {
        // Returns only direct dependents, and only those reported as installed, in the database
        // cache's order.
        List<String> dependents = new ArrayList<>();
        for (PmPluginMeta p : db.getAllPlugins()) {
            if (!p.isInstalled()) continue;
            if (p.dependencies != null && p.dependencies.contains(pluginId)) {
                if (!dependents.contains(p.id)) {
                    dependents.add(p.id);
                }
            }
        }
        return dependents;
    }

    /**
     * 递归解析插件的所有未安装依赖
     * @return 未安装的依赖ID列表
     */
    public List<String> resolveMissingDeps(String pluginId, Map<String, PmPluginMeta> downloadCache) {
        Set<String> missing = new LinkedHashSet<>();
        Set<String> visited = new HashSet<>();

        // For A -> B -> A with A not installed, visiting B adds A to missing before the visited
        // check stops the loop, which is why the root is removed afterwards.
        resolveMissingDepsRecursive(pluginId, downloadCache, missing, visited);

        // 移除自己
        missing.remove(pluginId);

        return new ArrayList<>(missing);
    }

    private void resolveMissingDepsRecursive(String pluginId, Map<String, PmPluginMeta> downloadCache,
                                              Set<String> missing, Set<String> visited) {
        // visited is checked before the lookup, so each id is expanded once per resolveMissingDeps
        // call even when several plugins share it.
        if (visited.contains(pluginId)) return;
        visited.add(pluginId);

        PmPluginMeta plugin = downloadCache.get(pluginId);
        if (plugin == null) plugin = db.getPlugin(pluginId);
        // An id found in neither source ends its branch here, though its parent may already have
        // added it as missing.
        if (plugin == null) return;

        List<String> deps = plugin.dependencies != null ? plugin.dependencies : new ArrayList<>();
        for (String dep : deps) {
            PmPluginMeta installed = db.getPlugin(dep);
            if (installed == null || !installed.isInstalled()) {
                missing.add(dep);
            }
            // Recursion continues into installed dependencies too, so missing dependencies further
            // down an installed branch are still found.
            resolveMissingDepsRecursive(dep, downloadCache, missing, visited);
        }
    }

    /**
     * 解析完整的依赖树（包含已安装和未安装的所有依赖）
     */
    public Set<String> resolveFullDepTree(String pluginId, Map<String, PmPluginMeta> downloadCache) {
        // The root itself is part of the result, followed by its dependencies in depth-first
        // preorder; for example, A needing B and C, with B needing C, gives [A, B, C].
        Set<String> tree = new LinkedHashSet<>();
        resolveTree(pluginId, downloadCache, tree, new HashSet<>());
        return tree;
    }

    private void resolveTree(String pluginId, Map<String, PmPluginMeta> downloadCache,
                             Set<String> tree, Set<String> visited) {
        if (visited.contains(pluginId)) return;
        visited.add(pluginId);

        tree.add(pluginId);

        PmPluginMeta plugin = downloadCache.get(pluginId);
        if (plugin == null) plugin = db.getPlugin(pluginId);
        // Unknown ids, and plugins with no dependency list, end their branch but stay in the tree.
        if (plugin == null || plugin.dependencies == null) return;

        for (String dep : plugin.dependencies) {
            resolveTree(dep, downloadCache, tree, visited);
        }
    }
}
