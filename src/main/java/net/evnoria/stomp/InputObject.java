package net.evnoria.stomp;

import android.view.MotionEvent;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * One touch sample handed from the UI thread to the game thread. It comes from a pool and goes back
 * to it once the game thread has used it.
 */
public class InputObject {
    public int action;
    public float x;
    public float y;

    private ArrayBlockingQueue<InputObject> pool;

    public InputObject(ArrayBlockingQueue<InputObject> pool) {
        this.pool = pool;
    }

    public void useEvent(MotionEvent event) {
        // Historical samples copy the event's own action, so every batched sample of a move is
        // also ACTION_MOVE.
        action = event.getAction();
        x = event.getX();
        y = event.getY();
    }

    public void useEventHistory(MotionEvent event, int historyItem) {
        action = event.getAction();
        x = event.getHistoricalX(historyItem);
        y = event.getHistoricalY(historyItem);
    }

    public void returnToPool() {
        // ArrayBlockingQueue.add throws IllegalStateException when the queue is full, so an object
        // must be returned only once per use.
        pool.add(this);
    }
}
