package net.evnoria.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.openfeint.api.R;

import java.util.Random;

import net.evnoria.stomp.GameActivity;

/** 
 * Just a super simple particle system for Android  
 */
public class ParticleSystem {
	//===========================================================
	// Constants
	//===========================================================
	public static final int STATE_FLARE = 0;
	public static final int STATE_SMOKE = 1;
	//===========================================================
	// Fields
	//===========================================================
	private int PARTICLECOUNT = 8;

	private int activeParticles;
	private Particle[] mParticles;
	
	// Gravity value (not applied)
	private float GRAVITY = 1000;
	
	// Floor level (not applied)
	private float FLOOR = 300;
	
	public float systemX;
	public float systemY;
	
	public float mGlobalFlareScale = 1;
	private int mParState = STATE_FLARE;
	
	private GameActivity mGameActivity;
	private Paint mPaint;
	private Random mRandom;
	private Bitmap	mStarBitmap;
	private Bitmap mSmokeBitmap;

	/**
	 * Total width of the particle bitmap
	 */
	private int mBitmapWidth;
	/**
	 * Width/2, cached
	 */
	private int mBitmapHalfWidth;
	/**
	 * Total height of the particle bitmap
	 */
	private int mBitmapHeight;
	/**
	 * Height/2, cached
	 */
	private int mBitmapHalfHeight;
	
	//===========================================================
	// Constructors
	//===========================================================

	public ParticleSystem(GameActivity _gameActivity) 
	{
		mGameActivity = _gameActivity;
		mRandom = new Random(System.currentTimeMillis());

		mStarBitmap = BitmapFactory.decodeResource(mGameActivity.getResources(), R.drawable.img_star);
		mSmokeBitmap = BitmapFactory.decodeResource(mGameActivity.getResources(), R.drawable.img_smoke);
		// Half sizes come from the star bitmap only and are used for smoke too, so both images are
		// assumed to be the same size.
		mBitmapWidth = mStarBitmap.getWidth();
		mBitmapHalfWidth = mBitmapWidth / 2;
		mBitmapHeight = mStarBitmap.getHeight();
		mBitmapHalfHeight = mBitmapHeight / 2;
		mPaint = new Paint();
		
		// Create as many of the particles as we need.
		mParticles = new Particle[PARTICLECOUNT];
		for(int n = 0; n<PARTICLECOUNT; n++)
			mParticles[n] = new Particle();


		initAllParticle();
	
	}

	//===========================================================
	// Methods
	//===========================================================
	
	/** 
	 * reset all particles to the state they need
	 * to run this to make the new STATE work
	 */
	public void initAllParticle()
	{
		for(int n = 0; n<PARTICLECOUNT; n++)
			initParticle(n);
	}

	/** 
	 * reset one particles to start position
	 */
	private void initParticle(int n)
	{
		switch(mParState)
		{
		case STATE_FLARE:
			
			// Reset to the origin of the system.
			mParticles[n].x = 0;
			mParticles[n].y = 0;

			// Random velocity angle
			int angle = mRandom.nextInt( (360) + 1 );
			// Base off the  particle vx with sin or cos to get the vy, based on where the flare should move
			float xDirection = (float) Math.cos(Math.toRadians(angle));
			float yDirection = (float) Math.sin(Math.toRadians(angle));

			// Generate a random x velocity.
			mParticles[n].dx = ((mRandom.nextInt(200) + 100) * xDirection);
			// Generate a random y velocity, can be negative (up) or positive (down).
			mParticles[n].dy = ((mRandom.nextInt(200) + 100) * yDirection);

			// Lets apply randoness to the lifespan too
			mParticles[n].timeToLive = mRandom.nextInt(500) + 100;
			// Reset the alpha flare
			mParticles[n].alpha = 255;

			// Fixed fade speed
			mParticles[n].fadeSpeed = 1000;
			break;
		case STATE_SMOKE:
			// reset
			mParticles[n].x =0;
			mParticles[n].y =0;

			// Random velocity angle
			angle = mRandom.nextInt( (20) + 1 );
			// Slowly go up + random
			angle = 260 + angle;
			// Base off the  particle vx with sin or cos to get the vy, based on where the flare should move
			xDirection = (float) Math.cos(Math.toRadians(angle));
			yDirection = (float) Math.sin(Math.toRadians(angle));

			// Generate a random x velocity.
			mParticles[n].dx = ((mRandom.nextInt(200) + 100) * xDirection);
			// Generate a random y velocity, can be negative (up) or positive (down).
			mParticles[n].dy = ((mRandom.nextInt(200) + 100) * yDirection);

			// Lets apply randoness to the lifespan too
			mParticles[n].timeToLive = mRandom.nextInt(500) + 100;
			// Reset the alpha flare
			mParticles[n].alpha = 255;

			// Fixed fade speed
			mParticles[n].fadeSpeed = 1000;
			break;
		}

		
	}
	/**
	 * Advances all particles by _elapsed seconds and respawns each at the origin once it fades or
	 * expires, so the system never empties.
	 */
	public void update(float _elapsed)
	{
		// Now update all of the flares to new positions based on their velocity.
		activeParticles = PARTICLECOUNT;
		for(int n = 0; n<activeParticles; n++)
		{

			// Update the particle positions based on velocity.
			mParticles[n].x = mParticles[n].x + (mParticles[n].dx) * _elapsed;
			mParticles[n].y = mParticles[n].y + (mParticles[n].dy) * _elapsed;

			// Update the alpha value for this particle.
			mParticles[n].alpha -= (mParticles[n].fadeSpeed * _elapsed);
			// If the alpha level for this particle has died then re-born it as a new particle.
			if(mParticles[n].alpha < 0)
			{
				// Lets reset it, this is the same code for initial;
				initParticle(n);
			}
			
			// Counts down in milliseconds, with _elapsed in seconds.
			mParticles[n].timeToLive -= (1* 1000) * _elapsed;
			if(mParticles[n].timeToLive < 0)
			{
				initParticle(n);
			}
			
		}

	}
	
	
	public void draw(Canvas canvas) 
	{
		canvas.save();
		// Particle positions are offsets from systemX/systemY, shifted by half the star size so
		// offset 0 centres the bitmap there.
		canvas.translate(systemX - mBitmapHalfWidth, systemY- mBitmapHalfHeight);
		// Pivot uses the half width for both axes, so scaling is centred only for square bitmaps.
		canvas.scale(mGlobalFlareScale,mGlobalFlareScale, mBitmapHalfWidth, mBitmapHalfWidth);
		for (int n = 0; n<PARTICLECOUNT; n++)
		{
			// Apply the current alpha value to the paint that is to be applied to the bitmap.
			mPaint.setAlpha(mParticles[n].alpha);

			// Draw the bitmap in the updated position and with the updated alpha
			// value.
			if (mParState == STATE_FLARE)
			{
				canvas.drawBitmap(mStarBitmap, mParticles[n].x, mParticles[n].y, mPaint);
			}
			else if (mParState == STATE_SMOKE)
			{
				canvas.drawBitmap(mSmokeBitmap, mParticles[n].x, mParticles[n].y, mPaint);
			}else
			{
				canvas.drawBitmap(mStarBitmap, mParticles[n].x, mParticles[n].y, mPaint);
			}
		}
		canvas.restore();
	
	}

	/**  
	 * set the particle state, and reinit all  
	 */
	public void setState(int _s)
	{
		// Any value other than the two STATE constants leaves particles unreset and draws with the
		// star bitmap.
		mParState = _s;
		initAllParticle();
	}

}
