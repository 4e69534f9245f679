/*
 * Holds one received SMS with its sender address and display name.
 */
package obdatro;

import android.telephony.SmsMessage;

public class SmsInfo {
	public String 		address;	
	public SmsMessage 	smsMessage;
	public String 		displayName = null;
	
}
