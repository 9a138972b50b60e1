/*
 * Records microphone audio to an AAC-in-MPEG-4 file and lists gallery images grouped by folder.
 * startRecord creates the MediaRecorder and the file path, and must run first. stopRecord and
 * getAmplitude then share those through the recorder and storagePath fields. stopRecord frees the
 * recorder and hands back the path. The static gallery methods query MediaStore through the
 * activity registered in NativeController and return the grouping as JSON.
 */
package com.melritec.kuende.controllers;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaController {

    /**
     * Non-null only between a successful startRecord and the next stopRecord; getAmplitude and
     * stopRecord treat null as nothing recording.
     */
    public MediaRecorder recorder = null;
    /**
     * Holds the last path chosen by startRecord and keeps it after stopRecord so it can be
     * returned.
     */
    String storagePath;

    String startRecord(String path) {
        // The file name gets a random number from 0 to 99999, e.g. Math.random() of 0.4213 gives
        // 42130recordNative.mp4 inside the given folder.
        storagePath = path + "/" + ((int) (Math.random() * 100000)) + "recordNative.mp4";
        System.out.println("RECORDING TO PATH: " + storagePath);

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(storagePath);
        try {
            // On prepare failure the recorder is released and cleared, so getAmplitude returns 0
            // and stopRecord skips teardown. storagePath still holds the unused path.
            recorder.prepare();
        } catch (Exception e) {
            System.out.println("MEDIA_RECORDER encountered exception: " + e.getMessage());
            recorder.release();
            recorder = null;
            return "failed";
        }
        // MediaRecorder only allows start after prepare has succeeded.
        recorder.start();
        return "started";
    }

    String stopRecord() {
        if (recorder != null) {
            // stop throws when nothing was recorded yet; the recorder is freed all the same.
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                System.out.println("MEDIA_RECORDER encountered exception: " + e.getMessage());
            }
            // reset then release frees the recorder's resources, and clearing the field lets the
            // next startRecord build a fresh one.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        // Returns the last path even when no recorder was active, and null if startRecord never
        // ran.
        return storagePath;
    }

    /**
     * getMaxAmplitude reports the peak sampled since its previous call, so polling yields
     * per-interval peaks; 0 when not recording.
     */
    int getAmplitude() {
        if (recorder != null)
            return recorder.getMaxAmplitude();
        else
            return 0;
    }

    /**
     * Rows come newest first by DATE_TAKEN, so each folder's list keeps that order, while the
     * HashMap's folder keys have no order.
     */
    public static HashMap<String, ArrayList<String>> getImagesPath(Activity activity) {
        HashMap<String, ArrayList<String>> listOfAllImages = new HashMap<String, ArrayList<String>>();
        Uri uri;
        Cursor cursor;
        int column_index_data, column_index_folder_name;
        uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        cursor = activity.getContentResolver().query(uri, projection, null,
                null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        column_index_folder_name = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()) {
            String absolutePathOfImage = cursor.getString(column_index_data);
            String nameOfFolder = cursor.getString(column_index_folder_name);
            // The first image of a folder creates its list and later ones append, e.g. two photos
            // in one folder give that folder -> [newer, older].
            if (listOfAllImages.containsKey(nameOfFolder)) {
                listOfAllImages.get(nameOfFolder).add(absolutePathOfImage);
            } else {
                listOfAllImages.put(nameOfFolder, new ArrayList<String>());
                listOfAllImages.get(nameOfFolder).add(absolutePathOfImage);
            }
        }
        cursor.close();
        return listOfAllImages;
    }

    public static String getGalleryImages() {
        // Needs NativeController.Init to have registered an activity; the JSON looks like
        // {"folder":["path",...]}.
        HashMap<String, ArrayList<String>> result = MediaController.getImagesPath(NativeController.instanceActivity.get());
        return new Gson().toJson(result);
    }

}
