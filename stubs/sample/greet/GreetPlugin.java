package sample.greet;

import com.calmetia.plugin.api.AbstractPlugin;
import com.calmetia.plugin.api.PluginContext;

/**
 * Sample third-party plugin "greet", a stand-in for outside plugin code (built into
 * target/sample-plugins/greet-1.0.0.jar). It depends on hello: "greet NAME" posts NAME on the
 * event bus, and hello prints the greeting.
 */
public class GreetPlugin extends AbstractPlugin {

    @Override public String getPluginId() { return "greet"; }
    @Override public String getName() { return "Greet"; }
    @Override public String getVersion() { return "1.0.0"; }
    @Override public String getDescription() { return "示例插件: 经事件总线向 hello 问候"; }
    @Override public String getAuthor() { return "CalmeTia Samples"; }

    @Override
    public void onLoad(PluginContext context) {
        super.onLoad(context);
        context.registerCommand("greet", "经事件总线向 hello 发送名字", "Usage: greet <NAME>", args -> {
            if (args.length == 0) {
                System.out.println("用法: greet <NAME>");
                return;
            }
            context.getEventBus().post(args[0]);
            System.out.println("[greet] 已发送: " + args[0]);
        });
    }

    @Override
    public void onUnload() {
        getContext().unregisterCommand("greet");
        super.onUnload();
    }
}
