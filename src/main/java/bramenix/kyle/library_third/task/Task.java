/*
 * Defines the contract every dispatched task implements. The dispatch code reads the tag and
 * cancel flag, runs doTask, and uses hashCode as the message what.
 */
package bramenix.kyle.library_third.task;

import java.util.HashMap;

/**
 *  提供任务的抽象方法及存储
 */
public abstract class Task {

    /**
     * Storage available to subclasses for their tag and name accessors.
     */
    protected Object taskTAG = null;
    protected String taskName = "";

    public abstract String getTaskName();

    public abstract void setTaskName(String taskName);

    public abstract void cancel();

    /**
     * 设置TAG,可以由此取消该任务
     *
     * @param tag
     */
    public abstract void setTag(Object tag);

    /**
     * 获取任务的TAG
     *
     * @return
     */
    public abstract Object getTag();

    /**
     * 任务是否已取消
     * @return
     */
    public abstract boolean isCanceled();

    /**
     * 执行任务
     */
    public abstract void doTask();

    /**
     * 获取参数
     * @return
     */
    public abstract HashMap<String, Object> getParameters();
}
