package net.evnoria.stomp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.ArrayBlockingQueue;

class LunarView extends SurfaceView implements SurfaceHolder.Callback {

    /*
     * Request codes for communicating with other activities .
     */
    public static final int REQUEST_CODE_PAUSE = 51;
    public static final int RESULT_CODE_TO_MAIN_MENU = 52;

    private LunarThread mLunarThread;
    private GameActivity mGameActivity;
    private boolean mFirstRun;

    /*
     * =================
     * handle input
     */
    public static final int INPUT_QUEUE_SIZE = 30;
    private ArrayBlockingQueue<InputObject> inputObjectPool;

    public LunarThread getThread() {
        return mLunarThread;
    }

    public LunarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        // The game thread is created once with this view and started later in surfaceCreated, not
        // here.
        mLunarThread = new LunarThread(holder, context, this);
        mFirstRun = true;

        setFocusable(true); // make sure we get key events
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // only feed input while running or before the first stomp (title)
        if (mLunarThread.getGameState() == LunarThread.STATE_RUNNING
                || mLunarThread.getGameState() == LunarThread.STATE_TITLE) {
            if (isShown()) {
                try {
                    // Batched historical samples each get their own pooled InputObject, so the
                    // thread sees every intermediate point and not only the latest one.
                    int hist = event.getHistorySize();
                    if (hist > 0) {
                        for (int i = 0; i < hist; i++) {
                            // When the pool is empty the sample is dropped. Checking first means
                            // take() is not reached while the queue is empty.
                            if (!inputObjectPool.isEmpty()) {
                                InputObject input = inputObjectPool.take();
                                input.useEventHistory(event, i);
                                mLunarThread.feedInput(input);
                            }
                        }
                    }
                    if (!inputObjectPool.isEmpty()) {
                        InputObject input = inputObjectPool.take();
                        input.useEvent(event);
                        mLunarThread.feedInput(input);
                    }

                } catch (InterruptedException e) {
                }

                // Sleeping 16 ms on the UI thread, about one 60 fps frame, throttles how fast
                // touch events arrive.
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                }
            }
        }
        // The event is always reported as consumed, even when it was ignored.
        return true;
    }

    public void setGameActivity(GameActivity _gameActivity) {
        this.mGameActivity = _gameActivity;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        try {
            // Losing focus while running pauses the game. Other states are left unchanged.
            if (!hasWindowFocus) {
                if (mLunarThread.getGameState() == LunarThread.STATE_RUNNING) {
                    mLunarThread.setState(LunarThread.STATE_PAUSE, mLunarThread.getGameState());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Callback invoked when the surface dimensions change. */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mLunarThread.setSurfaceSize(width, height);
    }

    /*
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once, so only the first surface creation starts it.
        // mGameActivity must already be set at that point, or the handler call fails.
        if (mFirstRun) {
            mFirstRun = false;

            mGameActivity.mGameActivityHandler.sendEmptyMessage(0);

            if (mLunarThread != null) {
                mLunarThread.setRunning(true);
                mLunarThread.start();
            }
        }

        // Every creation, including the first, resumes the loop that surfaceDestroyed paused.
        if (mLunarThread != null) {
            mLunarThread.resumeGameLoop();
        }

    }

    /*
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            mLunarThread.pauseGameLoop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every InputObject is given a reference to the pool it came from.
     */
    public void createInputObjectPool() {
        // Fill the InputObject pool with empty objects.
        inputObjectPool = new ArrayBlockingQueue<InputObject>(INPUT_QUEUE_SIZE);
        for (int i = 0; i < INPUT_QUEUE_SIZE; i++) {
            inputObjectPool.add(new InputObject(inputObjectPool));
        }
    }

}
