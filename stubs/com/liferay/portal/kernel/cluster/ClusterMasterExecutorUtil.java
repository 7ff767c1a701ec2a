// Stand-in for the portal: replaces the kernel's facade on the test classpath, answering whether
// the local node holds the master token, as the stand-in portal sets it.
package com.liferay.portal.kernel.cluster;

public class ClusterMasterExecutorUtil {

	public static boolean isMaster() {
		return _master;
	}

	public static void setMaster(boolean master) {
		_master = master;
	}

	private static boolean _master;

}
