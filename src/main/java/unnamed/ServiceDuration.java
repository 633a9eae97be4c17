package unnamed;

/** A service function id and its fixed run time in milliseconds (a pair for Maps.toMap). */
public final class ServiceDuration {
    public final String functionId;
    public final long durationMs;

    public ServiceDuration(String functionId, long durationMs) {
        this.functionId = functionId;
        this.durationMs = durationMs;
    }
}
