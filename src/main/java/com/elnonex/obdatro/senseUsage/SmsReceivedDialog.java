/*
 * Screen that displays a received text and its sender from three intent extras and speaks it once
 * the speech engine reports ready.
 */
package com.elnonex.obdatro.senseUsage;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.elnonex.obdatro.R;

/**
 * Shows a text received during a trip, with its sender, and reads it aloud.
 */
public class SmsReceivedDialog extends Activity implements TextToSpeech.OnInitListener {
	public static final String SMS_FROM_ADDRESS = "com.example.android.apis.os.SMS_FROM_ADDRESS";
	public static final String SMS_FROM_DISPLAY_NAME = "com.example.android.apis.os.SMS_FROM_DISPLAY_NAME";
	public static final String SMS_MESSAGE = "com.example.android.apis.os.SMS_MESSAGE";

	private TextToSpeech speech;
	private String spoken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_received_dialog);
		String address = getIntent().getStringExtra(SMS_FROM_ADDRESS);
		String name = getIntent().getStringExtra(SMS_FROM_DISPLAY_NAME);
		String message = getIntent().getStringExtra(SMS_MESSAGE);
		// With a name that differs from the address the sender shows as "name (address)";
		// otherwise the address alone, which is also what shows when there is no name.
		String from = (name != null && !name.equals(address)) ? name + " (" + address + ")" : address;
		((TextView) findViewById(R.id.smsFrom)).setText(from);
		((TextView) findViewById(R.id.smsMessage)).setText(message);
		// The spoken sender is the name when there is one, else the address.
		spoken = "Message from " + (name != null ? name : address) + ". " + message;
		// The engine starts asynchronously and calls onInit on this activity; spoken is set first
		// so it is ready by then.
		speech = new TextToSpeech(this, this);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// QUEUE_FLUSH drops anything still queued; on a failed start nothing is spoken.
			speech.speak(spoken, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	@Override
	public void onDestroy() {
		// Frees the engine when the screen goes.
		speech.shutdown();
		super.onDestroy();
	}
}
