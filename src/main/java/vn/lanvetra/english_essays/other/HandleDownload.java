package vn.lanvetra.english_essays.other;

/**
 * Both methods are called on the UI thread after the progress dialog closes.
 */
public interface HandleDownload {

    /** Run after download completed*/
    public void onSuccess();
    
    /** Run after download fail*/
    public void onUnSuccess();
}
