/*
 * Downloads one HTTP resource to a local file on the calling thread, resuming from a saved byte
 * position with a Range request and reporting state and progress through a listener. Start opens
 * the connection and turns each failure into one of the Error codes, carried as an exception
 * message. It then streams the body to disk and, when an expected hash is set, compares it with
 * the file's MD5. Retried failures clean up and call Start again recursively, first waiting on
 * connection errors or deleting the file on a hash mismatch; other failures end at once. The
 * listener is dropped after the first COMPLETED or final OnError, so it gets at most one outcome,
 * and abort() may be called from another thread.
 */
package com.galnefen.ane;

import com.galnefen.ane.utils.GenericUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

public class HttpDownload {
    /**
     * Simple name of the runtime class, used as the log tag and as the prefix of identifier.
     */
    private String LOG_TAG=this.getClass().getSimpleName();
    /**
     * Sent as the User-Agent header of every request; being static, a change applies to all
     * downloads started afterwards.
     */
    public static String USER_AGENT = "ebooklib";
    private String downloadId, localPath, remoteUrl, finalFilePath,identifier;
    /**
     * Name used only in events and log lines, never for the written path, which comes from
     * localPath.
     */
    private String fileName = null;

    /**
     * Bytes of the file already written. When above zero, the next request asks for the rest with
     * a Range header and the data is appended.
     */
    private long position;
	private HttpDownloadEventListener httpDownloadEventListener;

    /**
     * Error codes used as exception messages inside Start and passed to OnError. Only API_ERROR,
     * DISC_WRITE_ERROR and ABORTED stop without a retry.
     */
    public static class Error{
        public static final String NO_CONNECTION = "err_connection";
        public static final String BAD_HTTP_HEADERS = "err_header";
        public static final String SERVER_RESPONSE_NOT_OK = "err_bad_response";
        public static final String API_ERROR = "err_api";
        public static final String ABORTED = "err_abort";
        public static final String FILE_VERIFY_ERROR = "err_file_verfy";
        public static final String DISC_WRITE_ERROR = "err_dsc_write";
    }

    public enum Status{
		CREATED,STARTED,PAUSED,COMPLETED,RETRYING
	}

	/**
	 * Payload of OnStatusChange. Its data is a description string for CREATED, the file name for
	 * STARTED, the seconds left for RETRYING and the downloadId for COMPLETED.
	 */
	public static class HttpDownloadEvent{
		public Status status = Status.CREATED;
		public Object data = null;
		public HttpDownload target;

		public HttpDownloadEvent(HttpDownload target,Status status, Object data) {
			this.target = target;
			this.data = data;
			this.status = status;
		}
	}



    /**
     * Attempt number, starting at 1 and raised before each recursive retry.
     */
    private int retryCount;

	public interface HttpDownloadEventListener{
        void OnStatusChange(HttpDownloadEvent event);

        void OnError(HttpDownloadException error);

        /**
         * called with the bytes downloaded since the last call, each time the progress percentage grows.
         * it is not periodic
         * @param bytes bytes downloaded since the last call
         */
        void OnProgress(long bytes);
    }

    /**
     * Expected MD5 in hex, compared without regard to case. When null, the file is not verified.
     */
    private String fileHash =null;

    /**
     * Server response message of the last non-success reply, or "Unknown Error"; reset to empty at
     * each attempt.
     */
    private String message = "";

	/**
	 * Shared counter across all instances that gives each download a distinct identifier for logs.
	 */
	static private int id =0;

    private final static String SUFFIX = "!";
	private final static int MAX_RETRIES =3;
    private final static int BUFFER_SIZE=4096;

    private Object tag;

    public Boolean isRetrying;
    /**
     * Volatile so that abort() from another thread is seen by the read loop and the retry wait.
     */
    private volatile boolean abort = false;

    //custom object attached to this download
    public Object getTag(){
	    return tag;
    }
	public void setTag(Object tag){
		this.tag = tag;
	}

	public long getPosition(){
		return position;
	}

	public void setPosition(long p){
		position = p;
	}

	public String getFileHash() {
		return fileHash;
	}


	public String getResponseText(){
		return message;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}


	/**
	 * Inner class, so each instance needs an enclosing HttpDownload. The String constructor wraps
	 * the error code in a plain Exception.
	 */
	public class HttpDownloadException extends Exception {
		public Exception InnerException;
		public int ResponseCode;
        public HttpDownload source;
		HttpDownloadException(HttpDownload dl,Exception e,int responseCode){
			this.InnerException = e;
			this.ResponseCode = responseCode;
            this.source = dl;
		}

        HttpDownloadException(HttpDownload dl,Exception e){
            this.InnerException = e;
            this.ResponseCode = 0;
            this.source = dl;
        }

        HttpDownloadException(HttpDownload dl,String msg,int responseCode){
            this.InnerException = new Exception(msg);
            this.ResponseCode = responseCode;
            this.source = dl;
        }
	}



	/**
	 * True only for 301 to 399, so those replies end the download as API_ERROR without a retry.
	 */
	private Boolean IsApiError(int httpResponseCode){
		return  (httpResponseCode>300 && httpResponseCode<400);
	}

	/**
	 * The position starts at 0, so a resume needs setPosition before Start.
	 */
	public HttpDownload(String downloadId, String remoteUrl,String localPath,HttpDownloadEventListener httpDownloadEventListener){
		this.downloadId = downloadId;
		this.localPath = localPath;
		this.remoteUrl = remoteUrl;
		this.httpDownloadEventListener = httpDownloadEventListener;
		id++;
		identifier = LOG_TAG+"_"+String.valueOf(id);
		position = 0;
		retryCount = 1;
		isRetrying = false;
		abort = false;
	}

	/**
	 * Only sets the flag. A running Start notices it after its next read or during a retry wait,
	 * and a later Start returns at once.
	 */
	public void abort(){
		abort = true;
	}
	/**
	 * Blocks until the download ends, running every retry as a nested call on the same thread.
	 */
	public void Start() {
		if(abort) return;
		HttpURLConnection httpConn=null;
		InputStream inputStream=null;
        FileOutputStream outputStream=null;
        // Default report name, which a Content-Disposition header or the URL replaces once headers
        // arrive.
        fileName = new File(localPath).getName();
		int responseCode=0;
		boolean retry = false;
		message="";
		// Kept if no error code is set, so a failure without one is handled as a connection
		// problem.
		String errorMsg= Error.NO_CONNECTION;

        if (httpDownloadEventListener != null) {
            httpDownloadEventListener.OnStatusChange(new HttpDownloadEvent(this, Status.CREATED,
                    String.format("Created file download %1$s: for %2$s, at: %3$s.",identifier+":"+String.valueOf(retryCount),fileName,String.valueOf(position))));
        }
		try {

            // Any failure while connecting or reading the status code is reported as
            // NO_CONNECTION, which retries after a wait.
            try {
                URL url = new URL(remoteUrl);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setFollowRedirects(true);

                httpConn.setUseCaches(false);

                if(position>0)
                    httpConn.setRequestProperty("Range", "bytes=" + position + "-");

                httpConn.addRequestProperty("User-Agent", USER_AGENT);

                httpConn.setConnectTimeout(1000*60);
                httpConn.setReadTimeout(1000*60);

                responseCode = httpConn.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
                responseCode = 0;
                throw new Exception(Error.NO_CONNECTION);
            }

            // always check HTTP response code first
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                try {
                    message = "Unknown Error";
                    // a code below 100 means the request did not get through
                    if (responseCode >= 100){
                        message = httpConn.getResponseMessage() != null && !httpConn.getResponseMessage().isEmpty()  ?
                                httpConn.getResponseMessage() : "Unknown Error";

                        if(IsApiError(responseCode)){
                            throw new Exception(Error.API_ERROR);
                        }
                    }else{
                        throw new Exception(Error.NO_CONNECTION);
                    }

                    // Any other non-success code, such as 404 or 500, becomes
                    // SERVER_RESPONSE_NOT_OK and is retried at once without a wait.
                    throw new Exception(Error.SERVER_RESPONSE_NOT_OK);
                } catch (Exception e1) {
                    throw e1;
                }
            }else{
                long contentLength;
                try{
                    String disposition = httpConn.getHeaderField("Content-Disposition");
                    httpConn.getContentType();
                    // Length of this response body, or -1 when the header is missing.
                    contentLength=httpConn.getContentLength();

                    if (disposition != null) {
                        // extracts file name from header field
                        int index = disposition.indexOf("filename=");
                        if (index > 0) {
                            // Takes the value after "filename=" up to the next ";", without its
                            // quotes. For example, attachment; filename="a.pdf" gives a.pdf. A
                            // header that starts with filename= (index 0) is not used.
                            fileName = disposition.substring(index + 9).replaceAll(";.*", "").replace("\"", "").trim();
                        }
                    } else {
                        // extracts file name from URL
                        fileName =remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1,remoteUrl.length());
                    }
                    try {
                        // Turns percent escapes back into characters; for example my%20book.epub
                        // gives my book.epub.
                        fileName = URLDecoder.decode(fileName,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // A failure to open the body stream is also reported as BAD_HTTP_HEADERS and
                    // retried at once.
                    inputStream = httpConn.getInputStream();
                }catch(Exception e){
                    e.printStackTrace();
                    throw new Exception(Error.BAD_HTTP_HEADERS);
                }

                if (httpDownloadEventListener != null) {
                    httpDownloadEventListener.OnStatusChange(new HttpDownloadEvent(this, Status.STARTED, fileName));
                }

                // Data is written to the path with spaces replaced by underscores, in its parent
                // directory.
                finalFilePath=localPath.replaceAll(" ", "_");
                // A server that ignores Range answers 200 with the whole file, so it is written from
                // the start. The negative progress takes back the bytes already counted.
                if (responseCode == HttpURLConnection.HTTP_OK && position > 0) {
                    if (httpDownloadEventListener != null) {
                        httpDownloadEventListener.OnProgress(-1L*position);
                    }
                    position = 0;
                }
                try{
                    File parentDir = new File(finalFilePath).getParentFile();
                    // A failure to create the directory or open the file becomes DISC_WRITE_ERROR,
                    // which is not retried.
                    if(!parentDir.exists()) parentDir.mkdirs();

                    // At position 0 the file is truncated; otherwise the new bytes are appended
                    // after the part already saved.
                    if(position == 0)
                        outputStream = new FileOutputStream(finalFilePath);
                    else
                        outputStream = new FileOutputStream(finalFilePath,true);//keep appending

                }catch(Exception e2){
                    e2.printStackTrace();
                    throw new Exception(Error.DISC_WRITE_ERROR);
                }

                byte[] buffer = new byte[BUFFER_SIZE];

                // Counts from the resume point, so percentages and position cover the whole file.
                long downloadedBytes = position;
                int bytesRead = -1;

                double currentPercentage = 0;

                // buffChunk holds the last whole percentage reported, and chunkProgress the bytes
                // read since that report.
                int buffChunk=0;
                long chunkProgress=0;

                try{
                    while ((bytesRead = inputStream.read(buffer)) != -1) {

                        // Checked after each read, so an abort stops at most one buffer later and
                        // closes the connection to end the transfer.
                        if(abort){
                            httpConn.disconnect();
                            throw new Exception(Error.ABORTED);
                        }else {
                            outputStream.write(buffer, 0, bytesRead);
                            downloadedBytes += bytesRead;
                            // Kept in step with the bytes on disk, so a retry after a read failure
                            // resumes from here.
                            position = downloadedBytes;
                            chunkProgress +=bytesRead;

                            // Long division. For example, with contentLength 10000, the first 4096
                            // bytes give 40, so OnProgress(4096) fires; 8192 bytes give 81, firing
                            // OnProgress(4096) again.
                            currentPercentage = 100L*downloadedBytes/contentLength;

                            if (Math.floor(currentPercentage) > buffChunk) {
                                buffChunk = (int) Math.floor(currentPercentage);
                                if (httpDownloadEventListener != null) {
                                    httpDownloadEventListener.OnProgress(chunkProgress);
                                }
                                //reset the chunk progress.
                                chunkProgress = 0;
                            }
                        }

                        // a failure in the next read is told apart from a write failure by this
                        bytesRead = -1;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    responseCode = 0;

                    // Checked first, because the abort thrown inside the loop also lands here.
                    if(abort){//aborted downloads are not retried
                        throw new Exception(Error.ABORTED);
                    }

                    // -1 means the failure came from read, after the last reset; a non-negative
                    // value means a read had returned data, so the write failed.
                    if(bytesRead<0)
                        throw new Exception(Error.NO_CONNECTION);
                    else
                        throw new Exception(Error.DISC_WRITE_ERROR);
                }

                try {

                    //if files need verification
                    String fhash = GenericUtils.getMD5File(finalFilePath).toLowerCase();

                    Logger.Write(LOG_TAG,"Hash Compare: "+ getFileHash()+"| "+fhash+"| "+ String.valueOf(getFileHash()!=null && getFileHash().equalsIgnoreCase(fhash)));
                    // On a mismatch the progress is taken back and position set to 0, so the retry
                    // deletes the file and downloads it whole.
                    if(getFileHash()!=null && fhash!=null && !getFileHash().equalsIgnoreCase(fhash)){
                        position = 0;
                        if(httpDownloadEventListener!=null){
                            httpDownloadEventListener.OnProgress(-1L*contentLength);
                        }
                        throw new Exception(Error.FILE_VERIFY_ERROR);
                    }

                    if (httpDownloadEventListener != null) {
                        httpDownloadEventListener.OnStatusChange(new HttpDownloadEvent(this, Status.COMPLETED,downloadId));
                        // Clearing the listener keeps the finally block from also sending OnError,
                        // since retry is still false there.
                        httpDownloadEventListener = null;
                    }

                }catch(Exception e){
                    //TODO what if hash gen fails.
                    throw e;
                }

            }



        } catch (Exception ex) {

			// Any exception is retried by default, and only the three codes below clear it.
			retry = true;

            ex.printStackTrace();
            errorMsg = ex.getMessage();
            if (errorMsg.equalsIgnoreCase(Error.API_ERROR) || errorMsg.equalsIgnoreCase(Error.DISC_WRITE_ERROR) || errorMsg.equalsIgnoreCase(Error.ABORTED)  ){
                if (httpDownloadEventListener != null) {
                    httpDownloadEventListener.OnError(new HttpDownloadException(this, errorMsg,responseCode));
                    httpDownloadEventListener = null;
                }

                retry=false;
            }



            Logger.Write(LOG_TAG,ex);


        } finally {
            // Streams are closed before the file is deleted and before the recursive Start opens
            // it again; close errors are ignored.
            try {
                if(outputStream!=null)
                    outputStream.close();
                if(inputStream!=null)
                    inputStream.close();
                if(httpConn!=null)
                    httpConn.disconnect();

            } catch (Exception ex) {
            }

            // With MAX_RETRIES 3, attempts 1 to 3 each retry and attempt 4 reports the final
            // error, so there are up to four tries.
            if(retry && retryCount<=MAX_RETRIES && !abort){


                //if there is an network problem, wait retryCount*15 seconds and retry
                if(errorMsg.equalsIgnoreCase(Error.NO_CONNECTION)){
                    try {
                        isRetrying = true;
                        // Counts down retryCount*15 seconds, for 15, 30 then 45, sending one
                        // RETRYING event per second. An abort ends the wait, and the following
                        // Start returns at once.
                        for(int q=retryCount*15;q>0 && !abort;q--){
                            if (httpDownloadEventListener != null) {
                                httpDownloadEventListener.OnStatusChange(new HttpDownloadEvent(this, Status.RETRYING, String.valueOf(q)));
                            }
                            isRetrying = false;
                            Thread.sleep(1*1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else if(errorMsg.equalsIgnoreCase(Error.FILE_VERIFY_ERROR)){
                    //delete the file and restart
                    try{
                        boolean fd = new File(finalFilePath).delete();
                        Logger.Write(LOG_TAG, String.format("%1$s :[%2$s] failed verification. Deleting file [deleted %3$s] %4$s and retstarting download...",identifier,fileName,String.valueOf(fd),finalFilePath ));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                retryCount++;

                //run it
                Start();

            }else{
                // Reached when retries run out or after a success or non-retried error; in the
                // last two cases the listener is already null, so nothing more is sent.
                if (httpDownloadEventListener != null) {
                    httpDownloadEventListener.OnError(new HttpDownloadException(this,errorMsg,0));
                    httpDownloadEventListener = null;
                }

            }
        }

    }


}
