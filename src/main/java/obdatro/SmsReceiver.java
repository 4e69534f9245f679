/*
 * Listens for incoming SMS broadcasts while auto reply or play text is enabled, can send a canned
 * reply, and can open a reply dialog. Each received PDU is decoded into an SmsInfo from
 * messageQueue, and its sender is looked up in contacts for a display name. A MSG_SME_SMS_MSG is
 * then posted to CallbackMessageHandler.instance, which passes SME_SMS_MSG to the state server.
 * Calls must go constructor, initReceivers, then registerReceivers; unregisterReceivers or
 * shutdown undoes registration and empties the queue.
 */
package obdatro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.elnonex.commonlib.appmanagement.ApConfig;
import com.elnonex.commonlib.utils.ArrayQueue;
import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.obdatro.AppIf;
import com.elnonex.obdatro.senseUsage.SmsReceivedDialog;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;

import java.util.List;

public class SmsReceiver {
	private SmsManager 				smsManager;
	private BroadcastReceiver 		receivedReceiver;
	private BroadcastReceiver       sentReceiver;
	private IntentFilter 			smsFilter;
	private	PendingIntent   		sentIntent;
	private boolean 				receiving;
	private String[] 				projection;
	/**
	 * The most recently constructed object, returned by getInstance; null before the first
	 * construction.
	 */
	private static SmsReceiver 		instance = null;
	public ArrayQueue<SmsInfo> 			messageQueue;
	private ServiceMotion 			service;
	/**
	 * These flags record which receivers were actually registered, so unregistering touches only
	 * those.
	 */
	private boolean		    		playTextRegistered = false;
	private boolean		    		autoReplyRegistered = false;

	/**
	 * Must run after the constructor, which creates messageQueue, and before registerReceivers,
	 * which registers the receiver and filter built here.
	 */
	public void 			initReceivers() {
		receiving = false;
		messageQueue.makeEmpty();
		smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		receivedReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();            
	               
				// Broadcasts without extras carry no messages and are ignored.
				if (null == bundle) {
					return;                
				}
	            
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				// One SmsInfo is filled and one message posted for each PDU.
				for (int i = 0; i < pdusObj.length; i++) {
					SmsInfo info = messageQueue.getNextObj();
					info.smsMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					info.address = info.smsMessage.getOriginatingAddress();   
					// Without a contact match, the display name stays the raw sender address.
					info.displayName = info.address;
				
					// Do the contacts query and combine the display names 
					Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(info.address));
					// The projection holds only DISPLAY_NAME, which is why column 0 is read.
					Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst())
							info.displayName = cursor.getString(0);  // DISPLAY_NAME           
						cursor.close();            
					}
					if(LogMsg.Mask.UnfrequentMsg.log)Log.i("SmsMessageReceiver","displayName  = " + info.displayName);
					CallbackMessageHandler handler = CallbackMessageHandler.instance;
					// The check comes after the entry is filled, so once receiving is false one
					// SmsInfo is still taken but nothing is posted.
					if(receiving == false)
						break;
					if(handler!=null)
						if(!handler.sendEmptyMessage(CallbackMessageHandler.MSG_SME_SMS_MSG)) {
							Log.e("SmsMessageReceiver","sendEmptyMessage to callback failed");
						}
								
				}
			}
		};
	}
	/**
	 * Calling this again while receiving does nothing. With both features disabled nothing is
	 * registered and receiving stays false.
	 */
	public void 			registerReceivers() {
		if(receiving == true)
			return;
		if (!ApConfig.enableAutoReply && !ApConfig.enablePlayText) {
			return;
		}
		if(ApConfig.enablePlayText || ApConfig.enableAutoReply) {
			// Passing the client handler makes onReceive run on that handler's thread.
			service.registerReceiver(receivedReceiver, smsFilter, null, AppIf.get().getClientHandler());
			playTextRegistered = true;
		}
		if(ApConfig.enableAutoReply) {
			// The send-result receiver is registered only for auto reply, whose parts are sent
			// with sentIntent.
			service.registerReceiver(sentReceiver, new IntentFilter("com.elnonex.obdatro.SMS_SENT_ACTION"));
			autoReplyRegistered = true;
		}
			
		receiving = true;	
	}
	/**
	 * Unregistering a receiver that was never registered throws IllegalArgumentException, hence
	 * the per-receiver flags.
	 */
	public void 			unregisterReceivers() {
		if(receiving == false)
			return;
		messageQueue.makeEmpty();
		if(playTextRegistered) {
			playTextRegistered = false;
			service.unregisterReceiver(receivedReceiver);
		}
		if(autoReplyRegistered) {
			autoReplyRegistered = false;
			service.unregisterReceiver(sentReceiver);
		}
		receiving = false;	
	}

	public SmsReceiver(ServiceMotion service, StateServer stateServer, MotionCommands recorder) {
   		instance = this;
   		this.service = service;
   		projection = new String[] {android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME};
   		messageQueue = new ArrayQueue<SmsInfo>(SmsInfo[].class, SmsInfo.class, 50);
   		smsManager = SmsManager.getDefault();
   		// Its action matches the filter registered for sentReceiver, so every part sent by
   		// sendAutoReply reports back there.
   		sentIntent = PendingIntent.getBroadcast(service, 0, new Intent("com.elnonex.obdatro.SMS_SENT_ACTION"), 0);
   		sentReceiver = new BroadcastReceiver() {
   			@Override
   			public void onReceive(Context context, Intent intent) {
   				String 		resultString = null;
   				boolean		flag = true;
   				
   				// Result codes not listed leave resultString null and flag true, so they are
   				// logged as an error with null text.
   				switch(getResultCode()) {
   				case Activity.RESULT_OK:
   					resultString = "Message sent!";
   					flag = false;
   					break;
   				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
   					resultString = "Error.";
   					flag = true;
   					break;
   				case SmsManager.RESULT_ERROR_NO_SERVICE:
   					resultString = "Error: No service.";
   					flag = true;
   					break;
   				case SmsManager.RESULT_ERROR_NULL_PDU:
   					resultString = "Error: Null PDU.";
   					flag = true;
   					break;
   				case SmsManager.RESULT_ERROR_RADIO_OFF:
   					resultString = "Error: Radio off.";
   					flag = true;
   					break;
   				}
   				// When the error mask is off, failures are logged by the info branch instead.
   				if(flag && LogMsg.Mask.ErrorMsg.log)
   					Log.e("SmsMessageReceiver", "error on sent SMS message = " + resultString);
   				else if(LogMsg.Mask.UnfrequentMsg.log)
   					Log.i("SmsMessageReceiver", "SMS message = " + resultString);
   				}
   		};
	}
			
	public void    sendAutoReply(ServiceMotion service, SmsInfo info) {
		// Without the auto reply registration, the reply is dropped silently.
		if(!autoReplyRegistered)
			return;
		// divideMessage splits the configured text into SMS-sized parts; each goes to the original
		// sender and triggers its own sent broadcast.
		List<String> dividedList = smsManager.divideMessage(ApConfig.respMsgToSend);
		String address = info.address;
			
		for(String item : dividedList)
			smsManager.sendTextMessage(address, null, item, sentIntent, null);
	}
		
	public void    launchReplyDialog(Context c, SmsInfo info) {
		if(!ApConfig.enablePlayText)
			return;
		Intent intent = new Intent();
		intent.setClass(c, SmsReceivedDialog.class);
		// NEW_TASK is required to start an activity from a non-activity context, and SINGLE_TOP
		// lets a dialog already on top receive the new message through onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("com.example.android.apis.os.SMS_FROM_ADDRESS", info.address);
		intent.putExtra("com.example.android.apis.os.SMS_FROM_DISPLAY_NAME", info.displayName);
		intent.putExtra("com.example.android.apis.os.SMS_MESSAGE", info.smsMessage.getMessageBody().toString());
		c.startActivity(intent);            
	}

	public static SmsReceiver getInstance() {
		return instance;
	}
	/**
	 * Only unregisters, which also empties the queue; the receivers stay built, so
	 * registerReceivers can be called again.
	 */
	public void     shutdown() {
		unregisterReceivers();
	}
}
