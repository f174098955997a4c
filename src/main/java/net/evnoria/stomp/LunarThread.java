package net.evnoria.stomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * The game loop: each frame takes the queued touches, updates the game by the elapsed seconds
 * according to the game state, and draws when the surface gives a canvas. State changes from the
 * UI thread and the loop share one lock, the surface holder.
 */
public class LunarThread extends Thread {
    /*
     * Game states
     */
    public static final int STATE_TITLE = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_RUNNING = 4;
    public static final int STATE_BURNOUT = 5;

    /** The reference field that the game is laid out in, scaled to the screen when drawn. */
    private static final float REF_CANVAS_W = 320;
    /**
     * A 640x960 surface gives draw scales of 640/320 = 2 and 960/480 = 2.
     */
    private static final float REF_CANVAS_H = 480;

    /** How long the round's end shows before the title comes back. */
    private static final float BURNOUT_SECONDS = 2;
    /**
     * Used only as the wait when no canvas is available, not as a frame cap.
     */
    private static final long FRAME_MILLIS = 16;

    public float mDrawScaleW = 1;
    public float mDrawScaleH = 1;
    public int mNumActiveBomb = 1;
    /**
     * All four are built up front; only the first mNumActiveBomb are updated and drawn.
     */
    public DinSorGod[] mDinSorGod = new DinSorGod[4];
    /** Set last when the game objects are built; the loop does nothing until then. */
    public volatile Teen mTeen;
    public int mCurrentScore;
    public boolean mIsSoundOn;
    public boolean mIsVibrationOn;
    public SharedPreferences mSharedPreferences;

    private final SurfaceHolder mSurfaceHolder;
    private final ArrayBlockingQueue<InputObject> mInputQueue = new ArrayBlockingQueue<InputObject>(
            LunarView.INPUT_QUEUE_SIZE);
    private final Paint mScorePaint = new Paint();

    private int mMode;
    private int mModeBeforePause;
    private boolean mRun;
    private boolean mLoopPaused;
    private long mLastTime = SystemClock.uptimeMillis();
    private float mBurnoutSeconds;
    /** The bomb being updated, so that a fuse burnout knows whose it was. */
    private int mUpdatingBomb;

    public LunarThread(SurfaceHolder surfaceHolder, Context context, LunarView lunarView) {
        mSurfaceHolder = surfaceHolder;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mIsSoundOn = mSharedPreferences.getBoolean("key_sound_on", true);
        mIsVibrationOn = mSharedPreferences.getBoolean("key_vibration_on", true);
        mScorePaint.setColor(Color.WHITE);
        mScorePaint.setAntiAlias(true);
    }

    @Override
    public void run() {
        while (mRun) {
            Canvas c = null;
            try {
                synchronized (mSurfaceHolder) {
                    // A while rather than an if: the loop goes on only once it is resumed or
                    // stopped.
                    while (mLoopPaused && mRun) {
                        mSurfaceHolder.wait();
                    }
                    // Stopped while paused: no last frame, whose elapsed time would span the pause.
                    if (!mRun) {
                        break;
                    }
                    // Runs under the lock, so a state change from the UI thread never lands
                    // halfway through a frame.
                    doFrame();
                }
                // The canvas is given back in finally, so it is posted even if drawing throws.
                c = mSurfaceHolder.lockCanvas(null);
                if (c == null) {
                    // No surface to draw on: wait a frame rather than spin.
                    sleep(FRAME_MILLIS);
                } else if (mTeen != null) {
                    synchronized (mSurfaceHolder) {
                        doDraw(c);
                    }
                }
            } catch (InterruptedException e) {
            } finally {
                if (c != null) {
                    mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    /**
     * One step of the loop: the touches queued since the last frame, then the update by the time
     * that has passed.
     */
    void doFrame() {
        long now = SystemClock.uptimeMillis();
        // For example, 16 ms since the last frame gives 0.016 s.
        float elapsedSeconds = (now - mLastTime) / 1000f;
        // Updated before the null check, so the time before the Teen exists is never counted
        // later.
        mLastTime = now;

        if (mTeen == null) {
            return;
        }

        InputObject input;
        // Drains every touch queued since the last frame. Each one goes back to its pool after
        // use, even in a pause.
        while ((input = mInputQueue.poll()) != null) {
            processInput(input);
            input.returnToPool();
        }
        updateGame(elapsedSeconds);
    }

    /** Turns screen pixels into the reference frame, which is what Teen's matrix expects. */
    private void processInput(InputObject input) {
        // At a draw scale of 2, a touch at screen (640, 960) becomes (320, 480) in the reference
        // field.
        float x = input.x / mDrawScaleW;
        float y = input.y / mDrawScaleH;

        // Other actions are dropped, but the object is still returned to its pool by the caller.
        switch (input.action) {
        case MotionEvent.ACTION_DOWN:
            mTeen.touchStart(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            mTeen.touchMove(x, y);
            break;
        case MotionEvent.ACTION_UP:
            mTeen.touchUp(x, y);
            break;
        }
    }

    private void updateGame(float elapsedSeconds) {
        switch (mMode) {
        case STATE_PAUSE:
            // The early return also skips the bomb count and all movement, so nothing moves while
            // paused.
            return;

        case STATE_BURNOUT:
            // There is no early return, so the scene still updates during the burnout. The title
            // comes back on the first frame after more than 2 s in total.
            mBurnoutSeconds += elapsedSeconds;
            if (mBurnoutSeconds > BURNOUT_SECONDS) {
                setState(STATE_TITLE);
            }
            break;
        }

        // Recomputed from the score on every frame. A lower score therefore brings the count back
        // down.
        if (mCurrentScore >= DinSorGod.SCORE_4_BOMB) {
            mNumActiveBomb = 4;
        } else if (mCurrentScore >= DinSorGod.SCORE_3_BOMB) {
            mNumActiveBomb = 3;
        } else if (mCurrentScore >= DinSorGod.SCORE_2_BOMB) {
            mNumActiveBomb = 2;
        } else {
            mNumActiveBomb = 1;
        }

        mTeen.update(elapsedSeconds);
        // Kept in a field rather than a local, so that setState(STATE_BURNOUT) called during a
        // bomb's update can mark that bomb.
        for (mUpdatingBomb = 0; mUpdatingBomb < mNumActiveBomb; mUpdatingBomb++) {
            mDinSorGod[mUpdatingBomb].updateDinsor(elapsedSeconds);
        }
    }

    void doDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(40, 40, 48));
        for (int i = 0; i < mNumActiveBomb; i++) {
            mDinSorGod[i].drawDinsor(canvas);
        }
        mTeen.draw(canvas);
        // The score is placed at reference (10, 40), scaled like everything else.
        canvas.drawText(Integer.toString(mCurrentScore), 10 * mDrawScaleW, 40 * mDrawScaleH, mScorePaint);
    }

    public void feedInput(InputObject input) {
        // Throws IllegalStateException if the queue already holds INPUT_QUEUE_SIZE touches.
        mInputQueue.add(input);
    }

    public int getGameState() {
        synchronized (mSurfaceHolder) {
            return mMode;
        }
    }

    /**
     * The title shows bomb 0 unburnt; a fuse burnout ends the round with the burnt bomb in
     * STATE_DSG_HUK. Other states only change the mode.
     */
    public void setState(int mode) {
        synchronized (mSurfaceHolder) {
            mMode = mode;

            switch (mode) {
            case STATE_TITLE:
                // The title puts every bomb slot into a state, so all four must already be built.
                setOneBombState(0, DinSorGod.STATE_BOMB_TITLE);
                break;

            case STATE_BURNOUT:
                mBurnoutSeconds = 0;
                // mUpdatingBomb is the bomb whose update caused the burnout.
                setOneBombState(mUpdatingBomb, DinSorGod.STATE_DSG_HUK);
                break;
            }
        }
    }

    /** Pauses: nothing moves until unpause() goes back to modeBeforePause. */
    public void setState(int mode, int modeBeforePause) {
        synchronized (mSurfaceHolder) {
            // The game state is saved and every bomb silenced before the mode changes, all under
            // the one lock.
            mModeBeforePause = modeBeforePause;
            for (DinSorGod dinSorGod : mDinSorGod) {
                dinSorGod.stopAllDynamiteSound();
            }
            mMode = mode;
        }
    }

    public void unpause() {
        synchronized (mSurfaceHolder) {
            if (mMode == STATE_PAUSE) {
                // Goes through setState(int), so returning to the title or to a burnout runs its
                // setup again. A burnout's 2 s count starts over.
                setState(mModeBeforePause);
            }
        }
    }

    /** A new round: score 0 and one bomb burning. */
    public void doStart() {
        synchronized (mSurfaceHolder) {
            mCurrentScore = 0;
            // set now, not on the next frame: Teen's hit test that calls this loops up to it
            mNumActiveBomb = 1;
            setOneBombState(0, DinSorGod.STATE_DSG_BURNING);
            mMode = STATE_RUNNING;
        }
    }

    /** Silences every bomb, then puts bomb index in dinsorState and the others to idle. */
    private void setOneBombState(int index, int dinsorState) {
        for (int i = 0; i < mDinSorGod.length; i++) {
            mDinSorGod[i].stopAllDynamiteSound();
            mDinSorGod[i].setDinsorState(i == index ? dinsorState : DinSorGod.STATE_DSG_IDLE);
        }
    }

    public void setRunning(boolean run) {
        synchronized (mSurfaceHolder) {
            mRun = run;
            mSurfaceHolder.notifyAll();
        }
    }

    public void pauseGameLoop() {
        synchronized (mSurfaceHolder) {
            // A frame already under way still finishes; the loop waits from the next one on.
            mLoopPaused = true;
        }
    }

    /** The time spent paused is not counted as elapsed. */
    public void resumeGameLoop() {
        synchronized (mSurfaceHolder) {
            mLoopPaused = false;
            // Restarting the clock here keeps the paused time out of the first frame's elapsed
            // seconds.
            mLastTime = SystemClock.uptimeMillis();
            mSurfaceHolder.notifyAll();
        }
    }

    public void setSurfaceSize(int width, int height) {
        synchronized (mSurfaceHolder) {
            mDrawScaleW = width / REF_CANVAS_W;
            mDrawScaleH = height / REF_CANVAS_H;
            // A text size of 32 reference pixels becomes 64 on a 640x960 surface.
            mScorePaint.setTextSize(32 * mDrawScaleH);
        }
    }
}
