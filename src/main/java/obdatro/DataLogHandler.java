/*
 * Runs on the supplied Looper's thread and routes each message by its what code to one of two
 * MotionDataWriter instances. Code 10 hands a DataBlock to the primary writer, code 20 writes
 * CallbackMessageHandler's shared event queue through the secondary writer, and any other code
 * logs arg1 under id 1000.
 */
package obdatro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.utils.LogMsg;

/**
 * Handler that forwards worker thread messages to the data loggers.
 */
public class DataLogHandler extends Handler
{
	private MotionDataWriter primaryLogger = null;	
	private MotionDataWriter secondaryLogger;
	
	private final int channelId;
	
	public DataLogHandler(Context context, MotionDataWriter primaryLogger, MotionDataWriter secondaryLogger, Looper looper)
	{
		super(looper);
		this.primaryLogger = primaryLogger;
		this.secondaryLogger = secondaryLogger;
		
		if (LogMsg.Mask.ToastMsgs.log)
			Toast.makeText(context, "DataLogServer Constructor exit", Toast.LENGTH_SHORT).show();
		
		// Fixed at -1 here and passed unchanged to every write call.
		channelId = -1;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 10:	// write a data block
			DataBlock dl = (DataBlock) msg.obj;

			if (primaryLogger != null)
				primaryLogger.writeBlock(dl, channelId);
			break;
		case 20:	// write the queued events
			if (LogMsg.Mask.UnfrequentMsg.log)
				Log.i("DataLogServer", "LogServer: before locStorage.writeBlock");
			if (secondaryLogger != null)
				secondaryLogger.writeLocBlock(CallbackMessageHandler.eventQueue, channelId);
			break;
		default:
			if (primaryLogger != null)
				primaryLogger.logMessage(1000, new double[] { msg.arg1 });
			break;
		}
	}

}
