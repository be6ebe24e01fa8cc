package systemchannels;

/**
 * How a text input client is set up; {@link #autofill} is null when it takes no autofill.
 */
public final class InputConfiguration {
    public final Autofill autofill;

    /**
     * autofill may be null; callers must check before reading its edit state.
     */
    public InputConfiguration(Autofill autofill) {
        this.autofill = autofill;
    }

    /**
     * The autofill part of a configuration, with the field's starting edit state.
     */
    public static final class Autofill {
        public final EditState editState;

        public Autofill(EditState editState) {
            this.editState = editState;
        }
    }
}
