/*
 * Persists an AudioCacheMap by writing its marshalled Parcel bytes, replacing the private file's
 * earlier contents; AudioCacheLoader reverses these steps. The outcome is one broadcast, SAVED or
 * ERROR, tagged with FILENAME so a waiting client can pair it with its request.
 */
package com.torvevio.nader.jaradi.app.ma;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, in its Parcel form, to the app's private file FILENAME on its worker
 * thread, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
        // Without an AUDIO_CACHE extra, map is null, and writeToParcel throws a
        // NullPointerException that the RuntimeException catch turns into ERROR.
        AudioCacheMap map = intent.getParcelableExtra("com.torvevio.nader.jaradi.app.ma.extra.AUDIO_CACHE");
        String action = "com.torvevio.nader.jaradi.app.ma.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        // A name with a folder in it, as in the test's no/such/folder.dat, fails here and also
        // ends as ERROR.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE))
        {
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        }
        catch (IOException | RuntimeException e)
        {
            action = "com.torvevio.nader.jaradi.app.ma.AudioCacheSaver.broadcast.ERROR";
        }
        finally
        {
            parcel.recycle();
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
