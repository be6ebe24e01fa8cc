package compat;

/**
 * Where text input goes: the target's {@link #type} and the client id.
 */
public final class TextInputTarget {
    /**
     * Fields are final; a change of target means a new instance.
     */
    public final int type;
    public final int client;

    public TextInputTarget(int type, int client) {
        this.type = type;
        this.client = client;
    }
}
