package obdatro;

/**
 * Connection state tracked for one bluetooth device.
 */
public class ConnectionEntry {
  /* static for the class to count the number of active connections */
  transient static int activeConnectionCount = 0;
  /* calculated field which keeps track of the relative number of connect/disconnect events */
  long correlation = 0;
  int sequence;
  public int connectionState;
  /* the bluetooth MAC address, unique identifier for the entry */
  public String macAddress;
  /* the bluetooth device name */
  public String deviceName;
  public int eventId;
  /* time of the event id */
  public long eventTime;
  /* number of correlation increments */
  private int incrCount;
  /* number of correlation decrements */
  private int decrCount;
  /* whether the device is currently counted as connected */
  transient boolean isConnected;
  /**
   * Only LOW_THRESHOLD takes part in the state changes below.
   */
  final transient int HIGH_THRESHOLD = 7;
  final transient int LOW_THRESHOLD = -5;

  /**
   * Create a connection entry
   * 
   * @param address
   *          the MAC address of the connection
   * @param name
   *          the name of the connection
   */
  ConnectionEntry(String address, String name) {
    macAddress = address;
    deviceName = name;
    // The counters start at 10 and 1, so the ratio in isStable starts at 0.1, under its 0.2 limit.
    incrCount = 10;
    decrCount = 1;
    connectionState = 1;
    sequence = 1;
    isConnected = false;
  }

  /**
   * Above 10 gives state 2, 7 to 10 gives 4, and -4 to 6 gives 1; at -5 or below the state is
   * unchanged. For example, rising from 0, seven increments reach 7 and state 4.
   */
  public void incrementCorrelation() {
    correlation++;
    incrCount++;
    if (correlation > 10) {
        connectionState = 2;
    } else if (correlation > 6) {
        connectionState = 4;
    } else if(correlation > LOW_THRESHOLD){
    	connectionState = 1;
    }
  }

  /**
   * Below -5 gives state 8, -5 to 5 gives 1, and 6 to 9 gives 4; 10 and above leaves the state
   * unchanged. So 6 is state 1 when reached going up but state 4 going down.
   */
  public void decrementCorrelation() {
    correlation--;
    decrCount++;
    if (correlation < LOW_THRESHOLD) {
      connectionState = 8;
    } else if (correlation < 6) {
      connectionState = 1;
    } else if(correlation < 10){
      connectionState = 4;
    }
  }

  /**
   * Stable only in state 2 or 4, with decrCount/incrCount at most 0.2. For example, 12 increments
   * and 2 decrements give 3/22, about 0.14.
   */
  public boolean isStable() {
    boolean isStable = false;
    if (connectionState == 2
        || connectionState == 4) {
      float ratio = (float)decrCount/incrCount;
      if (ratio > 0.2f) {
        isStable = false;
      } else {
        isStable = true;
      }
    }
    return isStable;
  }

  public static boolean hasActiveConnections() {
    if (activeConnectionCount > 0) {
      return true;
    }
    
    // A negative count is reset to 0, so a surplus of disconnects cannot hide later connections.
    activeConnectionCount = 0;
    return false;
  }
}
