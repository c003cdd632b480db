package it.sellatec.ellips.capi.http.arubautils.provider;

/**
 * Hears the progress of a download: the size the server announced (-1 when unknown) and the bytes
 * received so far.
 */
public interface DownloadProgressNotifier {

	void notify(long size, long currentSize);
}
