/*
 * Holds one parsed repository index: its name, version, update time and the plugin entries that
 * sync merges.
 */
package com.calmetia.core.pm.core;

import java.util.ArrayList;
import java.util.List;

/**
 * 仓库索引模型 -- 对应仓库的 index.json
 */
public class PmRepoIndex {
    public String name;
    public String version;
    public BigNumber updatedAt;
    public List<PmPluginMeta> plugins = new ArrayList<>();

    public PmRepoIndex() {
        this.updatedAt = BigNumber.ZERO;
    }
}
