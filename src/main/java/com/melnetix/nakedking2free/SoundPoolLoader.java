/*
 * Builds the SoundManager's SoundPool and resets its sample id table, using the builder API from
 * API 21 on and the older constructor below it; release frees that pool.
 */
package com.melnetix.nakedking2free;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundPoolLoader {    

    final SoundManager manager;
    
    @TargetApi(21)
	public SoundPoolLoader(SoundManager manager,Context context,int maxStream)
    {
    	this.manager=manager;
    	
    	// Only this branch sets soundPoolReady; both branches allow 30 streams at once.
    	if(Build.VERSION.SDK_INT>=21){
    		this.manager.soundPoolReady=true;
    		
    		AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            SoundPool.Builder builder= new SoundPool.Builder();
            builder.setAudioAttributes(audioAttrib).setMaxStreams(30);
            manager.soundPool= builder.build();
            
            manager.soundIds=new int[manager.soundResIds.length];
	    	for(int i=0;i<manager.soundResIds.length;i++)
				manager.soundIds[i]=-1;
	    	
	    	 // Any completed load, whatever its sample or status, plays manager.lastSoundId at the
	    	 // manager's volume times 0.1.
	    	 manager.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

	                @Override
					public void onLoadComplete(SoundPool soundPool, int sampleId,
							int status) {
	                	soundPool.play(manager.lastSoundId, manager.volume*.1f, manager.volume*.1f, 0, 0, 1.0f);
	                }
	            });  
    	}
    	else
    	{
	    	manager.soundPool=new SoundPool(30, AudioManager.STREAM_MUSIC, 0);
	    	manager.soundIds=new int[manager.soundResIds.length];
	    	for(int i=0;i<manager.soundIds.length;i++)
				manager.soundIds[i]=-1;
    	}
    }

    /**
     * The manager cannot play sounds from this pool after this call.
     */
    public void release() {
        manager.soundPool.release();
    }
}
