// Stand-in for the task engine's TaskExecutionException.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
    public TaskExecutionException(String message) {
        super(message);
    }
}
