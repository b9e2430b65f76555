/*
 * Runs enqueued tasks one at a time, in order, on the thread whose looper queue was captured at
 * construction, so an instance must be created on a looper thread. enqueue schedules only when the
 * list goes from empty to one task. After each task, handleMessage schedules the next one, either
 * as a message or, for an IdleRunnable at the head, once the queue goes idle.
 */
package com.pelsavio.virdroid.launcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.LinkedList;

public class RunnableQueue {
    // tasks of this type are run when the message queue becomes idle
    private class IdleRunnable implements Runnable {
        Runnable delegate;

        @Override
        public void run() {
            delegate.run();
        }
    }

    private LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
    private MessageQueue messageQueue = Looper.myQueue();
    private QueueHandler handler = new QueueHandler();

    private class QueueHandler extends Handler implements MessageQueue.IdleHandler {
        @Override
        public void handleMessage(Message msg) {
            Runnable runnable;
            synchronized (pendingTasks) {
                // An extra wakeup can arrive here. A task enqueued while another runs is scheduled
                // once by enqueue and again after the running task, so the later call finds the
                // list empty.
                if (pendingTasks.size() == 0) {
                    return;
                }
                runnable = pendingTasks.removeFirst();
            }
            // Runs outside the lock, so other threads can enqueue during a long task.
            runnable.run();
            synchronized (pendingTasks) {
                scheduleNext();
            }
        }

        @Override
        public boolean queueIdle() {
            handleMessage(null);
            // Returning false removes the idle handler after this single call.
            return false;
        }
    }

    /**
     * Callers hold the pendingTasks lock while this reads the head of the list.
     */
    void scheduleNext() {
        if (pendingTasks.size() > 0) {
            Runnable task = pendingTasks.getFirst();
            if (task instanceof IdleRunnable) {
                messageQueue.addIdleHandler(handler);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }

    public void enqueue(Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.add(runnable);
            if (pendingTasks.size() == 1) {
                scheduleNext();
            }
        }
    }
}
