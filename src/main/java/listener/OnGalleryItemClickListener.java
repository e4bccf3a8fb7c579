package listener;

/** A tap on a page of a {@link app.adapter.GalleryPagerAdapter}: its position and its item (a String[]). */
public interface OnGalleryItemClickListener {
    /**
     * item is the page's data; the receiver must cast it.
     */
    void onItemClick(int position, Object item);
}
