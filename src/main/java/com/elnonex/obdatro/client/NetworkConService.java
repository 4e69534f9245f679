/*
 * Tracks whether the device has a connected network for ServiceMotion, and tells its client server
 * handler when that changes. start reads the current state and registers a connectivity broadcast
 * receiver once. Each later broadcast updates the static connected flag and, only on a change of
 * state, sends message 8 or 64 to the handler if one is set. stop unregisters the receiver, and
 * the receiver then ignores any broadcast still delivered.
 */
package com.elnonex.obdatro.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnonex.obdatro.serviceMotion.ServiceMotion;

public class NetworkConService {
	
	enum ConnectionState {Connected, Disconnected, Unknown} ;
	private boolean registered;

private ConnectivityManager connectivityManager;
    private NetworkReceiver networkReceiver;
    /**
     * Static and volatile, so any thread can read the latest state without holding an instance.
     */
    public static volatile boolean connected =  false;
    private  ServiceMotion ui;

    /**
     * Unknown until start() reads the first real state.
     */
    ConnectionState connectionState;

    public NetworkConService(ServiceMotion ui) {
		this.ui =  ui;
		registered = false;
		connectionState = ConnectionState.Unknown;
        connectivityManager = (ConnectivityManager) ui.getSystemService(
        		Context.CONNECTIVITY_SERVICE);
	}


    public void start() {
        // Registers BroadcastReceiver to track network connection changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkInfo networkInfo=  connectivityManager.getActiveNetworkInfo();

        // The state counts as disconnected when there is no active network or it is not connected.
        if(networkInfo==null || !networkInfo.isConnected()) {
        	connectionState =  ConnectionState.Disconnected;
            connected =  false;

        } else {
        	connectionState =  ConnectionState.Connected; 
            connected =  true;

        }
        // Keeps a repeated start from registering again, and from replacing the registered receiver.
        if (!registered) {
            networkReceiver = new NetworkReceiver();
            ui.registerReceiver(networkReceiver, filter);
        }
        // Set even when already registered, so the next stop() still unregisters.
        registered = true;
	}
	
    public synchronized void stop() {
        if (registered)
            ui.unregisterReceiver(networkReceiver);
        registered= false;
    }

    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops broadcasts that arrive after stop() has cleared the flag.
            if (!registered)  return;

            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

            if(networkInfo!=null && networkInfo.isConnected()) {
            	connected =  true;
            	
            	// Messages go out only on a transition: if start() saw a network, a broadcast with
            	// none sends 64, a repeat of it sends nothing, and the next connected one sends 8.
            	if(connectionState !=ConnectionState.Connected ) {
                    connectionState = ConnectionState.Connected;
                    if(ui.clientServerHdl!=null)
                    ui.clientServerHdl.sendEmptyMessage(8); // network connected
            	} 
            }  else {
            	connected =  false;
            	if(connectionState !=ConnectionState.Disconnected ) {
            		connectionState = ConnectionState.Disconnected;
                	if(ui.clientServerHdl!=null)
                	ui.clientServerHdl.sendEmptyMessage(64); // network not connected
            	} 
            	
            }
                
        }
        
      }

}
