/*
 * Declares the operations a sharing backend offers: loading the current user, posting messages,
 * uploading images and videos, searching chats, loading history and looking up embeds for a URL.
 * Uploads, message posts and embed lookups hand their results back through the three nested
 * callback interfaces. The other methods take no callback.
 */
package com.melritec.kuende.services;

import android.content.Context;
import android.support.annotation.NonNull;

import com.melritec.kuende.data.EmbedModel;
import com.melritec.kuende.data.MessageModel;
import com.melritec.kuende.data.ShareImageModel;

public interface ShareService {
    public interface UploadFinishedInterface{
        void onUploadFinished(String fileUrl);
    }

    public interface MessageSentInterface{
        void onMessageSent(Object result);
    }


    public interface EmbedLookupInterface{
        void onLookupDone(EmbedModel embedModel);
    }

    void getCurrentUser(@NonNull Context context);

    void postMessage(@NonNull Context context, MessageModel message, Object type, MessageSentInterface sentInterface);

    void uploadVideo(@NonNull Context context, String path, UploadFinishedInterface uploadFinishedInterface);

    void uploadImage(@NonNull Context context, ShareImageModel imageModel,
                     UploadFinishedInterface uploadFinishedInterface);

    void searchChat(@NonNull Context context, String searchTerm, int page);

    void getHistory(@NonNull Context context);

    void embedLookup(@NonNull Context context, String url, EmbedLookupInterface lookupInterface);
}
