package listener;

/** Hears a result from a page it opened: a value (e.g. {type, position, favourite}) and two flags. */
public interface ResultListener {
    /**
     * What value holds depends on the page that sends it.
     */
    void onResult(Object value, boolean first, boolean second);
}
