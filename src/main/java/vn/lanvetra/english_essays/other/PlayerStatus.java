package vn.lanvetra.english_essays.other;

/**
 * Integer codes kept in PlayerControl.playerstatus and read through getStatus.
 */
public class PlayerStatus {

	public static final int NA = 0;
	public static final int READY = 1;
	public static final int PLAYING = 2;
	public static final int PAUSED = 3;
}
