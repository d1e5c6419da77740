// Compile-only stand-in for a library-internal holder under its build-renamed name (g.h), which
// TaskRunnable kind 1 reaches and no public API offers; members called only.
package g;

public class h {
    public l_2 d;
}
