package com.elnonex.obdatro.events;

/**
 * Marker type with no fields; only its type carries meaning.
 */
public class TripStarted {
}
