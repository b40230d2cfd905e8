package unnamed;

/**
 * Supplies a display label and accepts a listener for selection events.
 */
public interface ItemLabelProvider {
    String getLabel();
    void setSelectionListener(SelectionListener listener);
}
