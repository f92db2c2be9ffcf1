/*
 * Holds a command's metadata and handler, created through Builder. It derives one
 * SchemaParser.Schema that help text, shell completions, parsing and validation all use. The
 * schema comes from the explicitly added options and positionals when there are any, and is parsed
 * from the usage string only when both are empty. It is built on first use and cached, so later
 * changes to the spec's options or positionals lists are not reflected.
 */
package com.calmetia.core.help;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 命令规格：名称、描述、选项、位置参数及回调。
 * 未显式声明选项和位置参数时，从 usage 解析出 Schema。
 */
public final class CommandSpec {
    public final String name;
    public final String description;
    public final String category;
    public final String pluginId;
    public final String pluginName;
    public final String usage;
    public final List<String> aliases = new ArrayList<>();
    public final List<OptionSpec> options = new ArrayList<>();
    public final List<PositionalSpec> positionals = new ArrayList<>();
    public final boolean guiCommand;
    public final Consumer<String[]> handler;

    private SchemaParser.Schema cachedSchema;

    private CommandSpec(Builder b) {
        this.name = b.name;
        this.description = b.description;
        this.category = b.category;
        this.pluginId = b.pluginId;
        this.pluginName = b.pluginName;
        this.usage = b.usage;
        // Copies the builder's lists, so additions made to the builder after build leave this spec
        // unchanged.
        this.aliases.addAll(b.aliases);
        this.options.addAll(b.options);
        this.positionals.addAll(b.positionals);
        this.guiCommand = b.guiCommand;
        this.handler = b.handler;
    }

    public SchemaParser.Schema getSchema() {
        if (cachedSchema == null) {
            // A usage string is ignored once any option or positional is declared. With neither
            // declared and no usage, the else branch gives a schema that holds only the name.
            if (options.isEmpty() && positionals.isEmpty() && usage != null) {
                cachedSchema = SchemaParser.parse(usage);
            } else {
                cachedSchema = buildSchemaFromSpecs();
            }
        }
        return cachedSchema;
    }

    private SchemaParser.Schema buildSchemaFromSpecs() {
        SchemaParser.Schema s = new SchemaParser.Schema(name);
        // The schema gets its own lists, which hold the same OptionSpec and PositionalSpec
        // objects.
        s.options.addAll(options);
        s.positionals.addAll(positionals);
        return s;
    }

    public String help() { return HelpGenerator.text(getSchema()); }
    public String helpMarkdown() { return HelpGenerator.markdown(getSchema()); }
    public String helpJson() { return HelpGenerator.json(getSchema()); }
    public String bashCompletion() { return CompletionProvider.bash(getSchema()); }
    public String zshCompletion() { return CompletionProvider.zsh(getSchema()); }
    public String fishCompletion() { return CompletionProvider.fish(getSchema()); }
    /**
     * Parses in lenient mode, so unknown options become flags instead of warnings.
     */
    public ArgumentParser.Result parse(String[] args) { return ArgumentParser.parse(getSchema(), args); }
    public List<ArgumentValidator.Issue> validate(ArgumentParser.Result r) {
        // Uses a new validator on each call, so each returned issue list belongs to that caller
        // alone.
        return new ArgumentValidator().validate(getSchema(), r);
    }

    public static Builder builder(String name) { return new Builder(name); }

    public static class Builder {
        private String name;
        private String description;
        /**
         * Defaults: category "通用" and not a GUI command. Description, usage, plugin fields and
         * handler stay null unless set.
         */
        private String category = "通用";
        private String pluginId;
        private String pluginName;
        private String usage;
        private final List<String> aliases = new ArrayList<>();
        private final List<OptionSpec> options = new ArrayList<>();
        private final List<PositionalSpec> positionals = new ArrayList<>();
        private boolean guiCommand = false;
        private Consumer<String[]> handler;

        public Builder(String name) { this.name = name; }

        public Builder description(String desc) { this.description = desc; return this; }
        public Builder category(String cat) { this.category = cat; return this; }
        public Builder plugin(String id, String pName) { this.pluginId = id; this.pluginName = pName; return this; }
        public Builder usage(String usage) { this.usage = usage; return this; }
        /**
         * Appends aliases in order and keeps duplicates.
         */
        public Builder alias(String... a) { for (String s : a) aliases.add(s); return this; }
        public Builder option(OptionSpec o) { options.add(o); return this; }
        public Builder positional(PositionalSpec p) { positionals.add(p); return this; }
        public Builder gui(boolean g) { this.guiCommand = g; return this; }
        public Builder handler(Consumer<String[]> h) { this.handler = h; return this; }

        public CommandSpec build() { return new CommandSpec(this); }
    }
}
