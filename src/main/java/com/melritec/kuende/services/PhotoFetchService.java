/*
 * Reads the device's MediaStore to list photo albums and to page through the images and videos of
 * one album, newest first. It also copies a single photo into the app's own album. Every result
 * leaves as JSON or as a path through the static native callbacks. Album listing and media paging
 * each run on an AsyncTask. While one MediaLoader runs, further media requests wait in a queue,
 * and onPostExecute starts the next one, so pages are built one at a time. The MediaIDStore
 * singleton keeps the ids already handed on across pages, and a request with timestamp 0 resets it
 * for a new album.
 */
package com.melritec.kuende.services;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.melritec.kuende.KuendeApplication;
import com.melritec.kuende.components.GsonComponent;
import com.melritec.kuende.data.Media;
import com.melritec.kuende.data.MediaAlbum;
import com.melritec.kuende.data.MediaIDStore;
import com.melritec.kuende.utils.Constants;
import com.melritec.kuende.utils.Utils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PhotoFetchService {


    public static final String TAG = "PhotoFetchService";
    public static final String MIME_TYPE_GIF = "image/gif";

    /**
     * The running media task, or null when idle; getMediaForAlbum starts a loader only when this
     * is null, and onPostExecute clears it or replaces it with the next queued request.
     */
    private MediaLoader mediaLoader;
    /**
     * Requests waiting for the running loader, each as [albumId, timestamp, limit]; a
     * ConcurrentLinkedQueue, so adds and polls from different threads need no lock.
     */
    private AbstractQueue<Long[]> queue = new ConcurrentLinkedQueue<>();

    /**
     * Starts an album listing unless one is already running; a call made meanwhile is dropped, not
     * queued, and gets only the running task's result.
     */
    public void getAlbums(){
        if (albumsLoader == null){
            albumsLoader = new AlbumsLoader();
            albumsLoader.execute();
        }
    }

    public void getMediaForAlbum(String albumId, long timestamp, int limit){

        // If albumId is not a number the parse fails and id stays -1, the same value that means
        // all photos, so such a request lists media from every bucket.
        long id  = -1;
        try {
            id = Long.valueOf(albumId).longValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The limit is widened to long so the three values fit one Long[] for AsyncTask.execute.
        Long[] params = new Long[]{id, timestamp, (long)limit};
        // Only one loader runs at a time; later requests wait in the queue in arrival order.
        if (mediaLoader == null){
            mediaLoader = new MediaLoader();
            mediaLoader.execute(params);
        } else {
            queue.add(params);
        }
    }

    /**
     * Results leave through these native methods as strings: album JSON, copied file paths, media
     * page JSON or error messages.
     */
    public static native void photosSuccessResponse(String photos);
    public static native void photosFailResponse(String error);
    public static native void fetchPhotoSuccessResponse(String path);
    public static native void fetchPhotoFailResponse(String error);
    public static native void fetchVideoSuccessResponse(String path);
    public static native void fetchVideoFailResponse(String error);
    public static native void fetchedMediaForAlbum(String json);

    public String fetchVideoFromPath(String path){
        return "Started Fetching";
    }

    /**
     * Copies the photo at path into the Kuende album under a new name built from the current time,
     * then reports the new absolute path or an error message.
     */
    public static void fetchPhotoFromPath(@Nullable String path){

        if (TextUtils.isEmpty(path)){
            fetchPhotoFailResponse("Empty photo path");
            return;
        }

        File file = new File(path);

        if (!file.exists()){
            fetchPhotoFailResponse("The photo that should be copied does not exist");
            return;
        }

        String albumPath =  Utils.getInstance().getKuendeAlbumPath();

        if (TextUtils.isEmpty(albumPath)){
            fetchPhotoFailResponse("The Kuende Album Could not be created");
            return;
        }

        String fileName = Utils.getInstance().getFileNameForTimeStamp(System.currentTimeMillis());

        // The copy is always named with .jpg, whatever format the source file has.
        File output = new File(albumPath, fileName + ".jpg");

        boolean didCopy;

        try {
            didCopy = Utils.copyFile(file, output);

            // After a successful copy the media scanner is asked to index the new file, so it
            // appears in later MediaStore queries and galleries.
            if (didCopy){
                fetchPhotoSuccessResponse(output.getAbsolutePath());
                KuendeApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(output)));
            } else {
                fetchPhotoFailResponse("Failed to copy: " + output.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
            fetchPhotoFailResponse(e.getMessage());
        }
    }


    /**
     * The running album task, or null when none runs; onPostExecute sets it back to null so
     * getAlbums can start a new one.
     */
    private AlbumsLoader albumsLoader;
    /**
     * Builds a JSON list of albums: first an all-photos entry with bucket id -1, then one entry
     * per distinct bucket name among external images.
     */
    class AlbumsLoader extends AsyncTask<Void, Void, String>{
        @Override
        protected String doInBackground(Void... params) {

            Type albumsType = new TypeToken<List<MediaAlbum>>(){}.getType();
            List<MediaAlbum> albums = new ArrayList<>();

            try {
                String[] projection = new String[] { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN };

                Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                ContentResolver cr = KuendeApplication.getInstance().getContentResolver();
                // No selection or order is given, so every external image row is read just to
                // collect bucket names; a null cursor throws on the next line and ends in the
                // catch.
                Cursor cur = cr.query(images, projection, null, null, null);
                if (cur.moveToFirst()) {
                    int bucketColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);

                    int bucketNameColumn = cur.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                    // The all-photos entry is added only when at least one image exists; with none
                    // the list stays empty and serializes to "[]".
                    MediaAlbum allPhotosAlbum = new MediaAlbum();
                    allPhotosAlbum.setTag("allphotos");
                    allPhotosAlbum.setBucketId(-1L);

                    albums.add(allPhotosAlbum);
                    Set<String> listedBucketNames = new HashSet<>();
                    do {
                        long bucketId = cur.getLong(bucketColumn);
                        String bucketName = cur.getString(bucketNameColumn);
                        // Buckets are deduplicated by display name, so two buckets sharing a name
                        // show as one album with the first bucket id met.
                        if (!listedBucketNames.contains(bucketName)) {
                            MediaAlbum album = new MediaAlbum();
                            album.setName(bucketName);
                            album.setBucketId(bucketId);

                            albums.add(album);
                            listedBucketNames.add(bucketName);
                        }
                    } while (cur.moveToNext());
                }
                cur.close();
                return GsonComponent.getInstance().getGson().toJson(albums, albumsType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The JSON "[]" of an empty list is not empty text, so an empty gallery still counts
            // as success.
            if(TextUtils.isEmpty(s)){
                photosFailResponse(s);
            } else {
                photosSuccessResponse(s);
            }
            albumsLoader = null;
        }
    }


    /**
     * params are [albumId, timestamp in seconds, limit]. It returns JSON of the newest media,
     * images and videos together, taken before the end of the timestamp's second and not handed on
     * yet, or null on failure.
     */
    class MediaLoader extends AsyncTask<Long, Void, String>{

        /**
         * Queries images, then videos, with the same filter and limit, skips ids already handed
         * on, merges both lists newest first, trims them to the limit and records the oldest date
         * for the next page.
         */
        @Override
        protected String doInBackground(Long... params) {

            List<Media> media = new ArrayList<>();

            long albumId;
            List<Media> list;
            long timestamp;
            long limit;
            try {
                // Fewer than three params throws here and the task returns null.
                albumId = params[0];
                timestamp = params[1];
                limit = params[2];

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            LongSparseArray<Media> imagesIds = MediaIDStore.getInstance().getPictureIds();
            LongSparseArray<Media> videoIds = MediaIDStore.getInstance().getVideosIds();

            Log.d(TAG, "Queried for " + albumId + " timestamp: " + timestamp);
            // A timestamp of 0 starts from the newest media, so the ids stored by the previous
            // paging session are cleared and the new album and first-page limit are recorded.
            if(timestamp == 0){
                imagesIds.clear();
                videoIds.clear();
                MediaIDStore.getInstance().setAlbumIdentifier(albumId);
                MediaIDStore.getInstance().setFirstPageLimit(limit);
            }

            Cursor currentCursor = null;

            // shared by the image and the video query
            String selection;
            String[] selectionArgs;
            String orderBy;

            try {

                selection = "";
                List<String> args = new ArrayList<>();
                // -1 stands for all photos and adds no bucket filter.
                if (albumId != -1){
                    selection = MediaStore.Images.Media.BUCKET_ID + "=?";
                    args.add(String.valueOf(albumId));
                }

                // A timestamp of 0 or below adds no date filter, so the query starts at the newest
                // media.
                if (timestamp > 0){
                    if (albumId != -1){
                        selection += " AND ";
                    }
                    selection += MediaStore.Images.Media.DATE_TAKEN + "<?";
                    // DATE_TAKEN is in milliseconds and the timestamp is whole seconds, so the
                    // whole second is included: 1500000000 seconds becomes "1500000001000". Media
                    // of that second already handed on are skipped below.
                    args.add(String.valueOf((timestamp + 1) * 1000L));
                }

                selectionArgs = args.toArray(new String[0]);

                orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC ";
                // The media of the timestamp's second that were handed on already come back and
                // are skipped, so each query reads that many rows more.
                long handedOn = 0;
                for (LongSparseArray<Media> ids : Arrays.asList(imagesIds, videoIds)) {
                    for (int i = 0; i < ids.size(); i++) {
                        // dateCreated is stored in whole seconds, so it compares directly with the
                        // timestamp.
                        if (ids.valueAt(i).getDateCreated() == timestamp) {
                            handedOn++;
                        }
                    }
                }
                // For example, with limit 20 and three stored media whose date equals the
                // timestamp, the clause becomes "LIMIT 23".
                String limitClause = "LIMIT " + String.valueOf(limit + handedOn);

                orderBy += limitClause;
                // The limit rides on the sort order because this query overload has no limit
                // argument.
                currentCursor = KuendeApplication.getInstance().getContentResolver().query(Constants.uri, Constants.projection, selection, selectionArgs, orderBy);
                if (currentCursor != null) {

                    int idColumn = currentCursor.getColumnIndex(MediaStore.Images.Media._ID);

                    int pathColumn = currentCursor.getColumnIndex(MediaStore.Images.Media.DATA);

                    int dateColumn = currentCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

                    int widthColumn = currentCursor.getColumnIndex(MediaStore.Images.Media.WIDTH);

                    int heightColumn = currentCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);

                    int mimeColumn = currentCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);

                    while (currentCursor.moveToNext()) {
                        try {

                            // Rows already handed on are skipped; the extra rows asked for by the
                            // limit make up for them.
                            if (imagesIds.get(currentCursor.getLong(idColumn)) != null) {
                                continue;
                            }
                            Media info = new Media();
                            info.setMediaId(currentCursor.getLong(idColumn));
                            info.setImagePath(currentCursor.getString(pathColumn));
                            info.setBucketId(albumId);
                            // DATE_TAKEN milliseconds become whole seconds, e.g. 1500000000999
                            // becomes 1500000000, matching the paging timestamp.
                            info.setDateCreated((int) (currentCursor.getLong(dateColumn) / 1000L));
                            info.setWidth(currentCursor.getInt(widthColumn));
                            info.setHeight(currentCursor.getInt(heightColumn));
                            info.setAlbumIndex(-1);
                            info.setMimeType(currentCursor.getString(mimeColumn));

                            media.add(info);
                            // The id is stored right away; if the row is trimmed off after the
                            // merge, it is removed again below.
                            imagesIds.put(info.getMediaId(), info);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    currentCursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A failing image query returns null before any video is read.
                return null;
            }

            try {
                // Reuses the image selection, arguments and LIMIT, so videos are filtered by the
                // same bucket and date as images.
                currentCursor = KuendeApplication.getInstance().getContentResolver().query(Constants.videoUri, Constants.videoProjection, selection, selectionArgs, orderBy);
                if (currentCursor != null) {
                    int idColumn = currentCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                    int dateColumn = currentCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_TAKEN);
                    int durationColumn = currentCursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
                    int pathColumn = currentCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);


                    int mimeColumn = currentCursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE);

                    // One retriever is reused for every row and released after the loop.
                    MediaMetadataRetriever metadata = new MediaMetadataRetriever();

                    while (currentCursor.moveToNext()) {
                        try {
                            if (videoIds.get(currentCursor.getLong(idColumn)) != null) {
                                continue;
                            }
                            Media info = new Media();
                            info.setMediaId(currentCursor.getLong(idColumn));
                            info.setVideoPath(currentCursor.getString(pathColumn));
                            info.setBucketId(albumId);
                            info.setDateCreated((int) (currentCursor.getLong(dateColumn) / 1000L));
                            info.setDuration(currentCursor.getInt(durationColumn));
                            info.setAlbumIndex(-1);
                            info.setMimeType(currentCursor.getString(mimeColumn));

                            metadata.setDataSource(info.getVideoPath());

                            String rotation = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                            int width = Integer.valueOf(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            int height = Integer.valueOf(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                            // Rotation 90 or 270 means the frame is stored sideways, so width and
                            // height are swapped to give the size as displayed: 1920x1080 at 90
                            // becomes 1080 wide and 1920 high.
                            if(rotation.equals("90") || rotation.equals("270")){
                                info.setWidth(height);
                                info.setHeight(width);
                            } else {
                                info.setWidth(width);
                                info.setHeight(height);
                            }

                            media.add(info);
                            videoIds.put(info.getMediaId(), info);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    metadata.release();
                    currentCursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // Images and videos are each limited separately, so the merge can hold up to twice the
            // limit and must be sorted by date before trimming.
            Collections.sort(media, new Comparator<Media>() {
                @Override
                public int compare(Media o1, Media o2) {
                    // Descending by seconds; ties keep their insertion order (images before
                    // videos) because Collections.sort is stable.
                    return o2.getDateCreated() - o1.getDateCreated();
                }
            });

            // Trims the merged images and videos back to the requested page size. What is trimmed
            // off was not handed on, so a later page may still hand it on.
            int toIndex = (int)Math.min(limit, media.size());
            // list is a view over media; the trimmed tail is walked next.
            list =  media.subList(0, toIndex);
            for (Media trimmed : media.subList(toIndex, media.size())) {
                (trimmed.getVideoPath() == null ? imagesIds : videoIds).remove(trimmed.getMediaId());
            }

            // The last element is the oldest of this page; an empty page leaves the stored oldest
            // timestamp unchanged.
            if (list.size() > 0){
                MediaIDStore.getInstance().setOldestTimestamp(list.get(list.size() - 1).getDateCreated());
            }
            Type type = new TypeToken<List<Media>>(){}.getType();
            // A page with nothing found serializes to "[]".
            return GsonComponent.getInstance().getGson().toJson(list, type);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null result from a failure sends no callback, but the queue still moves on.
            if(!TextUtils.isEmpty(s)){
                fetchedMediaForAlbum(s);
            }
            if(queue.isEmpty()){
                mediaLoader = null;
            } else {
                // an AsyncTask runs only once, so the next request needs a new loader
                mediaLoader = new MediaLoader();
                mediaLoader.execute(queue.poll());
            }
        }
    }

}
