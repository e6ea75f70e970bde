/*
 * Exposes the R.id.bookmark_list_fragment resource id as a constant.
 */
package app.viewmodel;

public final class ResourceIds {
    public static final int resourceId = R.id.bookmark_list_fragment;
}
