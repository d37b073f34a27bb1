/*
 * Sends the app's requests to the measurement server through one shared AsyncHttpClient and
 * publishes each answer through AppData's observables. Each execute method builds its request and
 * hands it to a NotifyingHandler bound to one observable. When the response arrives, the handler
 * flags that observable as changed and notifies its observers with the JSON body, or with null.
 * Callers get no return value, so they must observe AppData before they call.
 */
package com.lanlarix;

import com.lanlarix.Observable.ObservableWithPublicSetChanged;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

public class RequestManager {

    /**
     * The measurement server. By default the stand-in in stubs/ on this machine.
     */
    public static String SERVER_URL = "http://127.0.0.1:8089";

    private static RequestManager instance;
    /**
     * One client serves all requests for the life of the singleton.
     */
    private final AsyncHttpClient client = new AsyncHttpClient();

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * Sends the three base64 JPEG crops and the device size; the answer, or the error body (null
     * where there is none), goes to AppData's analyPhotoObservable.
     */
    public void executeAnalysePhotos(String ref, String front, String side, int width, int height) {
        RequestParams params = new RequestParams();
        params.put("ref", ref);
        params.put("front", front);
        params.put("side", side);
        params.put("width", width);
        params.put("height", height);
        // The params go out form-encoded, with the two ints as decimal text; the call returns at
        // once and the handler runs later.
        client.post(SERVER_URL + "/analyze", params, new NotifyingHandler(AppData.getInstance().analyPhotoObservable));
    }

    /**
     * Fetches the user's latest measurements for AppData's selfUserDataObservable.
     */
    public void executeDownloadUserMeasurements() {
        client.get(SERVER_URL + "/measurements", new NotifyingHandler(AppData.getInstance().selfUserDataObservable));
    }

    /**
     * Hands each answer on to its observable, on the thread that made the request.
     */
    private static class NotifyingHandler extends JsonHttpResponseHandler {

        private final ObservableWithPublicSetChanged observable;

        NotifyingHandler(ObservableWithPublicSetChanged observable) {
            this.observable = observable;
        }

        private void handOn(JSONObject response) {
            // The order matters: notifyObservers does nothing unless the changed flag is set, and
            // it clears the flag again after it notifies.
            observable.setChanged();
            observable.notifyObservers(response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            handOn(response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // The server answered with a failure status and a JSON body, and observers get that
            // body.
            handOn(errorResponse);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            // A failure whose body isn't JSON reaches observers as null.
            handOn(null);
        }
    }
}
