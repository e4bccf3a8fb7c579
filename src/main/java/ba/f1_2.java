/*
 * Each method passes its arguments unchanged to the method of the same name in g1_2.
 */
package ba;

import java.util.concurrent.CancellationException;

public final class f1_2 {
    public static final o_2 a(b1_2 job) {
        return g1_2.a(job);
    }

    public static o_2 b(b1_2 job, int mask, Object unused) {
        return g1_2.b(job, mask, unused);
    }

    /**
     * Returns nothing and passes context and cause straight to g1_2.c.
     */
    public static final void c(l9.g_2 context, CancellationException cause) {
        g1_2.c(context, cause);
    }

    public static void d(l9.g_2 context, CancellationException cause, int mask, Object unused) {
        g1_2.d(context, cause, mask, unused);
    }
}
