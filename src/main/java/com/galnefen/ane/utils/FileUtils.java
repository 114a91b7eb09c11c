/*
 * Helpers for external storage paths, sizes, zip extraction, recursive deletion and a line-based
 * title index. The index file holds "<list>" on its first line, one "<title .../>" entry per line,
 * and "</list>" last. updateTitlesList and deleteTitle read it whole, strip the wrapper lines,
 * edit the entries and rewrite the file. Both, like WriteLogFile, build their paths from
 * AppGlobals.CONTENT_DIRECTORY, which must be set before they are called.
 */
package com.galnefen.ane.utils;

import android.os.Environment;

import com.galnefen.ane.AIR;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    private static final String LOG_TAG = FileUtils.class.getSimpleName();
    /**
     * Substrings that exclude a mount point in getExternalStorageDirectoryList, matched
     * case-insensitively anywhere in the path.
     */
    private static final String[] restricted = new String[]{"secure", "asec"};
    /**
     * A mount is listed only if its filesystem type contains one of these.
     */
    private static final String[] file_systems = new String[]{"vfat"};

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getContentDirectory(String rootDirectory) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + rootDirectory;
        File dir = new File(path);
        // mkdirs() also returns false when the folder already exists, so the result is only logged
        // and the path is returned either way.
        boolean result = dir.mkdirs();
        Logger.Write("FileUtils", "path: " + path + " | " + String.valueOf(result));
        Logger.Write("FileUtils", "getAbsolutePath: " + dir.getAbsolutePath());
        Logger.Write("FileUtils", "getPath: " + dir.getPath());
        return dir.getAbsolutePath();
    }

    /**
     * Returns null when /proc/mounts is missing or reading fails, and an empty list when no mount
     * qualifies.
     */
    public static ArrayList<String> getExternalStorageDirectoryList() {
        ArrayList<String> paths = null;
        try {
            File f = new File("/proc/mounts");
            if (f.exists()) {
                paths = new ArrayList<String>();
                FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("/")) {
                        // Fields are device, mount point, filesystem type and options, so a line
                        // such as "dev /mnt/x vfat rw,... 0 0" passes when /mnt/x is an existing
                        // directory.
                        String[] tokens = line.split("\\s");
                        // check that the volume is valid
                        if (tokens.length >= 4
                                && GenericUtils.stringContainsWords(tokens[2],file_systems)) {
                            // check that it's a valid, writable directory
                            File tf = new File(tokens[1]);
                            if (tf.exists()
                                    && tf.isDirectory()
                                    && !GenericUtils.stringContainsWords(tokens[1], restricted)
                                    && tokens[3].startsWith("rw,")) {
                                paths.add(tokens[1]);
                            }
                        }
                    }
                }
                br.close();
            }
        } catch (Exception e) {
            paths = null;
        }
        return paths;
    }

    public static long getAvailableSpace(String path) {
        long freeBytes = 0;
        try {
            File f = new File(path);
            // Returns 0 when the path cannot be queried.
            freeBytes =  f.getUsableSpace();
        } catch (Exception e) {}
        return freeBytes;
    }

    public static String getSizeInUnits(final long size) {
        return getSizeInUnits(Double.valueOf(size));
    }

    public static String getSizeInUnits(double size) {
        String[] units = {" B", " KB", " MB", " GB", " TB", " PB", " EB", " ZB", " YB"};
        /*
        B	byte	 	    1 B
        KB	kilobyte	    1024 B
        MB	megabyte	    1024 KB
        GB	gigabyte	    1024 MB
        TB	terabyte	    1024 GB
        PB	petabyte	    1024 TB
        EB	exabyte	        1024 PB
        ZB	zettabyte	    1024 EB
        YB	yottabyte	    1024 ZB
        */
        int i = 0;
        // Uses strict ">", so 1024 stays "1024.0 B", while 1536 becomes 1.5 with i=1 and
        // ceil(15)/10 gives "1.5 KB".
        while(size > 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        // Rounds up to one decimal, so 1.01 shows as "1.1".
        return String.valueOf(Math.ceil(size * 10) / 10) + units[i];
    }

    public static long getDirectorySize(String dirPath){
        long dirSize = 0;
        try {
            // Any exception during the walk discards the partial sum and returns 0.
            dirSize = getDirSize(dirPath);
        } catch (Exception e) {
            Logger.Write("getDirectorySize", e);
        }
        return dirSize;
    }

    /**
     * Adds file lengths depth-first, recursing into each subfolder; a path that is not an existing
     * directory counts as 0.
     */
    private static long getDirSize(String dirPath){
        long size = 0;
        File d = new File(dirPath);
        if(d.exists() && d.isDirectory()) {
            for(File f: d.listFiles()) {
                if(f.isDirectory()) {
                    size += getDirSize(f.getAbsolutePath());
                } else {
                    size +=f.length();
                }
            }
        }
        return size;
    }

    /**
     * The archive is read only when it exists and its path ends in a lowercase ".zip". A path
     * without a dot makes substring throw, which returns false. The result is true whenever no
     * exception occurs, even if nothing was extracted.
     */
    public static boolean unZipFile(URI zipFilePath, String destinationDir) {
        String fileName = "";
        InputStream is = null;
        ZipInputStream zi = null;
        try {
            final int BUFFER = 1024;
            ZipEntry ze = null;
            File f = new File(zipFilePath);
            fileName = zipFilePath.getPath();
            Logger.Write("FileUtils: unZipFile", "UNZIPING "+fileName);
            Logger.Write("FileUtils: unZipFile", "EXISTS "+String.valueOf(f.exists()));
            Logger.Write("FileUtils: unZipFile", "EQUALS " + String.valueOf(fileName.substring(fileName.lastIndexOf(".")).equals(".zip")));
            if (f.exists() && fileName.substring(fileName.lastIndexOf(".")).equals(".zip")) {
                is = new FileInputStream(f);
                zi = new ZipInputStream(new BufferedInputStream(is));
                // Resolved once so each entry's canonical path can be compared against it.
                String destPath = new File(destinationDir + File.separator).getCanonicalPath();
                while ((ze = zi.getNextEntry()) != null) {
                    fileName = ze.getName(); //zip file entry name
                    Logger.Write("FileUtils: unZipFile", "zip file " + destinationDir + File.separator + fileName); //destination file path
                    // skip entries that would end up outside the destination directory
                    if (!new File(destinationDir + File.separator + fileName).getCanonicalPath().startsWith(destPath + File.separator)) {
                        continue;
                    }
                    // Directory entries create their folders. File entries create their parent
                    // folders first, since an archive need not hold folder entries.
                    if (ze.isDirectory()) {
                        File fmd = new File(destinationDir + File.separator + fileName);
                        fmd.mkdirs();
                        continue;
                    }
                    // File entries create their parent folders before the output stream opens.
                    new File(destinationDir + File.separator + fileName).getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(destinationDir + File.separator + fileName);
                    byte[] buffer = new byte[BUFFER]; 
                    int count;
                    // Copies the current entry in 1024-byte chunks until the stream reports its
                    // end.
                    while ((count = zi.read(buffer)) != -1) { //Read data via buffer
                        fout.write(buffer, 0, count);
                    }
                    fout.close();
                    zi.closeEntry();
                }
                zi.close(); //close input stream
            }
            return true;
        } catch(Exception e) {
            Logger.Write("FileUtils: unZipFile", e);
            return false;
        } finally {
            // The finally block also closes the raw file stream when an exception skips
            // zi.close().
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes children depth-first and then the target, which also works on a plain file. The
     * result is false only when an exception is thrown; a delete() that returns false leaves it
     * true.
     */
    public static Boolean deleteDirectory(File target) {
        Boolean b = true;
        try {
            if(target.isDirectory()){
                for(File child : target.listFiles()){
                    if(child.isDirectory()) {
                        deleteDirectory(child);
                    }else {
                        child.delete();
                    }
                }
            }
            target.delete();
        } catch (Exception e) { b = false; }
        return b;
    }

    public static Boolean deleteDirectory(String dirPath) {
        return deleteDirectory(new File(dirPath));
    }

    /**
     * Returns -1 when dir is not a directory. Names are lowercased before matching but fileExt is
     * not, so fileExt must be lowercase, e.g. ".zip".
     */
    public static int getFileCount(String dir, final String fileExt) {
        File d = new File(dir);
        int c = -1;
        if (d.isDirectory() && d.exists()) {
            if(fileExt != null) {
                c = d.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return (name.toLowerCase().endsWith(fileExt));
                    }
                }).length;
            } else {
                c = d.listFiles().length;
            }
        }
        return c;
    }

    public static int getFileCount(String dir) {
        return getFileCount(dir, null);
    }

    /**
     * Appends "\t<title" + titleDetails + "/>" unless an equal line already exists, comparing with
     * all whitespace removed and case ignored. For example, " id="7"" produces "\t<title
     * id="7"/>", which also matches an existing "<title id = "7" />". Failures are logged, sent as
     * AIR.EVENT_ERROR and return false.
     */
    public static boolean updateTitlesList(String titleDetails) {
        boolean successful = true;
        try {
            if (AppGlobals.CONTENT_DIRECTORY == null) throw new Exception(AppGlobals.InfoStrings.err_no_content_dir);
            File indexFile = new File(AppGlobals.CONTENT_DIRECTORY + File.separator + AppGlobals.TITLE_LIST_FILE);
            FileWriter fileWriter = null;
            BufferedWriter br = null;
            String line = null;
            String content = "";
            ArrayDeque<String> list = new ArrayDeque<String>();
            boolean hasLine = false;

            content = "\t<title" + titleDetails + "/>";

            // Check file for existing title details
            if (indexFile.exists()) {
                FileReader fr = new FileReader(indexFile);
                BufferedReader rd = new BufferedReader(fr);
                while ((line = rd.readLine()) != null) {
                    // Once a match is found the flag stays true, because later lines are no longer
                    // compared.
                    if (hasLine == false) {
                        // Remember whether this title is already listed
                        if(line.replaceAll("\\s+", "").toLowerCase().equals(content.replaceAll("\\s+", "").toLowerCase())){
                            hasLine = true;
                        } else {
                            hasLine = false;
                        }
                    }
                    list.add(line);
                }
                rd.close();
                // Drops the first and last lines, taken to be the "<list>" wrappers, which are
                // added back before writing.
                list.poll();
                list.pollLast();
            }
            if (hasLine == false) list.add(content);
            list.addFirst("<list>");
            list.addLast("</list>");

            // The whole file is rewritten from the deque, so the wrappers and every kept entry are
            // written out in order.
            fileWriter = new FileWriter(indexFile);
            br = new BufferedWriter(fileWriter);
            while((line = list.poll()) != null) {
                br.write(line);
                br.newLine();
            }
            br.close();
            fileWriter.close();
        } catch (Exception e) {
            successful = false;
            e.printStackTrace();
            Logger.Write(FileUtils.class.getSimpleName(), e.getMessage());
            AIR.dispatchEvent(AIR.EVENT_ERROR, e.getMessage());
        }
        return successful;
    }

    /**
     * Lines holding the quoted title id are dropped from the rewritten list, and the last such line
     * is parsed for its "folder" attribute. That folder under the content directory is deleted
     * before the index is rewritten.
     */
    public static void deleteTitle(String titleId) throws Exception {
        Exception error = null;
        FileReader fr = null;
        BufferedReader rd = null;
        FileWriter fileWriter = null;
        BufferedWriter br = null;
        try {
            if (AppGlobals.CONTENT_DIRECTORY == null) throw new Exception(AppGlobals.InfoStrings.err_no_content_dir);
            File indexFile = new File(AppGlobals.CONTENT_DIRECTORY + File.separator + AppGlobals.TITLE_LIST_FILE);
            String line = null;
            ArrayDeque<String> list = new ArrayDeque<String>();
            String[] details = null;

            // Check file for existing title details
            if (indexFile.exists()) {
                fr = new FileReader(indexFile);
                rd = new BufferedReader(fr);
                while ((line = rd.readLine()) != null) {
                    // A line is matched when it contains the id in double quotes, so id 7 matches
                    // the attribute value "7" anywhere in the line.
                    if (line.contains("\"" + titleId + "\"")) {
                        line = GenericUtils.stringReplaceAll(line, "= ", "=");
                        line = GenericUtils.stringReplaceAll(line, " =", "=");
                        // Normalises attributes so each `key="value" ` becomes `key`value|`. For
                        // example, `<title id="7" folder="t7" name="x"/>` splits into `<title
                        // id`7`, `folder`t7` and `name`x"/>`.
                        line = GenericUtils.stringReplaceAll(line, "=\"", "`");
                        line = GenericUtils.stringReplaceAll(line, "\"  ", "\" ");
                        line = line.replace("\" ", "|");
                        details = line.split("\\|");
                    } else {
                        list.add(line);
                    }
                }
                list.poll(); list.pollLast();
            }
            // Get content dir from title details
            String dir = null;
            if (details != null && details.length > 0) {
                for (String item : details) {
                    String[] kvp = item.split("`");
                    if (kvp.length > 1) {
                        // Only an item whose key trims to exactly "folder" sets dir; with several
                        // matching lines the last one wins.
                        if (kvp[0].trim().toLowerCase().equals("folder")) {
                            dir = kvp[1].trim();
                        }
                    }
                }
            }
            // With no matching title, or no folder item, nothing is deleted and the index is left
            // unchanged.
            if (dir == null) {
                throw new Exception(AppGlobals.InfoStrings.err_no_locate_content_dir);
            }
            deleteDirectory(new File(AppGlobals.CONTENT_DIRECTORY + File.separator + dir));
            // Update the title list file
            list.addFirst("<list>");
            list.addLast("</list>");
            fileWriter = new FileWriter(indexFile);
            br = new BufferedWriter(fileWriter);
            while((line = list.poll()) != null) {
                br.write(line);
                br.newLine();
            }
        } catch (Exception e) {
            error = e;
        } finally {
            // Readers and writers close before any captured error is rethrown, so the caller still
            // sees the original exception.
            if (fr != null) fr.close();
            if (rd != null) rd.close();
            if (br != null) br.close();
            if (fileWriter != null) fileWriter.close();
        }
        if (error != null) throw error;
    }

    /**
     * Appends the message and a blank line to the error log under the content directory; any
     * failure is ignored.
     */
    public static void WriteLogFile(String message) {
        try {
            File logFile = new File(AppGlobals.CONTENT_DIRECTORY + File.separator + AppGlobals.ERROR_LOG_FILE);
            FileWriter fileWriter = new FileWriter(logFile, true);
            BufferedWriter br = new BufferedWriter(fileWriter);
            br.write(message);
            br.newLine();
            br.newLine();
            br.close();
            fileWriter.close();
        } catch (Exception e) {}
    }
}
