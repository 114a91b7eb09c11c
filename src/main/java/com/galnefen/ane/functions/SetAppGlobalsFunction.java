/*
 * Stores the three string arguments (content directory name, title info URL, user agent name) in
 * AppGlobals and records the package and app names in AIR. On Android 8.0 or later it also makes
 * sure a low-importance notification channel exists. Other functions read these globals; for
 * example, GetTitlesXmlFunction builds its paths from CONTENT_DIRECTORY. The call returns true on
 * success and false if anything throws, and any globals set before the failure stay set.
 */
package com.galnefen.ane.functions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.galnefen.ane.AIR;
import com.galnefen.ane.AppGlobals;
import com.galnefen.ane.Logger;
import com.galnefen.ane.utils.FileUtils;

public class SetAppGlobalsFunction implements FREFunction {

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObjects) {
		FREObject result = null;
		
		try{
			result = FREObject.newObject(false);
			
			String contentDirName = freObjects[0].getAsString();
			String titleInfoUrl = freObjects[1].getAsString();		
			String userAgentName = freObjects[2].getAsString();		
			
			Context context = freContext.getActivity().getApplicationContext(); 
			 
			AppGlobals.CONTENT_DIRECTORY = FileUtils.getContentDirectory(contentDirName);
			AppGlobals.USER_AGENT_NAME = userAgentName;
			AppGlobals.TITLE_INFO_URL = titleInfoUrl; 
			
			// The names are set before the channel block because the channel id and description
			// are built from them.
			AIR.setPackageName(context.getPackageName());
			AIR.setAppName(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());

			//channels
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// For example, package "com.example.app" gives the channel id
				// "com.example.app_dlsnc".
				AppGlobals.NOTIFICATION_CHANNEL_ID = AIR.getPackageName() + "_dlsnc";
				AppGlobals.NOTIFICATION_DESCRIPTION = AIR.getAppName() + " Alerts"; 
				AppGlobals.AppNotificationChannel = nm.getNotificationChannel(AppGlobals.NOTIFICATION_CHANNEL_ID);
				// The channel is created only when the system has none with this id, so repeated
				// calls do not recreate it.
				if(AppGlobals.AppNotificationChannel == null) {
				    NotificationChannel nc = new NotificationChannel(
							AppGlobals.NOTIFICATION_CHANNEL_ID, 
							AppGlobals.NOTIFICATION_DESCRIPTION, 
							NotificationManager.IMPORTANCE_LOW);
				    nc.setLightColor(Color.TRANSPARENT);
					// VISIBILITY_SECRET keeps these notifications off the lock screen.
					nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
					nm.createNotificationChannel(nc);
					Logger.Write("NotificationManager", "channel with id- " + AppGlobals.NOTIFICATION_CHANNEL_ID + " created.");
				}
			}
			result = FREObject.newObject(true);
		}catch(Exception e){
			// The failure is printed but not passed to Logger, and the result stays false.
			e.printStackTrace();
		}
		return result;
	}		
}
