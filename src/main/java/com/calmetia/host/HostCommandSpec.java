package com.calmetia.host;

import com.calmetia.core.help.CommandSpec;

public final class HostCommandSpec {
    private static final String USAGE =
            "Usage: calmetia [options]\n" +
                    "  -h, --help              显示帮助\n" +
                    "  -v, --version           显示版本\n" +
                    "  --no-daemon             不启动守护进程\n" +
                    "  --plugin-dir <DIR>      指定插件目录\n" +
                    "  --load-plugin <JAR>     启动时加载指定JAR插件\n" +
                    "  --generate-completion <SHELL>  生成指定 shell 的补全脚本 (bash/zsh/fish)";

    private HostCommandSpec() {
    }

    /**
     * Builds the help spec for the host command; the alias repeats the command name, so "calmetia"
     * resolves to this spec either way.
     */
    public static CommandSpec spec() {
        return CommandSpec.builder("calmetia")
                .description("CalmeTia 主程序")
                .usage(USAGE)
                .alias("calmetia")
                .build();
    }
}
