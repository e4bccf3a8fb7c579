package ba;

public final class e_2 {
    /**
     * Passes all arguments unchanged to f_2.a and returns its result.
     */
    public static final b1_2 a(b0_2 receiver, l9.g_2 context, d0_2 start,
            t9.p_2<? super b0_2, ? super l9.d_2<? super i9.s_2>, ? extends Object> block) {
        return f_2.a(receiver, context, start, block);
    }

    /**
     * Passes all arguments, including mask and unused, unchanged to f_2.b.
     */
    public static b1_2 b(b0_2 receiver, l9.g_2 context, d0_2 start, t9.p_2 block, int mask, Object unused) {
        return f_2.b(receiver, context, start, block, mask, unused);
    }
}
