// Stand-in for a task's failure callback.
package tasks;

public interface FailureListener {
    void onFailure(Exception exception);
}
