// Stand-in for a task's success callback.
package tasks;

public interface SuccessListener {
    void onSuccess(Object result);
}
