package hiscore;

/**
 * Told how a hi-score or properties request ended. The URL readers, submitter and saver call it on
 * the main thread; the file reader and writer on the caller's thread.
 */
public interface ResultListener {
	/** The request succeeded; results is the server's reply or a summary. */
	void onComplete(String results);

	void onError(Exception ex);

	/** A note on the request's progress, e.g. the server's answer status. */
	void onMessage(String message);
}
