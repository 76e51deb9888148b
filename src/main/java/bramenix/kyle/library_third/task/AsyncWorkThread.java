/*
 * Runs a worker thread with its own Looper and feeds it tasks as Handler messages. Each message
 * carries the task as its object and the task's hashCode as its what. Public calls made from any
 * thread are re-posted to the main thread through TaskDispatcher, so the queue, the time map, the
 * sent set and the handler field are only touched there. The worker builds its handler in run()
 * and hands it to the main thread. Until that happens, tasks wait in a cache with an absolute due
 * time and are flushed in submission order. Cancelling sets the task's flag and removes its
 * pending messages. Quitting posts a task that stops the worker's own Looper.
 */
package bramenix.kyle.library_third.task;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 自带Looper、MessageQueue的工作线程
 */
public class AsyncWorkThread extends Thread {
    private final static String TAG = "AsyncWorkThread";
    /**
     * Bound to the worker's Looper. It stays null until run() publishes it through a main-thread
     * task, and it is read and written only on the main thread.
     */
    private Handler mAsyncWorkThreadHandler;
    /**
     * Tasks submitted before the handler exists, kept in submission order.
     */
    private ArrayList<Task> mTaskQueue;
    /**
     * Absolute uptime at which each cached task is due. For example, a task cached at uptime 1000
     * with delay 300 maps to 1300; flushed at 1100, it is sent with the remaining 200.
     */
    private HashMap<Task, Long> mCachedTaskTimes;
    /**
     * Weak-keyed set, so a task whose message has run can be garbage-collected without being
     * removed here explicitly.
     */
    private Set<Task> mSentTasks;

    private void setAsyncWorkThreadHandler(Handler asyncWorkThreadHandler) {
        this.mAsyncWorkThreadHandler = asyncWorkThreadHandler;
    }

    private Handler getAsyncWorkThreadHandler() {
        return mAsyncWorkThreadHandler;
    }

    /**
     * Constructor for a <code>MessageQueue</code>-based <code>AsyncWorkThread</code>
     *
     * @param threadName
     */
    public AsyncWorkThread(String threadName) {
        init(threadName);
    }

    /**
     *初始化变量
     * @param threadName
     */
    private void init(String threadName) {
        // A null or empty name falls back to the default thread name.
        if (!TextUtils.isEmpty(threadName)) {
            setName(threadName);
        } else {
            setName("AsyncWorkThread");
        }
        mTaskQueue = new ArrayList<>();
        mCachedTaskTimes = new HashMap<>();
        mSentTasks = Collections.newSetFromMap(new WeakHashMap<Task, Boolean>());
        // The thread starts as the last step, so every field exists before run() can post work
        // that reads them.
        start();
    }

    /**
     * 执行缓存任务
     */
    private void doCachedTask() {
        // Runs on the main thread right after the handler is set. Null and already-cancelled tasks
        // are dropped, and a negative remaining delay is treated by Handler as zero.
        if (mTaskQueue != null && mTaskQueue.size() > 0) {
            for (Task t : mTaskQueue) {
                if (t != null && !t.isCanceled()) {
                    doTaskDelayedPrivate(t, mCachedTaskTimes.get(t) - SystemClock.uptimeMillis());
                }
            }
            // Clearing after the loop is enough: the handler is now set, so doTaskDelayedPrivate
            // sends each task instead of adding it back to the list being iterated.
            mTaskQueue.clear();
            mCachedTaskTimes.clear();
        }
    }

    /**
     * 添加到缓存任务队列
     * @param task
     * @param delayMillis
     */
    private void addCachedTask(Task task, long delayMillis){
        if (mTaskQueue != null){
            mTaskQueue.add(task);
            // Stores the due time rather than the delay, so time spent waiting for the handler
            // counts against the delay.
            mCachedTaskTimes.put(task, SystemClock.uptimeMillis() + delayMillis);
        }
    }

    /**
     * 取消缓存任务
     * @param task
     */
    private void cancelCachedTask(Task task){
        if (mTaskQueue != null){
            // ArrayList.remove(Object) drops only the first equal entry.
            mTaskQueue.remove(task);
        }
    }

    /**
     * 通过Tag取适应的Task
     * @param finalTaskTag
     * @return
     */
    private Task getTaskByTag(Object finalTaskTag) {
        // The cache is searched, then the tasks sent to the worker handler whose message is still
        // pending.
        if (finalTaskTag == null) {
            // A null tag never matches any task.
            return null;
        }

        if (mTaskQueue == null) {
            return null;
        }

        // Matching uses the tag's equals, and the first cached match wins over any sent task.
        for (int i = 0; i < mTaskQueue.size(); i++) {
            if (finalTaskTag.equals(mTaskQueue.get(i).getTag())) {
                return mTaskQueue.get(i);
            }
        }
        for (Task t : mSentTasks) {
            // hasMessages(what, obj) requires a pending message with this same task object. Tasks
            // that already ran, or whose messages were removed, are skipped even while they remain
            // in the weak set.
            if (finalTaskTag.equals(t.getTag()) && getAsyncWorkThreadHandler().hasMessages(t.hashCode(), t)) {
                return t;
            }
        }
        return null;
    }

    /**
     * 取消任务
     * @param finalTask
     */
    public void cancelTask(final Task finalTask) {
        // On the main thread the cancel happens immediately. Otherwise it is posted there, keeping
        // the shared state single-threaded.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelTaskPrivate(finalTask);
        } else {
            TaskDispatcher.getSharedInstance().addToMainLooper(new NormalTask(){
                @Override
                public void doTask() {
                    cancelTaskPrivate(finalTask);
                }
            });
        }
    }

    /**
     * 根据Tag取消对应的Task
     * @param finalTaskTag
     */
    public void cancelTaskByTAG(final Object finalTaskTag) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Task t = getTaskByTag(finalTaskTag);
            if (t != null) {
                cancelTaskPrivate(t);
            }
        } else {
            TaskDispatcher.getSharedInstance().addToMainLooper(new NormalTask(){
                @Override
                public void doTask() {
                    // The tag is looked up when the posted task runs, so it sees the state at that
                    // moment rather than at call time.
                    Task t = getTaskByTag(finalTaskTag);
                    if (t != null) {
                        cancelTaskPrivate(t);
                    }
                }
            });
        }
    }

    /**
     * 任务取消的私有化
     * @param finalTask
     */
    private void cancelTaskPrivate(final Task finalTask) {
        if (finalTask != null) {
            // The flag is set first, so a message the worker dequeues before removeMessages takes
            // effect is still skipped by MyHandler's isCanceled check.
            finalTask.cancel();
            cancelCachedTask(finalTask);
            if(getAsyncWorkThreadHandler() != null) {
                // Removes every pending message with this what, which includes any other task that
                // has the same hashCode.
                getAsyncWorkThreadHandler().removeMessages(finalTask.hashCode());
            }
        }
    }

    /**
     * 执行任务
     * @param finalTask
     * @return
     */
    public final boolean doTask(final Task finalTask) {
        // On the main thread this returns the real send result; a task that is only cached yields
        // false.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return doTaskDelayedPrivate(finalTask, 0);
        } else {
            TaskDispatcher.getSharedInstance().addToMainLooper(new NormalTask(){
                @Override
                public void doTask() {
                    doTaskDelayedPrivate(finalTask, 0);
                }
            });
            // From other threads this returns true before the send has happened.
            return true;
        }
    }

    /**
     * 执行延时任务
     * @param finalTask
     * @param finalDelayMillis
     * @return
     */
    public final boolean doTaskDelayed(final Task finalTask, final long finalDelayMillis) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return doTaskDelayedPrivate(finalTask, finalDelayMillis);
        } else {
            TaskDispatcher.getSharedInstance().addToMainLooper(new NormalTask(){
                @Override
                public void doTask() {
                    doTaskDelayedPrivate(finalTask, finalDelayMillis);
                }
            });
            return true;
        }
    }

    /**
     * 私有化延时执行任务(在非子线程中使用)
     * @param finalTask
     * @param finalDelayMillis
     * @return
     */
    private final boolean doTaskDelayedPrivate(final Task finalTask, final long finalDelayMillis) {
        if (finalTask != null) {
            if(getAsyncWorkThreadHandler() != null) {
                Message msg = Message.obtain();
                msg.obj = finalTask;
                // Using hashCode as what lets cancelTaskPrivate remove the message by what alone.
                msg.what = finalTask.hashCode();
                // Kept so getTaskByTag finds the task while its message is pending.
                mSentTasks.add(finalTask);
                return getAsyncWorkThreadHandler().sendMessageDelayed(msg, finalDelayMillis);
            }else {
                // The handler is published asynchronously from run(), so early tasks wait here
                // until doCachedTask flushes them with what is left of their delay.
                addCachedTask(finalTask, finalDelayMillis);
            }
        }
        // Also reached when the task was cached, even though it will be sent once the handler
        // exists.
        return false;
    }

    /**
     * 安全退出工作线程的Looper：已到期的消息处理完后再退出
     */
    public void quitSafely() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            quitSafelyPrivate();
        } else {
            TaskDispatcher.getSharedInstance().addToMainLooper(new NormalTask(){
                @Override
                public void doTask() {
                    quitSafelyPrivate();
                }
            });
        }
    }

    /**
     * quit Safely的私有化
     */
    private void quitSafelyPrivate() {
        final NormalTask task = new NormalTask() {
            @Override
            public void doTask() {
                // This task runs on the worker, so myLooper() is the worker's Looper. quitSafely
                // exists only from API 18; older releases fall back to quit(), which drops pending
                // messages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Looper.myLooper().quitSafely();
                } else {
                    Looper.myLooper().quit();
                }
            }
        };
        // Goes through the normal task path, so if the handler is not set yet the quit waits in
        // the cache behind earlier tasks.
        doTask(task);
    }

    /**
     * 退出工作线程的Looper，队列中剩余的消息不再处理
     */
    public void quit() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            quitPrivate();
        } else {
            TaskDispatcher.getSharedInstance().addToMainLooper(new NormalTask(){
                @Override
                public void doTask() {
                    quitPrivate();
                }
            });
        }
    }

    /**
     * quit的私有化
     */
    private void quitPrivate() {
        final NormalTask task = new NormalTask() {
            @Override
            public void doTask() {
                Looper.myLooper().quit();
            }
        };
        doTask(task);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void run() {
        // prepare() must come before the handler is built, because MyHandler's implicit Handler()
        // constructor binds to the current thread's Looper.
        Looper.prepare();
        final MyHandler handle = new MyHandler(this);
        // The handler is handed to the main thread instead of being assigned here, so the field is
        // only written on the main thread.
        TaskDispatcher.getSharedInstance().addToMainLooper(new NormalTask(){
            @Override
            public void doTask() {
                setAsyncWorkThreadHandler(handle);
                doCachedTask();
            }
        });
        // Blocks until one of the quit tasks stops this Looper.
        Looper.loop();
    }

    /**
     * Static, so it holds no implicit reference to the thread; it keeps one only through a
     * WeakReference.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AsyncWorkThread> mWeakAsyncWorkThread;

        MyHandler(AsyncWorkThread mWeakAsyncWorkThread) {
            this.mWeakAsyncWorkThread = new WeakReference<>(mWeakAsyncWorkThread);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only Task instances are run; messages carrying any other object are ignored.
            if (msg.obj instanceof Task) {
                Task task = (Task) msg.obj;
                if (task == null) {
                    return;
                }
                // The flag is checked on the worker just before running, so a cancel that lands
                // after sending but before dispatch still takes effect.
                if (task.isCanceled()) {
                    return;
                }
                task.doTask();
            }
        }
    }
}
