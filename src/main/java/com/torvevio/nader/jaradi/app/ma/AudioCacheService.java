/*
 * Keeps a cache map of audio items keyed by source URI, and coordinates downloading, deleting,
 * saving and loading those items through other services. Requests come in as onStartCommand
 * actions or as direct calls through the binder. The work is passed to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or FileDeleteTask, and their results come back through three
 * receivers registered in onCreate. Those receivers update cacheMap and rebroadcast the results
 * under AudioCache action names. Saves and loads are serialized: a load asked for during a save
 * waits in pendingLoadFileName until that save ends.
 */
package com.torvevio.nader.jaradi.app.ma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
        implements CacheManager
{
    /**
     * Delegate for every CacheManager method. It is null after onDestroy, and the delegates then
     * return defaults. A completed load replaces it with the map read from file.
     */
    CacheManager cacheMap;
    /**
     * Optional external listener. The forwarding listener installed on the map calls it after
     * broadcasting each status change.
     */
    private CacheListener listener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * The saving flag makes loadCache defer; it is cleared when any saver result for
     * savingFileName arrives.
     */
    private boolean saving;
    /**
     * File name of the save in flight, or "" when none. Saver results whose FILENAME differs from
     * it are ignored.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * File name of the load in flight, or "" when none. Loader results are matched against it, and
     * loadCache skips a second request for the same name.
     */
    private String loadingFileName;
    /**
     * Last file whose load completed. onDestroy saves back to it, so with "" nothing is saved.
     */
    String loadedFileName = "";
    /**
     * Load deferred because a save was running. Only the latest request is kept, and "" means
     * none.
     */
    String pendingLoadFileName = "";

    /**
     * The map exists from construction, so the delegates work before onCreate runs. onCreate
     * replaces it only if it is null or the shared EMPTY instance.
     */
    public AudioCacheService()
    {
        this.cacheMap = new AudioCacheMap();
    }

    private final Handler mainHandler = new Handler();

    /**
     * Each delegate checks cacheMap for null because onDestroy drops it. getItem then gives an
     * empty item instead of failing.
     */
    @Override
    public final CacheItem getItem(String fromUri)
    {
        return this.cacheMap != null? this.cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath()
    {
        return this.cacheMap != null? this.cacheMap.getCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    /**
     * The setters do nothing once the map is gone. Map-side status changes reach broadcastStatus
     * through the listener set in onCreate.
     */
    @Override
    public final void setProgress(String itemKey, int progress)
    {
        if (this.cacheMap != null)
            this.cacheMap.setProgress(itemKey, progress);
    }

    @Override
    public final void setProgressStatus(String itemKey, int progress, CacheItem.Status status)
    {
        if (this.cacheMap != null)
            this.cacheMap.setProgressStatus(itemKey, progress, status);
    }

    @Override
    public final void setStatus(String itemKey, CacheItem.Status status)
    {
        if (this.cacheMap != null)
            this.cacheMap.setStatus(itemKey, status);
    }

    @Override
    public final void setFilePath(String itemKey, String filePath)
    {
        if (this.cacheMap != null)
            this.cacheMap.setFilePath(itemKey, filePath);
    }

    @Override
    public final void setComplete(String itemKey, boolean complete)
    {
        if (this.cacheMap != null)
            this.cacheMap.setComplete(itemKey, complete);
    }

    /**
     * Returns true when it either announced an existing file or started the downloader. It returns
     * false for a null or empty name, a missing map, or no network. For example, with overwrite
     * false, if the item is marked downloaded but its file was removed, the check below fails and
     * the file is downloaded again to a newly generated path.
     */
    public final boolean startDownload(final String fileName, boolean overwrite, boolean autoplay)
    {
        if (this.cacheMap != null && fileName != null && fileName.length() > 0)
        {
            // An already downloaded file that still exists is reported instead of downloaded again
            if (!overwrite && this.cacheMap.isDownloaded(fileName))
            {
                String path = this.cacheMap.getFilePath(fileName);
                if (new File(path).exists())
                {
                    // Status goes to READY before ALREADY_IN_CACHE is sent, together with the
                    // stored path and the caller's autoplay flag.
                    this.cacheMap.setStatus(fileName, CacheItem.Status.READY);

                    Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI", fileName);
                    alreadyInCache.putExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH", path);
                    alreadyInCache.putExtra("com.torvevio.nader.jaradi.app.ma.extra.AUTOPLAY", autoplay);
                    sendBroadcast(alreadyInCache);
                    return true;
                }
            }

            // With no network the item's status is left as it was and false is returned.
            if (NetworkUtils.isAvailable())
            {
                // QUEUED until FileDownloaderReceiver moves it to DOWNLOADING, DOWNLOADED,
                // CANCELLED or ERROR.
                this.cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);

                // The download target directory must exist first. An existing directory is fine,
                // and the result of mkdirs is not checked.
                new File(this.cacheMap.getCacheDirPath()).mkdirs();
                // A fresh path is generated and stored on every download, overwrite included. The
                // intent then reads that stored path back.
                String path = this.cacheMap.generatePath(fileName);
                this.cacheMap.setFilePath(fileName, path);

                Intent downloadService = new Intent(this, FileDownloader.class);
                downloadService.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI", fileName);
                downloadService.putExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH", this.cacheMap.getFilePath(fileName));
                downloadService.putExtra("com.torvevio.nader.jaradi.app.ma.extra.ACCEPT_HEADER", "audio/*");
                downloadService.putExtra("com.torvevio.nader.jaradi.app.ma.extra.AUTOPLAY", autoplay);
                downloadService.putExtra("com.torvevio.nader.jaradi.app.ma.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMime = new ArrayList<>();
                unacceptableMime.add("text/html");
                downloadService.putStringArrayListExtra("com.torvevio.nader.jaradi.app.ma.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
                // Progress and results come back as FileDownloader broadcasts, which are matched
                // to the item by their FROM_URI extra.
                startService(downloadService);

                return true;
            }
        }
        return false;
    }

    /**
     * Generic error with an empty FILE and no message. It is used for saver and loader errors, and
     * for downloader errors that carry no message.
     */
    final void broadcastError()
    {
        Intent error = new Intent();
        error.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILE", "");
        sendBroadcast(error);
    }

    /**
     * The status travels as its enum name string, keyed by item.
     */
    final void broadcastStatus(String itemKey, CacheItem.Status status)
    {
        Intent statusChange = new Intent();
        statusChange.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.torvevio.nader.jaradi.app.ma.extra.STATUS", status.name());
        statusChange.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILE", itemKey);
        sendBroadcast(statusChange);
    }

    @Override
    public final boolean containsItem(String itemKey)
    {
        return this.cacheMap != null && this.cacheMap.containsItem(itemKey);
    }

    @Override
    public final boolean isDownloaded(String itemKey)
    {
        return this.cacheMap != null && this.cacheMap.isDownloaded(itemKey);
    }

    @Override
    public final CacheItem.Status getStatus(String itemKey)
    {
        return this.cacheMap != null? this.cacheMap.getStatus(itemKey) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String itemKey)
    {
        return this.cacheMap != null? this.cacheMap.getFilePath(itemKey) : "";
    }

    @Override
    public final String getFileName(String itemKey)
    {
        return this.cacheMap != null? this.cacheMap.getFileName(itemKey) : "";
    }

    @Override
    public final String generatePath(String itemKey)
    {
        return this.cacheMap != null? this.cacheMap.generatePath(itemKey) : "";
    }

    /**
     * Skips empty names and a name that is already being saved. A different name asked for during
     * a save starts another save and takes over savingFileName, so the earlier save's result no
     * longer matches and is dropped.
     */
    final void saveCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && this.cacheMap != null && !fileName.equals(this.savingFileName))
        {
            Intent service = new Intent(this, AudioCacheSaver.class);
            // The whole map is sent as an extra. The cast holds because the constructor, onCreate
            // and the loader receiver only ever assign AudioCacheMap instances.
            service.putExtra("com.torvevio.nader.jaradi.app.ma.extra.AUDIO_CACHE", (AudioCacheMap) this.cacheMap);
            service.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME", fileName);
            this.saving = true;
            this.savingFileName = fileName;
            startService(service);
        }
    }

    /**
     * Example: while "a" is saving, loadCache("b") parks "b". When the saver reports "a" as saved,
     * the receiver clears saving and calls loadCache("b"), which then starts the loader.
     */
    final void loadCache(String fileName)
    {
        // A load requested while saving is kept and runs once the save has finished.
        if (this.saving)
        {
            // A later request replaces an earlier parked one.
            this.pendingLoadFileName = fileName;
            return;
        }

        if (fileName != null && fileName.length() > 0 && this.cacheMap != null && !fileName.equals(this.loadingFileName))
        {
            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFileName = fileName;
            startService(service);

            // Clears the parked name when it is the one now starting, so that no saver result
            // starts it a second time.
            if (fileName.equals(this.pendingLoadFileName))
                this.pendingLoadFileName = "";
        }
    }

    /**
     * Returns false without a map, for an empty name, without a network, or when the item is not
     * marked downloaded. Otherwise it returns true before the asynchronous delete has finished.
     * The outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fileName)
    {
        if (this.cacheMap == null || fileName == null || fileName.length() <= 0 || !NetworkUtils.isAvailable() ||
                !this.cacheMap.isDownloaded(fileName))
            return false;

        final String filePath = this.cacheMap.getFilePath(fileName);
        // An empty stored path counts as success, with nothing to delete.
        if (filePath == null || filePath.length() <= 0)
            return true;

        // The file is already gone, only the cache entry is reset
        if (!new File(filePath).exists())
        {
            this.cacheMap.setComplete(fileName, false);
            this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
            return true;
        }

        // FileDeleteTask gets the path. A true result takes the success branch, and any other
        // result is reported as an error naming the file.
        new FileDeleteTask(new FileDeleteTask.Callback()
        {
            @Override
            public final void onResult(boolean result)
            {
                if (result)
                {
                    // The entry is kept and reset to READY with complete cleared, so it can be
                    // downloaded again. Complete is cleared first, so a listener reacting to the
                    // status change already sees the item as incomplete. The service's own setters
                    // leave out the map once onDestroy has dropped it.
                    setComplete(fileName, false);
                    setStatus(fileName, CacheItem.Status.READY);

                    Intent deleted = new Intent();
                    deleted.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.DELETED");
                    deleted.addCategory(Intent.CATEGORY_DEFAULT);
                    deleted.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI", fileName);
                    deleted.putExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH", filePath);
                    sendBroadcast(deleted);
                }
                else
                {
                    // The localized message takes the file path as its format argument.
                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                    Intent error = new Intent();
                    error.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra("com.torvevio.nader.jaradi.app.ma.extra.ERROR_MESSAGE", errorMessage);
                    error.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILE", fileName);
                    sendBroadcast(error);
                }
            }
        }).execute(filePath);
        return true;
    }

    /**
     * Shared by the saver and loader receivers, so it carries FILENAME rather than FROM_URI.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent cancelled = new Intent();
        cancelled.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME", fileName);
        sendBroadcast(cancelled);
    }

    /**
     * Each bind gets a new ServiceBinder around this instance, so clients can call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        // A map already set by the constructor is kept. Only null or the shared EMPTY map is
        // replaced.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap();

        // Every status change becomes a STATUS_CHANGE broadcast first and then goes to the
        // external listener, if one is set.
        this.cacheMap.setListener(new CacheListener()
        {
            @Override
            public final void onStatusChanged(final String fileName, final CacheItem.Status status)
            {
                broadcastStatus(fileName, status);
                if (listener != null)
                    listener.onStatusChanged(fileName, status);
            }
        });

        // Each receiver is registered only while its field is null, so a repeated onCreate neither
        // registers twice nor resets the save and load state of an active receiver.
        if (this.downloaderReceiver == null)
        {
            IntentFilter statusChanges = new IntentFilter("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.DOWNLOADED");
            statusChanges.addAction("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.DOWNLOADING");
            statusChanges.addAction("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.CANCELLED");
            statusChanges.addAction("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.ERROR");
            statusChanges.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(this.downloaderReceiver, statusChanges);
        }

        if (this.saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.torvevio.nader.jaradi.app.ma.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvevio.nader.jaradi.app.ma.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvevio.nader.jaradi.app.ma.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(this.saverReceiver, saverFilter);
            this.saving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.torvevio.nader.jaradi.app.ma.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvevio.nader.jaradi.app.ma.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvevio.nader.jaradi.app.ma.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(this.loaderReceiver, loaderFilter);
            this.loading = false;
            this.loadingFileName = "";
        }
    }

    /**
     * From Android 13, registerReceiver accepts an export flag, and RECEIVER_NOT_EXPORTED keeps
     * other apps from delivering to these receivers. Older versions use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Order matters here. Clearing savingFileName first keeps saveCache from treating the final
     * save as a duplicate. saveCache reads cacheMap, so it runs before the map is dropped. The
     * receivers are unregistered before that, so none of them meets a null map.
     */
    @Override
    public void onDestroy()
    {
        if (this.downloaderReceiver != null)
        {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null)
        {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null)
        {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // Nothing is saved when no load has completed, because loadedFileName is still "". The
        // result of this save arrives after the saver receiver is gone.
        saveCache(this.loadedFileName);

        if (this.cacheMap != null)
            this.cacheMap.setListener(null);

        this.cacheMap = null;

    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it just to
     * redeliver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START only starts the service, and SET_ITEM is accepted without any action. Any other
        // unknown or missing action is ignored.
        String action = intent.getAction();
        if (action != null && !action.equals("com.torvevio.nader.jaradi.app.ma.AudioCache.action.START"))
        {
            if (action.equals("com.torvevio.nader.jaradi.app.ma.AudioCache.action.SAVE_CACHE"))
            {
                // A missing or empty FILENAME falls back to the default cache file name.
                // LOAD_CACHE below does the same.
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.torvevio.nader.jaradi.app.ma_cache.dat";

                saveCache(fileName);
            }
            else if (action.equals("com.torvevio.nader.jaradi.app.ma.AudioCache.action.LOAD_CACHE"))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
                if (fileName == null || fileName.length() == 0)
                    fileName = "com.torvevio.nader.jaradi.app.ma_cache.dat";

                loadCache(fileName);
            }
            else if (!action.equals("com.torvevio.nader.jaradi.app.ma.AudioCache.action.SET_ITEM"))
            {
                if (action.equals("com.torvevio.nader.jaradi.app.ma.AudioCache.action.DOWNLOAD"))
                {
                    String uri = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.torvevio.nader.jaradi.app.ma.extra.OVERWRITE", false);
                    boolean autoPlay = intent.getBooleanExtra("com.torvevio.nader.jaradi.app.ma.extra.AUTOPLAY", false);
                    // The return value is ignored. A missing FROM_URI is rejected inside
                    // startDownload.
                    startDownload(uri, overwrite, autoPlay);
                } else if (action.equals("com.torvevio.nader.jaradi.app.ma.AudioCache.action.DELETE"))
                {
                    String uri = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI");
                    // Failures before the delete starts produce no broadcast; only the
                    // FileDeleteTask outcome is reported.
                    deleteCachedFile(uri);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Turns downloader broadcasts into map updates and AudioCache broadcasts, only for keys
     * already in the map. It reads cacheMap without a null check, which relies on onDestroy
     * unregistering it before dropping the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cacheMap.containsItem(fileName))
                {
                    String filePath = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH");
                    // This branch has no return, but none of the later action checks can match, so
                    // control ends after it.
                    cacheMap.setStatus(fileName, CacheItem.Status.DOWNLOADING);

                    Intent statusChange = new Intent();
                    statusChange.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.DOWNLOADING");
                    statusChange.addCategory(Intent.CATEGORY_DEFAULT);
                    statusChange.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI", fileName);
                    statusChange.putExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH", filePath);
                    sendBroadcast(statusChange);
                }
            }

            if ("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cacheMap.containsItem(fileName))
                {
                    String filePath = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH");
                    // Complete is set before the status, the reverse of the delete path, which
                    // clears complete before resetting to READY.
                    cacheMap.setComplete(fileName, true);
                    cacheMap.setStatus(fileName, CacheItem.Status.DOWNLOADED);

                    // The autoplay flag set in startDownload comes back here through the
                    // downloader and is passed on to listeners.
                    boolean autoPlay = intent.getBooleanExtra("com.torvevio.nader.jaradi.app.ma.extra.AUTOPLAY", false);
                    Intent statusChange = new Intent();
                    statusChange.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.DOWNLOADED");
                    statusChange.addCategory(Intent.CATEGORY_DEFAULT);
                    statusChange.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI", fileName);
                    statusChange.putExtra("com.torvevio.nader.jaradi.app.ma.extra.TO_PATH", filePath);
                    statusChange.putExtra("com.torvevio.nader.jaradi.app.ma.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(statusChange);
                }
                return;
            }

            if ("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI");
                // A cancel only changes the status. Any broadcast comes from the map listener's
                // STATUS_CHANGE.
                if (fileName != null && fileName.length() > 0 && cacheMap.containsItem(fileName))
                    cacheMap.setStatus(fileName, CacheItem.Status.CANCELLED);

                return;
            }

            if ("com.torvevio.nader.jaradi.app.ma.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cacheMap.containsItem(fileName))
                {
                    cacheMap.setStatus(fileName, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.ERROR_MESSAGE");
                    // Without a message the generic error is sent, which carries an empty FILE, so
                    // receivers cannot tell which item failed.
                    if (errorMessage == null || errorMessage.length() <= 0)
                    {
                        broadcastError();
                        return;
                    }

                    Intent error = new Intent();
                    error.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra("com.torvevio.nader.jaradi.app.ma.extra.ERROR_MESSAGE", errorMessage);
                    error.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILE", fileName);
                    sendBroadcast(error);
                }
            }
        }
    }

    /**
     * Ignores results for any name other than savingFileName. Each of the three outcomes clears
     * the save state and then starts any parked load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvevio.nader.jaradi.app.ma.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    Intent saved = new Intent();
                    saved.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME", fileName);
                    sendBroadcast(saved);

                    // saving must be false before loadCache runs, or loadCache would only park the
                    // name again.
                    saving = false;
                    savingFileName = "";

                    // A load requested while saving runs once the save has finished
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadCache(pendingLoadFileName);
                        // The parked name is cleared even when loadCache skipped it, for example
                        // because that name was already loading.
                        pendingLoadFileName = "";
                    }
                }

                return;
            }

            if ("com.torvevio.nader.jaradi.app.ma.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }

                return;
            }

            if ("com.torvevio.nader.jaradi.app.ma.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Ignores results for any name other than loadingFileName. LOADED swaps in the map read from
     * file, and cancel or error only reset the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torvevio.nader.jaradi.app.ma.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // Recorded so that onDestroy saves back to the same file.
                    loadedFileName = fileName;
                    // The loaded map replaces the current one entirely, including items added
                    // since the service started.
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.nader.jaradi.app.ma.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadFileName))
                        pendingLoadFileName = "";

                    // The loaded map gets the same forwarding listener that onCreate installs.
                    cacheMap.setListener(new CacheListener()
                    {
                        @Override
                        public final void onStatusChanged(String itemKey, CacheItem.Status status)
                        {
                            broadcastStatus(itemKey, status);
                            if (listener != null)
                                listener.onStatusChanged(itemKey, status);
                        }
                    });

                    Intent loaded = new Intent();
                    loaded.setAction("com.torvevio.nader.jaradi.app.ma.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME", fileName);
                    sendBroadcast(loaded);

                    // The load state is cleared only after LOADED is sent, so a load of this name
                    // asked for meanwhile is skipped as a duplicate.
                    loading = false;
                    loadingFileName = "";
                }

                return;
            }

            if ("com.torvevio.nader.jaradi.app.ma.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }

                return;
            }

            if ("com.torvevio.nader.jaradi.app.ma.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // The generic error carries no file name, so listeners learn only that a load
                    // failed.
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
}
