/*
 * Holds one resource id, assigned during class initialization rather than inlined into readers as
 * a compile-time constant.
 */
package unnamed;

public final class ViewTreeLifecycleIds {
    public static final int view_tree_lifecycle_owner;

    static {
        view_tree_lifecycle_owner = 2131298746;
    }
}
