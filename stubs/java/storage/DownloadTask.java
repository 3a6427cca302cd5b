// Stand-in for a file download task and its registry of running downloads, keyed by file path.
package storage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadTask {
    public interface Listener {
        void onError(ErrorResult error);
    }

    public static final Object lock = new Object();
    public static final Map<String, DownloadTask> instances = new HashMap<>();

    public final Listener listener;
    private final File file;

    public DownloadTask(File file, Listener listener) {
        this.file = file;
        this.listener = listener;
    }

    public File file() {
        return file;
    }
}
