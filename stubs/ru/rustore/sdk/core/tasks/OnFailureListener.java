// Stand-in for the push SDK (not served by any registry here): the failure callback of a Task.
package ru.rustore.sdk.core.tasks;

public interface OnFailureListener {
    void onFailure(Throwable throwable);
}
