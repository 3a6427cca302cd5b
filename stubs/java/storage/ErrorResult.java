// Stand-in for a download's failure result.
package storage;

public class ErrorResult {
    public final Throwable error;

    public ErrorResult(Throwable error) {
        this.error = error;
    }
}
