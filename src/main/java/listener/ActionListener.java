package listener;

/** Receives an action picked on a row (action 4 = dial the row, 64 = the sponsor). */
public interface ActionListener {
    /**
     * action is one of the codes above; value and flag mean what the caller passes.
     */
    void onAction(int action, int value, int flag);
}
