/*
 * Rebuilds a saved AudioCacheMap in three steps: the whole file is read into a byte array, the
 * bytes are unmarshalled into a Parcel, and AudioCacheMap.CREATOR reads the items back, the
 * reverse of AudioCacheSaver's steps. One broadcast goes out either way, LOADED with the map or
 * ERROR without it, and both carry FILENAME so the receiver can pair the answer with its request.
 */
package com.torvevio.nader.jaradi.app.ma;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, into a new AudioCacheMap on
 * its worker thread, then broadcasts LOADED with the map as AUDIO_CACHE, or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME");
        Intent result = new Intent("com.torvevio.nader.jaradi.app.ma.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(fileName)))
        {
            // The buffer is sized from the file's length on disk, so readFully fills it exactly;
            // it throws EOFException, an IOException, if the stream ends first.
            byte[] data = new byte[(int) getFileStreamPath(fileName).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data; rewinding to zero lets
            // createFromParcel start at the item count.
            parcel.setDataPosition(0);
            result.putExtra("com.torvevio.nader.jaradi.app.ma.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        }
        catch (IOException | RuntimeException e)
        {
            // A missing file, a short read or a malformed Parcel, such as a status name that
            // valueOf rejects, all end here, and the map extra is never added.
            result.setAction("com.torvevio.nader.jaradi.app.ma.AudioCacheLoader.broadcast.ERROR");
        }
        finally
        {
            // The obtained Parcel goes back to its pool on both paths.
            parcel.recycle();
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.torvevio.nader.jaradi.app.ma.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
