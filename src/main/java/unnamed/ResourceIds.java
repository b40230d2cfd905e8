/*
 * Holds a single compile-time int constant, view_tree_view_model_store_owner.
 */
package unnamed;

public final class ResourceIds {
  public static final int view_tree_view_model_store_owner = 2131298748;
}
