/*
 * Downloads queued titles one file at a time through an IntentService, with the queue and progress
 * held in static fields shared by the static entry points and the running service instance. A
 * title added with addToTitleQueue is started when no title is current. start() takes the next
 * title and its server address, and processDownloadQueue() picks that title's next file and sends
 * an ACTION_GET_FILE intent. onHandleIntent then puts the service in the foreground and starts an
 * HttpDownload. The HttpDownload reports back through OnStatusChange, OnProgress and OnError,
 * which move on to the next file or title and stop the service once start() finds nothing left.
 */
package com.galnefen.ane;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.galnefen.ane.utils.TitleFileInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;

public class HttpDownloadService extends IntentService implements HttpDownload.HttpDownloadEventListener  {

	public static final String PARAM_USERID     = "user_name";
	public static final String PARAM_PASSWORD   = "user_pass";
	public static final String PARAM_TITLE_ID   = "title_id";

	public static final String PARAMS_ALL = "extra_hmap";

	public static int MAX_CONCURRENT_DOWNLOADS = 3;

	private static long dl_inc = 0l;
	// Actions the IntentService can perform, e.g. ACTION_GET_FILE
	private static final String ACTION_GET_FILE = "elibane.ACTION_GET_FILE";
	private static final String ACTION_GET_STRING = "elibane.ACTION_GET_STRING";
	private static final String ACTION_GET_TITLE = "elibane.ACTION_GET_TITLE";

	private static final String EXTRA_PARAM1 = "extra.PARAM1";
	private static final String EXTRA_PARAM2 = "extra.PARAM2";

	private final static String LOG_TAG = HttpDownloadService.class.getSimpleName();

	private NotificationManager mNotificationManager;
	private AppNotificationBuilder mNotifyBuilder;
	private static int NOTIFICATION_ID = AIR.NOTIFICATION_ID;
	private String currentFile;
	/**
	 * Static so the static queue methods, abortCurrent and the service instance all see the same
	 * download and title; currentTitle being null means no title is in progress.
	 */
	private static HttpDownload currentDownload;
	private static Title currentTitle;

	/**
	 * Base URL placed before each file's encoded path in handleActionGetFile; it is set per title
	 * in start() and replaced by a mirror in OnError.
	 */
	private static String downloadServerAddress;

	/**
	 * FIFO of titles waiting to start; the current title has already been polled out of it.
	 */
	private static Queue<Title> titleDownloadQueue = new ArrayDeque<Title>();

	/**
	 * Locks both the class and the queue. It rejects a title whose id matches one still waiting,
	 * but not the current one: with A current and B waiting, adding B returns false while adding A
	 * returns true.
	 */
	public static synchronized boolean addToTitleQueue(Title t){
		synchronized (titleDownloadQueue){

			for (Title	title : titleDownloadQueue) {
				if (title.getTitleId().equals(t.getTitleId())) {
					return false;
				}
			}

			titleDownloadQueue.add(t);

			// When a title is already running, the new one waits until COMPLETED handling or
			// OnError calls start().
			if (currentTitle == null) {
				start();
			}

			return true;
		}

	}

	/**
	 * Takes the next title and makes it current. Returns false when the queue is empty or the
	 * title gives no download location; in both cases that title has already left the queue and
	 * no title is current.
	 */
	private static boolean start() {
		synchronized (titleDownloadQueue) {
			currentTitle = titleDownloadQueue.poll();
			if (currentTitle != null){

				// OnError calls getNewDownloadLocation again to switch mirrors, so here it is
				// taken once at the start of each title; a null result skips the title.
				downloadServerAddress = currentTitle.getNewDownloadLocation();
				if (downloadServerAddress != null)
				{
					currentTitle.deleteExtraFiles();
					// If the title has no files, processDownloadQueue calls start() again for the
					// next title, and this call still returns true.
					processDownloadQueue();
				}
				else
				{
					currentTitle = null;
					return false;
				}

				return true;
			}

			return false;
		}

	}

	/**
	 * Picks the current title's next file and hands it to the service through an intent; with no
	 * files left it moves to the next title instead.
	 */
	private static void processDownloadQueue() {

		if (currentTitle != null && currentTitle.hasDownloads()) {
			TitleFileInfo tfi = currentTitle.getNextDownload();

			try {
				// URLEncoder uses form encoding, so "/" becomes %2F and a space becomes "+": the
				// path "a b/c.pdf" is sent as "a+b%2Fc.pdf". On failure the raw path is used.
				tfi.setDownloadUrl(URLEncoder.encode(tfi.getPath(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				tfi.setDownloadUrl(tfi.getPath());
			}

			currentTitle.setCurrentTitleInfo(tfi);
			// Only the action travels in the intent; handleActionGetFile reads the file from the
			// static currentTitle set on the line above.
			HttpDownloadService.startActionGetFile(currentTitle.getContext(), currentTitle.getTitleId());
		} else {
			start();
		}


	}

	public HttpDownloadService() {
		super(LOG_TAG);
	}
	/**
	 * Starts this service to perform action GET FILE.
	 * If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	public static void startActionGetFile(Context context, String titleId) {
		Intent intent = new Intent(context, HttpDownloadService.class);
		intent.setAction(ACTION_GET_FILE);

		// From Android O a service started this way must call startForeground soon after, which
		// onHandleIntent does for ACTION_GET_FILE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Starts this service to perform action GET STRING with the given parameter.
	 * If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	@SuppressWarnings("unchecked")
	public static void startActionGetString(Context context, String uri, HashMap<String, String> queryParams) {
		Intent intent = new Intent(context, HttpDownloadService.class);
		intent.setAction(ACTION_GET_STRING);
		intent.putExtra(EXTRA_PARAM1, uri);
		intent.putExtra(EXTRA_PARAM2, queryParams);

		Logger.Write("HttpDownloadService ->", uri);
		context.startService(intent);
	}

	/**
	 * When the download then reports Error.ABORTED, OnError shows a toast instead of a dialog and
	 * moves on to the next title; exceptions from abort are only printed.
	 */
	public static void abortCurrent(){
		try {
			if (currentDownload != null) {
				currentDownload.abort();
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_GET_FILE.equals(action)) {
				// Created once per service instance and tagged "init", so the first CREATED or
				// RETRYING event swaps it for one titled with the title's description.
				if (mNotifyBuilder == null) {
					mNotifyBuilder = getNewNotification("Preparing to download", "Please wait...", 0);
					mNotifyBuilder.setTag("init");
				}

				// startForeground is called once per instance; onCreate resets the flag for each
				// new instance.
				if (isForeground == false) {
					this.startForeground(NOTIFICATION_ID, mNotifyBuilder.build());
					isForeground = true;
				}

				handleActionGetFile();

			} else if (ACTION_GET_STRING.equals(action)) {
				final String param1     = intent.getStringExtra(EXTRA_PARAM1);
				HashMap<String, String> param2 = (HashMap<String, String>) intent.getSerializableExtra(EXTRA_PARAM2);
			}
		}
	}

	private boolean isForeground;

	/**
	 * Starts downloading the current file of the current title.
	 */
	private void handleActionGetFile() {

		// A failure clears currentDownload and is reported through OnError as a disc write error,
		// so the queue moves on.
		try {

			String titleId = currentTitle.getTitleId();
			TitleFileInfo ti = currentTitle.getCurrentTitleInfo();

			// Full URL is the mirror base plus the encoded path; setPosition below resumes from
			// the bytes already on disc, and the MD5 is passed on for checking.
			currentDownload = new HttpDownload(titleId, downloadServerAddress + ti.getDownloadUrl(), ti.getLocalPath(), this);
			currentDownload.setPosition(ti.getLengthDownloaded());
			currentDownload.setFileHash(ti.getMd5());
			currentDownload.setTag(titleId);

			currentDownload.Start();
		}
		catch (Exception ex) {
			HttpDownload failed = currentDownload;
			currentDownload = null;
			Logger.Write(this, ex);
			if (failed != null) {
				OnError(failed.new HttpDownloadException(failed, HttpDownload.Error.DISC_WRITE_ERROR, 0));
			}
		}
	}

	// --- SERVICE ----------------

	@Override
	public void onCreate() {

		Logger.Write(this, "Service Started");

		super.onCreate();
		// Re-read on each create so the id cancelled in onDestroy is the one currently set on AIR.
		NOTIFICATION_ID = AIR.NOTIFICATION_ID;
		isForeground = false;

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Events carry the state and the title id joined by "|".
		AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.START + "|" + currentTitle.getTitleId());

		AIR.showToast("Starting download.");
	}

	@Override
	public void onDestroy() {
		try {
			// Clearing the static title lets a later addToTitleQueue see no current title and
			// start a new service run; the finally block sends ERROR|destroyed even if cancelling
			// the notification throws.
			currentDownload = null;
			if (currentTitle != null) {
				currentTitle.dispose();
			}
			currentTitle = null;
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
		finally {
			AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.ERROR + "|destroyed");
		}


		Logger.Write(this, "Exiting HttpDownloadService service.");
		super.onDestroy();
	}

	/**
	 * Gives a bound client the running service instance.
	 */
	class DownloadServiceBinder extends Binder {

		public HttpDownloadService getService() {
			return HttpDownloadService.this;
		}

		public boolean isAlive()
		{
			return this.isBinderAlive();
		}
	}

	@Override
	public synchronized void OnError(HttpDownload.HttpDownloadException e) {
		Exception ex = e.InnerException;
		String err = ex.getMessage();
		String message = null;

		// Only a server-not-OK error with another mirror left retries: the assignment inside the
		// condition replaces downloadServerAddress, and the same file restarts from that mirror
		// without moving the queue on.
		if (err.equalsIgnoreCase(HttpDownload.Error.SERVER_RESPONSE_NOT_OK)
				&& (downloadServerAddress = currentTitle.getNewDownloadLocation()) != null) {
			handleActionGetFile();
			AIR.showToast("Server failed to respond. Retrying from mirror...");

		} else {
			mNotificationManager.cancel(NOTIFICATION_ID);
			AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.ERROR + "|" + currentTitle.getTitleId());

			boolean isAborted = false;
			message = "Error downloading '" + currentTitle.getDescription() + "': ";

			// An aborted download only gets a toast; every other error gets a dialog, and an error
			// matching none of these cases shows the message prefix alone.
			if (err.equalsIgnoreCase(HttpDownload.Error.ABORTED)) {
				isAborted = true;
				AIR.showToast("Download aborted: " + currentTitle.getDescription());
			} else if (err.equalsIgnoreCase(HttpDownload.Error.DISC_WRITE_ERROR)) {
				message += "Could not write to the disc. Please make sure that the disc is not full or write protected and that the permission to write on disc has been granted.";
			} else if (err.equalsIgnoreCase(HttpDownload.Error.API_ERROR)) {
				message += "[Code " + String.valueOf(e.ResponseCode) + "] " + e.source.getResponseText();
			} else if (err.equalsIgnoreCase(HttpDownload.Error.NO_CONNECTION)) {
				message += "Please check the internet connection and try again.";
			} else if (err.equalsIgnoreCase(HttpDownload.Error.FILE_VERIFY_ERROR)) {
				message += "Download failed verification. Please ensure that the internet connection is stable and the disc is not corrupt.";
			}

			if (!isAborted) {
				final String text = message;
				// The dialog is built and shown from a Runnable passed to AIR.runOnTheUIThread.
				AIR.runOnTheUIThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder adb = AIR.getDialogBuilder();
						adb.setTitle("Download Error")
								.setMessage(text)
								.setNegativeButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
									}
								});

						AlertDialog dlg = adb.create();
						dlg.show();
					}
				});
			}

			// After an error the whole title is dropped and the next one starts; the service stops
			// when none is left.
			if (!start()) {
				this.stopSelf();
			}
		}
	}

	@Override
	public synchronized void OnStatusChange(HttpDownload.HttpDownloadEvent event) {
		HttpDownload.Status status = event.status;
		// For COMPLETED this text is compared with the current title id; for RETRYING it is the
		// delay in seconds.
		String message = String.valueOf(event.data);

		switch (status) {
			case PAUSED:
				Logger.Write(this, "PAUSED: " + message);
				break;
			case RETRYING:
				Logger.Write(this, "RETRYING in " + message);

				// Rebuilds the notification with the title's description and a retry message, then
				// marks it "running" so OnProgress updates it.
				if (mNotifyBuilder != null && (mNotifyBuilder.getTag().equals("init") || mNotifyBuilder.getTag().equals("running"))) {
					mNotifyBuilder = getNewNotification(currentTitle.getDescription(), "Retrying download in " + message + " secs.", 0);
					mNotifyBuilder.setTag("running");
				}



				mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());

				if (event.target.isRetrying) {
					AIR.showToast("Could not download " + currentTitle.getDescription() + ".\nRetrying in " + message + " secs.");
				}
				break;
			case CREATED:
				Logger.Write(this, "CREATED: " + message);
				// Only the first CREATED of a service run swaps the "init" notification; later
				// files reuse the "running" one.
				if (mNotifyBuilder != null && mNotifyBuilder.getTag().equals("init")) {
					mNotifyBuilder = getNewNotification(currentTitle.getDescription(), currentTitle.getDownloadState(), 0);
					mNotifyBuilder.setTag("running");
				}

				mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
				break;
			case COMPLETED:

				// A completion that does not belong to the current title skips to the next title
				// rather than touching this one's files.
				if (currentTitle == null || message.equals(currentTitle.getTitleId()) == false)
				{
					if (!start()) {
						this.stopSelf();
					}

					currentDownload = null;
					break;
				}

				// More files remain, so the next one is fetched; otherwise the title is finished:
				// cache file written, database inserted or updated, FINISH sent, title disposed
				// and the next title started.
				if (currentTitle.hasDownloads()) {
					processDownloadQueue();
				} else {
					Logger.Write(this, "COMPLETED TITLE ID: " + message);
					currentTitle.writeCacheFile();

					boolean b = DBManager.getInstance(getApplicationContext()).hasTitle(currentTitle.getTitleId());
					if (!b) {

						long insertCounter = DBManager.getInstance(getApplicationContext()).addTitle(currentTitle);
						// Only a non-negative insert result is treated as success and announced.
						if (insertCounter > -1) {
							AIR.showToast(currentTitle.getDescription() + " downloaded.");
							AIR.dispatchEvent(AIR.EVENT_TITLE_LIST_UPDATED, currentTitle.getDescription());
						}

					} else {
						b = DBManager.getInstance(getApplicationContext()).updateTitle(currentTitle);

						if (b) {
							AIR.showToast(currentTitle.getDescription() + " updated.");
							AIR.dispatchEvent(AIR.EVENT_TITLE_LIST_UPDATED, currentTitle.getDescription());
						}
					}

					// FINISH is sent whether or not the database write succeeded.
					AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.FINISH + "|" + currentTitle.getTitleId());

					currentTitle.dispose();

					if (!start()) {
						this.stopSelf();
					}
				}

				currentDownload = null;

				break;
			default:
				break;
		}
	}

	@Override
	public synchronized void OnProgress(long bytesDownloaded) {

		if (currentTitle != null) {
			// bytesDownloaded is added to the running total, so each call reports only the new
			// bytes.
			currentTitle.setSizeDownloaded(currentTitle.getSizeDownloaded() + bytesDownloaded);
			// Integer percentage: 2,500,000 of 10,000,000 bytes gives 25.
			int progress = (int)((currentTitle.getSizeDownloaded() * 100) / currentTitle.getSizeTotalToDownload());

			if (mNotifyBuilder != null && mNotifyBuilder.getTag().equals("running"))
			{
				mNotifyBuilder.setProgress(100, progress, false);
				mNotifyBuilder.setContentText((currentTitle.getDownloadState() != "Updating... " ? "Downloading content... " : "Downloading updates... ") +
						String.valueOf(progress) + "% done");
				mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
			}

			// The progress event goes out even while the notification is still in its "init"
			// phase.
			AIR.dispatchEvent(AIR.EVENT_PROGRESS, String.valueOf(progress));

		}
	}

	/**
	 * Adds a tag to the builder so the callbacks can tell the "init" notification from the
	 * "running" one.
	 */
	class AppNotificationBuilder extends NotificationCompat.Builder {

		private Object tag;

		public AppNotificationBuilder(Context c, String channelId) {
			super(c, channelId);
		}

		public Object getTag() {
			return tag;
		}

		public void setTag(Object tag) {
			this.tag = tag;
		}
	}

	private AppNotificationBuilder getNewNotification(String title, String content, int progress) {

		AppNotificationBuilder notif = (AppNotificationBuilder) new AppNotificationBuilder(this, AppGlobals.NOTIFICATION_CHANNEL_ID)
				.setContentTitle(title)
				.setTicker("Download created.")
				.setContentText(content)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setLargeIcon(null)
				.setOngoing(true);

		// A progress of 0 shows an indeterminate bar; any other value shows a bar out of 100. The
		// notification is ongoing, so the user cannot swipe it away.
		if (progress == 0) {
			notif.setProgress(0, 0, true);
		} else {
			notif.setProgress(100, progress, false);
		}
		return notif;
	}



}
