package app.adapter;

/** Taps on the rows of an {@link ArticleAdapter}. */
public interface ItemClickHandler {
    /**
     * Every callback does nothing by default, so handlers override only what they use.
     */
    default void onItemClick(int position, int viewType, ViewHolder holder, ArticleAdapter adapter) {
    }

    /** A long press; true when it was handled. */
    default boolean onItemLongClick(int position, int viewType, ViewHolder holder, ArticleAdapter adapter) {
        // Not consumed by default.
        return false;
    }

    /** A row came on screen. */
    default void onItemAttached(int position, int viewType, ViewHolder holder, ArticleAdapter adapter) {
    }
}
