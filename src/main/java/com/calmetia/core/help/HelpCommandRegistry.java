/*
 * Keeps one process-wide map of command help specs, shared by host and plugin registrations and
 * keyed by lower-cased name. Lookups try the exact name first and then scan every spec's aliases,
 * while all() returns a sorted snapshot.
 */
package com.calmetia.core.help;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 全局命令帮助注册表：宿主与插件命令的 CommandSpec，按名称或别名查找。
 */
public final class HelpCommandRegistry {
    /**
     * A ConcurrentHashMap lets registration and lookup happen on different threads without extra
     * locking.
     */
    private static final Map<String, CommandSpec> SPECS = new ConcurrentHashMap<>();

    private HelpCommandRegistry() {}

    /** 同名的后注册者替换先注册者 */
    public static void register(CommandSpec spec) {
        SPECS.put(spec.name.toLowerCase(), spec);
    }

    /** 只移除该插件注册的同名条目 */
    public static void unregister(String name, String pluginId) {
        // When computeIfPresent returns null it removes the entry, so a spec under the same name
        // that belongs to the host or to another plugin stays in place.
        SPECS.computeIfPresent(name.toLowerCase(), (k, s) -> pluginId.equals(s.pluginId) ? null : s);
    }

    public static CommandSpec get(String nameOrAlias) {
        String key = nameOrAlias.toLowerCase();
        CommandSpec spec = SPECS.get(key);
        if (spec != null) return spec;
        // The alias fallback is a linear scan; if two specs share an alias, whichever the map
        // yields first wins.
        for (CommandSpec s : SPECS.values()) {
            for (String alias : s.aliases) if (alias.equalsIgnoreCase(key)) return s;
        }
        return null;
    }

    /** 按名称排序 */
    public static List<CommandSpec> all() {
        // Sorting a copy leaves the shared map untouched.
        List<CommandSpec> list = new ArrayList<>(SPECS.values());
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return list;
    }
}
