package com.brarotro.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.brarotro.ipaircontrol.R;

import java.util.HashMap;

/**
 * Bound service that runs one once-per-second tick thread for each session id and calls back into
 * the owner on every tick.
 */
public class ProgressTimeService  extends Service{

	
	public class ProgressTimeBinder extends Binder{
		public ProgressTimeService getService(){
			return ProgressTimeService.this;
		}
	}
	/**
	 * One entry per session id. Entries are replaced on restart and never removed, so stopped
	 * threads stay referenced.
	 */
	HashMap<Integer,TimeThread> threadMap = new HashMap<Integer, ProgressTimeService.TimeThread>();

	@Override
	public IBinder onBind(Intent arg0) {
		return new ProgressTimeBinder();
	}
	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT < 18) {  
		     startForeground(1, new Notification());
		} else {  
		     startForeground(1, new Notification());
		     startForeground(1, new Notification());
		     stopForeground(true);
		}  
		// silent looping playback
		mediaPlayer =MediaPlayer.create(getApplicationContext(), R.raw.test);
		mediaPlayer.setVolume(0f,0f);
		
		mediaPlayer.setLooping(true);
		mediaPlayer.start();
	}
	@Override
	public void onDestroy() {
		// The tick threads end with the service.
		for(TimeThread thread : threadMap.values()){
			thread.stopTimer();
		}
		// The player is stopped only while it is still playing, and released in any case.
		if(mediaPlayer!=null)
		{
			if(mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
		}
	}
	TimeThread timeThread;
	MediaPlayer mediaPlayer;
	/**
	 * Starting a session id that already has a thread first signals the old thread to stop. Its
	 * final tick may still arrive after the new thread starts.
	 */
	public void startTimeCount(int pSessionId,OnProgressUpdateListener pOnProgressUpdateListener){
		/**
		 * 先停止掉之前产生的线程
		 */
		stopTimeCount(pSessionId);
		timeThread = new TimeThread(pOnProgressUpdateListener);
		timeThread.start();
		threadMap.put(pSessionId, timeThread);
	}
	/**
	 * An unknown id does nothing. Stopping only clears a flag, so the thread ends after its
	 * current sleep, up to one second later.
	 */
	public void stopTimeCount(int pThreadId){
		if(threadMap.get(pThreadId)!=null){
			threadMap.get(pThreadId).stopTimer();
		}
	}
	class TimeThread extends Thread{
		/**
		 * Written from the caller's thread and read in the loop; volatile, so the loop sees a stop.
		 */
		volatile boolean bflag  =true;
		OnProgressUpdateListener onProgressUpdateListener;
		public TimeThread(OnProgressUpdateListener pOnProgressUpdateListener){
			this.onProgressUpdateListener = pOnProgressUpdateListener;
		}
		public void run() {
			// Negative values mean higher priority. The urgent-audio level keeps the ticks close to
			// one second apart.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			bflag = true;
			while (bflag) {
				/**
				 *让外部程序+1操作
				 */
				if(onProgressUpdateListener!=null){
					onProgressUpdateListener.timeAddOne();
				}
				try {
					// Tick interval of one second. Drift accumulates, because the callback's own
					// run time is added to each cycle.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		public void stopTimer() {
			bflag = false;
		}
	};
	public interface OnProgressUpdateListener{
		public void timeAddOne();
	}
}
