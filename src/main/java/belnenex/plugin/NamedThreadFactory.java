/*
 * Creates daemon threads with numbered names. Kind 0 takes its numbers from
 * BelneNexCorePlugin.logThreadCounter, and any other kind takes them from workerThreadCounter.
 */
package belnenex.plugin;

import com.belnenex.client.core.BelneNexCorePlugin;

import java.util.concurrent.ThreadFactory;

import format.ThreadNameFormatter;

/**
 * 命名守护线程工厂。
 * 通过 kind 区分：0=BelneNexAppLogThread- 线程，其他=BelneNexDelayTestThread- 线程，名称带递增编号。
 */
public final class NamedThreadFactory implements ThreadFactory {
    /**
     * Kind 0 names threads BelneNexAppLogThread-; any other value names them BelneNexDelayTestThread-.
     */
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable r) {
        switch (kind) {
            case 0: {
                Thread thread = new Thread(
                    r,
                    ThreadNameFormatter.format(BelneNexCorePlugin.logThreadCounter.getAndIncrement(), "BelneNexAppLogThread-")
                );
                // As a daemon, this thread does not keep the JVM alive once all non-daemon threads
                // have ended.
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(
                    r,
                    ThreadNameFormatter.format(BelneNexCorePlugin.workerThreadCounter.getAndIncrement(), "BelneNexDelayTestThread-")
                );
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
