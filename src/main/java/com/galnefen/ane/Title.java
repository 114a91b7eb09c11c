package com.galnefen.ane;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.galnefen.ane.utils.FileUtils;
import com.galnefen.ane.utils.TitleFileInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds a title's stored details together with its download state: the queue of files still to
 * fetch, the files to delete, and the running byte counts. The queue methods are synchronized, but
 * the counters and the list preparation are not.
 */
public class Title {
    private static final String TAG = "Title";
	private ArrayDeque<String> downloadLocations;
	private Queue<TitleFileInfo> fileQueue;
	private Queue<File> deleteQueue;
	private String cache_file_path, md5_checksum, rootDirectory, contentDir, image, isbn, downloadState, titleId;
	private Object tag;
	private String dlInfo, description;
	private TitleFileInfo currentTitleInfo;
	private long sizeTotalToDownload, sizeDownloaded, sizeTotal, timeStamp, spaceRequired;
	private int totalPages, totalDownloads;
	private Context mContext;
	private Boolean isExternal;

	public final static String ID = "id", TITLE_ID = "titleid", DESCRIPTION = "name", DATA_FOLDER = "folder",
            ISBN = "isbn", CHECKSUM = "checksum", THUMBNAIL = "image", IS_EXTERNAL = "external",
            DATE_CREATED = "createdon", TOTAL_PAGES = "totalpages", TOTAL_SIZE = "sizetotal", TABLE_NAME = "titles",
            CACHE_FILE_EXT = ".update";

    static class DownloadState {
        public static final String PREPARING = "enqued";
        public static final String RUNNING = "running";
        public static final String COMPLETE = "complete";
        public static final String ERROR = "error";
        public static final String UPDATE = "update";
    }

	/*
	 * Empty constructor
	 */
	public Title() {
        this.titleId = "";
        this.description = "";
        this.contentDir = "";
        this.isExternal = false;
        this.isbn = "";
        this.sizeTotal = 0L;
        this.totalPages = 0;
        this.deleteQueue = null;
        this.timeStamp = System.currentTimeMillis();
	}

	/*
	 * Constructor used in normal scenario
	 * 
	 * @param titleId - Id of the title
	 * 
	 * @param rootDirectory - Location where the content of the title will be
	 * stored
	 */
	public Title(Context context, String titleId, String rootDirectory) {
        this.fileQueue = new ArrayDeque<>();
		this.titleId = titleId;
        this.rootDirectory = rootDirectory;
		this.totalDownloads = 0;
		this.mContext = context;
		this.description = titleId;
		this.totalPages = 0;
		this.contentDir = titleId;
		this.isbn = "";
		this.isExternal = false;
		this.cache_file_path = null;
        this.downloadState = "Preparing... ";
        this.sizeDownloaded = 0L;
        this.sizeTotal = 0L;
        this.currentTitleInfo = null;
        this.deleteQueue = null;
        this.timeStamp = System.currentTimeMillis();
        this.spaceRequired = 0L;
	}

    /*
     * Gets a title object from given cursor object
     *
     * @param c - Cursor object containing title data
     * @return Title object
     */
    public static Title fromCursor(Cursor c) {
        // The cursor must be on a row and have every column named here. Column 'external' is read
        // as an int, and only 1 becomes true.
        Title t = new Title();
        t.setTitleId(c.getString(c.getColumnIndex(TITLE_ID)));
        t.setDescription(c.getString(c.getColumnIndex(DESCRIPTION)));
        t.setContentDirectoryName(c.getString(c.getColumnIndex(DATA_FOLDER)));
        t.setTotalPages(c.getInt(c.getColumnIndex(TOTAL_PAGES)));
        t.setSizeTotal(c.getLong(c.getColumnIndex(TOTAL_SIZE)));
        t.setIsbn(c.getString(c.getColumnIndex(ISBN)));
        t.setTimeStamp(c.getLong(c.getColumnIndex(DATE_CREATED)));
        t.setIsExternal(c.getInt(c.getColumnIndex(IS_EXTERNAL)));
        t.setMd5Checksum(c.getString(c.getColumnIndex(CHECKSUM)));
        t.setImage(c.getString(c.getColumnIndex(THUMBNAIL)));
        return t;
    }

    /*
     * Gets a content values object
     *
     * @return ContentValues object
     */
    public ContentValues getContentValues() {
        ContentValues args = new ContentValues();
        args.put(TITLE_ID, getTitleId());
        args.put(DESCRIPTION, getDescription());
        args.put(DATA_FOLDER, getContentDirectoryName());
        args.put(TOTAL_PAGES, getTotalPages());
        args.put(ISBN, getIsbn());
        // String.valueOf stores a null checksum as the text "null", not as SQL NULL.
        args.put(CHECKSUM, String.valueOf(getMd5Checksum()));
        args.put(DATE_CREATED, timeStamp);
        args.put(IS_EXTERNAL, getIsExternal());
        args.put(TOTAL_SIZE, getSizeTotal());
        args.put(THUMBNAIL, getImage());
        return args;
    }

    public String getAllDetails() {
        String details = "";
        try {
            // Any exception from a getter leaves the result as an empty string. The size is
            // written in formatted units and the date as dd/MM/yyyy, not as raw numbers.
            details = "<title titleid=\"" + getTitleId() + "\" name=\"" + getDescription() + "\" folder=\"" + getContentDirectoryName()
                    + "\" isbn=\"" + getIsbn() + "\" checksum=\"" + getMd5Checksum() + "\" image=\"" + getImage()
                    + "\" external=\"" + isExternal + "\" totalpages=\"" + String.valueOf(getTotalPages()) + "\" sizetotal=\""
                    + FileUtils.getSizeInUnits(getSizeTotal()) + "\" createdon=\"" + getDateCreated() + "\" />";
        } catch (Exception ignored) {

        }
        return details;
    }

    private String getFormatedDate(long d) {
        // Uses the device's default time zone with English locale rules, so the same millis can
        // show a different day on another device.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(d);
        return DateFormat.format("dd/MM/yyyy", cal).toString();
    }

    public Context getContext() {
        return mContext;
    }

    public int getDownloadCount() {
        return totalDownloads;
    }

    public long getSizeTotalToDownload() {
        return sizeTotalToDownload;
    }

    public void setSizeTotalToDownload(long sizeTotalToDownload) {
        this.sizeTotalToDownload = sizeTotalToDownload;
    }

    /*
	 * Sets the title id
	 * 
	 * @param titleId - Title id
	 */
	public void setTitleId(String titleId) {
		this.titleId = titleId;
	}

	/*
	 * Gets the title id
	 * 
	 * @return Title id
	 */
	public String getTitleId() {
		return titleId;
	}

	/*
	 * Gets the name of cache file name the title
	 * 
	 * @return Cache file name for the title
	 */
	public String getDownloadInfoCacheFileName() {
		// For example, titleid "AB12" gives "ab12.update". This must match the name fromJsonObject
		// builds for the cache file path.
		return this.titleId.toLowerCase() + CACHE_FILE_EXT;
	}

	/*
	 * Sets the tag (some custom data for temporary usage)
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}

	/*
	 * Gets the tag (some custom data for temporary usage)
	 * 
	 * @return Tag object
	 */
	public Object getTag() {
		return tag;
	}

	/*
	 * Sets the description of the title
	 * 
	 * @param description - Description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/*
	 * Gets the description of the title
	 * 
	 * @return - Description
	 */
	public String getDescription() {
		return this.description;
	}

	/*
	 * Sets the total number of pages of the title
	 * 
	 * @param totalPages - Number of title pages
	 */
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	/*
	 * Gets the total number of pages of the title
	 * 
	 * @return - Number of title pages. Returns 0 if total pages is not set
	 */
	public int getTotalPages() {
		return this.totalPages;
	}

	/*
	 * Sets the name of the content directory of the title
	 * 
	 * @param dirName - Directory name
	 */
	public void setContentDirectoryName(String dirName) {
		this.contentDir = dirName;
	}

	/*
	 * Gets the name of the content directory of the title
	 * 
	 * @return Content directory name
	 */
	public String getContentDirectoryName() {
		return this.contentDir;
	}

	/*
	 * Sets title isbn
	 * 
	 * @param isbn - Isbn number
	 */
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	/*
	 * Gets title isbn
	 * 
	 * @return Isbn number
	 */
	public String getIsbn() {
		return this.isbn;
	}

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /*
     * Returns true if title copy is external else returns false
     * @return Returns isExternal - default is false
     */

	public Boolean getIsExternal() {
		return isExternal;
	}

	/*
	 * Sets the given value as isExternal value.
	 */
	public void setIsExternal(Boolean isExternal) {
		this.isExternal = isExternal;
	}

    /*
     * Sets the given value as isExternal value. This value can be 1(true) or
     * 0(false)
     */
    public void setIsExternal(int isExternal) {
        // Only 1 maps to true. 0, 2 and -1 all map to false.
        this.isExternal = isExternal == 1;
    }

	/*
	 * Gets the cache file location , if set. Else returns null.
	 * 
	 * @return Cache file path if set else returns null
	 */
	public String getCacheFileLocation() {
		return this.cache_file_path;
	}

	/*
	 * Sets the cache file location
	 * 
	 * @param location - Cache file location
	 */
	public void setCacheFileLocation(String location) {
		this.cache_file_path = location;
	}

	public String getDlInfo() {
		return dlInfo;
	}

	public void setDlInfo(String dlInfo) {
		this.dlInfo = dlInfo;
	}

	public long getSizeTotal() {
		return sizeTotal;
	}

	public void setSizeTotal(long sizeTotal) {
		this.sizeTotal = sizeTotal;
	}

	/*
	 * Sets the total size downloaded so far
	 * 
	 * @param sizeDownloaded - Total size downloaded so far
	 */
	public void setSizeDownloaded(long sizeDownloaded) {
		this.sizeDownloaded = sizeDownloaded;
	}

	/*
	 * Gets the total size downloaded so far
	 * 
	 * @return Total size downloaded so far
	 */
	public long getSizeDownloaded() {
		return sizeDownloaded;
	}

	/*
	 * Sets md 5 checksum of the title
	 * 
	 */
	public void setMd5Checksum(String checksum) {
		this.md5_checksum = checksum;
	}

	/*
	 * Gets the md5 checksum value
	 * 
	 * @return md5 value
	 */
	public String getMd5Checksum() {
		return this.md5_checksum;
	}

    /*
     * Returns the creation date of the title
     * @return Date formatted as dd/MM/yyyy
     */
    public String getDateCreated() {
        return getFormatedDate(timeStamp);
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

	/*
	 * Gets the first download object. This call will return and remove the
	 * first object from the internal queue.
	 * 
	 * @return TitleFileInfo object containing download details
	 */
	public synchronized TitleFileInfo getNextDownload() {
		// Returns null when the queue is empty.
		return fileQueue.poll();
	}

	/*
	 * Returns true if title has download items. False otherwise
	 */
	public synchronized boolean hasDownloads() {
		return !fileQueue.isEmpty();
	}

	/*
	 * Get the position of the completed download.
	 */
	public int getCurrentPosition() {
		// For example, 5 files added and 3 still queued gives position 2. prepareDownloadList
		// without an old title leaves totalDownloads unchanged, so skipped complete files count as
		// already done.
		return totalDownloads - fileQueue.size();

	}

	/*
	 * Gets the download state of the title
	 * 
	 * @return Download state
	 */
	public String getDownloadState() {
		return this.downloadState;
	}


    public String getParentDirectoryPath() {
        return rootDirectory;
    }

	public TitleFileInfo getCurrentTitleInfo() {
		return currentTitleInfo;
	}

	public void setCurrentTitleInfo(TitleFileInfo currentTitleInfo) {
		this.currentTitleInfo = currentTitleInfo;
	}

	/**
	 * Locations are handed out in the order they were added. The return value is the number still
	 * waiting.
	 */
	public int setDownloadLocations(String location) {
        if(downloadLocations == null) {
            downloadLocations = new ArrayDeque<>();
        }
		downloadLocations.offer(location);
        return downloadLocations.size();
	}

	public String getNewDownloadLocation() {
		// Returns null if no location was ever set or all of them have been taken.
		return downloadLocations != null ? downloadLocations.poll() : null;
	}

    public long getSpaceRequired() {
        return spaceRequired;
    }

    public void setSpaceRequired(long requiredSpace) {
        this.spaceRequired = requiredSpace;
    }

    public static class State {
        public static final int COMPLETE = 0;
        public static final int PREPARING = 1;
        public static final int DOWNLOADING = 2;
        public static final int RESUMING = 3;
        public static final int UPDATING = 4;
    }

	/*
	 * Maps the queued file infos by their id, keeping the first one per id
	 */
	private synchronized Map<String, TitleFileInfo> getInfoMap() {
		// A HashMap does not keep queue order, so the update path in prepareDownloadList can
		// reorder the downloads.
		Map<String, TitleFileInfo> result = new HashMap<>();
		if (fileQueue != null) {
			Iterator<TitleFileInfo> i = fileQueue.iterator();

			while (i.hasNext()) {
				TitleFileInfo t = i.next();
				if (!result.containsKey(t.getId())) {
					result.put(t.getId(), t);
				}
			}
		}
		return result;
	}

	/**
	 * Needs keys titleid, name, folder, totalpages, isbn, checksum, image and title_file_list. The
	 * keys dlurls, localdir and requiredSpace are optional. Any missing key or bad value returns
	 * null, not a partly filled title.
	 */
	public static Title fromJsonObject(Context ctx, JSONObject jsonObject){
		Title title = null;

		try {
			JSONArray updateUrls = null;
			String localDir = null;

            if(jsonObject.has("dlurls")) {
                updateUrls = jsonObject.getJSONArray("dlurls");
            }

            if(jsonObject.has("localdir")) {
                localDir = jsonObject.getString("localdir");
            }

			// Create title object
			title = new Title(ctx, jsonObject.getString(TITLE_ID), localDir);
			title.setDescription(jsonObject.getString(Title.DESCRIPTION));
			title.setContentDirectoryName(jsonObject.getString(Title.DATA_FOLDER));
			title.setTotalPages(jsonObject.getInt(Title.TOTAL_PAGES));
			title.setIsbn(jsonObject.getString(Title.ISBN));
			title.setMd5Checksum(jsonObject.getString(Title.CHECKSUM));
			title.setImage(jsonObject.getString(Title.THUMBNAIL));
            title.setSpaceRequired(jsonObject.has("requiredSpace") ? jsonObject.getLong("requiredSpace") : 0L);

            // Without localdir there is no cache file path and no local file paths. localdir is
            // joined with no separator, so it must end with one. For example, "/data/b/" + "t1" +
            // "/" + "ab12.update".
            if (title.getParentDirectoryPath() != null) {
                // A ".." segment in the folder or id would place files outside localdir, so the
                // whole title is rejected.
                if (hasParentReference(title.getContentDirectoryName()) || hasParentReference(title.getTitleId())) {
                    throw new IllegalArgumentException("Invalid title folder: " + title.getContentDirectoryName());
                }
                title.setCacheFileLocation(title.getParentDirectoryPath() + title.getContentDirectoryName()
                        + File.separator
                        + title.getTitleId().toLowerCase() + Title.CACHE_FILE_EXT);
            }

			for(int i = 0; updateUrls != null && i< updateUrls.length(); i++) {
				title.setDownloadLocations(updateUrls.getString(i));
			}

			JSONArray list = jsonObject.getJSONArray("title_file_list");

			for(int i = 0; i< list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				TitleFileInfo t = TitleFileInfo.fromJSON(item);
                if(title.getParentDirectoryPath() != null) {
                    // The same rule applies to each file path. One bad entry makes the whole title
                    // null.
                    if (hasParentReference(t.getPath())) {
                        throw new IllegalArgumentException("Invalid file path: " + t.getPath());
                    }
                    t.setLocalPath(title.getParentDirectoryPath() + t.getPath());
                }
				title.addDownload(t);
			}

		} catch(Exception e) {
            e.printStackTrace();
            title = null;
		}
		return title;
	}

    /**
     * Splits on both / and \ and matches only whole ".." segments. For example, "a/../b" and
     * "a\..\b" are true, and "a/..b" is false. Null is false.
     */
    private static boolean hasParentReference(String path) {
        if (path == null) {
            return false;
        }
        for (String part : path.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    public static Title fromCacheFile(Context context, File cacheFile) {
        Title toReturn = null;
        try {
            if (cacheFile.exists()) {
                // Lines are joined without newlines. This keeps the JSON valid, because a raw
                // newline is only whitespace between JSON tokens.
                BufferedReader br = new BufferedReader(new FileReader(cacheFile));
                StringBuilder builder = new StringBuilder();
                String line = br.readLine();

                while (line != null) {
                    builder.append(line);
                    line = br.readLine();
                }
                br.close();
                String fileData = builder.toString();
                // Returns null if the file is missing or the JSON does not meet fromJsonObject's
                // rules.
                toReturn = Title.fromJsonObject(context, new JSONObject(fileData));
			}
        } catch (Exception ex) {
            Logger.Write(TAG + ".fromCacheFile", ex);
            ex.printStackTrace();
        }
        return toReturn;
    }

    public boolean writeCacheFile() {
        // The cache location is set only when localdir was present, so this overload needs a title
        // built with one.
        return writeCacheFile(new File(getCacheFileLocation()), dlInfo);
    }

    public static boolean writeCacheFile(File cacheFile, String data) {
        BufferedWriter writer = null;
        boolean isSuccess = true;
        try {
            // The old file is removed before writing, so a failed write leaves no earlier copy.
            // Returns false on any exception.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            // Creates missing parent folders so a first-time title can write its cache file.
            File dir = new File(cacheFile.getParent());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            cacheFile.createNewFile();
            writer = new BufferedWriter(new FileWriter(cacheFile));
            writer.write(data);
            writer.close();
		} catch (Exception ex) {
			Logger.Write(TAG + ".writeCacheFile", ex);
            if(writer != null) {
                try {
                    writer.close();
                } catch(Exception ignored) {

                }
            }
            isSuccess = false;
		}
        return isSuccess;
    }

	/*
	 * Adds a new title info item to download queue
	 * 
	 * @param fileInfo - object containing information of the download
	 */
	public synchronized void addDownload(TitleFileInfo fileInfo) {
		fileQueue.offer(fileInfo);
		// totalDownloads follows the queue size after each add and is the baseline for
		// getCurrentPosition.
		totalDownloads = fileQueue.size();
	}

	public void deleteExtraFiles() {
		// Does nothing until prepareDownloadList has filled deleteQueue. The queue is emptied even
		// when some deletions fail.
		if (this.deleteQueue != null) {
            if(deleteQueue.size() > 0) {
                while (deleteQueue.size() > 0) {
                    File f = deleteQueue.poll();
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
		}
	}

	/*
	 * Disposes the title object
	 */
	public synchronized void dispose() {
		// After this, the queue methods dereference a null fileQueue, so this must be the last
		// call on the object.
		this.fileQueue.clear();
		this.fileQueue = null;
		this.tag = null;
	}

	/*
	 * Prepares the title download list. Without an old title, files already
	 * complete on disk are skipped; with an old title, unchanged complete files
	 * are skipped and stale files are queued for deletion.
	 */
	public void prepareDownloadList(Title oldTitleInfo) throws Exception {
		try {
			Queue<TitleFileInfo> newList = new ArrayDeque<>();
            // Each call starts a fresh delete list and drops anything a previous call queued.
            this.deleteQueue = new ArrayDeque<>();
            if(oldTitleInfo == null) {
                downloadState = "Downloading... ";
				Iterator<TitleFileInfo> i = fileQueue.iterator();
                TitleFileInfo t;
                while (i.hasNext()) {
                    t = i.next();
                    // sizeTotal is added to, not reset, so it only comes out right once per object
                    // starting from 0.
                    sizeTotal += t.getLengthTotal();
                    File f = new File(t.getLocalPath());
                    boolean fileDifferent = true;
                    if(f.exists()) {
                        downloadState = "Resuming... ";
                        long flen = f.length();
                        // A file on disk is treated as complete by length alone. Its content is
                        // not checked.
                        fileDifferent = t.getLengthTotal() != flen;
                        t.setLengthDownloaded(flen);
                        // A file longer than expected is queued for deletion and fetched from
                        // zero. For example, expected 100 and on disk 120 means 0 bytes
                        // downloaded.
                        if(flen > t.getLengthTotal()) {
                            this.deleteQueue.offer(f);
                            t.setLengthDownloaded(0L);
                        }
                        sizeDownloaded += t.getLengthDownloaded();
                    }
                    if(fileDifferent) {
                        newList.offer(t);
                    }
                }
                sizeTotalToDownload = sizeTotal;
                // For example, totals of 300 with 140 already on disk give 160 bytes still needed.
                this.setSpaceRequired(sizeTotal- sizeDownloaded);
                fileQueue.clear();
                fileQueue.addAll(newList);
            } else {
                sizeTotalToDownload = 0;
                long deleteSize = 0;
                // Title exists already
                Map<String, TitleFileInfo> newListMap = this.getInfoMap();
                Map<String, TitleFileInfo> oldListMap = oldTitleInfo.getInfoMap();

                for (TitleFileInfo m: newListMap.values()) {
					sizeTotal += m.getLengthTotal();
				}

                for (String key : oldListMap.keySet()) {
                    if (newListMap.containsKey(key)) {
                        TitleFileInfo t = newListMap.get(key);
                        File f = new File(t.getLocalPath());
                        // A file is kept only if it has full length on disk and the same md5 as in
                        // the old list. Otherwise it is deleted and fetched again.
                        boolean fileComplete = f.exists() && f.length() == t.getLengthTotal();
                        boolean fileSame = t.getMd5().equals(oldListMap.get(key).getMd5());
                        if (fileSame && fileComplete) {
                            // The file exists and is complete. Remove it from new list
                            newListMap.remove(key);
                        } else {
                            // The file changed or is incomplete
                            this.deleteQueue.offer(f);
                            // File.length() is 0 for a missing file, so absent files add nothing
                            // to the freed space.
                            deleteSize += f.length();
                        }
                    } else {
                        // New list contains different file.
                        // The old file will be no longer needed
                        File f = new File(oldListMap.get(key).getLocalPath());
                        // The id is gone from the new list, so its old local file is deleted.
                        deleteSize += f.length();
                        this.deleteQueue.offer(f);
                    }
                }

                // Now add to download list each file
                for (String key : newListMap.keySet()) {
                    TitleFileInfo t = newListMap.get(key);
                    newList.offer(t);
                    sizeTotalToDownload += t.getLengthTotal();
                }
                // This can be negative when more space is freed than downloaded. For example, 200
                // to fetch and 500 to delete gives -300.
                this.setSpaceRequired(sizeTotalToDownload - deleteSize);
                fileQueue.clear();
                fileQueue.addAll(newList);
                // Progress restarts at 0 over only the files that actually need fetching.
                totalDownloads = fileQueue.size();
                downloadState = "Updating... ";
            }
			// Dispose the current list and set new list
			newList.clear();
		} catch (Exception ex) {
			Logger.Write(TAG, ex);
			// The original cause is only written to the log. Callers see this generic message.
			throw new Exception("Error creating download list.");
		}
	}
}
