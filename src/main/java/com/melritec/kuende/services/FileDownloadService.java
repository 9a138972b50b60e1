/*
 * Downloads files asynchronously with OkHttp and reports each result through static native
 * callbacks. Progress is reported while the body is read, success after the whole body is written
 * to savePath, and failure on a network error, an unsuccessful response or a write error. Each
 * request is tagged with its URL so that cancelFileDownload can find it among queued calls. Each
 * instance owns its own client and dispatcher.
 */
package com.melritec.kuende.services;

import android.support.annotation.NonNull;
import android.util.Log;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressListener;

import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FileDownloadService {
    public static final String TAG = "FileDownloadService";

    private OkHttpClient httpClient;

    public FileDownloadService() {
        Dispatcher dispatcher = new Dispatcher();
        // Allows at most 10 running requests, and 5 per host; further requests wait in the
        // dispatcher queue, the only place cancelFileDownload looks.
        dispatcher.setMaxRequests(10);
        dispatcher.setMaxRequestsPerHost(5);

        httpClient = new OkHttpClient.Builder()
                .dispatcher(dispatcher).build();
    }

    public static native void fileDownloadedSuccess(@NonNull String url, int cacheDuration, int downloadType, @NonNull String fileName);

    public static native void fileDownloadedFail(@NonNull String url, int cacheDuration, int downloadType, @NonNull String fileName);

    public static native void fileDownloadedProgress(@NonNull String url, int downloadType, double progress);

    /**
     * savePath is the full file path written; saveFileName is only passed back to the native
     * callbacks.
     */
    public void downloadFile(final String url, final int cacheDuration, final int downloadType, final String savePath, final String saveFileName) {
        Request request = new Request.Builder()
                .url(url)
                .tag(url)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                Log.d(TAG, "Failed file download from url: " + url);

                fileDownloadedFail(url, cacheDuration, downloadType, saveFileName);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status counts as a failure; the response is closed because its body
                // is never read.
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Failed file download from url: " + url);

                    fileDownloadedFail(url, cacheDuration, downloadType, saveFileName);
                    response.close();

                    return;
                }

                ResponseBody progressResponseBody = ProgressHelper.withProgress(response.body(), new ProgressListener() {
                    @Override
                    public void onProgressChanged(long current, long total, float percent, float networkSpeed) {
                        fileDownloadedProgress(url, downloadType, percent);

                    }
                });

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(savePath);
                    // bytes() reads the whole body into memory before anything is written, and the
                    // progress callbacks fire with the percentage during that read.
                    fos.write(progressResponseBody.bytes());


                    fileDownloadedSuccess(url, cacheDuration, downloadType, saveFileName);
                    Log.d(TAG, "Downloaded file from url: " + url);
                } catch (IOException e) {
                    e.printStackTrace();
                    fileDownloadedFail(url, cacheDuration, downloadType, saveFileName);
                } finally {
                    response.close();
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        });

    }

    /**
     * Only calls still waiting in the queue are cancelled; a running download with the same URL
     * tag continues.
     */
    public void cancelFileDownload(String url) {
        for (Call call : httpClient.dispatcher().queuedCalls()) {

            if (call.request().tag().equals(url)) {
                call.cancel();

                Log.d(TAG, "Cancelled file download from url: " + url);
            }
        }
    }
}
