/*
 * Drives the stomping foot sprite that appears where the player touches. A touch stores its point,
 * enters the stomp state and builds a four-corner collision polygon in screen space by mapping a
 * fixed rectangle of the bitmap through a matrix. Each active dinsor whose flare point lies inside
 * that polygon is handled: on the title screen a hit starts the game, and while running it knocks
 * the dinsor out, raises the score, wakes further dinsors and unlocks achievements at set scores.
 * update then shakes the sprite at random and returns it to idle after half a second, and draw
 * paints it only while stomping.
 */
package net.evnoria.stomp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import java.util.Calendar;
import java.util.Random;

import net.evnoria.audio.SoundManager;

public class Teen {
    public static final int STATE_IDLE = 0;
    public static final int STATE_STOMP = 1;

    private float mTouchX, mTouchY;

    /**
     * Collision rectangle corners in unscaled bitmap pixels, spanning x 72..158 and y 0..190; they
     * are never changed, only mapped into polyX/polyY.
     */
    private float mNoTransTopLeftX = 72;
    private float mNoTransTopLeftY = 0;
    private float mNoTransTopRightX = 158;
    private float mNoTransTopRightY = 0;
    private float mNoTransBottomRightX = 158;
    private float mNoTransBottomRightY = 190;
    private float mNoTransBottomLeftX = 72;
    private float mNoTransBottomLeftY = 190;

    private int polySides = 4;
    /**
     * Screen-space corners filled by updateMatrixAndTransformCollisionPoints, in the order
     * top-left, top-right, bottom-right, bottom-left, which isPointInPoly walks as consecutive
     * edges.
     */
    public int polyX[] = new int[4];
    public int polyY[] = new int[4];

    private Paint mPaint = new Paint();

    /**
     * Bitmap point that is placed at the touch point.
     */
    private float mAnchorX = 120;
    private float mAnchorY = 110;

    public int mTeenState = STATE_IDLE;

    private final float STOMP_TIME = 0.5f;
    private float mStompTimerSeconds = STOMP_TIME;

    public float mShakeX;
    public float mShakeY;

    private final float SHAKE_INTERVAL = 0.01f;
    private float mShakeInterval;

    private Random mRandom = new Random();

    int streamIdStomp = 50;

    private GameActivity mGameActivity;

    /* Teen */
    private Bitmap mTeenBitmap;
    private int mTeenBitmapWidth;
    private int mTeenBitmapHalfWidth;
    private int mTeenBitmapHeight;
    private int mTeenBitmapHalfHeight;
    private Matrix mMatrix;

    /**
     * The constructor already builds the matrix, which reads the activity's view and its thread,
     * so both must be set on the activity before a Teen is created.
     */
    public Teen(GameActivity _ga) {
        mGameActivity = _ga;

        mTeenBitmap = BitmapFactory.decodeResource(mGameActivity.getResources(), R.drawable.teen);
        mTeenBitmapWidth = mTeenBitmap.getWidth();
        mTeenBitmapHalfWidth = mTeenBitmapWidth / 2;
        mTeenBitmapHeight = mTeenBitmap.getHeight();
        mTeenBitmapHalfHeight = mTeenBitmapHeight / 2;

        mMatrix = new Matrix();
        updateMatrixAndTransformCollisionPoints();
    }

    public void init() {

    }

    public void setTeenState(int state) {
        mTeenState = state;

        switch (mTeenState) {
            case STATE_IDLE:
                // Clearing the shake offsets here keeps a leftover offset from carrying into the
                // next stomp.
                mStompTimerSeconds = STOMP_TIME;
                mShakeX = 0;
                mShakeY = 0;
                mShakeInterval = SHAKE_INTERVAL;
                break;

            case STATE_STOMP:
                // Resetting the timer here means a new touch during a stomp restarts the full half
                // second.
                mStompTimerSeconds = STOMP_TIME;
                updateMatrixAndTransformCollisionPoints();
                break;

            default:
                break;
        }
    }

    public void update(float elapsedSeconds) {
        switch (mTeenState) {
            case STATE_STOMP:
                // Rebuilt every frame so the polygon and matrix follow the thread's current draw
                // scale.
                updateMatrixAndTransformCollisionPoints();

                if (mShakeInterval < 0.0f) {
                    // nextInt(n) yields 0..n-1, and the sign is chosen at random, so at a draw
                    // scale of 1 each offset falls in -14..14 pixels.
                    mShakeX = mRandom.nextBoolean() ? mRandom.nextInt((int) (15 * mGameActivity.mLunarThread.mDrawScaleW))
                            : -mRandom.nextInt((int) (15 * mGameActivity.mLunarThread.mDrawScaleW));
                    mShakeY = mRandom.nextBoolean() ? mRandom.nextInt((int) (15 * mGameActivity.mLunarThread.mDrawScaleH))
                            : -mRandom.nextInt((int) (15 * mGameActivity.mLunarThread.mDrawScaleH));
                    // The offset is chosen again once the interval drops below zero, that is about
                    // every 0.01 seconds or every frame, whichever is slower.
                    mShakeInterval = SHAKE_INTERVAL;
                } else
                    mShakeInterval -= elapsedSeconds;

                mStompTimerSeconds -= elapsedSeconds;

                if (mStompTimerSeconds < 0.0f)
                    setTeenState(STATE_IDLE);
                break;
        }
    }

    public void draw(Canvas canvas) {
        if (canvas != null) {
            switch (mTeenState) {
                case STATE_STOMP:
                    canvas.save();
                    // setMatrix replaces the canvas transform rather than adding to it; translate
                    // is then applied before that matrix, so the shake offset is scaled along with
                    // the bitmap.
                    canvas.setMatrix(mMatrix);
                    canvas.translate(mShakeX, mShakeY);
                    canvas.drawBitmap(mTeenBitmap, 0, 0, null);
                    canvas.restore();
                    break;
            }
        }
    }

    private void drawCollisionArea(Canvas canvas) {
        mPaint.setARGB(255, 255, 0, 0);
        canvas.drawLine(polyX[0], polyY[0], polyX[1], polyY[1], mPaint);
        canvas.drawLine(polyX[1], polyY[1], polyX[2], polyY[2], mPaint);
        canvas.drawLine(polyX[2], polyY[2], polyX[3], polyY[3], mPaint);
        canvas.drawLine(polyX[3], polyY[3], polyX[0], polyY[0], mPaint);
    }

    public void touchStart(float x, float y) {
        // The touch must be stored before setTeenState, because entering the stomp state rebuilds
        // the polygon from these coordinates.
        this.mTouchX = x;
        this.mTouchY = y;

        setTeenState(STATE_STOMP);

        // check for collision
        for (int i = 0; i < mGameActivity.mLunarThread.mNumActiveBomb; i++) {
            // Flare coordinates are cut to int so they match the integer polygon that
            // isPointInPoly tests.
            boolean stompDoan = isPointInPoly((int) (mGameActivity.mLunarThread.mDinSorGod[i].mFlareX),
                    (int) mGameActivity.mLunarThread.mDinSorGod[i].mFlareY, polyX, polyY, polySides);

            // Only a dinsor on the title or burning can be stomped, and only while the game is on
            // the title (start) or running.
            if (stompDoan && (mGameActivity.mLunarThread.mDinSorGod[i].getDinsorState() == DinSorGod.STATE_BOMB_TITLE
                    || mGameActivity.mLunarThread.mDinSorGod[i].getDinsorState() == DinSorGod.STATE_DSG_BURNING)) {
                // A hit on the title screen starts the game through doStart instead of scoring.
                if (mGameActivity.mLunarThread.getGameState() == LunarThread.STATE_TITLE) {

                    benUnlockAchievement("816812");

                    mGameActivity.mLunarThread.doStart();
                } else if (mGameActivity.mLunarThread.getGameState() == LunarThread.STATE_RUNNING) {
                    mGameActivity.mLunarThread.mDinSorGod[i].setDinsorState(DinSorGod.STATE_DSG_DOAN_GRATUEB);
                    mGameActivity.mLunarThread.mCurrentScore++;

                    // Each score threshold sets the matching later slot of mDinSorGod to wait for
                    // its turn, so more dinsors take part as the score grows.
                    if (mGameActivity.mLunarThread.mCurrentScore == DinSorGod.SCORE_2_BOMB) {
                        // wake next dinsor
                        mGameActivity.mLunarThread.mDinSorGod[1].setDinsorState(DinSorGod.STATE_DSG_WAIT_FOR_NEXT);
                    } else if (mGameActivity.mLunarThread.mCurrentScore == DinSorGod.SCORE_3_BOMB) {
                        // wake next dinsor
                        mGameActivity.mLunarThread.mDinSorGod[2].setDinsorState(DinSorGod.STATE_DSG_WAIT_FOR_NEXT);
                    } else if (mGameActivity.mLunarThread.mCurrentScore == DinSorGod.SCORE_4_BOMB) {
                        // wake next dinsor
                        mGameActivity.mLunarThread.mDinSorGod[3].setDinsorState(DinSorGod.STATE_DSG_WAIT_FOR_NEXT);
                    }

                    // check achievements
                    // killed 20 dinsors per day, per highscore
                    if (mGameActivity.mLunarThread.mCurrentScore == 20) {
                        // Calendar.getInstance() uses the device's default time zone and locale,
                        // so the weekday chosen depends on the device's local day.
                        Calendar c = Calendar.getInstance();
                        int day = c.get(Calendar.DAY_OF_WEEK);

                        switch (day) {
                            case Calendar.SUNDAY:
                                benUnlockAchievement("816862");
                                break;

                            case Calendar.MONDAY:
                                benUnlockAchievement("816872");
                                break;
                            case Calendar.TUESDAY:
                                benUnlockAchievement("816882");
                                break;
                            case Calendar.WEDNESDAY:
                                benUnlockAchievement("816892");
                                break;
                            case Calendar.THURSDAY:
                                benUnlockAchievement("816902");
                                break;
                            case Calendar.FRIDAY:
                                benUnlockAchievement("816912");
                                break;
                            case Calendar.SATURDAY:
                                benUnlockAchievement("816922");
                                break;
                            default:
                                break;

                        }
                    }

                    if (mGameActivity.mLunarThread.mCurrentScore == 30) {
                        benUnlockAchievement("815442");
                    }

                    if (mGameActivity.mLunarThread.mCurrentScore == 50) {
                        benUnlockAchievement("816822");
                    }

                    if (mGameActivity.mLunarThread.mCurrentScore == 70) {
                        benUnlockAchievement("816842");
                    }

                    if (mGameActivity.mLunarThread.mCurrentScore == 100) {
                        benUnlockAchievement("816852");
                    }

                    if (mGameActivity.mLunarThread.mCurrentScore == 120) {
                        benUnlockAchievement("816932");
                    }

                    if (mGameActivity.mLunarThread.mCurrentScore == 150) {
                        benUnlockAchievement("816942");
                    }
                }
            }
        }

        // The sound plays on every touch, hit or not; the second argument varies from 0.5 up to
        // just under 0.834.
        if (mGameActivity.mLunarThread.mIsSoundOn) {
            streamIdStomp = SoundManager.playSound(SoundManager.SOUND_INDEX_STOMP, 0.5f + mRandom.nextFloat() / 3.0f);
        }
    }

    public void touchMove(float x, float y) {
        if (mTeenState == STATE_STOMP) {
        }
    }

    public void touchUp(float x, float y) {
        if (mTeenState == STATE_STOMP) {
        }
    }

    private void updateMatrixAndTransformCollisionPoints() {
        float[] pointsBuffer = new float[] {
                mNoTransTopLeftX, mNoTransTopLeftY,
                mNoTransTopRightX, mNoTransTopRightY,
                mNoTransBottomRightX, mNoTransBottomRightY,
                mNoTransBottomLeftX, mNoTransBottomLeftY
        };

        // Order matters because each postTranslate and postScale runs after the steps before it:
        // shift the anchor to the origin, move it to the touch, then scale the result. With touch
        // (200,300) and scale 1.5, corner (72,0) becomes ((72-120+200)*1.5, (0-110+300)*1.5) =
        // (228,285).
        mMatrix.reset();
        mMatrix.postTranslate(-mAnchorX, -mAnchorY);
        // The touch point is added before scaling, so it is treated as an unscaled game
        // coordinate.
        mMatrix.postTranslate(mTouchX, mTouchY);
        mMatrix.postScale(mGameActivity.mLunarView.getThread().mDrawScaleW,
                mGameActivity.mLunarView.getThread().mDrawScaleH);
        mMatrix.mapPoints(pointsBuffer);

        // Cutting to int drops the fraction, so each corner can shift by less than one pixel.
        polyX[0] = (int) pointsBuffer[0];
        polyY[0] = (int) pointsBuffer[1];
        polyX[1] = (int) pointsBuffer[2];
        polyY[1] = (int) pointsBuffer[3];
        polyX[2] = (int) pointsBuffer[4];
        polyY[2] = (int) pointsBuffer[5];
        polyX[3] = (int) pointsBuffer[6];
        polyY[3] = (int) pointsBuffer[7];
    }

    /**
     * Even-odd ray casting: each edge crossing a horizontal line through the point, to the right
     * of it, flips the result, and an odd number of crossings means inside. For the square
     * (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge at x=10 lies to the right, so the
     * result is true.
     */
    private boolean isPointInPoly(int cursor_x, int cursor_y, int[] polyX, int[] polyY, int polySides) {
        boolean result = false;
        for (int i = 0, j = polySides - 1; i < polySides; j = i++) {
            int x1 = polyX[i];
            int y1 = polyY[i];
            int x2 = polyX[j];
            int y2 = polyY[j];

            // The first test is false when y1 equals y2 and && then skips the division, so a
            // horizontal edge never divides by zero. Integer division rounds the crossing x toward
            // zero.
            if (((y1 > cursor_y) != (y2 > cursor_y))
                    && (cursor_x < (x2 - x1) * (cursor_y - y1) / (y2 - y1) + x1)) {
                if (result)
                    result = false;
                else
                    result = true;
            }
        }
        return result;
    }

    /* OpenFeint stuff */

    private void benPostScore(int scoreValue, String _leaderBoardId) {
        Score s = new Score(scoreValue, null);

        Leaderboard l = new Leaderboard(_leaderBoardId);
        s.submitTo(l, new Score.SubmitToCB() {
            @Override
            public void onSuccess(boolean newHighScore) {
            }

            @Override
            public void onFailure(String exceptionMessage) {
            }
        });

    }

    /**
     * Sends an unlock request for the given achievement id; both callbacks are empty, so the
     * outcome does not change game state.
     */
    private void benUnlockAchievement(String _id) {
        Achievement a = new Achievement(_id);
        a.unlock(new Achievement.UnlockCB() {
            @Override
            public void onSuccess(final boolean newUnlock) {

            }

            @Override
            public void onFailure(final String exceptionMessage) {

            }
        });
    }

}
