/*
 * Bounded producer-consumer queue with one worker thread named loopQueue.
 */
package cn.evbelor.library.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 循环队列: one thread takes the added objects in order and hands each to loop; whenever nothing
 * is queued it calls idleLoop instead. add blocks while the queue holds capacity objects.
 */
public abstract class LoopQueue<T> {
    private final BlockingQueue<T> queue;
    private volatile boolean running;

    public LoopQueue(int capacity) {
        queue = new ArrayBlockingQueue<>(capacity);
    }

    public abstract void loop(T object);

    public abstract void idleLoop();

    public void startLoop() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    // poll returns at once, so the thread goes through idleLoop with no pause of
                    // its own; the pace of an empty queue is set by idleLoop.
                    T object = queue.poll();
                    if (object != null) {
                        loop(object);
                    } else {
                        idleLoop();
                    }
                }
            }
        }, "loopQueue").start();
    }

    public void add(T object) {
        try {
            queue.put(object);
        } catch (InterruptedException e) {
            // If interrupted while waiting for space, the object is dropped and only a stack trace
            // is printed.
            e.printStackTrace();
        }
    }

    public void cancelLoop() {
        // The worker stops after its current loop or idleLoop call returns; cleared objects are
        // never handed to loop.
        running = false;
        queue.clear();
    }
}
