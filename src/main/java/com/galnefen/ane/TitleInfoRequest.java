/*
 * Sends a form-encoded POST to AppGlobals.TITLE_INFO_URL each time start is called, and passes the
 * reply to whichever listener is set when Volley calls back. The constructor makes sure the shared
 * queue in AppGlobals exists. The listener methods return this, so they can be chained before
 * start. start builds the request with the stored parameters, fixed headers, no caching and a
 * custom retry policy, then queues it. A server status of 351 is reported as an invalid title id;
 * other failures pass Volley's own message through.
 */
package com.galnefen.ane;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the form parameters to the title info URL through the app-wide Volley queue and reports
 * the response or the error to one optional listener.
 */
public class TitleInfoRequest {
    private Context context;
    private HashMap<String, String> requestParams;
    private StringRequest mVolleyRequest;
    private TitleInfoRequestListener mTitleInfoRequestListener;

    /**
     * The shared queue is built once, from the application context, the first time any request
     * object is made, and later instances reuse it.
     */
    public TitleInfoRequest(Context context, HashMap<String, String> params) {
        this.context = context;
        requestParams = params;
        if (AppGlobals.volleyRequestQueue == null)
            AppGlobals.volleyRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public TitleInfoRequest addTitleInfoRequestListener(TitleInfoRequestListener listener) {
        mTitleInfoRequestListener = listener;
        return this;
    }

    public TitleInfoRequest removeTitleInfoRequestListener() {
        mTitleInfoRequestListener = null;
        return this;
    }

    public void start() {
        mVolleyRequest = new StringRequest(Request.Method.POST, AppGlobals.TITLE_INFO_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The listener field is read when the reply arrives, so calling
                        // removeTitleInfoRequestListener before then drops the result silently.
                        if (mTitleInfoRequestListener != null) {
                            mTitleInfoRequestListener.onTitleInfoRequestResult(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.toString();

                // Stays empty when the error carries no network response, so the listener then
                // gets an empty message.
                String customErrorMessage = "";
                if (error != null && error.networkResponse != null) {
                    customErrorMessage += "\n";
                    switch (error.networkResponse.statusCode) {
                        case 351:
                            customErrorMessage = "Invalid title id.";
                            break;
                        default:
                            customErrorMessage = error.getMessage();
                            break;
                    }
                }
                if(mTitleInfoRequestListener != null) {
                    // The state argument is always 0 from this class.
                    mTitleInfoRequestListener.onTitleInfoRequestError(0, customErrorMessage);
                }
            }
        })
		/*
		 * Use this method to add post parameters
		 */
        {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                return requestParams;
            }

            /*
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("User-Agent", AppGlobals.USER_AGENT_NAME);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // Each call to start asks the server again instead of taking a cached reply.
        mVolleyRequest.setShouldCache(false);

		/*
		 * Set timeout to 60 seconds
		 */
        mVolleyRequest
                .setRetryPolicy(new DefaultRetryPolicy(60000,
                        2, 1.0f));
        // Under the retry policy set above, Volley adds the current timeout times 1.0 after each
        // failed try, so the up to three attempts wait 60, 120 and 240 seconds.
        AppGlobals.volleyRequestQueue.add(mVolleyRequest);
    }

    public interface TitleInfoRequestListener {
        public void onTitleInfoRequestResult(String responseData);

        public void onTitleInfoRequestError(int state, String message);
    }
}
