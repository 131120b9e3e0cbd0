/*
 * Holds constant integer IDs for looking up card view dimension resources.
 */
package androidx.cardview;

public final class R$dimen {
    public static final int cardview_default_elevation = 2131165416;
    public static final int cardview_default_radius = 2131165417;
    public static final int cardview_compat_inset_shadow = 2131165415;

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private R$dimen() {}
}
