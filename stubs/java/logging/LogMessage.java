// Stand-in for okhttp's task, as its log line reads it.
package logging;

public class LogMessage {
    public final String message;

    public LogMessage(String message) {
        this.message = message;
    }
}
