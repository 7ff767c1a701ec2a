// Stand-in for the portal: replaces the kernel's facade on the test classpath, answering from the
// cluster that the stand-in portal sets up.
package com.liferay.portal.kernel.cluster;

import java.util.List;

public class ClusterExecutorUtil {

	public static List<ClusterNode> getClusterNodes() {
		return _clusterNodes;
	}

	public static ClusterNode getLocalClusterNode() {
		return _localClusterNode;
	}

	public static boolean isEnabled() {
		return _clusterNodes != null;
	}

	/**
	 * Sets the cluster's nodes and which of them is local; null nodes turn clustering off.
	 */
	public static void setCluster(List<ClusterNode> clusterNodes, ClusterNode localClusterNode) {
		_clusterNodes = clusterNodes;
		_localClusterNode = localClusterNode;
	}

	private static List<ClusterNode> _clusterNodes;
	private static ClusterNode _localClusterNode;

}
