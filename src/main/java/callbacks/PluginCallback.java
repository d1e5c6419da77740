package callbacks;

import com.belnenex.client.core.BelneNexCorePlugin;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * The initializer of the plugin's lazy bridge; kind 3 yields the plugin itself.
 */
public final class PluginCallback extends Lambda implements Function0 {
    public final int kind;
    public final BelneNexCorePlugin plugin;

    public PluginCallback(int kind, BelneNexCorePlugin plugin) {
        super(0);
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return this.plugin;
    }
}
