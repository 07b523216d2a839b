/*
 * Wraps a SoundPool as one shared instance that preloads a single notification sound and plays
 * loaded samples at the music stream's current volume. A request is skipped until the
 * load-complete listener has recorded that sample ID in mLoaded.
 */
package com.bratanor.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.bratanor.application.SRApplication;
import com.bratanor.socialreminder.R;

import java.util.HashSet;
import java.util.Set;

public class SoundPoolHelper extends SoundPool {
	private static int SOUND_CLICK = R.raw.sound_default_notification; 

	public static int SOUND_CLICK_ID = 1;
	
	/**
	 * Created when the class loads. It is declared after SOUND_CLICK, so the constructor sees that
	 * resource ID already set, and SRApplication must already exist at that point.
	 */
	private static SoundPoolHelper mInstance=new SoundPoolHelper();
	private Set<Integer> mLoaded = new HashSet<Integer>();
	
	public SoundPoolHelper(){
		super(2,AudioManager.STREAM_MUSIC,1);
		SRApplication app=SRApplication.getInstance();
        audioManager  = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        this.load(app, SOUND_CLICK, 1);
        this.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				mLoaded.add(sampleId);
			}
		});

	}
	public static SoundPoolHelper getInstance(){
		return mInstance;
	}
	
	AudioManager audioManager;
	
	public void play(int sound_kind){
		float volume = getVolume();
		if(mLoaded.contains(sound_kind)){
			this.play(sound_kind, volume, volume, 1,0, 1);
		}
	}
	
	/**
	 * Gives a 0..1 ratio of the stream's index to its maximum, e.g. index 7 of 15 gives about
	 * 0.47.
	 */
	private float getVolume(){
		return (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}
}
