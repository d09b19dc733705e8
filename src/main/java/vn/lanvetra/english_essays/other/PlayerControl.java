package vn.lanvetra.english_essays.other;

import android.media.MediaPlayer;
import android.widget.ImageButton;

import java.io.IOException;

import vn.lanvetra.english_essays.R;

public class PlayerControl{
	
	public MediaPlayer mp;
	/**
	 * Holds no PlayerStatus value until a prepare, pause or start call sets it.
	 */
	public int playerstatus=-3;
	
	public PlayerControl(MediaPlayer mp){
		this.mp=mp;
	}
	
	public void pausePlayer(ImageButton imgPlayer){
		if(mp!=null){
			mp.pause();
			imgPlayer.setImageResource(R.drawable.ic_action_play_over_video_press);
			playerstatus=PlayerStatus.PAUSED;
		}
	}
	
	public void stopPlayer(ImageButton imgPlayer){
		if(mp!=null){
			if(mp.isPlaying()){
				// Only acts while playing. After reset the player needs a new data source and
				// prepare before it can start again, so the status holds no track.
				mp.reset();
				imgPlayer.setImageResource(R.drawable.ic_action_play_over_video_press);
				playerstatus=PlayerStatus.NA;
			}
		}
	}
	
	public void stopAudio(){
		if(mp!=null){
			mp.stop();
		}
	}
	
	public void resetPlayer(){
		if(mp!=null){
			mp.reset();
		}
	}
	
	public void preparePlayer(ImageButton imgPlayer){
		if(mp!=null){
			try {
				mp.prepare();
				// The icon and status change to paused only once prepare succeeded.
				imgPlayer.setImageResource(R.drawable.ic_action_play_over_video_press);
				playerstatus=PlayerStatus.PAUSED;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int getStatus(){
		return playerstatus;
	}
	

	
	/**
	 * Prepare the player with the downloaded file of the given audio.
	 * 
	 * @param audio_url
	 *            audio url.
	 * */
	public void preparePlayer(String  audio_url) {
		try {
			// Plays the file DownloaderManager saved for this URL. The player is reset first, as
			// it takes a data source only when idle.
			mp.reset();
			mp.setDataSource(DownloaderManager.getPath(audio_url));
			mp.prepare();
			playerstatus=PlayerStatus.READY;
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			e.printStackTrace();
			// Nothing is prepared, so callers reading getStatus do not start the player.
			playerstatus=PlayerStatus.NA;
		}
	}
	
	/** Start player*/
	public void startPlayer(ImageButton imgPlayer){
		// mp must already be prepared.
		mp.start();
		imgPlayer.setImageResource(R.drawable.ic_action_pause);
        playerstatus=PlayerStatus.PLAYING;
	}
	
	

}
