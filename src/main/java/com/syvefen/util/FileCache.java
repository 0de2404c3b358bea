/*
 * Keeps small text files, and the user as JSON, in an imagine folder under the app's cache
 * directory. writeCacheFile and readCacheFile do the I/O and log failures instead of throwing.
 * saveUser and loadUser wrap them with Gson under the fixed name self.
 */
package com.syvefen.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import api.model.User;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileCache {
    private static final String TAG = FileCache.class.getSimpleName();

    public static void deleteCacheFile(Context ctx, String name) {
        File dir = new File(ctx.getCacheDir(), "imagine");
        File file = new File(dir, name);
        file.delete();
    }

    public static void writeCacheFile(Context ctx, String name, String data) {
        File dir = new File(ctx.getCacheDir(), "imagine");
        // Creates only the imagine folder itself; if it already exists, mkdir returns false and
        // writing goes on.
        dir.mkdir();
        if (!TextUtils.isEmpty(name)) {
            try {
                File cacheFile = new File(dir, name);
                // Null data deletes the entry, so readCacheFile later returns null for it; an
                // empty name writes nothing at all.
                if (data == null) {
                    cacheFile.delete();
                } else {
                    FileOutputStream fOut = new FileOutputStream(cacheFile);
                    fOut.write(data.getBytes());
                    fOut.close();
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, e.getMessage(), e);
            } catch (IOException e) {
                Log.d(TAG, e.getMessage(), e);
            }

        }
    }

    public static String readCacheFile(Context ctx, String name) {
        File dir = new File(ctx.getCacheDir(), "imagine");
        try {
            File cacheFile = new File(dir, name);
            FileInputStream fileIn = new FileInputStream(cacheFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileIn, "UTF-8"));
            try {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without their breaks: a file holding a, a newline, then b
                    // reads back as ab.
                    sb.append(line);
                }
                return sb.toString();
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        // Reached on any read failure, including a missing file, so null means nothing usable was
        // read.
        return null;
    }

    public static void saveUser(Context ctx, User user) {
        Gson gson = new Gson();
        writeCacheFile(ctx, "self", gson.toJson(user));
    }

    public static User loadUser(Context ctx) {
        User user = null;

        // Null only when the file could not be read; otherwise its JSON is turned back into a
        // User.
        String jsonUser = readCacheFile(ctx, "self");

        if (jsonUser != null) {
            Gson gson = new Gson();
            user = gson.fromJson(jsonUser, User.class);
        }

        return user;
    }

}
