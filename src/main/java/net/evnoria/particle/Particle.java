package net.evnoria.particle;

/**
 * One particle of a ParticleSystem, positioned relative to the system's origin.
 */
public class Particle {
	public float x;
	public float y;
	public float dx;
	public float dy;
	/** Remaining life in milliseconds */
	public float timeToLive;
	/** 0..255, for Paint.setAlpha */
	public int alpha;
	/** Alpha lost per second */
	public float fadeSpeed;
}
