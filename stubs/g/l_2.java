// Compile-only stand-in for a library-internal executor under its build-renamed name (g.l_2), which
// TaskRunnable kinds 1 and 3 reach and no public API offers; members called only.
package g;

public class l_2 {
    public void a() {
    }

    public void a(Runnable runnable) {
    }
}
