// Stand-in for okhttp's task logger holder.
package logging;

import java.util.logging.Logger;

public final class LogHolder {
    public static final Logger logger = Logger.getLogger("app.alert.OrderAlerts");

    private LogHolder() {
    }
}
