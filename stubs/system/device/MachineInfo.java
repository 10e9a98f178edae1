// Stands in for the watch firmware's system.device.MachineInfo (not on any public repository):
// getMachineType() names the watch's vendor class (DeviceUtils.isTypeOne: 1, isTypeTwo: 2).
// Here the type is a plain value, 0 unless a run or a test sets it.
package system.device;

public class MachineInfo {
	private static volatile int machineType = 0;

	public static int getMachineType() {
		return machineType;
	}

	/** For runs and tests: the vendor class getMachineType() reports from now on. */
	public static void setMachineType(int type) {
		machineType = type;
	}
}
