/*
 * Callback pair through which a task reports its result or its failure.
 */
package ru.renmeto.tasks.jsoup;

public interface TaskListener<T> {

    void onTaskComplete(T result);
    void onTaskFailed(Exception e);
}
