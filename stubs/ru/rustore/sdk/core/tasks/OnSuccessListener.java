// Stand-in for the push SDK (not served by any registry here): the success callback of a Task.
package ru.rustore.sdk.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
