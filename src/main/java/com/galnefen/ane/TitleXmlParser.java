/*
 * Loads titles from an XML file whose title elements carry their fields as attributes. The file is
 * read line by line into one string, with &, ' and @ escaped, then walked with a pull parser. A
 * title start tag builds a Title from its attributes, and the matching end tag adds it to the
 * list. A missing file, malformed XML or a non-numeric number attribute makes the whole call
 * return an empty list, dropping any titles already built.
 */
package com.galnefen.ane;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TitleXmlParser {
    private static XmlPullParserFactory pullParserFactory = null;
    @SuppressWarnings("FieldCanBeLocal")
    private static final String TITLE_TAG = "title";
    @SuppressWarnings("FieldCanBeLocal")
    private static final String TITLE_ROOT_TAG = "titles";

    public static ArrayList<Title> ParseTitlesXml(String titlesFilePath) {
        return ParseTitlesXml(new File(titlesFilePath));
    }


    public static ArrayList<Title> ParseTitlesXml(File file) {
        ArrayList<Title> result = null;

        try{
            StringBuilder buf = new StringBuilder();

            if(!file.exists()){
                // Caught below, so a missing file yields an empty list rather than null.
                throw new FileNotFoundException(file.getName());
            }

            BufferedReader br = new BufferedReader(new FileReader(file));

            String line;

            // Line breaks are not kept; each line is appended directly after the previous one.
            while((line=br.readLine()) != null){
                // Every & is escaped, including ones already escaped. "&amp;" in the file is read
                // back as the literal text "&amp;".
                line = line.replaceAll("&","&amp;");
                // The parser turns these entities back into the same characters, so an attribute
                // such as name="It's" is read as It's.
                line = line.replaceAll("'","&#39;");
                line = line.replaceAll("@","&#64;");
                buf.append(line);
            }

            br.close();

            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            parser.setInput(new StringReader(buf.toString()));

            int eventType = parser.getEventType();

            Title currentTitle = null;
            while(eventType != XmlPullParser.END_DOCUMENT){
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        // getEventType returns START_DOCUMENT before the first next call, so the
                        // list exists before any tag is seen.
                        result = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        // The match is case-insensitive and on the whole name, so TITLE matches
                        // but the titles root does not.
                        if(parser.getName().equalsIgnoreCase(TITLE_TAG)){
                            currentTitle = new Title();

                            // The id comes from the productid attribute, not from the titleid key
                            // used elsewhere in Title.
                            currentTitle.setTitleId(parser.getAttributeValue(null, "productid"));
                            currentTitle.setDescription(parser.getAttributeValue(null, Title.DESCRIPTION));
                            currentTitle.setContentDirectoryName(parser.getAttributeValue(null, Title.DATA_FOLDER));
                            currentTitle.setIsbn(parser.getAttributeValue(null, Title.ISBN));
                            currentTitle.setMd5Checksum(parser.getAttributeValue(null, Title.CHECKSUM));
                            currentTitle.setImage(parser.getAttributeValue(null, Title.THUMBNAIL));
                            // Without createdon, the time of parsing is used; a non-numeric value
                            // throws and empties the whole result.
                            currentTitle.setTimeStamp(parser.getAttributeValue(null, Title.DATE_CREATED) == null? System.currentTimeMillis() : Long.parseLong(parser.getAttributeValue(null, Title.DATE_CREATED)));
                            currentTitle.setTotalPages(parser.getAttributeValue(null, Title.TOTAL_PAGES) == null?0:Integer.parseInt(parser.getAttributeValue(null, Title.TOTAL_PAGES)));
                            currentTitle.setSizeTotal(parser.getAttributeValue(null, Title.TOTAL_SIZE) == null?0:Long.parseLong(parser.getAttributeValue(null, Title.TOTAL_SIZE)));
                            // A missing value or false in any case gives false; any other value, 0
                            // included, gives true.
                            currentTitle.setIsExternal(parser.getAttributeValue(null, Title.IS_EXTERNAL) == null? 0 : (parser.getAttributeValue(null, Title.IS_EXTERNAL).equalsIgnoreCase("false")? 0 : 1));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A self-closing title tag also produces an end tag event, so it is added
                        // too.
                        if(parser.getName().equalsIgnoreCase(TITLE_TAG) && currentTitle != null){
                            result.add(currentTitle);
                        }
                        break;
                }
                try {
                    eventType = parser.next();
                } catch (XmlPullParserException e) {
                    Logger.Write("TitleXmlParser", e);
                    // The parser may stay at the error, so the outer catch ends the loop.
                    throw e;
                }
            }
        } catch(Exception e){
            Logger.Write("TitleXmlParser", e);
            result = new ArrayList<>();
        }

        return result;
    }
}
