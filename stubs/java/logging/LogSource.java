// Stand-in for okhttp's task queue, as its log line reads it.
package logging;

public class LogSource {
    public final String tag;

    public LogSource(String tag) {
        this.tag = tag;
    }
}
