/*
 * Starts adding a title for the AIR side. An empty id opens the QR scanner, whose text comes back
 * to onScanComplete. The id "inputbox" opens a text dialog whose code goes back to AIR as an
 * INPUTBOX_RESULT event. Any other id goes to startTitleDownload, which checks the network, may
 * ask before using a non-Wi-Fi link, then lets getTitleInfo post the id to TITLE_INFO_URL. The
 * reply becomes a Title that is checked against its cached copy and free space, then queued with
 * HttpDownloadService. mActivityContext and mProgressDialog are shared by these steps, so call
 * must set the context first.
 */
package com.galnefen.ane.functions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.galnefen.ane.AIR;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.HttpDownloadService;
import com.galnefen.ane.Logger;
import com.galnefen.ane.QRCodeScanner;
import com.galnefen.ane.Title;
import com.galnefen.ane.utils.FileUtils;
import com.galnefen.ane.utils.NetUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewTitleFunction implements FREFunction, QRCodeScanner.OnResultHandler, ActivityResultCallback, StateChangeCallback {
    private static String LOG_TAG =  AddNewTitleFunction.class.getName();

    /**
     * Row order matters to the switch in startTitleDownload: 0 downloads once, 1 also saves
     * dlonany=yes, 2 does nothing.
     */
    private static final CharSequence[] goChoices = {"Yes, continue.","Always continue.","No."};
    /**
     * Created by getTitleInfo before the request is queued, then dismissed by the response, error
     * and DESTROYED handlers; onErrorResponse reads it without a null check, so it must be set
     * before the request runs.
     */
    private ProgressDialog mProgressDialog = null;
    private Context mActivityContext;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // Stored first so that events dispatched later, from dialogs and Volley callbacks, reach
        // this context.
        AIR.setFREContext(context);
        FREObject result = null;
        try {
            String titleId = args[0].getAsString();
            // Every helper builds dialogs and reads system services through this activity, so it
            // is set before the branch below.
            mActivityContext = context.getActivity();
            // Both globals are checked before any UI opens; a null throws, so AIR gets false and
            // nothing is shown.
            if (AppGlobals.TITLE_INFO_URL == null) {
                throw new Exception("Download info endpoint not set.");
            }
            if (AppGlobals.CONTENT_DIRECTORY == null) {
                throw new Exception(AppGlobals.InfoStrings.err_no_content_dir);
            }

            if (titleId.length()==0){
                // QR path: this object becomes the scanner's result handler, and onScanComplete
                // removes it after use.
                Intent qrIntent = new Intent(mActivityContext,QRCodeScanner.class);
                QRCodeScanner.setOnResultHandler(this);
                context.getActivity().startActivity(qrIntent);

            }
            else if (titleId.equalsIgnoreCase("inputbox")){
                showInputDialog();
            }
            else{
                startTitleDownload(titleId);
            }
            // True means only that a path was started; the download outcome arrives later as
            // events.
            result = FREObject.newObject(true);
        }
        catch (Exception e){
            e.printStackTrace();
            Logger.Write(LOG_TAG,e);
            try {
                // Reports false to AIR; if even that FRE call fails on the wrong thread, null is
                // returned.
                result = FREObject.newObject(false);
            } catch (FREWrongThreadException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unlike the other paths, this dialog starts no download itself: the typed code goes back to
     * AIR as an INPUTBOX_RESULT event.
     */
    private void showInputDialog() {
        final EditText edittext = new EditText(mActivityContext);
        // No-suggestions plus the visible-password variation keep the keyboard from offering word
        // completions for the code.
        edittext.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        edittext.setFilters(new InputFilter[] {
                new InputFilter() {
                    public CharSequence filter(CharSequence src, int start,
                                               int end, Spanned dst, int dstart, int dend) {
                        // An insertion whose first character is neither a letter nor a digit is
                        // dropped whole, so typing '-' adds nothing; AllCaps then turns 'ab1' into
                        // 'AB1'.
                        if(src.length() > 0 && !Character.isLetterOrDigit(src.charAt(0)))
                            return "";
                        return null;
                    }
                }, new InputFilter.AllCaps() });

        AlertDialog.Builder adb = AIR.getDialogBuilder()
                .setTitle("Add New")
                .setMessage("Please enter the code to download the content.")
                .setView(edittext)
                .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AIR.dispatchEvent(AIR.INPUTBOX_RESULT, edittext.getText().toString().toUpperCase());
                        // Both buttons hide the soft keyboard tied to the text field's window
                        // before closing the dialog.
                        InputMethodManager inputMethodManager = (InputMethodManager) mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager inputMethodManager = (InputMethodManager) mActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = adb.create();

        // Places the dialog near the top of the screen
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        // With TOP gravity, y is an offset of 100 pixels down from the top edge.
        wlp.y = 100;
        window.setAttributes(wlp);
        dialog.show();
    }

    /**
     * Checks connectivity, then the dlonany setting. Off Wi-Fi, without dlonany=yes, the user is
     * asked first; otherwise getTitleInfo runs at once.
     */
    private void startTitleDownload(final String titleId) {
        if (!NetUtils.isNetworkAvailable(mActivityContext)) {
            showInfoDialog(mActivityContext,"Network Error","This device does not appear to be connected to the internet. Please ensure access to the internet and try again.");
            return;
        }

        // With no stored value the default "no" applies, so the prompt appears whenever Wi-Fi is
        // off.
        String dlOnAny = String.valueOf(AIR.getSetting("dlonany","no"));
        Logger.Write("AddNewTitleFunction","Download on any-> " + dlOnAny);

        if (!NetUtils.isWifiConnected(mActivityContext) && !dlOnAny.equalsIgnoreCase("yes")) {
            AlertDialog.Builder adb = AIR.getDialogBuilder()
                    .setTitle("Wi-Fi not connected. Continue?")
                    .setSingleChoiceItems(goChoices,3,new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Case 1 has no break and falls into case 0, so "Always continue."
                            // saves dlonany=yes and then fetches; "No." (2) only closes the
                            // prompt.
                            switch (i){
                                case 1:
                                    AIR.setSetting("dlonany","yes");
                                case 0:
                                    getTitleInfo(titleId);
                                default:
                                    break;
                            }
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            adb.create().show();
        }
        else{
            getTitleInfo(titleId);
        }
    }

    /**
     * Posts the id to TITLE_INFO_URL as a form and, from the JSON reply, builds and queues the
     * Title; a non-cancelable progress dialog covers the wait.
     */
    private void getTitleInfo(final String titleId) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("title_id",titleId);
        params.put("token",titleId);
        Logger.Write(LOG_TAG,"TitleId: "+ titleId);
        // Created once with the application context and kept in AppGlobals, so later calls reuse
        // the same queue.
        if (AppGlobals.volleyRequestQueue==null)
            AppGlobals.volleyRequestQueue = Volley.newRequestQueue(mActivityContext.getApplicationContext());

        // The themed constructor is used only from API 22 (LOLLIPOP_MR1) up.
        mProgressDialog = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1)? new ProgressDialog(mActivityContext, AIR.ALERT_DIALOG_THEME) : new ProgressDialog(mActivityContext);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Please wait...");
        // Back cannot close it, so only the callbacks below end the wait state.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppGlobals.TITLE_INFO_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    AIR.runOnTheUIThread(new Runnable() {

                        @Override
                        public void run() {
                            mProgressDialog.setMessage("Preparing...");
                        }
                    });
                    // The reply must hold totalsize, title and urls. The urls, the content
                    // directory with a trailing separator and the size are merged into the title
                    // object, which is also kept as the title's download info.
                    JSONObject obj = new JSONObject(response);
                    double requiredSpace = obj.getDouble("totalsize");
                    JSONObject ttl = obj.getJSONObject("title");
                    ttl.put("dlurls",obj.getJSONArray("urls"));
                    ttl.put("localdir", AppGlobals.CONTENT_DIRECTORY + File.separator);
                    ttl.put("requiredSpace",requiredSpace);
                    final Title title = Title.fromJsonObject(mActivityContext, ttl);
                    title.setDlInfo(ttl.toString());

                    // The title previously cached in its cache file is handed to
                    // prepareDownloadList, which sets up the download count and space figure used
                    // below.
                    File lf = new File(title.getCacheFileLocation());
                    Title cachedTitle = Title.fromCacheFile(mActivityContext,lf);
                    title.prepareDownloadList(cachedTitle);

                    // The title's own space figure replaces the server totalsize, plus 25%: e.g.
                    // 400 MB needed means 500 MB must be free.
                    requiredSpace = title.getSpaceRequired()*1.25; // add a 25% margin
                    final String formattedSpace = FileUtils.getSizeInUnits(requiredSpace);
                    Logger.Write(LOG_TAG,titleId+"- requiredSpace: " + formattedSpace);

                    double availableSpace = FileUtils.getAvailableSpace(AppGlobals.CONTENT_DIRECTORY);
                    if (availableSpace < requiredSpace){
                        throw new Exception("Not enough disk space available to download the content. Required: " + formattedSpace + ".");
                    }

                    // With nothing to download, the title's download state picks the branch: an
                    // error dialog, or a "No updates" toast with FINISH|titleId; the return still
                    // runs the finally block.
                    if (title.getDownloadCount()==0){
                        if (title.getDownloadState()!="Updating... "){
                            throw new Exception("No files to download.");
                        }
                        else{
                            if (mProgressDialog!=null && mProgressDialog.isShowing())
                                mProgressDialog.dismiss();
                            AIR.showToast("No updates are available.");
                            AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.FINISH + "|" + titleId);
                            return;
                        }
                    }
                    // When addToTitleQueue returns false, the only effect is the "Download already
                    // exists" toast.
                    if (HttpDownloadService.addToTitleQueue(title)){
                        AIR.runOnTheUIThread(new Runnable(){

                            @Override
                            public void run() {
                                mProgressDialog.setMessage("Downloading...");
                            }
                        });

                    }
                    else{
                        AIR.runOnTheUIThread(new Runnable(){

                            @Override
                            public void run() {
                                AIR.showToast("Download already exists");
                            }
                        });

                    }
                }
                catch (Exception e) {
                    Logger.Write(LOG_TAG, e);
                    // Any failure in this handler, including the space check, first sends
                    // ERROR|titleId. JSON parse failures then show a generic message; other
                    // failures show their own message.
                    AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.ERROR + "|" + titleId);
                    if (e instanceof JSONException){
                        showInfoDialog(mActivityContext,"Error!","Invalid response from the server.");
                    }
                    else{
                        showInfoDialog(mActivityContext,"Error!","Details: " + e.getMessage());
                    }
                }finally {
                    // Runs on success too, so the dialog closes once any branch of the handler
                    // ends.
                    if (mProgressDialog!=null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // These stay empty and -1 when the error carries no response body, such as on a
                // timeout.
                String bError = "";
                int statusCode = -1;

                if (error != null) {
                    error.printStackTrace();
                    if (error.networkResponse!=null && error.networkResponse.data!=null){
                        try {
                            // The body is decoded with the charset from the response headers, then
                            // the status is appended: a 404 with body "Not found" gives "Not
                            // found[404]".
                            bError =  new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            statusCode =  error.networkResponse.statusCode;
                            bError += "[" + String.valueOf(statusCode) + "]";
                        } catch (UnsupportedEncodingException e) {
                            bError = "Could not download the book. Error: " + String.valueOf(error.networkResponse.statusCode);
                        }
                    }
                    Logger.Write(LOG_TAG, "onErrorResponse: [" + String.valueOf(statusCode) + "] " + error.toString());
                }
                else{
                    bError = "Could not connect to the server. Please check the internet connection and try again.";
                }

                if(mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // Status 399 is reported to AIR as ERROR|399 with no dialog; every other case
                // sends ERROR|titleId and shows bError.
                if (statusCode==399)
                    AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.ERROR + "|" + String.valueOf(statusCode));
                else
                {
                    AIR.dispatchEvent(AIR.EVENT_DOWNLOAD_STATE_CHANGE, AIR.DownloadState.ERROR + "|" + titleId);

                    showInfoDialog(mActivityContext,"Error!",bError);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", AppGlobals.USER_AGENT_NAME);
                headers.put("Api-Key", "YOUR_API_KEY");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError volleyError) {
                return volleyError;
            }
        };

        // Caching is off so that every request reaches the server.
        stringRequest.setShouldCache(false);
        // First timeout 60 s, 2 retries, multiplier 1: Volley adds timeout×multiplier on each
        // retry, so the three attempts wait 60, 120 and 240 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                2,
                1));
        AppGlobals.volleyRequestQueue.add(stringRequest);
    }

    /**
     * A modal message with a single OK button, used for network, server and validation errors.
     */
    private void showInfoDialog(Context context,String title, String message) {
        AlertDialog.Builder adb = AIR.getDialogBuilder()
                .setTitle(title)
                .setMessage(message)
                .setView(null)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        adb.create().show();
    }

    @Override
    public synchronized void  onScanComplete(String result) {
        startTitleDownload(result);
        QRCodeScanner.removeOnResultHandler();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) {
        // Only DESTROYED is handled: the progress dialog is closed so it does not outlive the
        // activity.
        switch (state) {
            case DESTROYED:
                if (mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

}
