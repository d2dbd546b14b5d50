/*
 * Plays the game's audio from one table of raw resources: effects go through a SoundPool with
 * sample ids cached per table index, and music goes through a single MediaPlayer rebuilt for each
 * track. The constructor must run first, since its SoundPoolLoader builds the pool and fills the
 * shared id array with -1, meaning not loaded. The last requested id and loop flag are kept for
 * replayLast and for the pool's load listener.
 */
package com.melnetix.nakedking2free;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SoundManager {

	int lastSoundId;
	boolean lastLoop;
	Context context;
	SoundPool soundPool;
	SoundPoolLoader loader;
	
	static boolean soundPoolReady;
	
	static AudioManager audioManager;

	MediaPlayer mediaPlayer;
	
	/**
	 * The index into this table is the soundId every play method takes, and a soundId of -1 means
	 * no sound.
	 */
	static final int soundResIds[]={
	R.raw.snd00,R.raw.snd01,R.raw.snd02,R.raw.snd03,R.raw.snd04,
	R.raw.snd05,R.raw.snd06,R.raw.snd07,R.raw.snd08,R.raw.snd09,
			
	R.raw.snd10,R.raw.snd11,R.raw.snd12,R.raw.snd13,R.raw.snd14,
	R.raw.snd15,R.raw.snd16,R.raw.snd17,R.raw.snd18,R.raw.snd19,
			
	R.raw.snd20,R.raw.snd21,R.raw.snd22,R.raw.snd23,R.raw.snd24,
	R.raw.snd25,R.raw.snd26,R.raw.snd27,R.raw.snd28,R.raw.snd29,

	R.raw.snd30,R.raw.snd31,R.raw.snd32,R.raw.snd33,R.raw.snd34,
	R.raw.snd35,R.raw.snd36,R.raw.snd37,R.raw.snd38,R.raw.snd39,

	R.raw.snd40,R.raw.snd41,R.raw.snd42,R.raw.snd43,R.raw.snd44,
	R.raw.snd45,R.raw.snd46,R.raw.snd47,R.raw.snd48,R.raw.snd49,

	R.raw.snd50,R.raw.snd51,R.raw.snd52,R.raw.snd53,R.raw.snd54,
	R.raw.snd55,R.raw.snd56,R.raw.snd57,R.raw.snd58,R.raw.snd59,

	R.raw.snd60,R.raw.snd61,R.raw.snd62,R.raw.snd63,R.raw.snd64,
	R.raw.snd65,R.raw.snd66,R.raw.snd67,R.raw.snd68
	
	};
	
	/**
	 * Static and shared by all instances; soundIds[i] holds the pool sample id for soundResIds[i],
	 * or -1 until it is loaded.
	 */
	static int soundIds[];
	static int soundCounter;
	
	int volume;
	
	public static AudioManager getAudioManager()
	{
		return audioManager;
		
	}
	
	public SoundManager(Context aContext)
	{
		context=aContext;
		
		// the loader creates the sound pool and resets the sample ids
		loader=new SoundPoolLoader(this, context, 10);
		
		audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		volume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void loadAll()
	{
		for (int i=0;i<soundResIds.length;i++){
			soundIds[i]=soundPool.load(context, soundResIds[i], 1);		
		}
	}

	public void setVolume(int volume)
	{
		// Flag 1 is AudioManager.FLAG_SHOW_UI, so the system volume panel appears.
		getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume,1);
		this.volume=volume;	
	}
	
	public void stubSound(int soundId,boolean isLooped)
	{
	}
	
	public void playMusicIfOn(int soundId,boolean loop,float volume)
	{
		if(soundId==-1)
			return;		
		
		if(!MMain.musicOn)
			return;
		
		lastLoop=loop;
		lastSoundId=soundId;
	
			try{
				// Only a looping request reaches playMusic; a one-shot request just records
				// lastSoundId and lastLoop.
				if(lastLoop){
					playMusic(soundId,loop,volume);
				}
			}
			catch(Exception e)
			{	
				e.printStackTrace();
				
				MMain.logMessage("PLAY SOUND EXCEPTION---------2--------->"+e);
			}
			
			
	}
	
	public void playSoundEffect(int soundId,float volume)
	{
		if(soundId==-1)
			return;
			
		if(!MMain.soundOn)
			return;
		
		try{
			
			if(soundIds[soundId]==-1)
				soundIds[soundId]=soundPool.load(context, soundResIds[soundId], 1);
			
			soundPool.play(soundIds[soundId], volume, volume, 0, 0, 1.0f);
			
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
	}
	
	public synchronized void playBytes(byte[] param,boolean loop)
	{
	}

	public void playSoundAtStreamVolume(int soundId,boolean loop)
	{
		if(soundId==-1)
			return;
		
		if(!MMain.soundOn)
			return;
		
		lastLoop=loop;
		lastSoundId=soundId;
		
		try{
			
			int vol=getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			
				if(soundIds[soundId]==-1)
					soundIds[soundId]=soundPool.load(context, soundResIds[soundId], 1);
				
				// Gain is the stream volume times 0.1, so a stream volume of 7 plays at 0.7 on
				// both channels.
				soundPool.play(soundIds[soundId], vol*.1f, vol*.1f, 0, 0, 1.0f);
		}
		catch(Exception e)
		{	
			e.printStackTrace();
		}
	}
	
	public void playMusic(int soundId,boolean loop,float volume)
	{
	try{
		 
			// The previous player is stopped and released before a new one is created, so only one
			// track plays at a time.
			if(mediaPlayer!=null){
				
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
			}
		
		mediaPlayer=null;
		System.gc();
		    	
		    	mediaPlayer=MediaPlayer.create(context, soundResIds[soundId]);
		    	
		    	// MediaPlayer.create returns null when the resource cannot be prepared; then
		    	// nothing plays and mediaPlayer stays null.
		    	if(mediaPlayer!=null){
		    		mediaPlayer.setVolume(volume, volume);
			    	mediaPlayer.setLooping(loop);
			    	mediaPlayer.start();
		    	}
	         	
		} catch(Exception e)
	     {
			e.printStackTrace();
			
			MMain.logMessage("PLAY MP3 EXCEPTION------------------>");
	     }
	}
	
	public void pause(){
		if(mediaPlayer!=null)
			mediaPlayer.pause();
	}
	
	public void replayLast(){
		// Replays through the SoundPool path at stream volume rather than through the MediaPlayer,
		// even for a looped track.
		playSoundAtStreamVolume(lastSoundId, lastLoop);
	}
	
	public int getVolume()
	{
		return volume;
	}
	
	public void stopMusic(){
		
		if(mediaPlayer!=null)
			mediaPlayer.stop();			
	}

}
