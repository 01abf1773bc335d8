// Stand-in for the task engine's TaskContext: what the scheduler hands a task on each run.
package com.adventnet.taskengine;

public class TaskContext {
}
