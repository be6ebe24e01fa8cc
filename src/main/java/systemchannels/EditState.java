package systemchannels;

/**
 * A text field's text and its composing region; -1 bounds mean no region.
 */
public final class EditState {
    public final String text;
    public final int composingStart;
    public final int composingEnd;

    /**
     * e.g. "ab" with bounds 0 and 2 composes the whole text.
     */
    public EditState(String text, int composingStart, int composingEnd) {
        this.text = text;
        this.composingStart = composingStart;
        this.composingEnd = composingEnd;
    }
}
