package app.network;

/**
 * Severity of a log line; the label is what the file shows.
 */
public enum LogLevel {
    DEBUG("DEBUG"),
    INFO("INFO"),
    WARNING("WARNING"),
    ERROR("ERROR");

    /**
     * For every level the label equals the constant's name.
     */
    public final String label;

    LogLevel(String label) {
        this.label = label;
    }
}
