/*
 * Runs HTTP requests described by RequestData through the shared OkHttp client and reports their
 * outcomes to native code through NetworkingService's native callbacks. fetchDataFromNetwork hands
 * each request to a thread pool. There handleRequestTypes picks the HTTP method, buildFormBody
 * builds any body, createCallAndManage registers the call in the static requests map under the
 * request id, and a create...Request method enqueues it. OkHttp's callback then routes to a
 * fireOff method, which removes the map entry, serializes a ResponseObject or RequestFailure with
 * Gson and passes the JSON plus body bytes to native code. cancelCalls uses the same map to cancel
 * an in-flight call by id.
 */
package com.melritec.kuende.services.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.melritec.kuende.components.GsonComponent;
import com.melritec.kuende.components.OkHttpComponent;
import com.melritec.kuende.data.network.RequestCall;
import com.melritec.kuende.data.network.RequestData;
import com.melritec.kuende.data.network.RequestFailure;
import com.melritec.kuende.data.network.ResponseObject;
import com.melritec.kuende.services.NetworkService;
import com.melritec.kuende.utils.Utils;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * NetworkService -- service util that interacts with the networks.
 */
public class NetworkServiceImpl implements NetworkService {

    /**
     * Tag.
     */
    public static final String TAG = NetworkServiceImpl.class.getSimpleName();

    /**
     * Created lazily by getInstance. The private constructor leaves that as the only way to get
     * one, so the instance locks in the requests helpers guard the static map for every caller.
     */
    private static NetworkServiceImpl instance = null;

    /**
     * Media type for payload bodies, used both for a whole request body and for the optional part
     * placed before an uploaded file.
     */
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Logging verbosity used by logResponse and logFailure; 0 turns logging off,
     * higher values log more.
     */
    public static final int RESPONSE_LOG_LEVEL = 0;

    /**
     * Sizes the executor; for example, 4 processors give 20 core and 40 maximum threads.
     */
    int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    /**
     * Runs only the short set-up work of fetchDataFromNetwork; the network I/O runs on OkHttp's
     * dispatcher after enqueue. Because the queue is an unbounded LinkedBlockingQueue,
     * ThreadPoolExecutor starts no threads beyond the core count, and extra tasks wait in the
     * queue.
     */
    ThreadPoolExecutor executor =
            new ThreadPoolExecutor(NUMBER_OF_CORES * 5, NUMBER_OF_CORES * 10, 60,
                    TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Maps a request id to its RequestCall from createCallAndManage until a callback, a fireOff
     * method or cancelCalls removes it. Putting a second request with the same id replaces the
     * first entry. After that the earlier call can no longer be cancelled by id, and its own
     * completion removes the newer entry.
     */
    private static ConcurrentHashMap<String, RequestCall> requests =
                                                new ConcurrentHashMap<>();


    /**
     * Instantiates a new Network service impl.
     */
    private NetworkServiceImpl() {
    }

    /**
     * Get instance network service.
     *
     * @return the network service
     */
    public static synchronized NetworkServiceImpl getInstance() {
        // The check and the creation run under the class lock of this synchronized method, so
        // concurrent first calls still get one instance.
        if (instance == null) {
            instance = new NetworkServiceImpl();
        }

        return instance;
    }

    /**
     * Returns the removed entry, or null when the id is null, empty or not registered; callers
     * that only want the removal ignore the result.
     */
    @Nullable
    private synchronized RequestCall requestsRemoveId(@Nullable String requestId) {
        if (!TextUtils.isEmpty(requestId) && requests.containsKey(requestId)) {
            return requests.remove(requestId);
        }
        return null;
    }

    /**
     * Unlike requestsRemoveId, an empty-string id is looked up rather than rejected.
     */
    @Nullable
    private synchronized RequestCall requestsGetRequestCall(@Nullable String requestId) {
        if (requestId != null && requests.containsKey(requestId)) {
            return requests.get(requestId);
        }
        return null;
    }

    private synchronized boolean requestsContainsKey(@Nullable String requestId) {
        return requestId != null && requests.containsKey(requestId);
    }

    private synchronized int requestsGetSize() {
        return requests.size();
    }

    /**
     * Overwrites any existing entry for the same id.
     */
    private synchronized void requestsPut(@NonNull String requestId, @NonNull RequestCall call) {
        requests.put(requestId, call);
    }

    /**
     * Returns at once, because all validation happens on the executor thread. A null request or an
     * empty URL is dropped silently, with no native callback.
     */
    @Override
    public void fetchDataFromNetwork(@Nullable final RequestData requestData) {

        executor.execute(new Runnable() {
            @Override
            public void run() {

                if (requestData == null) {
                    return;
                }

                if(TextUtils.isEmpty(requestData.getUrl())) {
                    return;
                }

                Request.Builder builder = new Request.Builder();
                builder.url(requestData.getUrl());

                // Headers.of replaces the builder's whole header set in one step; an empty map
                // leaves the builder without custom headers.
                if (!requestData.getHeaders().isEmpty()) {
                    builder.headers(Headers.of(requestData.getHeaders()));
                }

                handleRequestTypes(builder, requestData);
            }
        });
    }


    /**
     * Does nothing for a null or unknown id. Every requests helper locks this same instance, so
     * holding this method's lock across the contains, get and remove steps keeps a callback from
     * removing the entry in between. A call still running is reported by OkHttp through onFailure,
     * which leads to fireOffFailedRequest; the entry is already gone by then, so that failure
     * carries no duration.
     */
    @Override
    public synchronized void cancelCalls(@Nullable String requestId) {
        if (requestsGetSize() > 0) {
            if (requestsContainsKey(requestId)) {
                RequestCall call = requestsGetRequestCall(requestId);
                Call actualCall = call.getCall();
                if (actualCall != null) {
                    actualCall.cancel();
                }
                requestsRemoveId(requestId);
            }
        }
    }

    /**
     * Dispatches on the exact upper-case method string; any other value, such as "get", builds
     * nothing, registers nothing and sends no native callback. For the four methods with a body,
     * the body is set before createCallAndManage builds the Request, since later builder changes
     * would not reach it.
     */
    void handleRequestTypes(@NonNull Request.Builder builder,
                       @NonNull  RequestData data) {

        if ("GET".equals(data.getHttpMethods())) {
            RequestCall call = createCallAndManage(builder, data);
            createGetRequest(call, data.getId(), data.getHeaders());

        } else if ("POST".equals(data.getHttpMethods())){
            builder.post(buildFormBody(data));

            RequestCall call = createCallAndManage(builder, data);
            createPostRequest(call, data.getId(), data.getHeaders());

        } else if ("PATCH".equals(data.getHttpMethods())) {
            builder.patch(buildFormBody(data));

            RequestCall call = createCallAndManage(builder, data);
            createPatchRequest(call, data.getId(), data.getHeaders());

        } else if ("PUT".equals(data.getHttpMethods())) {
            builder.put(buildFormBody(data));

            RequestCall call = createCallAndManage(builder, data);
            createPutRequest(call, data.getId(), data.getHeaders());

        } else if ("DELETE".equals(data.getHttpMethods())) {
            builder.delete(buildFormBody(data));

            RequestCall call = createCallAndManage(builder, data);
            createDeleteRequest(call, data.getId(), data.getHeaders());
        }
    }

    /**
     * Enqueues the registered call and maps OkHttp's outcomes. A transport failure goes to
     * fireOffFailedRequest, a status outside 200–299 to fireOffErrorResponse, and a 2xx status to
     * fireOffSuccessResponse.
     */
    void createGetRequest(@NonNull RequestCall call, @NonNull final String requestId,
                          @Nullable final ArrayMap<String, String> headers) {
        try {
            call.getCall().enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    fireOffFailedRequest(requestId, headers);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        fireOffErrorResponse(response, requestId, headers);
                    } else {

                        // The entry is removed before reporting, so a later cancelCalls for this
                        // id does nothing. If the report then throws, fireOffFailedRequest finds
                        // no entry and sends a failure without duration.
                        RequestCall callBack =  requestsRemoveId(requestId);

                        try {
                            fireOffSuccessResponse(response, requestId, callBack, headers);
                        } catch (IOException e) {
                            e.printStackTrace();
                            fireOffFailedRequest(requestId, headers);
                        }
                    }

                    // Releases the body whichever branch ran; the error and success paths have
                    // already read it with bytes().
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            });
        } catch (Exception e) {
            // Reached when enqueue itself throws. No OkHttp callback will follow, so the entry is
            // cleared and a status 0, zero-duration failure is sent from here.
            e.printStackTrace();
            requestsRemoveId(requestId);
            fireOffExceptionError(requestId, headers);

        }
    }

    /**
     * Same flow as createGetRequest, with the body already attached by handleRequestTypes. The
     * success-path catch here takes any Exception, not only IOException, so runtime errors while
     * serializing or calling native code also become a failure report.
     */
    void createPostRequest(@NonNull RequestCall call, @NonNull final String requestId,
                           @Nullable final ArrayMap<String, String> headers) {
        try {

            call.getCall().enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    fireOffFailedRequest(requestId, headers);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (!response.isSuccessful()) {
                        fireOffErrorResponse(response, requestId, headers);
                    } else{

                        RequestCall callBack =  requestsRemoveId(requestId);

                        try {
                            fireOffSuccessResponse(response, requestId, callBack, headers);
                        } catch (Exception e) {
                            e.printStackTrace();
                            fireOffFailedRequest(requestId, headers);
                        }
                    }

                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            requestsRemoveId(requestId);
            fireOffExceptionError(requestId, headers);
        }
    }

    /**
     * Same flow and exception handling as createPostRequest, for a PATCH request.
     */
    void createPatchRequest(@NonNull RequestCall call, @NonNull final String requestId,
                           @Nullable final ArrayMap<String, String> headers) {
        try {

            call.getCall().enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    fireOffFailedRequest(requestId, headers);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (!response.isSuccessful()) {
                        fireOffErrorResponse(response, requestId, headers);
                    } else{

                        RequestCall callBack =  requestsRemoveId(requestId);

                        try {
                            fireOffSuccessResponse(response, requestId, callBack, headers);
                        } catch (Exception e) {
                            e.printStackTrace();
                            fireOffFailedRequest(requestId, headers);
                        }
                    }

                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            requestsRemoveId(requestId);
            fireOffExceptionError(requestId, headers);
        }
    }

    /**
     * Same flow and exception handling as createPostRequest, for a PUT request.
     */
    void createPutRequest(@NonNull RequestCall call, @NonNull final String requestId,
                           @Nullable final ArrayMap<String, String> headers) {
        try {

            call.getCall().enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    fireOffFailedRequest(requestId, headers);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (!response.isSuccessful()) {
                        fireOffErrorResponse(response, requestId, headers);
                    } else{

                        RequestCall callBack =  requestsRemoveId(requestId);

                        try {
                            fireOffSuccessResponse(response, requestId, callBack, headers);
                        } catch (Exception e) {
                            e.printStackTrace();
                            fireOffFailedRequest(requestId, headers);
                        }
                    }

                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            requestsRemoveId(requestId);
            fireOffExceptionError(requestId, headers);
        }
    }

    /**
     * Same flow and exception handling as createPostRequest, for a DELETE request, which can carry
     * a body built by buildFormBody.
     */
    void createDeleteRequest(@NonNull RequestCall call, @NonNull final String requestId,
                           @Nullable final ArrayMap<String, String> headers) {
        try {

            call.getCall().enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    fireOffFailedRequest(requestId, headers);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (!response.isSuccessful()) {
                        fireOffErrorResponse(response, requestId, headers);
                    } else{

                        RequestCall callBack =  requestsRemoveId(requestId);

                        try {
                            fireOffSuccessResponse(response, requestId, callBack, headers);
                        } catch (Exception e) {
                            e.printStackTrace();
                            fireOffFailedRequest(requestId, headers);
                        }
                    }

                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            requestsRemoveId(requestId);
            fireOffExceptionError(requestId, headers);
        }
    }

    /**
     * Builds the response record, which reads the body, serializes it with Gson, and passes that
     * JSON with the raw body bytes to native code. The caller has already removed the map entry
     * and passes it in as call, so the duration can still be computed.
     */
    void fireOffSuccessResponse(@NonNull Response response, @NonNull String requestId,
                                @Nullable RequestCall call,
                                @Nullable ArrayMap<String, String> headers) throws IOException {

        ResponseObject objectResponse = extractDataFromResponse(response, requestId, call, headers);

        String gsonString = GsonComponent
                .getInstance().getGson()
                .toJson(objectResponse, ResponseObject.class);

        logResponse(gsonString, objectResponse);

        NetworkingService.gotRequestResponse(gsonString, objectResponse.getResponse());
    }

    /**
     * Reports a transport failure: status 0 stands for "no HTTP response", and the body passed on
     * is an empty array. The entry is fetched before removal so its start time can give a
     * duration; if it is already gone, the duration is left unset.
     */
    void fireOffFailedRequest(@NonNull String requestId,
                              @Nullable ArrayMap<String, String> headers) {

        RequestCall callBack =  requestsGetRequestCall(requestId);
        requestsRemoveId(requestId);

        RequestFailure sendResponse = new RequestFailure();
        sendResponse.setStatus(0);
        sendResponse.setRequestId(requestId);
        sendResponse.setRequestHeaders(headers);

        if (callBack != null) {
            sendResponse.setDuration(System.currentTimeMillis() - callBack.getStartedAt());
        }

        String gsonString = GsonComponent
                .getInstance().getGson()
                .toJson(sendResponse, RequestFailure.class);

        logFailure(gsonString, "".getBytes());

        NetworkingService.gotRequestErrorResponse(gsonString, "".getBytes());

    }

    /**
     * Used when the call could not be enqueued, so no start time is consulted and the duration is
     * set to 0 outright.
     */
    void fireOffExceptionError(@NonNull String requestId,
                                @Nullable ArrayMap<String, String> headers) {
        requestsRemoveId(requestId);

        // Construct object to send back
        RequestFailure sendFailure = new RequestFailure();
        sendFailure.setRequestId(requestId);
        sendFailure.setStatus(0);
        sendFailure.setDuration(0);
        sendFailure.setRequestHeaders(headers);

        String gsonString = GsonComponent
                .getInstance().getGson()
                .toJson(sendFailure, RequestFailure.class);

        logFailure(gsonString, "".getBytes());

        NetworkingService.gotRequestErrorResponse(gsonString, "".getBytes());

    }


    /**
     * Reports a response with a status outside 200–299, passing the real status, the response
     * headers and the raw error body. The body goes to native code beside the JSON and is not set
     * on the RequestFailure. Looking the entry up before removing it lets the duration be
     * computed, as in fireOffFailedRequest.
     */
    void fireOffErrorResponse(@Nullable Response response, @NonNull String requestId,
                                @Nullable ArrayMap<String, String> headers) throws IOException {

        RequestCall callBack =  requestsGetRequestCall(requestId);
        requestsRemoveId(requestId);

        // Construct object to send back
        RequestFailure sendFailure = new RequestFailure();

        byte[] body = "".getBytes();

        if (response != null) {

            sendFailure.setStatus(response.code());
            sendFailure.setHeaders(headersToArrayMap(response.headers()));

            if (response.body() != null) {
                // An unreadable body is reported as empty, as extractDataFromResponse does.
                try {
                    body = response.body().bytes();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (callBack != null) {
            sendFailure.setDuration(System.currentTimeMillis() - callBack.getStartedAt());
        }

        sendFailure.setRequestId(requestId);
        sendFailure.setRequestHeaders(headers);

        String gsonString = GsonComponent
                .getInstance().getGson()
                .toJson(sendFailure, RequestFailure.class);

        logFailure(gsonString, body);

        NetworkingService.gotRequestErrorResponse(gsonString, body);

    }


    /**
     * Collects status, response headers, the caller's request headers, duration and body bytes
     * into one ResponseObject. Duration is now minus the RequestCall's start time: started at
     * 10,000 ms and finished at 10,340 ms gives 340. With no RequestCall it is 0. A null or
     * unreadable body becomes an empty array.
     */
    @NonNull
    ResponseObject extractDataFromResponse(@NonNull Response response, @NonNull String requestId,
                                            @Nullable RequestCall call,
                                            @Nullable ArrayMap<String, String> headers) throws IOException {

        ResponseObject objectResponse = new ResponseObject();
        objectResponse.setRequestId(requestId);
        objectResponse.setHeaders(headersToArrayMap(response.headers()));
        objectResponse.setStatus(response.code());
        objectResponse.setRequestHeaders(headers);

        if (call != null) {
            objectResponse.setDuration(System.currentTimeMillis() - call.getStartedAt());
        } else {
            objectResponse.setDuration(0);
        }


        try {

            if (response.body() != null) {
                // bytes() reads the whole body into memory and consumes it, so it cannot be read a
                // second time.
                objectResponse.setResponse(response.body().bytes());
            } else {
                objectResponse.setResponse("".getBytes());
            }

        } catch (IOException e) {
            e.printStackTrace();
            objectResponse.setResponse("".getBytes());
        }
        return objectResponse;
    }

    /**
     * Registers the wrapper under the request id before the call is enqueued, so cancelCalls can
     * reach it as soon as this returns.
     */
    @NonNull
    RequestCall createCallAndManage(@NonNull Request.Builder builder, @NonNull RequestData data){
        Request request = builder.build();

        Call call = OkHttpComponent.getInstance().getOkHttpClient().newCall(request);

        RequestCall callWrapper = new RequestCall(call);
        requestsPut(data.getId(), callWrapper);
        return callWrapper;
    }

    /**
     * Chooses the body from uploadPath and payload. An existing file gives a multipart form with
     * an optional JSON part followed by the file under the field name "file". Otherwise a
     * non-empty payload gives a JSON body, and an empty payload gives an empty form body. A path
     * naming a missing file falls back to those non-upload rules.
     */
    @NonNull
    RequestBody buildFormBody(@NonNull final RequestData requestData) {

        if (!TextUtils.isEmpty(requestData.getUploadPath())) {

            File file = new File(requestData.getUploadPath());

            if (file.exists()) {

                MultipartBody.Builder fileMultiPartBuilder = new MultipartBody.Builder();
                fileMultiPartBuilder.setType(MultipartBody.FORM);

                if(!TextUtils.isEmpty(requestData.getPayload())) {
                    RequestBody jsonFormDataToSend = RequestBody.create(JSON, requestData.getPayload());
                    // The JSON part is added without a form-data name.
                    fileMultiPartBuilder.addPart(jsonFormDataToSend);
                }


                // If the media type or the file part cannot be created, the error is printed and
                // the multipart body is built without the file.
                try {
                    MediaType mediaType = Utils.getMediaTypeForFile(file);
                    fileMultiPartBuilder.addFormDataPart("file", file.getName(),
                            RequestBody.create(mediaType, file));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Wraps the whole multipart body, JSON part included, so the percentage covers all
                // bytes written. Each update goes to native code with the request id.
                RequestBody progressRequestBody = ProgressHelper.withProgress(fileMultiPartBuilder.build(), new ProgressUIListener() {
                    @Override
                    public void onUIProgressChanged(long bytesWrite, long contentLength, float percent, float speed) {

                        NetworkingService.gotRequestProgressCallback(requestData.getId(), percent);

                    }
                });

                return progressRequestBody;

            } else {

                if(!TextUtils.isEmpty(requestData.getPayload())) {
                    return RequestBody.create(JSON, requestData.getPayload());

                } else {

                    // Just Send empty body
                    return new FormBody.Builder().build();
                }
            }

        } else {

            if (!TextUtils.isEmpty(requestData.getPayload())) {

                return RequestBody.create(JSON, requestData.getPayload());

            } else {

                // Just Send empty body
                return new FormBody.Builder().build();
            }
        }
    }


    /**
     * Flattens headers to one value per name, keeping only the first; for example, two Set-Cookie
     * headers keep only the first cookie. A null Headers gives an empty map.
     */
    @NonNull
    ArrayMap<String, String> headersToArrayMap(@Nullable Headers headers) {

        ArrayMap<String, String> objMap = new ArrayMap<>();
        if (headers != null) {
            Map<String, List<String>> headersToMap = headers.toMultimap();

            Set<String> keySet = headersToMap.keySet();

            for (String key : keySet) {
                objMap.put(key, headersToMap.get(key).get(0));
            }
        }

        return objMap;
    }


    /**
     * The missing breaks make each level fall through to the lower ones. Level 3 logs the JSON,
     * body and headers; level 2 logs body and headers; level 1 logs headers only; 0 or any other
     * value logs nothing.
     */
    void logResponse(@NonNull String responseStringObject, @NonNull ResponseObject objectResponse) {
        switch (RESPONSE_LOG_LEVEL) {
            case 3:
                Log.d(TAG, responseStringObject);

            case 2:
                Log.d(TAG, new String(objectResponse.getResponse()));

            case 1:
                Log.d(TAG, objectResponse.getHeaders().toString());

            default:
        }
    }

    /**
     * Level 3 logs the JSON, then falls through to the body. Levels 1 and 2 log only the body, and
     * an empty body is skipped.
     */
    void logFailure(@NonNull String responseStringObject, @Nullable byte[] body) {
        switch (RESPONSE_LOG_LEVEL) {
            case 3:
                Log.d(TAG, responseStringObject);

            case 1:
            case 2:

                if (body != null) {
                    String bodyString = new String(body);
                    if (!TextUtils.isEmpty(bodyString)) {
                        Log.d(TAG, bodyString);

                    }
                }

            default:
        }
    }



}
