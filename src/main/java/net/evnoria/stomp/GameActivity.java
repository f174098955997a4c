package net.evnoria.stomp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.evnoria.audio.SoundManager;

/**
 * The start: shows the LunarView, which owns the game thread, and builds the game objects once the
 * surface exists.
 */
public class GameActivity extends Activity {
    /**
     * Built by the view, so it exists as soon as setContentView has inflated the layout.
     */
    public LunarView mLunarView;
    public LunarThread mLunarThread;

    /**
     * Message 0 comes when the surface is first created: the bombs are built, then the Teen, then
     * the title shows.
     */
    public Handler mGameActivityHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Every slot is filled before the Teen is set. mTeen is volatile, so a loop that
                // sees the Teen also sees all of these bombs.
                for (int i = 0; i < mLunarThread.mDinSorGod.length; i++) {
                    mLunarThread.mDinSorGod[i] = new DinSorGod(GameActivity.this, mLunarView, GameActivity.this);
                }
                // The Teen is set last: the game loop and drawDinsor wait for it.
                mLunarThread.mTeen = new Teen(GameActivity.this);
                // Must come after the loop above: entering the title state sets the state of every
                // bomb slot, so an unbuilt one would fail.
                mLunarThread.setState(LunarThread.STATE_TITLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mLunarView = findViewById(R.id.lunar);
        mLunarView.setGameActivity(this);
        mLunarView.createInputObjectPool();
        mLunarThread = mLunarView.getThread();

        SoundManager.initSounds(this);
        SoundManager.loadSounds();
    }

    /** Focus back goes on with the game where a loss of focus paused it. */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // unpause() acts only in STATE_PAUSE, so regaining focus on the title or during a
            // burnout changes nothing.
            mLunarThread.unpause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // setRunning also wakes a loop that is waiting while paused; without that, the join below
        // would never return.
        mLunarThread.setRunning(false);
        boolean retry = true;
        // An interrupt is ignored and the join retried, so onDestroy returns only once the game
        // thread has ended.
        while (retry) {
            try {
                mLunarThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
        // Sounds are released only after the join, so no frame can run against a released pool.
        SoundManager.cleanup();
    }
}
