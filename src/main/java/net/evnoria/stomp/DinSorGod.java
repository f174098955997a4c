/*
 * Runs one dynamite bomb through a small state machine. setDinsorState resets the state timer and
 * performs each state's entry work: it rolls a new bomb, records a score or a miss, switches the
 * particles to smoke, or picks a wait time. updateDinsor advances the current state each frame and
 * moves to the next state when its condition is met. While the bomb burns, burn recomputes the
 * shared mSRect crop and mMatrix placement, and drawDinsor later draws with both, so an update
 * must run before the first draw of a new bomb. The score is stored through a SharedPreferences
 * editor, and the leaderboard, vibrator and sound calls hang off the same state changes.
 */
package net.evnoria.stomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.Toast;

import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;

import java.util.Calendar;
import java.util.Random;

import net.evnoria.audio.SoundManager;
import net.evnoria.particle.ParticleSystem;

public class DinSorGod {

	public final static int COLLISION_OFFSET = 20;

	public final static int SCORE_2_BOMB = 2;
	public final static int SCORE_3_BOMB = 10;
	public final static int SCORE_4_BOMB = 30;
	public final static int STATE_DSG_BURNING = 1;
	public final static int STATE_DSG_HUK = 2;
	public final static int STATE_DSG_SCORE = 3;
	public final static int STATE_DSG_IDLE = 4;
	public final static int STATE_BOMB_TITLE = 5;
	public final static int STATE_DSG_DOAN_GRATUEB = 6;

	public final static int STATE_DSG_WAIT_FOR_NEXT = 7;

	private int mDinsorState;

	private LunarThread mLunarThread;
	private LunarView mLunarView;

	private final int MINIMUM_BURN_SPEED = 100;

	private float mGravity;
	private int mDynamiteBurnSpeed;
	private float mStateElapsedSeconds;
	private Paint mDefaultPaint;
	private int tipX;
	private int tipY;

	private float transX;
	private float transY;
	private float rotateY;
	public boolean touchStartDoanSai;
	private int mTLX = 0;
	private int mTLY = 0;
	private int mTRX = 0;
	private int mTRY = 0;
	private int mBLX = 0;
	private int mBLY = 0;

	private int mBRX = 0;
	private int mBRY = 0;
	private float rotateX;

	private float mCosLeft;
	private float mCosRight;
	private float mSinLeft;
	private float mSinRight;

	private Context mContext;

	public ParticleSystem[] mParticleSystem;

	private Paint mDynamiteBodyPaint;
	private int mDynamiteWidth;
	private int mDynamiteHeight;

	private int mDynamiteHalfWidth;
	private int mDynamiteHalfHeight;

	private final int SAI_LENGTH = 300;
	private final int SAI_COLLISION_HORIZONTAL = 31;
	private final int SAI_TON_COLLISION_VERTICAL = 0;
	private final int SAI_PLAI_COLLISION_VERTICAL = 31;
	private final int JUDGERD_RANDOM_PERCENT_FROM_CENTER = 81;

	private int[] mSaiAreaX;
	private int[] mSaiAreaY;

	private Vector2 mSaiVector;
	private Vector2 mLaakVector;

	private Vector2 mDinsorV;

	public float mFlareX;
	public float mFlareY;

	private float mShanuanBurned;

	private float mAngle;
	private float mProjectileAngle;

	private int mSaiOutBeforeLaak;
	private float mAngleStart;
	private int mSpaceStartX;
	private int mSpaceStartY;

	private float mTouchX;
	private float mTouchY;
	private float mTouchStartX;
	private float mTouchStartY;

	private float mPlaiToHuk;

	private int mSaiOut;
	private int mSaiWidth;
	private int mSaiHeight;
	private int mSaiPlaiX;
	private int mSaiPlaiY;
	private final int MIN_SAI_OUT = 50;

	private float mU;

	private float mVX;
	private float mVY;
	private float mVmulti;
	private float mVRotate;
	private final int V_MULTI_RANGE = 20;
	private final int MAX_V_MULTI = 100;
	private final int V_ROTATE_RANGE = 10;
	private final int MAX_V_ROTATE = 50;

	public int mJudgerdRandomY;
	public int mJudgerdRandomX;
	private final int REF_CANVAS_W = 320;
	private final int REF_CANVAS_HALF_W = 160;
	private final int REF_CANVAS_H = 480;
	private final int REF_CANVAS_HALF_H = 240;
	public boolean mTouching = false;

	private final String mEndlessLeaderboardID = "589664";

	private int mTouchCount = 0;
	private int mOneTouchCombo = 0;

	private final int FADE_SPEED = 200;
	private int mAlpha = 255;

	private MediaPlayer[] mPlayerHeys;
	private Vibrator mVibrator;
	private int systemCount = 0;
	/**
	 * Field initializers run in textual order, so mHeyStartAnchorY becomes 116 * 2.5 = 290 and
	 * mShanuanX becomes 36 from the anchor values above.
	 */
	private float mDynamiteImageAnchorX = 36;
	private float mDynamiteImageAnchorY = 116;
	private float mHeyStartAnchorY = mDynamiteImageAnchorY * 2.5f;
	private float mShanuanX = mDynamiteImageAnchorX;
	/**
	 * This starting value is replaced by the bitmap height in burn and burnTitle before it is ever
	 * used for drawing.
	 */
	private float mShanuanStartY = 510;
	private float mShanuanBurnedLeftY = mShanuanStartY;
	private final float SHANUAN_BURNED_TITLE = 300;

	private final int NUM_HEYS = 11;
	private float mNextBombComingInSeconds = 2;
	private boolean heyPaiLaew = false;
	private GameActivity mGameActivity;

	private Random mRandom;

	/**
	 * The constructor reads mGameActivity.mLunarThread to get the preferences editor, so that
	 * thread must already exist. It creates 40 particle slots but fills only index 0, because
	 * systemCount is 1 and every loop in this class stops at systemCount.
	 */
	public DinSorGod(Context context, LunarView _lunarView, GameActivity _ga) {
		mGameActivity = _ga;

		mParticleSystem = new ParticleSystem[40];

		mContext = context;

		mLunarView = _lunarView;

		mLunarThread = mLunarView.getThread();

		mOneTouchCombo = 0;

		mGravity = -198.1f;

		mDefaultPaint = new Paint();
		mDefaultPaint.setARGB(255, 0, 255, 0);
		// This puts the tip at (240, 400) on the 320x480 reference canvas.
		tipX = REF_CANVAS_HALF_W + 80;
		tipY = REF_CANVAS_H - 80;

		mDynamiteBodyPaint = new Paint();

		mDynamiteBitmap = BitmapFactory.decodeResource(
				mGameActivity.getResources(), R.drawable.img_dynamite_body);

		mDynamiteWidth = mDynamiteBitmap.getWidth();
		mDynamiteHalfWidth = mDynamiteWidth / 2;
		mDynamiteHeight = mDynamiteBitmap.getHeight();
		mDynamiteHalfHeight = mDynamiteHeight / 2;

		mSaiAreaX = new int[4];
		mSaiAreaY = new int[4];

		mSaiVector = new Vector2();
		mLaakVector = new Vector2();
		mDinsorV = new Vector2(100, 100);

		mRandom = new Random();

		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		mEditor = mGameActivity.mLunarThread.mSharedPreferences.edit();

		systemCount = 1;

		mParticleSystem[systemCount - 1] = new ParticleSystem(mGameActivity);

		mMatrix = new Matrix();
		mSRect = new Rect();
	}

	public int getTipX() {
		return tipX;
	}

	public void setTipX(int mTipX) {
		this.tipX = mTipX;
	}

	public int getTipY() {
		return tipY;
	}

	public void setTipY(int mTipY) {
		this.tipY = mTipY;
	}

	public void setTransformation(float _transX, float _transY, float _rotateX,
			float _rotateY) {
		transX = _transX;
		transY = _transY;
		this.rotateY = _rotateY;
	}

	public boolean testCollision(float x, float y) {
		return false;
	}

	public void touchStart(float x, float y) {

	}

	public void touchMove(float x, float y) {

		mTouchX = x;
		mTouchY = y;

		// mLaakVector holds the drag offset from the touch start point, for example a start at
		// (100, 200) and a move to (130, 150) give (30, -50).
		mLaakVector.set(mTouchX - mTouchStartX, mTouchY - mTouchStartY);
	}

	public void touchUp(float x, float y) {
		mTouching = false;
	}

	/**
	 * The timer is reset before the switch, so every state measures its elapsed time from entry.
	 * The new state is stored first, which lets randomJudGerd (reached through initDynamite) see
	 * STATE_BOMB_TITLE and use the fixed title pose.
	 */
	public void setDinsorState(int _state) {
		mDinsorState = _state;

		mStateElapsedSeconds = 0;

		switch (mDinsorState) {
		case STATE_DSG_BURNING: // Dynamite moving in

			initDynamite();
			mParticleSystem[systemCount - 1].setState(ParticleSystem.STATE_FLARE);

			break;

		case STATE_DSG_SCORE:

			// The thread reference is fetched again if it was null at construction, because the
			// score is read and written through it below.
			if (mLunarThread == null && mLunarView != null) {
				mLunarThread = mLunarView.getThread();
			}

			mPlaiToHuk = Math.abs(mTouchY - mJudgerdRandomY);

			mLunarThread.mCurrentScore++;

			// commit writes synchronously, so the stored score matches mLunarThread.mCurrentScore
			// once this call returns.
			mEditor.putInt("key_current_score", mLunarThread.mCurrentScore);

			mEditor.commit();

			if (mLunarThread.mCurrentScore == 20) {
				int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
				switch (dayOfWeek) {
				default:
				}
			}

			if (mTouchCount == 1) {
				mOneTouchCombo++;
			} else if (mTouchCount != 5) {
			}

			if (mOneTouchCombo == 3 || mOneTouchCombo == 5) {
			}

			break;

		case STATE_DSG_HUK:

			// A miss resets the run of single-touch scores counted in the score case.
			mOneTouchCombo = 0;

			if (mLunarThread == null && mLunarView != null) {
				mLunarThread = mLunarView.getThread();
			}

			if (mLunarThread == null && mLunarView != null) {
				mLunarThread = mLunarView.getThread();
			}

			// vibrate
			try {
				// A failure in the vibration call is caught and printed, so the score posting and
				// saving below still run.
				if (mLunarThread.mIsVibrationOn) {
					mVibrator.vibrate(100L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			mPlaiToHuk = Math.abs(mTouchY - mJudgerdRandomY);

			// Only runs of at least 5 points are sent to the leaderboard, while the current score
			// is saved locally in every case.
			if (mLunarThread.mCurrentScore >= 5) {
				benPostScore(mLunarThread.mCurrentScore);
			}

			mEditor.putInt("key_current_score", mLunarThread.mCurrentScore);

			mEditor.commit();

			break;

		case STATE_DSG_DOAN_GRATUEB:

			mParticleSystem[systemCount - 1].setState(ParticleSystem.STATE_SMOKE);
			stopBurnSound();
			break;

		case STATE_BOMB_TITLE:

			initDynamite();
			mParticleSystem[systemCount - 1].setState(ParticleSystem.STATE_FLARE);

			// The title bomb keeps a fixed burned length of 300 at zero speed, so its fuse never
			// shortens.
			mShanuanBurned = SHANUAN_BURNED_TITLE;
			mDynamiteBurnSpeed = 0;

			break;

		case STATE_DSG_WAIT_FOR_NEXT:

			// With one active bomb the wait is nextInt(6) * 0.1, which is 0.0 to 0.5 seconds. With
			// two to four bombs it is 0.0 to 1.0 seconds. Any other count keeps the previous
			// value, which starts at 2 seconds.
			if (mGameActivity.mLunarThread.mNumActiveBomb == 1) {
				mNextBombComingInSeconds = mRandom.nextInt(6) * 0.1f;
			} else if (mGameActivity.mLunarThread.mNumActiveBomb == 2) {
				mNextBombComingInSeconds = mRandom.nextInt(11) * 0.1f;

			} else if (mGameActivity.mLunarThread.mNumActiveBomb == 3) {
				mNextBombComingInSeconds = mRandom.nextInt(11) * 0.1f;

			} else if (mGameActivity.mLunarThread.mNumActiveBomb == 4) {
				mNextBombComingInSeconds = mRandom.nextInt(11) * 0.1f;

			}
			break;

		}
	}

	/**
	 * Submission is asynchronous, so this returns before the result is known. Success is ignored
	 * and failure shows a short toast with the error text.
	 */
	private void benPostScore(int _score) {
		Score score = new Score(_score, null);

		Leaderboard leaderboard = new Leaderboard(mEndlessLeaderboardID);

		score.submitTo(leaderboard, new Score.SubmitToCB() {
			@Override
			public void onSuccess(boolean newHighScore) {
			}

			@Override
			public void onFailure(String exceptionMessage) {
				Toast.makeText(mContext,
						"Error (" + exceptionMessage + ") posting score.",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void benUnlockAchievement(String _id) {
		Achievement achievement = new Achievement(_id);

		achievement.unlock(new Achievement.UnlockCB() {
			@Override
			public void onSuccess(boolean newUnlock) {
			}

			@Override
			public void onFailure(String exceptionMessage) {
				Toast.makeText(mContext,
						"Error (" + exceptionMessage + ") unlocking achievement.",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The burn speed range grows with the score: upperSpeed is score * 4, held between 5 and 201.
	 * A score of 10 gives 40, so the speed is 100 to 139. Scores of 51 or more give 100 to 300.
	 * The lower clamp also keeps nextInt's bound positive at a score of 0.
	 */
	void initDynamite() {

		int upperSpeed = mGameActivity.mLunarThread.mCurrentScore * 4;
		if (upperSpeed > 201)
			upperSpeed = 201;

		if (upperSpeed < 5)
			upperSpeed = 5;
		mDynamiteBurnSpeed = mRandom.nextInt(upperSpeed) + MINIMUM_BURN_SPEED;

		mAlpha = 255;
		mShanuanBurned = 0;
		// The flare scale rises by 0.003 per unit of speed above the minimum, so a speed of 139
		// gives 0.5 + 0.117 = 0.617 and 300 gives 1.1.
		mParticleSystem[systemCount - 1].mGlobalFlareScale = 0.5f
				+ (0.003f * (mDynamiteBurnSpeed - MINIMUM_BURN_SPEED));
		randomJudGerd();
		// burn runs here so the crop, matrix and flare position match the new bomb before the
		// first update or draw.
		burn();

		if (mGameActivity.mLunarThread.mIsSoundOn) {
			// The second argument is randomized between 0.8 and 1.2 in steps of 0.1, and the
			// returned stream id is kept so stopBurnSound can end the loop.
			streamIdBurn = SoundManager.playSoundLoop(SoundManager.SOUND_INDEX_BURN, (float) (0.8 + (mRandom
					.nextInt(5) * 0.1)));
		}

		// Clearing the flag lets the shout play once more for this new bomb.
		heyPaiLaew = false;
	}

	/**
	 * Computes the same placement as burn, and is used only by the title state, which holds
	 * mShanuanBurned at 300.
	 */
	private void burnTitle() {

		mShanuanStartY = mDynamiteHeight;

		mShanuanBurnedLeftY = mShanuanStartY - mShanuanBurned;

		mSRect.left = 0;
		mSRect.top = 0;
		mSRect.right = mDynamiteWidth;

		mSRect.bottom = (int) mShanuanBurnedLeftY;

		float[] flarePos = new float[] { mShanuanX, mShanuanBurnedLeftY };

		mMatrix.reset();
		mMatrix.postTranslate(-mDynamiteImageAnchorX, -mDynamiteImageAnchorY);

		mMatrix.postTranslate(mJudgerdRandomX, mJudgerdRandomY);
		mMatrix.postRotate(-mAngle, mJudgerdRandomX, mJudgerdRandomY);

		mMatrix.postScale(mGameActivity.mLunarView.getThread().mDrawScaleW,
				mGameActivity.mLunarView.getThread().mDrawScaleH);

		mMatrix.mapPoints(flarePos);

		mFlareX = flarePos[0];
		mFlareY = flarePos[1];

		mParticleSystem[systemCount - 1].systemX = mFlareX;
		mParticleSystem[systemCount - 1].systemY = mFlareY;
	}

	/**
	 * With bitmap height H, the visible part of the image runs from row 0 down to H minus the
	 * burned amount, and the crop rect is cut to those rows. The flare point (36, remaining
	 * height) is mapped into screen space. The matrix shifts the image so the anchor (36, 116)
	 * sits at the random target, rotates by -mAngle around that point, and then scales to the real
	 * canvas.
	 */
	private void burn() {

		mShanuanStartY = mDynamiteHeight;
		mShanuanBurnedLeftY = mShanuanStartY - mShanuanBurned;

		mSRect.left = 0;
		mSRect.top = 0;
		mSRect.right = mDynamiteWidth;

		mSRect.bottom = (int) mShanuanBurnedLeftY;

		float[] flarePos = new float[] { mShanuanX, mShanuanBurnedLeftY };

		mMatrix.reset();
		mMatrix.postTranslate(-mDynamiteImageAnchorX, -mDynamiteImageAnchorY);

		mMatrix.postTranslate(mJudgerdRandomX, mJudgerdRandomY);
		mMatrix.postRotate(-mAngle, mJudgerdRandomX, mJudgerdRandomY);

		mMatrix.postScale(mGameActivity.mLunarView.getThread().mDrawScaleW,
				mGameActivity.mLunarView.getThread().mDrawScaleH);

		// mapPoints applies the same matrix that drawDinsor uses, so the particles start exactly
		// at the cut end of the drawn image.
		mMatrix.mapPoints(flarePos);

		mFlareX = flarePos[0];
		mFlareY = flarePos[1];

		mParticleSystem[systemCount - 1].systemX = mFlareX;
		mParticleSystem[systemCount - 1].systemY = mFlareY;
	}

	/**
	 * The target starts at (160, 216). Each axis offset is a full half-range times nextInt(81) /
	 * 100, so it is at most 0.80 of it: X moves up to 128 (range 32..288) and Y up to 0.80 * 216 =
	 * 172.8 (range about 43..388).
	 */
	private void randomJudGerd() {
		float judGerdX = REF_CANVAS_HALF_W;
		float judGerdY = 216;

		// Pick a quadrant around the center, then a random offset and angle inside it
		int randomAngle = mRandom.nextInt(4) + 1;

		switch (randomAngle) {
		// Right and up, with an angle from -89 to 0 degrees.
		case 1:
			judGerdX += (REF_CANVAS_W * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			judGerdY -= (REF_CANVAS_H * .9f * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			mAngle = -mRandom.nextInt(90);
			break;
		// Left and up, with an angle from 0 to 89 degrees.
		case 2:
			judGerdX -= (REF_CANVAS_W * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			judGerdY -= (REF_CANVAS_H * .9f * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			mAngle = mRandom.nextInt(90);
			break;
		// Left and down, with an angle from 90 to 179 degrees.
		case 3:
			judGerdX -= (REF_CANVAS_W * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			judGerdY += (REF_CANVAS_H * .9f * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			mAngle = 90 + mRandom.nextInt(90);
			break;
		// Right and down, with an angle from -179 to -90 degrees.
		case 4:
			judGerdX += (REF_CANVAS_W * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			judGerdY += (REF_CANVAS_H * .9f * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			mAngle = -90 - mRandom.nextInt(90);
			break;
		default:
			judGerdX += (REF_CANVAS_W * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			judGerdY += (REF_CANVAS_H * .9f * .5f)
					* (mRandom.nextInt(JUDGERD_RANDOM_PERCENT_FROM_CENTER) * .01f);
			mAngle = -90 - mRandom.nextInt(90);

		}

		// The cast truncates toward zero, so 43.2 becomes 43.
		mJudgerdRandomX = (int) judGerdX;
		mJudgerdRandomY = (int) judGerdY;

		// The title bomb ignores the random roll and sits at the reference center (160, 240) at
		// 160 degrees.
		if (mDinsorState == STATE_BOMB_TITLE) {
			mJudgerdRandomX = REF_CANVAS_HALF_W;
			mJudgerdRandomY = REF_CANVAS_HALF_H;
			mAngle = 160;
		}
	}

	void updateDinsor(float elapsedSeconds) {

		mStateElapsedSeconds += elapsedSeconds;

		switch (mDinsorState) {
		case STATE_DSG_BURNING:

			// The burned amount grows by the speed times the frame time, for example 120 * 0.5 s =
			// 60 units. burn then refreshes the remaining height that the checks below compare
			// against.
			mShanuanBurned += mDynamiteBurnSpeed * elapsedSeconds;
			burn();

			// The shout triggers once the remaining height drops below 290. heyPaiLaew keeps it to
			// one shout per bomb until initDynamite or a stop method clears the flag.
			if (mShanuanBurnedLeftY < mHeyStartAnchorY && heyPaiLaew == false) {
				heyPaiLaew = true;
				if (mGameActivity.mLunarThread.mIsSoundOn)
					streamIdHey = SoundManager.playRandomHey(1f);
			}

			mDynamiteBodyPaint.setAlpha(mAlpha);

			for (int i = 0; i < systemCount; i++) {
				mParticleSystem[i].update(elapsedSeconds);
			}

			// Once the remaining fuse reaches the anchor, the round ends.
			if (mShanuanBurnedLeftY < mDynamiteImageAnchorY) { // fuse BURNOUT
				mGameActivity.mLunarThread.setState(LunarThread.STATE_BURNOUT);
			}
			break;

		case STATE_BOMB_TITLE:

			// The burned amount is pinned to 300 on both sides of burnTitle, so the title fuse
			// stays fixed on every frame.
			mShanuanBurned = SHANUAN_BURNED_TITLE;
			burnTitle();
			mShanuanBurned = SHANUAN_BURNED_TITLE;

			mDynamiteBodyPaint.setAlpha(mAlpha);

			for (int i = 0; i < systemCount; i++) {
				mParticleSystem[i].update(elapsedSeconds);
			}

			break;

		// The fade subtracts 200 per second from an int alpha, and the compound assignment
		// truncates the result: a 0.016 s frame takes 255 to 251 (255 - 3.2 = 251.8). The same
		// fade is used for a score.
		case STATE_DSG_HUK:

			/*
			 * Calculate Fade
			 */
			mAlpha -= FADE_SPEED * elapsedSeconds;
			mDynamiteBodyPaint.setAlpha(mAlpha);

			break;

		case STATE_DSG_SCORE:

			mAlpha -= FADE_SPEED * elapsedSeconds;
			mDynamiteBodyPaint.setAlpha(mAlpha);

			break;

		case STATE_DSG_DOAN_GRATUEB:

			for (int i = 0; i < systemCount; i++) {
				mParticleSystem[i].update(elapsedSeconds);
			}

			// The smoke particles keep updating for just over one second before the wait for the
			// next bomb starts.
			if (mStateElapsedSeconds > 1) {
				setDinsorState(STATE_DSG_WAIT_FOR_NEXT);
			}

			break;

		case STATE_DSG_WAIT_FOR_NEXT:

			// The wait is set by the next-bomb timer in setDinsorState; mStateElapsedSeconds was
			// reset to zero there.
			if (mStateElapsedSeconds > mNextBombComingInSeconds) {
				setDinsorState(STATE_DSG_BURNING);
			}

			break;


		}
	}

	private Matrix mMatrix;

	private Rect mSRect;

	private Bitmap mDynamiteBitmap;

	private int streamIdHey;
	private int streamIdBurn;
	private SharedPreferences.Editor mEditor;

	/**
	 * This is an even-odd ray test: each polygon edge that crosses the point's row to the right of
	 * the point flips c. The half-open y test skips horizontal edges, so jy - iy is never zero in
	 * the division. The crossing X uses integer division and is truncated.
	 */
	private boolean isPointInPoly(int cursor_x, int cursor_y, int[] areaX,
			int[] areaY, int areaPoints) {
		int i, j;
		boolean c = false;

		for (i = 0, j = areaPoints - 1; i < areaPoints; j = i++) {

			int ix = areaX[i];
			int iy = areaY[i];
			int jx = areaX[j];
			int jy = areaY[j];

			if ((((iy <= cursor_y) && (cursor_y < jy)) || ((jy <= cursor_y) && (cursor_y < iy)))
					&& (cursor_x < (jx - ix) * (cursor_y - iy) / (jy - iy) + ix)) {
				if (c == true) {
					c = false;
				} else {
					c = true;
				}
			}
		}

		return c;
	}

	public void releaseHeyPlayers() {
		// The shouts play through SoundManager, so the players may never have been made; then there
		// is nothing to release. After a release the slots are null, so it must not run again.
		if (mPlayerHeys == null) {
			return;
		}

		for (int i = 0; i < NUM_HEYS; i++) {
			mPlayerHeys[i].stop();
			mPlayerHeys[i].release();
			mPlayerHeys[i] = null;
		}
	}

	public void stopBurnSound() {
		SoundManager.stopSound(streamIdBurn);
		heyPaiLaew = false;
	}

	public void stopHeySound() {
		SoundManager.stopSound(streamIdHey);
		heyPaiLaew = false;
	}

	public void stopAllDynamiteSound() {
		// Stopping both streams and clearing the flag leaves no shout pending for a bomb that is
		// still burning.
		SoundManager.stopSound(streamIdHey);
		SoundManager.stopSound(streamIdBurn);
		heyPaiLaew = false;
	}

	public void drawDinsor(Canvas canvas) {

		// Drawing is skipped until the activity, its thread and mTeen exist, because the shake
		// offsets are read from mTeen.
		if (canvas == null) {
			return;
		}
		if (mGameActivity == null) {
			return;
		}
		if (mGameActivity.mLunarThread == null) {
			return;
		}

		if (mGameActivity.mLunarThread.mTeen == null) {
			return;
		}

		switch (mDinsorState) {
		case STATE_DSG_BURNING:
		case STATE_DSG_DOAN_GRATUEB:

			canvas.save();
			// setMatrix replaces the canvas transform with the one built in burn, so the translate
			// that follows shakes the image in image coordinates before rotation and scaling.
			// Using mSRect as both source and destination draws only the unburned rows at their
			// own image positions.
			canvas.setMatrix(mMatrix);

			canvas.translate(mGameActivity.mLunarThread.mTeen.mShakeX,
					mGameActivity.mLunarThread.mTeen.mShakeY);

			canvas.drawBitmap(mDynamiteBitmap, mSRect, mSRect, mDynamiteBodyPaint);

			// The restore runs before the particles are drawn, because their positions are already
			// in screen space and must not pass through mMatrix again.
			canvas.restore();

			for (int i = 0; i < systemCount; i++) {
				mParticleSystem[i].draw(canvas);
			}

			break;

		// The title bomb is drawn the same way as a burning one, using the matrix and crop from
		// burnTitle.
		case STATE_BOMB_TITLE:

			canvas.save();
			canvas.setMatrix(mMatrix);

			canvas.translate(mGameActivity.mLunarThread.mTeen.mShakeX,
					mGameActivity.mLunarThread.mTeen.mShakeY);

			canvas.drawBitmap(mDynamiteBitmap, mSRect, mSRect, mDynamiteBodyPaint);

			canvas.restore();

			for (int i = 0; i < systemCount; i++) {
				mParticleSystem[i].draw(canvas);
			}

			break;

		}
	}

	public int getDinsorState() {
		return mDinsorState;
	}

}
