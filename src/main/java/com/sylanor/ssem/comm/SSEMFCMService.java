/*
 * Handles incoming Firebase Cloud Messaging pushes and routes each data payload by the main
 * activity's state. If the activity is running and on top, the "action" value is broadcast
 * straight to SSEMBroadCastReciv; otherwise a notification is posted unless "noti" is "N".
 * sendNotification first calls setBadge, which bumps a counter stored in preferences, and reuses
 * that count as both the notification id and the PendingIntent request code. prepareIntent then
 * decides whether a tap fires a broadcast or opens SMainActivity. The data and rmData helpers read
 * and write strings in a private SharedPreferences file named through
 * SSEMConst.getPackageName(pref).
 */
package com.sylanor.ssem.comm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sylanor.ssem.R;
import com.sylanor.ssem.SMainActivity;
import com.sylanor.ssem.SNotiUtil;

public class SSEMFCMService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		
		
		SSEMLogger.print("PUSH_From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			SSEMLogger.print("MY1 :: Message data payload: " + remoteMessage.getData());
			
			
			SSEMLogger.print("MY1 :: Message data payload: " + remoteMessage.getData().get("noti"));
			
			
			// All three checks must pass to count as foreground: an activity instance exists,
			// running() is true and onTop() is true.
			if (SMainActivity.getActivity() != null && SMainActivity.getActivity().running() && SMainActivity.getActivity().onTop()) {
				SSEMLogger.print("MY1 :: App is Running foreground : ");
				
				// No notification is shown in the foreground, so the page only learns of the push
				// through this broadcast.
				sendBroadCastToWebview(remoteMessage.getData().get("action"));
				
			} else if (SMainActivity.getActivity() != null && SMainActivity.getActivity().running()) {
				SSEMLogger.print("MY1 :: App is Running Background : ");
				// Only the exact value "N" suppresses the notification; a missing "noti" key gives
				// null, and null still shows one.
				if (!"N".equals(remoteMessage.getData().get("noti")))
					sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("action"));
			} else {
				SSEMLogger.print("MY1 :: App is Not Running : ");
				if (!"N".equals(remoteMessage.getData().get("noti")))
					sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"), remoteMessage.getData().get("action"));
			}
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {			
			// The notification payload is only logged here and never drives a notification of its
			// own.
			SSEMLogger.print("Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
	}
	
	
	/**
	 * Sends an explicit intent to the receiver class with the PUSH_ACTION extra. Unlike the tap
	 * intents built in prepareIntent, it carries no NOTI_CLICK extra.
	 */
	private void sendBroadCastToWebview(String action) {
		Intent intent = new Intent(this, SSEMBroadCastReciv.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("PUSH_ACTION", action);
		SSEMLogger.print("MY1 :: is Running :: send Broadcase");
		sendBroadcast(intent);
	}
	
	
	/**
	 * The badge count is the notify id, so successive pushes get different ids and stack instead
	 * of replacing one another. For example, a stored count of "2" gives badge 3, which becomes
	 * both notification id 3 and request code 3. Distinct request codes also keep
	 * FLAG_UPDATE_CURRENT from overwriting the extras of an earlier notification's PendingIntent.
	 */
	private void sendNotification(String title, String messageBody, String actionVal) {
		int badge = setBadge();
		PendingIntent pendingIntent = prepareIntent(this, badge, actionVal);
		
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, SNotiUtil.DFLT_CHANNEL_ID)
			.setAutoCancel(true)
			.setTicker("SSEM")
			.setShowWhen(true)
			.setWhen(System.currentTimeMillis())
			.setSmallIcon(R.drawable.ic_ssem_noti)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_ssem_noti))
			.setColor(Color.argb(1, 241, 143, 46))
			.setTimeoutAfter(1000 * 60 * 60 * 24)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
			.setContentTitle(title)
			.setContentText(messageBody)
			.setSound(defaultSoundUri)
			.setLights(Color.argb(1, 241, 143, 46), 2000, 1000)
			.setPriority(NotificationManager.IMPORTANCE_HIGH)
			.setDefaults(NotificationCompat.DEFAULT_ALL)
			.setNumber(1)
			.setVibrate(new long[] { 1000, 1000, 1000, 1000 })
			.setContentIntent(pendingIntent);
		
		// When the ringer is silent or on vibrate, the four-entry pattern is replaced by a
		// five-entry one. The first entry is the delay before vibrating, and the rest alternate on
		// and off durations in milliseconds.
		if (!SSEMFCMService.checkRingerIsOn(this))
			notificationBuilder.setVibrate(new long[] { 1000, 1000, 1000, 1000, 1000 });

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(badge, notificationBuilder.build());
	}
	
	
	/**
	 * Passes a null value, which the three-argument form treats as a read.
	 */
	public String data(String pref, String key) {
		return this.data(pref, key, null);
	}
	
	
	/**
	 * A null or empty val means read and returns the stored string, or null if there is none. Any
	 * other val is written with a synchronous commit and returned, so an empty string can never be
	 * stored through this method.
	 */
	public String data(String pref, String key, String val) {
		SharedPreferences savePref = this.getApplication().getSharedPreferences(SSEMConst.getPackageName(pref), Context.MODE_PRIVATE);
		if (val == null || val.length() == 0) {
			return savePref.getString(key, null);
		} else {
			SharedPreferences.Editor prefEdit = savePref.edit();
			prefEdit.putString(key, val);
			prefEdit.commit();
			return val;
		}
	}
	
	/**
	 * Removes the key with a synchronous commit, so a read made right after this returns null.
	 */
	public void rmData(String pref, String key) {
		SharedPreferences savePref = this.getApplication().getSharedPreferences(SSEMConst.getPackageName(pref), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = savePref.edit();
		prefEdit.remove(key);
		prefEdit.commit();
	}
	
	
	/**
	 * Adds 1 to the stored PUSH_COUNT, so a stored "4" becomes 5 and an absent or blank value
	 * becomes 1. A stored value that is not an integer makes parseInt throw NumberFormatException.
	 */
	private int setBadge() {
		int count = 1;
		String data = data("PUSH", "PUSH_COUNT");
		if (data != null && data.trim().length() != 0) {
			count += Integer.parseInt(data);
		}
		
		
		// The new count is saved before the broadcast, so the next push starts from it.
		data("PUSH", "PUSH_COUNT", String.valueOf(count));
		
		Intent badgeIntent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		badgeIntent.putExtra("badge_count_package_name", SMainActivity.class.getPackage().getName());
		badgeIntent.putExtra("badge_count_class_name", SMainActivity.class.getName());
		badgeIntent.putExtra("badge_count", count);
		
		sendBroadcast(badgeIntent);
		
		return count;
	}
	
	
	/**
	 * When the activity is on top, a tap fires a broadcast to SSEMBroadCastReciv carrying
	 * NOTI_CLICK "Y". Otherwise a tap opens SMainActivity. Both PendingIntents use
	 * FLAG_UPDATE_CURRENT and FLAG_MUTABLE, with requestCode telling notifications apart.
	 */
	private static PendingIntent prepareIntent(Context context, int requestCode, String action) {
		
		if (SSEMFCMService.isRunning()) {
			// 앱이 이미 실행중 이라면
			Intent intent = new Intent(context, SSEMBroadCastReciv.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("PUSH_ACTION", action);
			intent.putExtra("NOTI_CLICK", "Y");
			SSEMLogger.print("MY1 :: "+ action + "is Running :: send Broadcase");
			return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		} else {
			Intent intent = new Intent(context, SMainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			SSEMLogger.print("MY1 :: is not Running :: open Activity");
			// If the app is alive but not on top, the action travels on the activity intent too:
			// the tap brings the running activity back, and its onNewIntent sends it to the page.
			if (SMainActivity.getActivity() != null && SMainActivity.getActivity().running()) {
				SSEMLogger.print("MY1 :: is not Running :: send on tap");
				Intent receiverIntent = new Intent(context, SSEMBroadCastReciv.class);
				receiverIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				receiverIntent.putExtra("PUSH_ACTION", action);
				receiverIntent.putExtra("NOTI_CLICK", "Y");
				// putExtras(Intent) copies only the extras, not the receiver component or flags,
				// so the activity intent ends up with the same two extras as the else branch.
				intent.putExtras(receiverIntent);
			} else {
				SSEMLogger.print("MY1 :: is not Running :: execute Activity");
				intent.putExtra("PUSH_ACTION", action);
				intent.putExtra("NOTI_CLICK", "Y");
			}			
			return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		}
	}
	
	
	/**
	 * Uses only onTop(), without the running() check that onMessageReceived applies to its
	 * foreground branch.
	 */
	private static boolean isRunning() {
		if (SMainActivity.getActivity() == null) {
			return false;
		} else {
			return SMainActivity.getActivity().onTop();
		}
	}
	
	
	/**
	 * True only for RINGER_MODE_NORMAL; both silent and vibrate modes give false.
	 */
	private static boolean checkRingerIsOn(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * True in vibrate mode, or when the system setting vibrate_when_ringing is 1. If that setting
	 * is absent, it reads as 0.
	 */
	private static boolean checkVibrationIsOn(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			return true;
        } else if ((1 == Settings.System.getInt(context.getContentResolver(),"vibrate_when_ringing", 0))) {
             return true;
        } else {
             return false;
        }
	}
}
