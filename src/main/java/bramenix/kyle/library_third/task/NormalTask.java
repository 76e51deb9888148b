/*
 * Keeps a task's name and tag in the inherited taskName and taskTAG fields and its cancel state in
 * a flag of its own; doTask does nothing, so the actual work comes from an override.
 */
package bramenix.kyle.library_third.task;

import java.util.HashMap;

/**
 * 普通任务：可取消、可设置TAG，子类重写doTask执行具体工作
 */
public class NormalTask extends Task {

    /**
     * Volatile, so a cancel from one thread is seen by isCanceled on another.
     */
    private volatile boolean canceled = false;
    private final HashMap<String, Object> parameters = new HashMap<>();

    @Override
    public String getTaskName() {
        return taskName;
    }

    @Override
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public void setTag(Object tag) {
        taskTAG = tag;
    }

    @Override
    public Object getTag() {
        return taskTAG;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void doTask() {
    }

    @Override
    public HashMap<String, Object> getParameters() {
        return parameters;
    }
}
