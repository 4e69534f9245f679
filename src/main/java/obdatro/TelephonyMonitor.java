/*
 * Tracks the phone's call state and its serving and neighboring cell towers, and writes cell data
 * to a MotionDataWriter under a fixed flush key. The constructor records operator, phone type and
 * network type and registers a timer. startService subscribes the inner CellListener to
 * call-state, cell-location and signal-strength events, and stopService unsubscribes it.
 * Cell-location events record the serving cell, then refresh and log the neighbor arrays through
 * updateNeighboringCells. Call-state events post a numeric code to CallbackMessageHandler.
 */
package obdatro;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import com.elnonex.commonlib.utils.LogMsg;
import com.elnonex.commonlib.utils.StackTraceLogger;
import com.elnonex.obdatro.serviceMotion.ServiceMotion;
import com.elnonex.obdatro.states.StateServer;

import java.util.List;

/** This class provides information about the mobile phone signal strength and location */
public class TelephonyMonitor extends TimerCallback
{
	private final String logTag = "TelephonyMonitor";
	/**
	 * Capacity of each parallel neighbor array; slot i of cellIds, pscs, lacs, rssiGsm and
	 * rssiUmts describes the same neighbor.
	 */
	private final int maxNeighbors = 40;			// maximum number of neighboring celltowers
	private Context context;
	private MotionDataWriter dataLogger = null;
	private CellListener phoneListener;
	private TelephonyManager telephonyManager;
	private boolean listening = false;
	/**
	 * Volatile so that other threads see the latest value written by the listener: 0 unknown, 3
	 * idle, 4 off hook, 5 ringing.
	 */
	public volatile int callState;
	
	// cell sector location attributes, see CdmaCellLocation and GsmCellLocation docs 
	private int baseStationLongitude = 0;
	private int baseStationLatitude = 0;
	private int baseStationId = 0;		
	private int primeCid;		// current gsm cell id
	private int primeLac;		// current gsm location area code
	
	// neighboring cell towers
	private int[] cellIds;
	private int[] pscs;
	private int[] lacs;
	
	// signal strengths
	private int gsmSignalAsu;			// gsm arbitrary units value of the signal strength 
	private int[] rssiGsm;				// neighbor rssi, logged as RSSIasu
	private int[] rssiUmts;				// neighbor rssi, logged as umtsRSCP
	private int cdmaDbm;				// current cdma signal strength - dBm
	private int cdmaEcio;		
	private int phoneType;				// type of cell device - unknown, gsm, cdma
	private int networkType;
	private int lastNetworkType;
	private String operatorName;
	private MotionDataWriter.FlushMode logKey;
	/**
	 * 1 when getPhoneType reported GSM at construction, else 0; kept as an int so it can go into
	 * the logged double array, and it picks the RSSI array for neighbor readings.
	 */
	private int isGsm;					// else the phone is CDMA!
	private TimerScheduler timers;
	private int perStrenTimerId;
	public IntQueue sampleBuffer;
	private int ticks;
	
	GsmCellLocation  gsmLocation = null;	// Provides methods for obtaining the current gsm location 
	CdmaCellLocation cdmaLocation = null;	// Provides methods for obtaining the current cdma location

	public TelephonyMonitor(ServiceMotion context, MotionCommands callback, StateServer stateServer,
			MotionDataWriter dataLogger, MotionDataWriter.FlushMode fileNum, TimerScheduler timers) 
	{
		// save off the constructor inputs
		this.context = context;
		this.dataLogger = dataLogger;
		this.logKey = fileNum;
		this.timers = timers;
		
		// neighboring cell tower info 
		cellIds = new int[maxNeighbors];
		pscs    = new int[maxNeighbors];
		rssiGsm = new int[maxNeighbors];
		lacs = new int[maxNeighbors];
		rssiUmts = new int[maxNeighbors];
		
		phoneListener = new CellListener();
		telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		operatorName = telephonyManager.getNetworkOperatorName(); 	// provider operator name
		phoneType = telephonyManager.getPhoneType();
		isGsm = (phoneType == TelephonyManager.PHONE_TYPE_GSM) ? 1 : 0;
		lastNetworkType = networkType = telephonyManager.getNetworkType();
		perStrenTimerId = timers.register(this, 2, "perStrenTimer");
		sampleBuffer = new IntQueue(1000);
	}
	
	public boolean startService()
	{
		if(LogMsg.Mask.UnfrequentMsg.log)		Log.d(logTag, "startService");
		
		try
		{												 
			// Guarding on listening stops repeated calls from registering the listener twice. The
			// flag is set only after listen returns, so a failed registration leaves it false and
			// the method returns false.
			if (!listening)
			{
				telephonyManager.listen(phoneListener, 
					 PhoneStateListener.LISTEN_CALL_STATE |
					 PhoneStateListener.LISTEN_CELL_LOCATION | 	
					 PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				listening = true;
			}
		}
		catch(Exception e)
		{	
			if(LogMsg.Mask.ToastMsgs.log)	Toast.makeText(context, "Exception statrtService: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}			

		// Written on every call, including when already listening or when registration threw.
		if(dataLogger != null)
			dataLogger.writeKey(String.format("RFinit operator = %s phoneType networkType", operatorName), logKey, 
				new double[] {phoneType, networkType});
		
		return listening;
	}
	
	public void stopService()
	{
		if(LogMsg.Mask.UnfrequentMsg.log)		Log.d(logTag, "stopService");
		
		if(!listening)
			return;
			
		try
		{
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		catch(Exception e)
		{	
			if(LogMsg.Mask.ToastMsgs.log)	Toast.makeText(context, "Exception stopService: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}			
		// Cleared even if unregistering threw, so a later startService tries to register again.
		listening = false;
	}
	
	class CellListener extends PhoneStateListener
	{
		public void onCellLocationChanged(CellLocation location)
		{
			// Locks the CellListener instance, not the outer TelephonyMonitor, so this callback
			// and onCallStateChanged run one at a time.
			synchronized(this)
			{
				if(LogMsg.Mask.UnfrequentMsg.log)		Log.d(logTag, String.format("cellLocChanged %b", location));
				if(LogMsg.Mask.ToastMsgs.log)		Toast.makeText(context, "on cellLocationChanged", Toast.LENGTH_LONG).show();
				
				if(location == null)		return;
				
				// check the current active network, if it changed flush the rssi queue
				networkType = telephonyManager.getNetworkType();
				// Example: if lastNetworkType is GSM and the new type is UMTS, sampleBuffer is
				// emptied and lastNetworkType becomes UMTS.
				if(networkType != lastNetworkType)
				{
					sampleBuffer.clear();
					lastNetworkType = networkType;
				}
				
				if(location instanceof CdmaCellLocation)
				{
					 cdmaLocation = (CdmaCellLocation) location;
					 // For CDMA the base station id goes into both cellIds[0] and baseStationId;
					 // lacs is not touched on this path.
					 cellIds[0] = cdmaLocation.getBaseStationId();
					 baseStationLongitude = cdmaLocation.getBaseStationLongitude();
					 baseStationLatitude = cdmaLocation.getBaseStationLatitude();
					 baseStationId = cdmaLocation.getBaseStationId();
				}
				else if(location instanceof GsmCellLocation)
				{
					gsmLocation = (GsmCellLocation) location;
					// The GSM serving cell is kept only in primeCid and primeLac, which appear in
					// every RF event line.
					primeCid = gsmLocation.getCid();
					primeLac = gsmLocation.getLac();
				}
				else	// device not supported to retrieve info for
				{
						if(LogMsg.Mask.ToastMsgs.log)		Toast.makeText(context, "The phone type is not supported = " + phoneType, Toast.LENGTH_LONG).show();
				}
				
				if(LogMsg.Mask.UnfrequentMsg.log)		Log.d(logTag, String.format("cellLocChanged cid = %d lac = %d phoneType = %d",
						cellIds[0], lacs[0], phoneType) );
				// Reason 1 makes updateNeighboringCells overwrite the cell id, PSC and LAC arrays
				// as well as the RSSI values.
				updateNeighboringCells(1);
			}
		}
		
		public void onCallStateChanged(int state, String incomingNumber)			
		{
			synchronized(this)
			{
				String stateString = "N/A";
				// Code 64 is sent, with callState left at 0, when state matches none of the three
				// cases.
				int msg = 64;
				
				callState = 0;
				switch (state)
				{
					case TelephonyManager.CALL_STATE_IDLE:
						stateString = "Idle";
						callState = 3;
						msg = 67;
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						stateString = "Off Hook";
						callState = 4;
						msg = 66;
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						stateString = "Ringing";
						callState = 5;
						msg = 65;
						break;
				}
				
				// Codes 65, 66 and 67 are the ringing, off-hook and idle codes that
				// TelephonyStates.handleCallState switches on. A false return means the message
				// was not queued, and that is only logged.
				if (!CallbackMessageHandler.instance.sendEmptyMessage(msg))
				{
					if(LogMsg.Mask.UnfrequentMsg.log)		Log.d(logTag, "sendEmptyMessage to callback failed");
				}
				
				if(LogMsg.Mask.UnfrequentMsg.log)	Log.d(logTag, "onCallChanged " + stateString);
				if(LogMsg.Mask.ToastMsgs.log )	Toast.makeText(context, String.format("nonCallStateChanged: %s", stateString), Toast.LENGTH_LONG).show();
			}
		}
		
		public void onSignalStrengthsChanged(SignalStrength signalStrength)
		{
			// signal strength updates are not processed
		}
	}
	
	
	/**
	 * For each neighbor i, stores its RSSI in rssiGsm or rssiUmts depending on isGsm, and with
	 * reason 1 also overwrites cellIds, pscs and lacs at i. It then writes an RF event summary
	 * line and an RF DATA line per neighbor. A null list or network type 0 leaves the count at 0,
	 * so nothing is updated or written.
	 */
	private void updateNeighboringCells(int reason)
	{
		NeighboringCellInfo neighCell = null;
		List listNeighCell = telephonyManager.getNeighboringCellInfo();
		int neighboringCellCnt = 0;
		
		// Because && short-circuits, networkType is refreshed only when the list is non-null.
		if(listNeighCell != null && (networkType = telephonyManager.getNetworkType()) != 0)
			neighboringCellCnt = listNeighCell.size();
		else		// network not available can't read info
		{
			if(LogMsg.Mask.ErrorMsg.log)		Log.e(logTag,String.format("network is not available egi neighCell = %b %h", listNeighCell, listNeighCell));
			if(LogMsg.Mask.ToastMsgs.log)	Toast.makeText(context, "Network is not available", Toast.LENGTH_LONG).show();
		}
		
		for(int i = 0; i < neighboringCellCnt; ++i)
		{
			try
			{
				// The raw List needs a cast. A NumberFormatException at index i is logged, and the
				// loop moves on with that slot's earlier values left in place.
				neighCell = (NeighboringCellInfo) listNeighCell.get(i);
				
				if(reason == 1)	// config to write back info into object vars
				{
					cellIds[i] = neighCell.getCid();
					pscs[i] = neighCell.getPsc();
					lacs[i] = neighCell.getLac(); 
				}
				// The RSSI goes to rssiGsm only when isGsm is 1.
				if(isGsm != 1)
					rssiUmts[i] = neighCell.getRssi();
				else
					rssiGsm[i] = neighCell.getRssi();
			}
			catch (NumberFormatException e)
			{
				if(LogMsg.Mask.ErrorMsg.log)
				{
					Log.e(logTag, "ERROR", e);
					StackTraceLogger.getStackTraceString(e, logTag);
					if(LogMsg.Mask.ToastMsgs.log)	Toast.makeText(context, "Exception createWriter" + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
		
		for(int i = 0; i < neighboringCellCnt; ++i)
		{
			if(dataLogger != null)
			{
				dataLogger.writeKey("RF event, networkType isGSM GSMSigStrenAsu CDMAdbm CDMAEcio primeCid primeLac neighboringCellCnt", 
					logKey, new double[] {reason, networkType, isGsm, gsmSignalAsu, 
					cdmaDbm, cdmaEcio, primeCid, primeLac, neighboringCellCnt});				
				// Both RSSI arrays are logged; the one not chosen by isGsm keeps whatever was last
				// stored there, initially 0.
				dataLogger.writeKey("RF DATA cellNum Cid LAC PSC RSSIasu umtsRSCP", logKey, new double [] {i,
					cellIds[i], lacs[i], pscs[i], rssiGsm[i], rssiUmts[i]});
			}
		}
	}
	
	// service routine called from the timer
	@Override
	public void onTimer(int timerId)
	{
		++ticks;
		int count = 0;
		// The threshold is taken from sampleBuffer.size before any pop. The first pop seeds prev,
		// and popping stops at the first -1. Example: threshold 3 and samples 1, 5, 2, 4 give a
		// count of 2, because a value equal to the threshold is neither below nor above it.
		int threshold = sampleBuffer.size;
		int prev = sampleBuffer.pop();
		int value;
		
		// count upward crossings of the threshold in the queued samples
		while ((value = sampleBuffer.pop()) != -1)
		{
			if (prev < threshold && value > threshold)
				count++;
			prev = value;
		}
	}
	
}
