// Compile-only stand-in for a library-internal task under its build-renamed name (a.e_2), which
// TaskRunnable kind 1 reaches and no public API offers; members called only.
package a;

public class e_2 implements Runnable {
    public e_2(C_2 callback, g.h holder) {
    }

    @Override
    public void run() {
    }
}
