package vn.lanvetra.english_essays.other;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the one URL given to the constructor into PATH_DIRECTORY and shows a progress dialog.
 * It then reports to the handler set by setHander. The arguments passed to execute are not read.
 */
public class DownloaderManager extends AsyncTask<String, String, String> {
	private Context context;
	private String audio_url;
	private String audio_path;
	private HandleDownload hander;
	private MediaPlayer mp;
	private Dialog dialogRate;
    private ProgressDialog prgDialog;

	public DownloaderManager(Context context, String url) {
		this.context = context;
		mp = new MediaPlayer();
		audio_url = url;
		this.audio_path = getPath(audio_url);
	}

	public void setHander(HandleDownload hander) {
		this.hander = hander;
	}

	/**
	 * Get path of sound
	 * 
	 * @param url
	 *            Url of sound
	 * */
	public static String getPath(String url) {
		// The name is built only from the URL, so checkExisted can find a file saved earlier for
		// the same URL.
		return Constant.PATH_DIRECTORY + Util.md5(url) + ".mp3";
	}

	public boolean audioExisted() {
		File audio = new File(audio_path);
		return audio.exists();
	}

	/**
	 * Check existed or not.
	 * 
	 * @param url
	 *            Url of sound.
	 * */
	public static boolean checkExisted(String url) {
		File audio = new File(getPath(url));
		if (audio.exists()) {
			return true;
		} else {
			return false;
		}
	}

	public void deleteFile() {
		File audio = new File(audio_path);
		if (audio.exists()) {
			audio.delete();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		prgDialog = new ProgressDialog(context);
        prgDialog.setMessage("Downloading sound data.Please wait...");
        prgDialog.setIndeterminate(false);
        prgDialog.setMax(100);
        prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        prgDialog.setCancelable(true);
        prgDialog.show();
	}

	@Override
	protected String doInBackground(String... f_url) {
		int count;
		InputStream input = null;
		OutputStream output = null;
		try {
			File createFolder = new File(Constant.PATH_DIRECTORY);
			// mkdir creates only the last folder, so the parent storage directory must already
			// exist.
			if (createFolder.exists() == false) {
				createFolder.mkdir();
			}

			URL url = new URL(audio_url);
			URLConnection conection = url.openConnection();
			conection.connect();
			// this will be useful so that you can show a tipical 0-100% progress bar
			int lenghtOfFile = conection.getContentLength();

			// download the file
			input = new BufferedInputStream(url.openStream(), 10240);
			// Output stream
			output = new FileOutputStream(audio_path);

			byte data[] = new byte[1024];
			long total = 0;

			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....
				publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				// writing data to file
				output.write(data, 0, count);
			}

			// flushing output
			output.flush();

			// closing streams
			output.close();
			input.close();
			return "1";

		} catch (Exception e) {
			// The streams are closed, and a partial file would make audioExisted and checkExisted
			// report true, so it is removed on any failure.
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException closeError) {
			}
			deleteFile();
			Log.e("Why Error: ", e.getMessage());
		}
		return "0";
	}

	/**
	 * Updating progress bar
	 * */
	@Override
	protected void onProgressUpdate(String... progress) {
        // AsyncTask runs this on the UI thread, so the dialog may be updated here.
        prgDialog.setProgress(Integer.parseInt(progress[0]));
	}

	/**
	 * After completing background task Dismiss the progress dialog
	 * **/
	@Override
	protected void onPostExecute(String loaded) {
		try {
			// The player is prepared from the file on both outcomes, and errors here are only
			// printed.
			mp.setDataSource(audio_path);
			mp.prepare();
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			e.printStackTrace();
		}
		// Dismiss the progress dialog after the file was downloaded
		if (prgDialog != null) {
			prgDialog.dismiss();
		}
		// setHander must be called before execute; only a finished copy returns "1".
		if(loaded.equals("1")){
			hander.onSuccess();			
		}else{
			hander.onUnSuccess();
		}
	}

    public MediaPlayer getMediaPlayer() {
        return mp;
    }

}
