/*
 * Calls Core.INSTANCE with the target string and posts the outcome to the plugin's mainHandler.
 * Mode 0 treats target as a URL: it times Core.testDelay and hands the returned text and elapsed
 * milliseconds to SpeedTestResultTask. Any other mode treats target as a profile UUID: it calls
 * Core.updateGeoData and hands the result and the UUID to GeoDataResult.
 */
package belnenex.plugin;

import app.tauri.plugin.Invoke;

import com.belnenex.client.core.Core;
import com.belnenex.client.core.BelneNexCorePlugin;

import callbacks.GeoDataResult;

/**
 * 网络探测任务。
 * 通过 mode 区分：0=延迟测量（测量耗时后投递到主线程），其他=更新地理数据（结果投递到主线程）。
 */
public final class NetworkProbeTask implements Runnable {
    public final int mode;
    public final String target;
    public final BelneNexCorePlugin plugin;
    public final Invoke invoke;

    public NetworkProbeTask(String target, BelneNexCorePlugin plugin, Invoke invoke, int mode) {
        this.mode = mode;
        this.target = target;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String url = target;
                BelneNexCorePlugin plugin = this.plugin;
                Invoke invoke = this.invoke;
                // The timing wraps only the blocking testDelay call; for example, 1000 before and
                // 1250 after yields 250 ms.
                long startedAtMs = System.currentTimeMillis();
                String delay = Core.INSTANCE.testDelay(url);
                {
                    long elapsed = System.currentTimeMillis() - startedAtMs;
                    plugin.mainHandler.post(new SpeedTestResultTask(delay, elapsed, plugin, invoke));
                }
                break;
            }
            default: {
                String profileUuidArg = target;
                BelneNexCorePlugin plugin = this.plugin;
                Invoke invoke = this.invoke;
                // Nothing here catches exceptions, so a throw from updateGeoData leaves run
                // without posting anything.
                String geo = Core.INSTANCE.updateGeoData(profileUuidArg);
                plugin.mainHandler.post(new GeoDataResult(geo, profileUuidArg, invoke, plugin));
                break;
            }
        }
    }
}
