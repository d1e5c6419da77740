// Compile-only stand-in for a library-internal callback under its build-renamed name (a.C_2), which
// TaskRunnable kind 1 reaches and no public API offers.
package a;

public class C_2 {
}
