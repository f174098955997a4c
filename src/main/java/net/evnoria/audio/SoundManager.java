package net.evnoria.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.openfeint.api.R;

import java.util.HashMap;
import java.util.Random;

/** 
 * Singleton class
 * Handle all the audio stuff using a SoundPool 
 * Define all Sounds id inside
 * Control the sound here
 */
public class SoundManager 
{
	/**
	 * All state is static, so the singleton instance carries no data of its own.
	 */
	private static SoundManager _instance;
	private static SoundPool mSoundPool;
	private static HashMap<Integer, Integer> mSoundPoolMap;
	private static AudioManager  mAudioManager;
	private static Context mContext;
	// Random without explicit seed
	private static Random mRandom = new Random();
	// Latest stream Id, also used by stopAllStream
	public static int latestStreamId;

/******************************************************************/	
	// Define Sounds Index
	public static final int SOUND_INDEX_STOMP		= 100;
	public static final int SOUND_INDEX_BURN		= 101;
	public static final int SOUND_INDEX_HEY_00		= 0;
	public static final int SOUND_INDEX_HEY_01		= 1;
	public static final int SOUND_INDEX_HEY_02		= 2;
	public static final int SOUND_INDEX_HEY_03		= 3;
	public static final int SOUND_INDEX_HEY_04		= 4;
	public static final int SOUND_INDEX_HEY_05		= 5;
	public static final int SOUND_INDEX_HEY_06		= 6;
	public static final int SOUND_INDEX_HEY_07		= 7;
	public static final int SOUND_INDEX_HEY_08		= 8;
	/**
	 * Must equal the number of HEY indices, which run 0..NUM_HEYS-1 with no gaps.
	 */
	public static final int NUM_HEYS				= 9	;
/******************************************************************/		

	// Private Constructor will prevent the instantiation of this class directly 
	private SoundManager()
	{
		
	}

	
	/** 
	 * Returns the single instance of the class.
	 */ 
	public static synchronized SoundManager getInstance()
	{ 
		//check if the instance is already available else make the instance. 
		if (_instance == null)
		{ 
			_instance = new SoundManager(); 
		} 
		return _instance; 
	} 
	/** 
	 * Init the Sound Manager 
	 */
	public static void initSounds(Context theContext) 
	{ 
		mContext = theContext;
		// Up to 10 sounds may play at once on the music stream; initSounds must run before any
		// load or play call, and calling it again discards the previous pool without releasing it.
		mSoundPool =  new SoundPool(10, AudioManager.STREAM_MUSIC, 0); 
		mSoundPoolMap = new HashMap<Integer, Integer>(); 
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		
	} 

	/**  
	 * Add a Sound to the SoundPool 
	 */
	public static void addSound(int Index,int SoundID)
	{
		// Stores the pool's sample id under Index; reusing an Index replaces the mapping without
		// unloading the older sample.
		mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
	}

	/**  
	 * Load all the sounds to the SoundPool 
	 */
	public static void loadSounds()
	{
		// load is asynchronous, so a sound played right after this may not be ready yet and play
		// silently.
		mSoundPoolMap.put(SOUND_INDEX_HEY_00, mSoundPool.load(mContext, R.raw.hey00,1));
		mSoundPoolMap.put(SOUND_INDEX_HEY_01, mSoundPool.load(mContext, R.raw.hey01,1));
		mSoundPoolMap.put(SOUND_INDEX_HEY_02, mSoundPool.load(mContext, R.raw.hey02,1));
		mSoundPoolMap.put(SOUND_INDEX_HEY_03, mSoundPool.load(mContext, R.raw.hey03,1));
		mSoundPoolMap.put(SOUND_INDEX_HEY_04, mSoundPool.load(mContext, R.raw.hey04,1));
		mSoundPoolMap.put(SOUND_INDEX_HEY_05, mSoundPool.load(mContext, R.raw.hey05,1));
		mSoundPoolMap.put(SOUND_INDEX_HEY_06, mSoundPool.load(mContext, R.raw.hey06,1));
		mSoundPoolMap.put(SOUND_INDEX_HEY_07, mSoundPool.load(mContext, R.raw.hey07,1));
		mSoundPoolMap.put(SOUND_INDEX_HEY_08, mSoundPool.load(mContext, R.raw.hey08,1));
		mSoundPoolMap.put(SOUND_INDEX_STOMP, mSoundPool.load(mContext, R.raw.snd_stomp,1));
		mSoundPoolMap.put(SOUND_INDEX_BURN, mSoundPool.load(mContext, R.raw.snd_burn,1));
	}
	
	/**  
	* Play a Sounds from the SoundPool 
	* @param index index for the sound (same as Sound ID)
	* @param speed normal speed is 1.0, slow speed is 0.5, fast speed is 1.5
	*/
	public static int playSound(int index, float speed)
	{

		float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume = volume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Throws NullPointerException if index was never loaded, since the map lookup returns null
		// before unboxing. Volume is the music stream level scaled to 0..1, e.g. 6 of 15 gives
		// 0.4.
		latestStreamId = mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, 0, speed);
		return latestStreamId;
	}
	
	/**  
	 * Play a Random Hey Sounds from the SoundPool 
	 * @param speed ignored, a random rate between 0.9 and 1.1 is used instead
	 */
	public static int playRandomHey(float speed)
	{	
		float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume = volume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int Index = mRandom.nextInt(NUM_HEYS);
		// Rate is uniform in 0.9..1.1 (nextFloat() in [0,1) times 0.2 plus 0.9); the speed
		// argument is not used. Index is 0..8, matching the HEY indices, so NUM_HEYS must equal
		// the count of HEY sounds loaded.
		latestStreamId = mSoundPool.play(mSoundPoolMap.get(Index), volume, volume, 1, 0,  mRandom.nextFloat()*0.2f + 0.9f);
		return latestStreamId;
	}

	/**  
	 * Play a Sounds from the SoundPool, Looped  
	 * @param index index for the sound (same as Sound ID)
	 * @param speed normal speed is 1.0, slow speed is 0.5, fast speed is 1.5
	 */
	public static int playSoundLoop(int index, float speed)
	{

		float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume = volume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Loop count -1 makes SoundPool repeat forever, so the caller must keep the returned id
		// and pass it to stopSound.
		latestStreamId = mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, -1, speed);
		return latestStreamId;
	}	

	/**
	 * Stop a Sound
	 * @param streamId the stream returned by one of the play methods, e.g. a looped sound
	 */
	public static void stopSound(int streamId)
	{
		if(mSoundPool != null)
			mSoundPool.stop(streamId);
	}	

	/**
	 * Stop all Sound
	 */
	public static void stopAllStream()
	{
		// Stops every stream id from 0 up to latestStreamId plus 10, relying on SoundPool ids
		// being small increasing integers; stopping an id that is not playing has no effect.
		for(int i = 0; i <= latestStreamId + 10; i++)
		{
			if(mSoundPool != null)
				mSoundPool.stop(i);
		}
	}	
	/**
	 * Clean Up
	 */
	public static void cleanup()
	{
		// Unboxing throws if loadSounds was not run first; every index loaded there must be
		// unloaded here.
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_HEY_00));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_HEY_01));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_HEY_02));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_HEY_03));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_HEY_04));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_HEY_05));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_HEY_06));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_HEY_07));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_HEY_08));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_STOMP));
		mSoundPool.unload(mSoundPoolMap.get(SOUND_INDEX_BURN));
		mSoundPool.release();
		// Nulling the pool lets stopSound and stopAllStream become no-ops after cleanup, but the
		// play methods would then throw until initSounds runs again.
		mSoundPool = null;
		mSoundPoolMap.clear();
		mAudioManager.unloadSoundEffects();
		_instance = null;
	}	
}
