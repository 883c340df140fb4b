package app.sdk.core.common.task;

/**
 * One session: its start and, once it ended, its end, in milliseconds.
 */
public class SessionStore {

    public final long start;
    public long end;

    public SessionStore(long start) {
        this.start = start;
    }
}
