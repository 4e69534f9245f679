/*
 * Facade for motion commands. GPS and threshold commands go to the LocationStates processor given
 * at construction and are skipped when it is null. Gyro commands go to the SensorReader singleton,
 * then update MotionStates.gyroState.
 */
package obdatro;

public class MotionCommands {
	private LocationStates processor;
	private MotionLifecycle gateway;
	
	public MotionCommands(MotionLifecycle serverIf, LocationStates processor) {
		this.processor=processor;
		this.gateway=serverIf;
	}
	
    public synchronized void stopGps() {
  	   if(processor!=null)
  			processor.stop();
   }
   public void startGps() {
		if(processor!=null)
			processor.start();
	}	
   public void startGyro() {
   	SensorReader.getInstance().startGyro();
   	MotionStates.gyroState.onBegin(-1, 2);
   }	
   public void stopGyro() {
   	SensorReader.getInstance().stopGyro();
   	MotionStates.gyroState.onCommand(-1);
   }

	public void sleep() {
		if(processor!=null)
			processor.useNormalThreshold();
	}	
   public void wake() {
		if(processor!=null)
			processor.useExitThreshold();
	}	

}
