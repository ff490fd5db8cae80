/*
 * Keeps an in-memory map of audio download entries for the current cache file and coordinates the
 * helper services that download files, load and save cache files, and update entries that belong
 * to other cache files. Requests arrive through onStartCommand or the CacheController methods, and
 * the service then starts FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater.
 * Those helpers report back through local broadcasts, which the four inner receivers handle by
 * updating currentCache, the pending-download set and the loading and saving filenames, and by
 * rebroadcasting results under the AudioCache actions. Maps are shared by filename through the
 * static cacheMaps registry: startSaver registers a map before saving, and a LOADED broadcast is
 * answered by looking up the map registered under that name. A count of active downloads keeps the
 * service in the foreground until the last one ends, and unsaved changes are then saved.
 */
package com.dranelix.LaguWestlifeMP3Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class
AudioCacheService extends Service implements
		CacheController {

	/**
	 * Set in onCreate. Every broadcast this service sends or receives goes through this local
	 * manager, so none of them leave the process.
	 */
	LocalBroadcastManager					broadcastManager;
	/**
	 * Name of the cache file that currentCache belongs to. It stays empty until switchCache sets
	 * it. SAVE_CACHE and LOAD_CACHE fall back to it when no filename is given, and mergeAndDelete
	 * registers the merged map under it.
	 */
	String									currentFilename			= "";

	/**
	 * Filename of the save in flight, or empty. startSaver refuses a second save under the same
	 * name, and saver broadcasts for any other name are ignored.
	 */
	private String							savingFilename;
	/**
	 * Filename of the load in flight, or empty. loadFile refuses to restart a load under this
	 * name, and loader results for other names are mostly ignored.
	 */
	private String							loadingFilename;
	/**
	 * A filename whose load waits for the running save to finish. Each saver outcome (SAVED,
	 * CANCELLED, ERROR) loads it and then clears it.
	 */
	private String							pendingSaveFilename		= "";
	private FileDownloaderReceiver			downloaderReceiver;
	private AudioCacheSaverReceiver			saverReceiver;
	private AudioCacheLoaderReceiver		loaderReceiver;
	private AudioCacheUpdaterReceiver		updaterReceiver;
	/**
	 * Holds the TIMESTAMP returned by a matched SAVED broadcast, which is the time the save
	 * started. For example, a save starts at 1000, a status changes at 1500, and SAVED reports
	 * 1000: hasUnsavedChanges is then still true.
	 */
	private long							lastSaveTime;
	/**
	 * Set by every status change and by each successful load. It is compared against lastSaveTime
	 * to decide whether a save is needed.
	 */
	private long							lastChangeTime;
	/**
	 * Static, so the registry outlives any one service instance. It is created lazily as a
	 * ConcurrentHashMap and holds the maps handed between this service and the helper services,
	 * keyed by cache filename.
	 */
	private static Map<String, AudioCacheMap>	cacheMaps;

	/**
	 * Attached to every map the service adopts. Deletions performed by a map become either a
	 * DELETED broadcast or an ERROR broadcast that carries the formatted failure text.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback	= new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString( R.string.unable_to_delete_file, toPath ));
			}
		}
	};

	/**
	 * Starts as a fresh map with no status listener. onCreate attaches statusCallback, and it
	 * replaces the map if it is null or the EMPTY sentinel.
	 */
	AudioCacheMap							currentCache			= new AudioCacheMap( getMaxCacheSize(), deleteCallback );

	/**
	 * Attached to each adopted map. A change marks lastChangeTime, so saveIfChanged will save. It
	 * then broadcasts STATUS_CHANGE with the status name and key, and finally forwards the change
	 * to statusListener when one is set.
	 */
	private CacheController.StatusListener	statusCallback			= new CacheController.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			updateChangeTime();

			Intent intent = new Intent();
			intent.setAction( "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.STATUS_CHANGE" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.STATUS", status.name() );
			intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FILE", key );
			broadcastManager.sendBroadcast( intent );

			if (statusListener != null) {
				statusListener.onStatusChanged( key, status );
			}
		}
	};

	/**
	 * Capacity passed to every AudioCacheMap this service constructs.
	 */
	static int getMaxCacheSize() {
		return 1024;
	}

	/**
	 * Incremented once per queueDownload call that is not already pending, and decremented by
	 * finishDownload. Zero means the foreground notification can be dropped.
	 */
	private int					activeDownloads;
	private NotificationManager	notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose download was started or reported as DOWNLOADING. The set is null rather than
	 * empty, so isPendingDownload must check for null.
	 */
	private Set<String>			pendingDownloads;
	/**
	 * External listener that receives each status change after the STATUS_CHANGE broadcast; null
	 * means no listener.
	 */
	private CacheController.StatusListener statusListener;

	/**
	 * Built once and reused, so PROGRESS updates change the same builder that the foreground
	 * notification came from. It uses the "audio_cache" channel, which onCreate creates on Android
	 * O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
					.setContentTitle( getString( R.string.status_downloading ) )
					.setCategory( NotificationCompat.CATEGORY_SERVICE )
					.setSmallIcon( android.R.drawable.stat_sys_download )
					.setTicker( "" )
					.setOnlyAlertOnce( true )
					.setOngoing( true )
					.setShowWhen( false );
		}
		return notificationBuilder;
	}

	/**
	 * Counts one more active download and promotes the service. The same notification id is used
	 * each time, so concurrent downloads share a single notification.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground( R.id.audio_download_notification, notification );

	}

	/**
	 * Returns false for a null key or when nothing is tracked, so callers need no null checks of
	 * their own.
	 */
	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains( key );
	}

	/**
	 * ArraySet ignores duplicates, so a URI reported both by queueDownload and by a DOWNLOADING
	 * broadcast is tracked once.
	 */
	private void trackDownloading(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add( fromUri );
	}

	/**
	 * Drops the set once it empties, which keeps the invariant that pendingDownloads is either
	 * null or non-empty.
	 */
	private void untrackDownloading(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove( fromUri );
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Paired with each showForegroundNotification. If finishes ever outnumber starts, the count is
	 * reset to 0 rather than going negative. When it reaches 0, pending changes are saved and
	 * stopForeground(true) also removes the notification.
	 */
	private void finishDownload() {
		--activeDownloads;

		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground( true );
		}
	}

	/**
	 * Keeps the text after the last '/', or after the last '\' only when there is no '/'.
	 * Examples: "/a/b/song.mp3" gives "song.mp3", "x\y.mp3" gives "y.mp3", "a\b/c" gives "c", and
	 * null gives "".
	 */
	static String baseName(String path) {
		String name = path;
		if (name == null) {
			name = "";
		} else {
			int slashPos = name.lastIndexOf( '/' );
			if (slashPos < 0) {
				slashPos = name.lastIndexOf( '\\' );
			}
			if (slashPos >= 0) {
				name = name.substring( slashPos + 1 );
			}
		}
		return name;
	}

	private void updateChangeTime() {
		lastChangeTime = System.currentTimeMillis();
	}

	private void updateSaveTime(long saveTime) {
		lastSaveTime = saveTime;
	}

	/**
	 * Both times start at 0, so the result is false until some status changes.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Does nothing unless all three values are non-empty. The original extras are copied first, so
	 * AUTOPLAY and AUTOPLAY_INTENT reach the updater. The cache filename, key and path are then
	 * written over any copies with the same keys.
	 */
	private void startUpdater(String cacheKey, String fromUri, String toPath, Intent originalIntent) {
		if (cacheKey != null && !cacheKey.isEmpty() &&
				fromUri != null && !fromUri.isEmpty() &&
				toPath != null && !toPath.isEmpty()) {
			Intent intent = new Intent(
					"com.dranelix.LaguWestlifeMP3Offline.AudioCacheUpdater.action.SET_DOWNLOADED",
					null,
					getApplicationContext(),
					AudioCacheUpdater.class
			);
			if (originalIntent != null) {
				intent.putExtras( originalIntent.getExtras() );
			}

			intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUDIO_CACHE_FILENAME", cacheKey );
			intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.KEY", fromUri );
			intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.PATH", toPath );
			ContextCompat.startForegroundService( this, intent );
		}
	}

	/**
	 * A null or empty key is ignored. A null map removes the entry, because ConcurrentHashMap does
	 * not accept null values.
	 */
	public static void putCacheMap(String key, AudioCacheMap map) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put( key, map );
				} else {
					cacheMaps.remove( key );
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, or when nothing was ever registered.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		if (key != null && key.length() > 0 && cacheMaps != null) {
			return cacheMaps.get( key );
		}
		return null;
	}

	/**
	 * Records a "notfound_" + filename flag in the private "AudioCacheService" preferences.
	 * apply() writes it asynchronously, and a null or empty filename is skipped.
	 */
	private static void markFileNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences cachePrefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if (cachePrefs != null) {
				SharedPreferences.Editor editor = cachePrefs.edit();
				if (editor != null) {
					editor.putBoolean( "notfound_" + filename, true );
					editor.apply();
				}
			}
		}
	}

	// remove file cache and merge all entries into current cache
	private boolean mergeAndDelete(String filename) {
		boolean			success		= false;

		// Only a registered map for a file other than the current one can be merged. Otherwise the
		// method returns false and nothing changes.
		if (filename != null && filename.length() > 0 && !filename.equals( currentFilename )) {
			AudioCacheMap map = getCacheMap( filename );

			if (map != null) {
				success = true;

				if (map != null) {
					map.deleteCallback = deleteCallback;
					map.statusListener = statusCallback;
					// The entries of the current map are merged into the loaded map, which is then
					// adopted and registered under currentFilename, the name it will be saved as.
					if (map != currentCache && currentCache != null) {
						map.mergeFrom( currentCache );
					}
					currentCache = map;
					putCacheMap( currentFilename, currentCache );
				}

				// The source file lives in the app's private files directory. It is deleted on a
				// background task whose result is ignored, then flagged as not found, and finally
				// dropped from the registry.
				File file = getFileStreamPath( filename );
				String path = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleteTask(
							new FileDeleteTask.DeleteResultListener() {
								@Override
								public void onResult(boolean success) {
								}
							}
					).execute( path );
				}
				markFileNotFound( this, filename );
				if (filename != null && filename.length() > 0 && cacheMaps != null) {
					cacheMaps.remove( filename );
				}
			}
		}

		return success;
	}

	/**
	 * Tracks FileDownloader events. isCurrentCache is true when the download was queued while the
	 * same cache file was current. Events for other cache files are still applied when
	 * currentCache holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
			  Context context,
			  Intent intent
		) {
			String action = intent.getAction();
			String cacheKey = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUDIO_CACHE_FILENAME" );
			boolean isCurrentCache = cacheKey != null && cacheKey.equals( currentFilename );

			// This branch has no return, but none of the later action checks can match the same
			// action.
			if ("com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.DOWNLOADING".equals( action )) {
				    String fromUri = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI" );

					if (fromUri != null && fromUri.length() > 0) {
						if (isCurrentCache || currentCache.hasItem( fromUri )) {
							String toPath = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH" );

							// setStatus goes through statusCallback, so a STATUS_CHANGE broadcast
							// goes out before the DOWNLOADING broadcast below.
							currentCache.setStatus( fromUri, CacheItem.Status.DOWNLOADING );

							// Tracking here means the later DOWNLOADED, CANCELLED or ERROR event
							// also calls finishDownload for downloads queued under another cache
							// file.
							trackDownloading( fromUri );

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_DOWNLOADING );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI", fromUri );
							broadcastIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH", toPath );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
			}

			if ("com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.DOWNLOADED".equals( action )) {
				boolean wasProgress = false;
				String fromUri = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI" );

				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || currentCache.hasItem( fromUri )) {
						String toPath = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH" );

						// The entry is marked downloaded before its status is set, so listeners
						// that react to DOWNLOADED see the flag already set.
						currentCache.setDownloaded( fromUri, true );
						currentCache.setStatus( fromUri, CacheItem.Status.DOWNLOADED );

						if (intent.getBooleanExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUTOPLAY", false )) {
							PendingIntent autoplayIntent = intent.getParcelableExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUTOPLAY_INTENT" );

							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}

						// Computed before untrackDownloading, because untracking would make
						// isPendingDownload false.
						wasProgress = isCurrentCache || isPendingDownload( fromUri );
						untrackDownloading( fromUri );

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_DOWNLOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI", fromUri );
						broadcastIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH", toPath );
						broadcastManager.sendBroadcast( broadcastIntent );

						if (wasProgress) {
							finishDownload();
						}
					}
					// Runs whether or not currentCache held the entry. startUpdater does nothing
					// when cacheKey or the path is missing.
					if (!isCurrentCache) {
						// the download belongs to another cache file, so hand it to the updater
						String toPath = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH" );
						startUpdater( cacheKey, fromUri, toPath, intent );
					}
				}
				return;
			}

			// Shows the base name of the target file and a determinate progress bar of
			// progressBytes out of totalBytes. It reuses the foreground notification id, so the
			// ongoing notification is updated in place.
			if ("com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.PROGRESS".equals( action )) {
				String  fromUri         = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI" );
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrentCache || currentCache.hasItem( fromUri )) {
						long progressBytes = intent.getLongExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.PROGRESS_BYTES", 0 );
						long totalBytes = intent.getLongExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TOTAL_BYTES", 0 );
						String toPath = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH" );
						String fileName = (toPath != null ? baseName( toPath ) : "");

						Notification notification = getNotificationBuilder()
								.setContentText( fileName )
								.setProgress( (int) totalBytes, (int) progressBytes, false )
								.build();
						notificationManager.notify( R.id.audio_download_notification, notification );
					}
				}
				return;
			}

			// The entry is marked CANCELLED. The foreground count is released only for downloads
			// this service counted, meaning the current cache or a tracked URI.
			if ("com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.CANCELLED".equals( action )) {
				    String fromUri = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI" );

					if (fromUri != null && fromUri.length() > 0) {
						if (isCurrentCache || currentCache.hasItem( fromUri )) {
							currentCache.setStatus( fromUri, CacheItem.Status.CANCELLED );
							if (isCurrentCache || isPendingDownload( fromUri )) {
								untrackDownloading( fromUri );
								finishDownload();
							}
						}
					}
				return;
			}

			// A non-empty ERROR_MESSAGE is forwarded together with the URI. Otherwise a generic
			// ERROR with an empty file extra is sent. The count is released under the same rule as
			// for CANCELLED.
			if ("com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.ERROR".equals( action )) {
				    String fromUri = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI" );
					if (fromUri != null && fromUri.length() > 0) {
						if (isCurrentCache || currentCache.hasItem( fromUri )) {
							currentCache.setStatus( fromUri, CacheItem.Status.ERROR );
							String errorMessage = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.ERROR_MESSAGE" );
							if (errorMessage != null && errorMessage.length() > 0) {
								broadcastErrorMessage( fromUri, errorMessage );
							} else {
								broadcastError();
							}
							if (isCurrentCache || isPendingDownload( fromUri )) {
								untrackDownloading( fromUri );
								finishDownload();
							}
						}
					}
				return;
			}
		}
	}

	/**
	 * Handles the result of the save named by savingFilename and ignores the rest. Every outcome
	 * clears savingFilename, which allows a new save of that name, and starts any load that was
	 * waiting for this save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent
		) {
			String action = intent.getAction();

			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheSaver.broadcast.SAVED".equals( action )) {
				String          filename            = intent.getStringExtra( EXTRA_FILENAME );

				if (filename != null && filename.equals( savingFilename )) {
					// This is the start time that startSaver put into the request. The current
					// time is used if the extra is missing.
					updateSaveTime( intent.getLongExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TIMESTAMP", System.currentTimeMillis() ) );

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( broadcastIntent );

					savingFilename = "";
					if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
						loadFile( pendingSaveFilename );
						pendingSaveFilename = "";
					}
				}

				return;
			}

			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheSaver.broadcast.CANCELLED".equals( action )) {
				    String          filename          = intent.getStringExtra( EXTRA_FILENAME );

					if (filename != null && filename.equals( savingFilename )) {
						broadcastCancelled( filename );
						savingFilename = "";
						if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
							loadFile( pendingSaveFilename );
							pendingSaveFilename = "";
						}
					}
				return;
			}

			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheSaver.broadcast.ERROR".equals( action )) {
				    String          filename            = intent.getStringExtra( EXTRA_FILENAME );
					if (filename != null && filename.equals( savingFilename )) {
						broadcastError();
						savingFilename = "";
						if (pendingSaveFilename != null && pendingSaveFilename.length() > 0) {
							loadFile( pendingSaveFilename );
							pendingSaveFilename = "";
						}
					}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE load folds another file into the
	 * current one; a load of currentFilename adopts the registered map; a load of any other name
	 * is only reported.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent
		) {
			String action = intent.getAction();

			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheLoader.broadcast.LOADED".equals( action )) {
				String          filename            = intent.getStringExtra( EXTRA_FILENAME );

				if (filename != null && filename.length() > 0) {
					// If mergeAndDelete returns false (no registered map, or the name is the
					// current file), nothing is broadcast and loadingFilename is left unchanged.
					boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguWestlifeMP3Offline.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (mergeAndDelete( filename )) {
							updateChangeTime();
							broadcastLoaded( filename );
							return;
						}
					} else if (filename.equals( currentFilename )) {
						// With copyCurrent set, entries already in memory are merged into the
						// loaded map. loadingFilename is cleared only afterwards, so if no map was
						// registered, the loadFile inside switchCache sees this same name and does
						// not start a second loader.
						switchCache( filename, true );

						if (filename.equals( pendingSaveFilename )) {
							pendingSaveFilename = "";
						}

						updateChangeTime();

						broadcastLoaded( filename );

						loadingFilename = "";
					} else if (filename.equals( loadingFilename )) {
						// The loader registered its map, which a later switchCache to it reuses.
						broadcastLoaded( filename );
						loadingFilename = "";
					}
				}
				return;
			}

			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheLoader.broadcast.CANCELLED".equals( action )) {
				  String          filename          = intent.getStringExtra( EXTRA_FILENAME );

					if (filename != null && filename.equals( loadingFilename )) {
						broadcastCancelled( filename );
						loadingFilename = "";
					}
				return;
			}

			// For merge requests, a missing file is only flagged in preferences and not reported.
			// A regular load that is still pending reports a generic error.
			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action )) {
				    String          filename            = intent.getStringExtra( EXTRA_FILENAME );

					boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguWestlifeMP3Offline.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						markFileNotFound( AudioCacheService.this, filename );
					} else if (filename != null && filename.equals( loadingFilename )) {
						broadcastError();
						loadingFilename = "";
					}

				return;
			}

			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheLoader.broadcast.ERROR".equals( action )) {
				    String          filename            = intent.getStringExtra( EXTRA_FILENAME );

					boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguWestlifeMP3Offline.extra.MERGE_AND_DELETE", false);
					// Errors in merge loads are not reported. A regular load for the pending name
					// broadcasts an error and clears loadingFilename.
					if (!mergeAndDelete && filename != null && filename.equals( loadingFilename )) {
						broadcastError();
						loadingFilename = "";
					}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that were written into another cache file. A
	 * SAVED result fires autoplay and always broadcasts DOWNLOADED. CANCELLED and ERROR broadcast
	 * nothing and only release the foreground count of a tracked URI.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(
				Context context,
				Intent intent
		) {
			String action = intent.getAction();

			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheUpdater.broadcast.SAVED".equals( action )) {
				String fromUri = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.KEY" );

				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.PATH" );

					if (intent.getBooleanExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUTOPLAY", false )) {
						PendingIntent autoplayIntent = intent.getParcelableExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUTOPLAY_INTENT" );

						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}

					// Only tracked URIs call finishDownload, so an untracked one cannot reduce the
					// count of another download.
					if (isPendingDownload( fromUri )) {
						untrackDownloading( fromUri );
						broadcastDownloaded( fromUri, toPath );
						finishDownload();
					} else {
						broadcastDownloaded( fromUri, toPath );
					}
				}

				return;
			}

			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheUpdater.broadcast.CANCELLED".equals( action )) {
				String fromUri = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.KEY" );

				if (fromUri != null && fromUri.length() > 0  && isPendingDownload( fromUri )) {
					untrackDownloading( fromUri );
					finishDownload();
				}

				return;
			}

			if ("com.dranelix.LaguWestlifeMP3Offline.AudioCacheUpdater.broadcast.ERROR".equals( action )) {
				String fromUri = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.KEY" );

				if (fromUri != null && fromUri.length() > 0 && isPendingDownload( fromUri )) {
					untrackDownloading( fromUri );
					finishDownload();
				}

				return;
			}
		}
	}


	/**
	 * Binding hands out a ServiceBinder wrapping this service, so clients can call the
	 * CacheController methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Gives NetworkChecker the application context that queueDownload and deleteCachedFile
		// rely on through isAvailable.
		NetworkChecker.context = getApplicationContext();

		notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance, hidden on the lock screen, with no badge, lights or vibration. This
			// channel id must match the one used by getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString( R.string.audio_manager_notification_channel ),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
		}

		// Replaces the EMPTY sentinel so that status writes never reach a shared placeholder.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap( getMaxCacheSize(), deleteCallback );
		}

		currentCache.statusListener = statusCallback;

		// Each receiver is created and registered only when its field is null. onDestroy
		// unregisters it and clears the field again.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter( "com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.DOWNLOADED" );

			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.DOWNLOADING" );
			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.PROGRESS" );
			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.FileDownloader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver( downloaderReceiver, intentFilter );
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheSaver.broadcast.SAVED" );

			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheSaver.broadcast.CANCELLED" );
			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheSaver.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver( saverReceiver, intentFilter );
				// A new saver receiver starts with no save in flight, so the first startSaver is
				// not blocked.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheLoader.broadcast.LOADED" );

			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheLoader.broadcast.CANCELLED" );
			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheLoader.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver( loaderReceiver, intentFilter );
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheUpdater.broadcast.SAVED" );

			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheUpdater.broadcast.CANCELLED" );
			intentFilter.addAction( "com.dranelix.LaguWestlifeMP3Offline.AudioCacheUpdater.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver( updaterReceiver, intentFilter );
			}
		}
	}

	/**
	 * Receivers are unregistered first, so no late helper broadcast touches the map during
	 * teardown. savingFilename is cleared before saveIfChanged, so an earlier unfinished save of
	 * the same file does not block the final save. That save must also start before currentCache
	 * is nulled, because startSaver skips a null map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map can stay reachable through the static cacheMaps, so its callbacks are detached
		// to stop it from calling back into this service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action. START and SET_ITEM only keep the service started.
	 * START_NOT_STICKY means the system will not recreate the service to redeliver work after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();


		if (action.equals( "com.dranelix.LaguWestlifeMP3Offline.AudioCache.action.START" )) {
			// default, nothing to do
		} else if (action.equals( "com.dranelix.LaguWestlifeMP3Offline.AudioCache.action.SAVE_CACHE" )) {
			String filename = intent.getStringExtra( EXTRA_FILENAME );

			// An empty filename falls back to currentFilename. If both are empty, startSaver
			// ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			boolean onlyIfChanged = intent.getBooleanExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.ONLY_IF_CHANGED", false );
			// With ONLY_IF_CHANGED, the save is skipped when no status has changed since the start
			// of the last save that a matched SAVED broadcast answered.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveCache( filename );
			}

		} else if (action.equals( "com.dranelix.LaguWestlifeMP3Offline.AudioCache.action.LOAD_CACHE" )) {
			String filename = intent.getStringExtra( EXTRA_FILENAME );

			// Same fallback as for saving. loadFile ignores an empty name, as well as a name that
			// is already loading.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			loadFile( filename );
		} else if (action.equals( "com.dranelix.LaguWestlifeMP3Offline.AudioCache.action.SET_ITEM" )) {
			// nothing to do
		} else if (action.equals( "com.dranelix.LaguWestlifeMP3Offline.AudioCache.action.DOWNLOAD" )) {
			// OVERWRITE only makes queueDownload skip the check for an existing cached file.
			// AUTOPLAY and its pending intent travel with the download until it completes.
			String fromUri = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUTOPLAY_INTENT" );

			queueDownload( fromUri, overwrite, autoplay, autoplayIntent );
		} else if (action.equals( "com.dranelix.LaguWestlifeMP3Offline.AudioCache.action.DELETE" )) {
			// Deletion goes through deleteCachedFile, which works only on entries of the current
			// map.
			String fromUri = intent.getStringExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI" );

			deleteCachedFile( fromUri  );
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved( rootIntent );
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; // allow rebinding
	}

	/**
	 * Starts AudioCacheLoader and records its name. A load of the same name cancels that name's
	 * wait as a pending load.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals( loadingFilename )) {
			Intent startIntent = new Intent( this, AudioCacheLoader.class );

			startIntent.putExtra( EXTRA_FILENAME, filename );

			loadingFilename = filename;

			startService( startIntent );

			if (filename.equals( pendingSaveFilename )) {
				pendingSaveFilename = "";
			}
		}
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename. The map
	 * is registered under that name too.
	 */
	final void saveCache(String filename) {
		startSaver( filename, currentCache );
	}

	/**
	 * Saves only when a status changed after the start time of the last confirmed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver( currentFilename, currentCache );
		}
	}

	private void startSaver(String filename, AudioCacheMap map) {
		// Registers the map under the filename and then starts AudioCacheSaver with the filename
		// and the current time. That time comes back in SAVED and becomes lastSaveTime.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals( savingFilename )) {
			Intent startIntent = new Intent( this, AudioCacheSaver.class );
			putCacheMap( filename, map );
			startIntent.putExtra( EXTRA_FILENAME, filename );
			startIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TIMESTAMP", System.currentTimeMillis() );

			savingFilename = filename;

			ContextCompat.startForegroundService( this, startIntent );
		}
	}

	/**
	 * If a map is registered for filename, it is adopted, and with copyCurrent the in-memory
	 * entries are merged into it first. Otherwise an empty map is registered and adopted right
	 * away, and a load of the file is started. In both cases currentFilename changes immediately.
	 */
	final void switchCache(String filename, boolean copyCurrent) {
		AudioCacheMap map = getCacheMap( filename );
		if (map == null) {
			currentCache = new AudioCacheMap( getMaxCacheSize(), deleteCallback );
			currentCache.statusListener = statusCallback;
			putCacheMap( filename, currentCache );
			loadFile( filename );
		} else {
			map.deleteCallback = deleteCallback;
			map.statusListener = statusCallback;
			if (copyCurrent && currentCache != null && map != currentCache) {
				map.mergeFrom( currentCache );
			}
			currentCache = map;
		}
		currentFilename = filename;
	}

	// CacheController overrides ------------------------------------------------------------------------------------

	@Override
	public CacheItem getItem(String key) {
		// The CacheController methods below act on the current map. With no map (after onDestroy),
		// reads return empty values and writes are dropped.
		return currentCache != null ? currentCache.getItem( key ) : CacheItem.empty();
	}

	@Override
	public boolean hasItem(String key) {
		return currentCache != null && currentCache.hasItem( key );
	}

	@Override
	public boolean isCached(String key) {
		return currentCache != null && currentCache.isCached( key );
	}

	@Override
	public String getFilePath(String fromUri) {
		return currentCache != null ? currentCache.getFilePath( fromUri ) : "";
	}

	@Override
	public String getFileName(String fromUri) {
		return currentCache != null ? currentCache.getFileName( fromUri ) : "";
	}

	@Override
	public String getCurrentCachePath() {
		return currentCache != null ? currentCache.getCachePath() : "";
	}

	@Override
	public void setItemPinned(String key, boolean pinned) {
		if (currentCache != null) {
			// Pinning is stored as the downloaded flag of the entry.
			currentCache.setDownloaded( key, pinned );
		}
	}

	@Override
	public void setItemPriority(String key, int priority) {
		if (currentCache != null) {
			currentCache.setPriority( key, priority );
		}
	}

	@Override
	public void setItemStatusAt(String key, int progress, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatusAt( key, progress, status );
		}
	}

	@Override
	public void setItemStatus(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus( key, status );
		}
	}

	@Override
	public boolean startDownload(String fromUri) {
		// Plain download: no overwrite and no autoplay.
		return queueDownload( fromUri, false, false, null );
	}

	@Override
	public boolean queueDownload(
			String fromUri,
			boolean overwrite,
			boolean autoplay,
			PendingIntent autoplayIntent
		) {
		// Returns true when the download is already pending, was found in the cache, or was
		// started. It returns false when there is no current map, the URI is empty, or the network
		// is unavailable.
		boolean queued = false;

		if (isPendingDownload(fromUri)) {
			queued = true;
		} else {

			// Every call that reaches this point counts one active download before knowing whether
			// a download will start. The check at the end of the method gives that count back when
			// none was started.
			showForegroundNotification(
					getNotificationBuilder()
					  .setContentText( "" )
					  .build()
			);

			if (currentCache != null && fromUri != null && fromUri.length() > 0) {
				// A cached entry counts only if its file still exists on disk. The entry then
				// becomes READY and ALREADY_IN_CACHE is broadcast, and no download is started.
				if (!overwrite && currentCache.isCached( fromUri )) {
					String path = currentCache.getFilePath( fromUri );
					File file = new File( path );
					if (file.exists()) {
						currentCache.setStatus( fromUri, CacheItem.Status.READY );
						queued = true;
						broadcastAlreadyInCache( fromUri, path );
					}
				}

				if (!queued) {
					if (NetworkChecker.isAvailable()) {
						currentCache.setStatus( fromUri, CacheItem.Status.QUEUED );

						// make sure the cache folder exists
						new File(currentCache.getCachePath()).mkdirs();

						// The generated target path is stored on the entry first, and TO_PATH is
						// then read back from the map, so the downloader and the cache agree on
						// the path.
						String toPath = currentCache.generateFilePath( fromUri );

						currentCache.setFilePath( fromUri, toPath );

						Intent startIntent = new Intent( this, FileDownloader.class );

						startIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI", fromUri );
						startIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH", currentCache.getFilePath( fromUri ) );
						startIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.ACCEPT_HEADER", "audio/*" );
						startIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUTOPLAY", autoplay );
						// Records which cache file was current when the download was queued. The
						// receiver compares it with currentFilename to decide whether the
						// AudioCacheUpdater must store the result.
						startIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUDIO_CACHE_FILENAME", currentFilename );
						startIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TIMESTAMP", System.currentTimeMillis() );
						if (autoplayIntent != null) {
							startIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.AUTOPLAY_INTENT", autoplayIntent );
						}
						// The downloader always receives OVERWRITE false, whatever value was
						// passed in.
						startIntent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.OVERWRITE", false );
						ArrayList<String> blockedTypes = new ArrayList<>();
						blockedTypes.add( "text/html" );
						startIntent.putStringArrayListExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.UNACCEPTABLE_MIME_TYPES",
								blockedTypes );

						startService( startIntent );
						queued = true;

						trackDownloading( fromUri );
					}
				}
			}
			// Only a started download is tracked; any other outcome gives back its count here.
			if (!isPendingDownload( fromUri )) {
				finishDownload();
			}
		}

		return queued;
	}

	@Override
	public boolean deleteCachedFile(String fromUri) {
		// Returns true whenever the current map says the entry is cached and the network is
		// available, even when the path is empty or the deletion later fails.
		boolean queued = false;

		if (currentCache != null && fromUri != null && fromUri.length() > 0) {
			if (NetworkChecker.isAvailable()) {
				if (currentCache.isCached( fromUri )) {
					final String path = currentCache.getFilePath( fromUri );
					if (path != null && path.length() > 0) {
						File file = new File( path );
						if (file.exists()) {
							// Deletion runs on a background task. Only when it succeeds is the
							// entry marked not downloaded and READY and DELETED broadcast. On
							// failure an ERROR is sent that carries the formatted message.
							new FileDeleteTask(
									new FileDeleteTask.DeleteResultListener() {
										@Override
										public void onResult(boolean success) {
											if (success) {
												currentCache.setDownloaded( fromUri, false );
												currentCache.setStatus( fromUri, CacheItem.Status.READY );
												broadcastDeleted( fromUri, path );
											} else {
												broadcastErrorMessage( fromUri, getString( R.string.unable_to_delete_file, path ) );
											}
										}
									}
							).execute( path );
						} else {
							// The file is already gone, so the entry is reset at once and no
							// broadcast is sent.
							currentCache.setDownloaded( fromUri, false );
							currentCache.setStatus( fromUri, CacheItem.Status.READY );
						}
					}

					queued = true;
				}
			}
		}

		return queued;
	}

	// Broadcasts -----------------------------------------------------------------------------------------

	final static String      BROADCAST_LOADED               = "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.LOADED";
	final static String      BROADCAST_SAVED                = "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.SAVED";
	final static String      BROADCAST_DOWNLOADING          = "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.DOWNLOADING";
	final static String      BROADCAST_DOWNLOADED           = "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.DOWNLOADED";
	final static String      BROADCAST_ALREADY_IN_CACHE     = "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.ALREADY_IN_CACHE";
	final static String      BROADCAST_DELETED              = "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.DELETED";
	final static String      BROADCAST_STATUS_CHANGE        = "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.STATUS_CHANGE";
	final static String      BROADCAST_CANCELLED            = "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.CANCELLED";
	final static String      BROADCAST_ERROR                = "com.dranelix.LaguWestlifeMP3Offline.AudioCache.broadcast.ERROR";


	/**
	 * EXTRA_STATUS and EXTRA_FILE carry the same key strings that statusCallback uses for its
	 * STATUS_CHANGE extras.
	 */
	final static String      EXTRA_FILENAME                     = "com.dranelix.LaguWestlifeMP3Offline.extra.FILENAME";
	final static String      EXTRA_STATUS                       = "com.dranelix.LaguWestlifeMP3Offline.extra.STATUS";
	final static String      EXTRA_FILE                         = "com.dranelix.LaguWestlifeMP3Offline.extra.FILE";
	final static String      EXTRA_ERROR_MESSAGE                = "com.dranelix.LaguWestlifeMP3Offline.extra.ERROR_MESSAGE";

	/**
	 * Reports a finished load with the cache filename in EXTRA_FILENAME.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FILENAME, filename );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Reports a completed download with its source URI and target path.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_DOWNLOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI", fromUri );
		intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH", toPath );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Sent by queueDownload when the file is already on disk, with the existing path as TO_PATH.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ALREADY_IN_CACHE );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI", fromUri );
		intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH", toPath );

		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_DELETED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.FROM_URI", fromUri );
		intent.putExtra( "com.dranelix.LaguWestlifeMP3Offline.extra.TO_PATH", toPath );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Shared by saver and loader cancellations, so receivers must use the filename to tell which
	 * one it was.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_CANCELLED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FILENAME, filename );

		broadcastManager.sendBroadcast( intent );
	}

	/**
	 * A generic error with an empty FILE extra and no ERROR_MESSAGE extra, unlike
	 * broadcastErrorMessage, which fills in both.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( AudioCacheService.EXTRA_FILE, "" );

		broadcastManager.sendBroadcast( intent );
	}

	final void broadcastErrorMessage(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		intent.putExtra( AudioCacheService.EXTRA_ERROR_MESSAGE, message );
		intent.putExtra( AudioCacheService.EXTRA_FILE, fromUri );

		broadcastManager.sendBroadcast( intent );
	}

	// the message is sent in the file extra
	private void broadcastErrorMessage(String message) {
		// Receivers see no ERROR_MESSAGE extra here, only a non-empty FILE extra.
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		intent.putExtra( AudioCacheService.EXTRA_FILE, message );

		broadcastManager.sendBroadcast( intent );
	}

}
