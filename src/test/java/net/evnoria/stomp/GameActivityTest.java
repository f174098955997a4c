/*
 * Plays GameActivity under Robolectric with a fake clock: start() brings the game to the title,
 * and each test then advances uptime and calls doFrame itself. Touches enter through
 * LunarView.onTouchEvent and take effect in the following frame. Tests set score and bomb states
 * directly so they reach thresholds without playing up to them. Results are read back from the
 * sound pool, vibrator, preferences, and the in-memory achievement and score classes, with private
 * fields reached by reflection.
 */
package net.evnoria.stomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Collection;

import net.evnoria.audio.SoundManager;
import net.evnoria.particle.Particle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * Plays the game from GameActivity on a 640x960 surface (draw scale 2). The surface callbacks are
 * the host's part and are fired here; after the first one the surface goes away again, which
 * pauses the game thread, so that the test steps the loop's own frame code itself.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Set by start() and cleared by a test that destroys the activity itself.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private LunarThread thread;
    private FakeSurfaceHolder holder;

    private void start() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        thread = activity.mLunarThread;
        holder = shadowOf(activity.mLunarView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // 640x960 against the 320x480 reference field gives both draw scales 2, so screen
        // coordinates here are twice reference ones.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 960);
        activity.mLunarView.surfaceDestroyed(holder);
        // Runs handler message 0, which builds the bombs and the Teen and sets the title; without
        // it mTeen stays null and doFrame returns early.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Destroy runs onDestroy, which stops and joins the game thread.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void step(float seconds) {
        // The sleep sets the uptime gap that doFrame turns into elapsedSeconds, e.g. step(0.6f)
        // gives 600 ms, so 0.6 s.
        SystemClock.sleep((long) (seconds * 1000));
        thread.doFrame();
    }

    private void touch(int action, float screenX, float screenY) {
        // The sample is queued for the game thread, and the step after it runs the frame that
        // divides it by the draw scale and hands it to Teen.
        activity.mLunarView.onTouchEvent(MotionEvent.obtain(0, 0, action, screenX, screenY, 0));
        step(0.01f);
    }

    private DinSorGod bomb(int i) {
        return thread.mDinSorGod[i];
    }

    private void stompFuse(int i) {
        touch(MotionEvent.ACTION_DOWN, bomb(i).mFlareX, bomb(i).mFlareY);
    }

    /** A stomp 150 reference pixels beside bomb 0's fuse tip, inside the field. */
    private void stompBeside() {
        // 300 screen pixels is 150 reference at scale 2; for any flare x in 0..640 the result
        // lands in 20..620.
        float x = bomb(0).mFlareX > 320 ? bomb(0).mFlareX - 300 : bomb(0).mFlareX + 300;
        touch(MotionEvent.ACTION_DOWN, x, bomb(0).mFlareY);
    }

    private static boolean wasUnlocked(String id) {
        // A one-slot array lets the anonymous callback pass its answer out; the stub calls it
        // before unlock returns.
        final boolean[] newUnlock = new boolean[1];
        new Achievement(id).unlock(new Achievement.UnlockCB() {
            public void onSuccess(boolean n) {
                newUnlock[0] = n;
            }

            public void onFailure(String exceptionMessage) {
            }
        });
        // The stub reports newUnlock false for an id it already holds, so true means the game
        // unlocked it earlier; this call adds the id as well, so a second check of the same id
        // always passes.
        return !newUnlock[0];
    }

    private SoundPool soundPool() throws Exception {
        // mSoundPool is static, so it is read with a null receiver; the sound test expects null
        // once the activity is destroyed.
        Field field = SoundManager.class.getDeclaredField("mSoundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(null);
    }

    @Test
    public void startShowsTitle() {
        start();
        assertTrue(thread.isAlive());
        // 640/320 and 960/480.
        assertEquals(2f, thread.mDrawScaleW, 0f);
        assertEquals(2f, thread.mDrawScaleH, 0f);
        assertEquals(LunarThread.STATE_TITLE, thread.getGameState());
        assertEquals(DinSorGod.STATE_BOMB_TITLE, bomb(0).getDinsorState());
        assertEquals(DinSorGod.STATE_DSG_IDLE, bomb(3).getDinsorState());
        step(0.01f);
        // the flare sits on the fuse tip of the tilted bomb around the field's middle
        assertEquals(384, bomb(0).mFlareX, 4);
        assertEquals(303, bomb(0).mFlareY, 4);

        // the title bomb never burns down
        step(10);
        assertEquals(LunarThread.STATE_TITLE, thread.getGameState());
    }

    @Test
    public void stompOnTitleFuseStartsRound() {
        start();
        // A miss must leave the title in place; only a hit on bomb 0's fuse starts the round.
        stompBeside();
        assertEquals(LunarThread.STATE_TITLE, thread.getGameState());

        stompFuse(0);
        assertEquals(LunarThread.STATE_RUNNING, thread.getGameState());
        assertEquals(0, thread.mCurrentScore);
        assertEquals(DinSorGod.STATE_DSG_BURNING, bomb(0).getDinsorState());
        assertEquals(DinSorGod.STATE_DSG_IDLE, bomb(1).getDinsorState());
        assertTrue(wasUnlocked("816812"));
    }

    @Test
    public void stompDefusesBurningBombAndScores() throws Exception {
        start();
        // doStart skips the title stomp: score 0 and bomb 0 burning.
        thread.doStart();
        step(0.1f);

        stompBeside();
        // A miss still stomps and plays its sound but leaves score and fuse alone.
        assertEquals(Teen.STATE_STOMP, thread.mTeen.mTeenState);
        assertEquals(0, thread.mCurrentScore);
        assertEquals(DinSorGod.STATE_DSG_BURNING, bomb(0).getDinsorState());
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.snd_stomp));
        // 0.6 s outlasts the stomp, so Teen is idle and can stomp again.
        step(0.6f);
        assertEquals(Teen.STATE_IDLE, thread.mTeen.mTeenState);

        stompFuse(0);
        assertEquals(1, thread.mCurrentScore);
        assertEquals(DinSorGod.STATE_DSG_DOAN_GRATUEB, bomb(0).getDinsorState());

        // 1.05 s ends the defused state and 0.6 s more ends the wait; changing either timing in
        // DinSorGod moves these steps.
        step(1.05f);
        assertEquals(DinSorGod.STATE_DSG_WAIT_FOR_NEXT, bomb(0).getDinsorState());
        step(0.6f);
        assertEquals(DinSorGod.STATE_DSG_BURNING, bomb(0).getDinsorState());
    }

    @Test
    public void scoresTwoTenAndThirtyWakeTheNextBomb() {
        start();
        thread.doStart();
        int[] scores = { DinSorGod.SCORE_2_BOMB, DinSorGod.SCORE_3_BOMB, DinSorGod.SCORE_4_BOMB };
        for (int next = 1; next <= 3; next++) {
            // One point below the next threshold so that the stomp crosses it, e.g. next=1 starts
            // at SCORE_2_BOMB-1 with one active bomb.
            thread.mCurrentScore = scores[next - 1] - 1;
            // only bomb 0 burns while it is stomped
            for (int i = 1; i < next; i++) {
                bomb(i).setDinsorState(DinSorGod.STATE_DSG_IDLE);
            }
            bomb(0).setDinsorState(DinSorGod.STATE_DSG_BURNING);
            // This frame recounts mNumActiveBomb from the lowered score, so it equals next before
            // the stomp.
            step(0.01f);
            assertEquals(next, thread.mNumActiveBomb);
            assertEquals(DinSorGod.STATE_DSG_IDLE, bomb(next).getDinsorState());

            stompFuse(0);
            // Already next+1 within the touch's own frame, because doFrame runs the stomp input
            // before updateGame recounts bombs from the new score.
            assertEquals(next + 1, thread.mNumActiveBomb);
            // 1.2 s lets the newly counted bomb leave idle and start burning.
            step(1.2f);
            assertEquals(DinSorGod.STATE_DSG_BURNING, bomb(next).getDinsorState());
        }

        // the newest bomb is hit-tested like the first
        stompFuse(3);
        // The last pass ends at SCORE_4_BOMB, so this stomp adds one more point.
        assertEquals(DinSorGod.SCORE_4_BOMB + 1, thread.mCurrentScore);
        assertEquals(DinSorGod.STATE_DSG_DOAN_GRATUEB, bomb(3).getDinsorState());
    }

    @Test
    public void achievementsAtScoreTwentyAndFifty() {
        start();
        thread.doStart();
        String[] weekdays = { "816862", "816872", "816882", "816892", "816902", "816912", "816922" };
        // Calendar.SUNDAY is 1, so Sunday maps to index 0 and Saturday to 6.
        String today = weekdays[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];

        // 19 and then 49, so each stomp lands exactly on 20 and 50.
        thread.mCurrentScore = 19;
        step(0.01f);
        stompFuse(0);
        assertTrue(wasUnlocked(today));

        thread.mCurrentScore = 49;
        // Relit, because the first stomp left bomb 0 defused.
        bomb(0).setDinsorState(DinSorGod.STATE_DSG_BURNING);
        step(0.01f);
        stompFuse(0);
        assertTrue(wasUnlocked("816822"));
    }

    @Test
    public void fuseBurnoutEndsRoundThenTitleReturns() {
        start();
        thread.doStart();
        // The next frame turns this score into two active bombs, as asserted.
        thread.mCurrentScore = 7;
        step(0.01f);
        assertEquals(2, thread.mNumActiveBomb);
        bomb(1).setDinsorState(DinSorGod.STATE_DSG_BURNING);

        // Bomb 0 has burned since doStart and bomb 1 only from now, and the loop updates bomb 0
        // first, so mUpdatingBomb is 0 at burnout; setState then marks bomb 0 HUK and idles the
        // rest.
        step(5);
        assertEquals(LunarThread.STATE_BURNOUT, thread.getGameState());
        assertEquals(DinSorGod.STATE_DSG_HUK, bomb(0).getDinsorState());
        assertEquals(DinSorGod.STATE_DSG_IDLE, bomb(1).getDinsorState());
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertEquals(7, thread.mSharedPreferences.getInt("key_current_score", 0));
        // It starts true, so only a callback that reports no new high score passes; resubmitting 7
        // is not new only if the game already sent 7 or more to this leaderboard.
        final boolean[] newHighScore = { true };
        new Score(7, null).submitTo(new Leaderboard("589664"), new Score.SubmitToCB() {
            public void onSuccess(boolean n) {
                newHighScore[0] = n;
            }

            public void onFailure(String exceptionMessage) {
            }
        });
        assertFalse(newHighScore[0]);

        // Counting starts in the frame after the burnout: 1 s is under the 2-second
        // BURNOUT_SECONDS, and 2.1 s in total passes it.
        step(1);
        assertEquals(LunarThread.STATE_BURNOUT, thread.getGameState());
        step(1.1f);
        assertEquals(LunarThread.STATE_TITLE, thread.getGameState());
        assertEquals(DinSorGod.STATE_BOMB_TITLE, bomb(0).getDinsorState());
        // The title keeps the last score; only doStart zeros it.
        assertEquals(7, thread.mCurrentScore);
    }

    @Test
    public void focusLossPausesUntilFocusComesBack() {
        start();
        thread.doStart();
        // The view's focus loss pauses; the activity's own focus handler only ever unpauses.
        activity.mLunarView.onWindowFocusChanged(false);
        assertEquals(LunarThread.STATE_PAUSE, thread.getGameState());

        // updateGame returns at STATE_PAUSE, so the 10 s is not counted against the fuse; the
        // touch still reaches Teen, which must stay idle.
        step(10);
        touch(MotionEvent.ACTION_DOWN, bomb(0).mFlareX, bomb(0).mFlareY);
        assertEquals(DinSorGod.STATE_DSG_BURNING, bomb(0).getDinsorState());
        assertEquals(Teen.STATE_IDLE, thread.mTeen.mTeenState);

        // unpause restores mModeBeforePause, RUNNING here, through setState.
        activity.onWindowFocusChanged(true);
        step(0.01f);
        assertEquals(LunarThread.STATE_RUNNING, thread.getGameState());
        // The fuse then runs out as normal, showing the round resumed where it stopped.
        step(5);
        assertEquals(LunarThread.STATE_BURNOUT, thread.getGameState());
    }

    @Test
    public void surfaceGoneDoesNotCountAsElapsedTime() {
        start();
        thread.doStart();
        // Twice the 5 s that burns a fuse out in the other tests passes while the loop is parked.
        SystemClock.sleep(10000);
        // Recreating the surface resumes the loop and resets mLastTime; destroying it again parks
        // the thread so only this doFrame runs.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        activity.mLunarView.surfaceDestroyed(holder);
        // The elapsed time is only what passed since the resume, about zero, so the bomb still
        // burns.
        thread.doFrame();
        assertEquals(LunarThread.STATE_RUNNING, thread.getGameState());
        assertEquals(DinSorGod.STATE_DSG_BURNING, bomb(0).getDinsorState());
    }

    @Test
    public void soundsPlayAndAreReleasedWhenTheGameEnds() throws Exception {
        start();
        SoundPool pool = soundPool();
        // Sound is on by default, so the title bomb's fuse sound has already played.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.snd_burn));

        thread.doStart();
        // 2.6 s into a round gives exactly one of the hey sounds.
        step(2.6f);
        int heys = 0;
        // Walks the resource ids from hey00 to hey08.
        for (int id = R.raw.hey00; id <= R.raw.hey08; id++) {
            heys += shadowOf(pool).getResourcePlaybacks(id).size();
        }
        assertEquals(1, heys);

        // Cleared so that tearDown does not destroy a second time.
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(thread.isAlive());
        assertNull(soundPool());
        bomb(0).releaseHeyPlayers();
    }

    @Test
    public void soundAndVibrationOffAreHonoured() throws Exception {
        // Written before start because LunarThread reads both keys once in its constructor; commit
        // writes at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_sound_on", false).putBoolean("key_vibration_on", false).commit();
        start();
        thread.doStart();
        // Stomp and burnout would otherwise sound and vibrate, so finding none recorded shows both
        // switches are read.
        stompBeside();
        step(5);
        assertEquals(LunarThread.STATE_BURNOUT, thread.getGameState());
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.snd_stomp));
        assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.snd_burn));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void touchesGoBackToTheirPool() throws Exception {
        start();
        Field field = LunarView.class.getDeclaredField("inputObjectPool");
        field.setAccessible(true);
        // LunarView's free InputObjects; it holds INPUT_QUEUE_SIZE when none are in use.
        Collection<?> pool = (Collection<?>) field.get(activity.mLunarView);

        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0);
        // Two history samples plus the current one, so three InputObjects are taken.
        move.addBatch(5, 20, 20, 1, 1, 0);
        move.addBatch(10, 30, 30, 1, 1, 0);
        activity.mLunarView.onTouchEvent(move);
        assertEquals(LunarView.INPUT_QUEUE_SIZE - 3, pool.size());
        // The frame drains the queue, and returnToPool puts all three back.
        thread.doFrame();
        assertEquals(LunarView.INPUT_QUEUE_SIZE, pool.size());

        // Twice the pool size in touches, so an object that never returns would run the pool out
        // before the loop ends.
        for (int i = 0; i < 2 * LunarView.INPUT_QUEUE_SIZE; i++) {
            stompBeside();
            assertEquals(Teen.STATE_STOMP, thread.mTeen.mTeenState);
            step(0.6f);
            assertEquals(Teen.STATE_IDLE, thread.mTeen.mTeenState);
        }
    }

    @Test
    public void flareParticlesMoveFadeAndRespawn() throws Exception {
        start();
        thread.doStart();
        Field field = bomb(0).mParticleSystem[0].getClass().getDeclaredField("mParticles");
        field.setAccessible(true);
        Particle particle = ((Particle[]) field.get(bomb(0).mParticleSystem[0]))[0];

        step(0.05f);
        // x and y are relative to the system origin, so a nonzero length shows the particle has
        // moved off it.
        assertNotEquals(0f, particle.x * particle.x + particle.y * particle.y, 0f);
        // If it started at 255, as after a respawn, then 50 were lost in 0.05 s, about 1000 alpha
        // per second.
        assertEquals(205, particle.alpha, 1);
        step(0.3f);
        // Within 0.35 s its life ran out and it respawned at the origin with full alpha.
        assertEquals(255, particle.alpha);
        assertEquals(0f, particle.x, 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frameDrawsBackgroundBombTeenAndScore() {
        start();
        // Moves the Teen's foot to screen 120,800 while the title shows.
        touch(MotionEvent.ACTION_DOWN, 120, 800);
        // Zero shake so the foot is drawn exactly over the touch.
        thread.mTeen.mShakeX = 0;
        thread.mTeen.mShakeY = 0;
        Bitmap bitmap = Bitmap.createBitmap(640, 960, Bitmap.Config.ARGB_8888);
        thread.doDraw(new Canvas(bitmap));

        // A corner away from the bomb, the Teen and the score shows only the background.
        assertEquals(Color.rgb(40, 40, 48), bitmap.getPixel(630, 20));
        // the title bomb's body around its anchor, the Teen's foot over the touch
        assertEquals(Color.rgb(208, 32, 32), bitmap.getPixel(320, 480));
        assertEquals(Color.rgb(48, 96, 224), bitmap.getPixel(120, 800));
        int white = 0;
        // The score baseline is at screen 20,80 with text size 64 (32 times scale 2); glyphs rise
        // above the baseline, so this 40x40 box catches white pixels.
        for (int x = 20; x < 60; x++) {
            for (int y = 40; y < 80; y++) {
                white += bitmap.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        assertTrue(white > 0);
    }
}
