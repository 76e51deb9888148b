/*
 * Exposes one shared dispatcher that runs tasks either on the main thread, through a handler on
 * the main Looper, or on a single global AsyncWorkThread. Tasks travel as Messages whose what is
 * the task's hashCode, which lets cancelTask remove them by that value from both loops. The quit
 * methods pass straight through to the worker thread.
 */
package bramenix.kyle.library_third.task;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 任务分发的类，通过此类可以执行任务分发
 */
public class TaskDispatcher {

    /**
     * Created eagerly when the class loads, which also constructs and starts the global worker
     * thread.
     */
    private static final TaskDispatcher S_DISPATCH_TASK = new TaskDispatcher();
    private final Handler mMainThreadHandler;
    private final AsyncWorkThread mAsyncWorkThread;

    public static TaskDispatcher getSharedInstance() {
        return S_DISPATCH_TASK;
    }

    @SuppressLint("HandlerLeak")
    public TaskDispatcher() {
        // Bound explicitly to the main Looper, so messages run on the main thread whichever thread
        // constructs the dispatcher.
        mMainThreadHandler = new MainLooperHandler(Looper.getMainLooper());
        mAsyncWorkThread = new AsyncWorkThread("全局异步工作线程");
    }

    /**
     * 从主线程分发任务
     * @param task
     * @return
     */
    public boolean addToMainLooper(Task task) {
        return addToMainLooper(task, 0);
    }

    /**
     * 从主线程分发任务
     * @param task
     * @param delayed
     * @return
     */
    public boolean addToMainLooper(Task task, long delayed) {
        if (mMainThreadHandler != null && task != null) {
            Message msg = Message.obtain();
            msg.obj = task;
            // what equals the hashCode so cancelTask can remove the message with removeMessages.
            msg.what = task.hashCode();
            return mMainThreadHandler.sendMessageDelayed(msg, delayed);
        }
        return false;
    }

    /**
     * 从异步工作线程分发任务
     * @param task
     * @return
     */
    public boolean addToAsyncWorkingLoop(Task task) {
        return addToAsyncWorkingLoop(task, 0);
    }

    /**
     * 从异步工作线程分发任务
     * @param task
     * @param taskName
     * @return
     */
    public boolean addToAsyncWorkingLoop(Task task, String taskName) {
        // The name is set before dispatching, so a null task throws here instead of returning
        // false.
        task.setTaskName(taskName);
        return addToAsyncWorkingLoop(task);
    }

    /**
     * 从异步工作线程分发任务
     * @param task
     * @param delayed
     * @return
     */
    public boolean addToAsyncWorkingLoop(Task task, long delayed) {
        if (mAsyncWorkThread != null) {
            // Delegates to the worker, which re-posts through the main thread when called off it.
            return mAsyncWorkThread.doTaskDelayed(task, delayed);
        }
        return false;
    }

    /**
     * 从异步工作线程分发任务
     * @param task
     * @param delayed
     * @param taskName
     * @return
     */
    public boolean addToAsyncWorkingLoop(Task task, long delayed, String taskName) {
        task.setTaskName(taskName);
        return addToAsyncWorkingLoop(task, delayed);
    }

    /**
     * 取消任务
     * @param task
     */
    public void cancelTask(Task task) {
        if (task != null) {
            // Sets the flag and then removes pending main-thread messages. Main-thread tasks are
            // not checked for cancellation when they run, so the removal is what stops them there.
            task.cancel();
            if (mMainThreadHandler != null) {
                mMainThreadHandler.removeMessages(task.hashCode());
            }
            if (mAsyncWorkThread != null) {
                mAsyncWorkThread.cancelTask(task);
            }
        }
    }

    /**
     * 安全退出异步工作线程
     */
    public void quitSafelyWorkThread() {
        if (mAsyncWorkThread != null) {
            mAsyncWorkThread.quitSafely();
        }
    }

    /**
     * 退出异步工作线程
     */
    public void quitWorkThread() {
        if (mAsyncWorkThread != null) {
            mAsyncWorkThread.quit();
        }
    }

    /**
     * 主要用于从主线程分发Message.
     * MainLooperHandler 不需要用弱引用,因为TaskDispatcher为static,不存在活性泄露问题
     */
    private static class MainLooperHandler extends Handler {
        MainLooperHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Skips any message not handled on the main Looper.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return;
            }
            if (msg.obj instanceof Task) {
                Task task = (Task) msg.obj;
                if (task == null) {
                    return;
                }
                // No isCanceled check here, unlike the worker's handler.
                task.doTask();
            }
        }
    }
}
