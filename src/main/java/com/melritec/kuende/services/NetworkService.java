/*
 * Contract for starting network fetches from optional request data and cancelling calls by tag.
 */
package com.melritec.kuende.services;

import android.support.annotation.Nullable;

import com.melritec.kuende.data.network.RequestData;

public interface NetworkService {

    void fetchDataFromNetwork(@Nullable RequestData requestData);

    void cancelCalls(@Nullable String tag);

}
