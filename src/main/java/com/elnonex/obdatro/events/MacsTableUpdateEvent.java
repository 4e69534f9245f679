package com.elnonex.obdatro.events;

import java.util.Map;

import obdatro.ConnectionEntry;

/**
 * Holds the caller's map reference as given; the constructor copies nothing.
 */
public class MacsTableUpdateEvent {
	public final Map<String, ConnectionEntry> macsTable;
	
	public MacsTableUpdateEvent(Map<String, ConnectionEntry> macsTable) {
		this.macsTable = macsTable;
	}	
}
