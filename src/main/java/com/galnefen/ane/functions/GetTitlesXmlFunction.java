/*
 * Returns the title list as an XML string to the AIR caller, first seeding the database from a
 * title list file when the database is new. On that import it parses the file, fills in a missing
 * total size from the title's content folder on disk, stamps each title with the folder's
 * last-modified time, stores it, then deletes the file. If a step throws, the caller gets the
 * "<list></list>" placeholder, or null if even that could not be built.
 */
package com.galnefen.ane.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.DBManager;
import com.galnefen.ane.Logger;
import com.galnefen.ane.Title;
import com.galnefen.ane.TitleXmlParser;
import com.galnefen.ane.utils.FileUtils;

import java.io.File;
import java.util.List;

public class GetTitlesXmlFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		FREObject result = null;
		try{
			result = FREObject.newObject("<list></list>");
			DBManager db = DBManager.getInstance(freContext.getActivity().getApplicationContext());
			String titlesFile = AppGlobals.CONTENT_DIRECTORY + File.separator + AppGlobals.TITLE_LIST_FILE;
			File tFile = new File(titlesFile); 
			// The file is deleted after import, so a later call with the new-database flag still
			// set finds no file and skips the import.
			if(DBManager.isNewDatabase && tFile.exists()){
				List<Title> titles = TitleXmlParser.ParseTitlesXml(tFile);
				
				for(Title ti : titles){
					// A size of 0 is treated as unknown and replaced by the measured size of the
					// title's content directory.
					if(ti.getSizeTotal() == 0){
						ti.setSizeTotal(FileUtils.getDirectorySize(AppGlobals.CONTENT_DIRECTORY + File.separator + ti.getContentDirectoryName()));
					}
					File dir = new File(AppGlobals.CONTENT_DIRECTORY + File.separator + ti.getContentDirectoryName());
					if(dir.exists() && dir.isDirectory()){
						ti.setTimeStamp(dir.lastModified());
					}
					db.addTitle(ti);
				}
				tFile.delete();
				Logger.Write("DBManager", "Titles imported: " + String.valueOf(titles.size()));
			}
			result = FREObject.newObject(db.getTitlesXML());
		}catch(Exception ex){
			ex.printStackTrace();
			Logger.Write("GetTitlesXmlFunction",ex);
		}
		return result;
	}
}
