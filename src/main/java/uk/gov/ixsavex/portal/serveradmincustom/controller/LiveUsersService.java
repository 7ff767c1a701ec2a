package uk.gov.ixsavex.portal.serveradmincustom.controller;

import com.liferay.portal.kernel.cluster.ClusterExecutorUtil;
import com.liferay.portal.kernel.cluster.ClusterNode;
import com.liferay.portal.kernel.cluster.ClusterNodeResponses;
import com.liferay.portal.kernel.cluster.ClusterRequest;
import com.liferay.portal.kernel.cluster.FutureClusterResponses;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.servlet.PortalSessionContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import uk.gov.ixsavex.portal.serveradmincustom.model.UserDTO;

/**
 * Carries no component annotation. It keeps one shared map that each refresh clears and refills,
 * and getTrackedUsers returns that same instance, so its contents change on the next call.
 */
public class LiveUsersService {

    // Generic map for all tracked users across the cluster
    private final ConcurrentHashMap<String, UserDTO> trackedUsersMap = new ConcurrentHashMap<>();

    private static final Log LOGGER = LogFactoryUtil.getLog(LiveUsersService.class);

    /**
     * Main public method to retrieve sessions from all cluster nodes.
     * It clears any previous data and then triggers the retrieval process.
     */
    public void retrieveSessions() {
        // Clearing first drops sessions that ended since the last call; keys are session IDs, so
        // repeated calls never duplicate entries.
        trackedUsersMap.clear();
        if (isClusterEnabled()) {
            LOGGER.info("Cluster is enabled, retrieving sessions from all cluster nodes.");
            retrieveSessionsFromAllNodes();
        } else {
            LOGGER.info("Cluster is not enabled, retrieving sessions from the current node.");
            retrieveLocalSessions();
        }
    }

    /**
     * Helper method to check if the cluster is enabled.
     * @return true if cluster is enabled, false otherwise.
     */
    private boolean isClusterEnabled() {
        return ClusterExecutorUtil.isEnabled();
    }

    /**
     * Retrieves sessions from the local node and adds them to the map.
     */
    private void retrieveLocalSessions() {
        Collection<HttpSession> sessions = PortalSessionContext.values();
        if (sessions != null) {
            for (HttpSession session : sessions) {
                // When not in a cluster, pass null for the node name
                addSessionToMap(session, null);
            }
        } else {
            LOGGER.warn("No active sessions on the local node.");
        }
        LOGGER.info("Finished retrieving sessions for the local node.");
    }

    /**
     * Fetches sessions from all nodes in the cluster.
     */
    private void retrieveSessionsFromAllNodes() {
        try {
            List<ClusterNode> clusterNodes = ClusterExecutorUtil.getClusterNodes();
            if (clusterNodes == null || clusterNodes.isEmpty()) {
                LOGGER.warn("No cluster nodes found.");
                return;
            }
            LOGGER.info("Cluster nodes found: " + clusterNodes.size());

            // The payload string must match the name checked in processClusterRequest, or every
            // node answers null.
            ClusterRequest clusterRequest = ClusterRequest.createMulticastRequest("getLocalSessionsFromNode", true);

            FutureClusterResponses futureClusterResponses = ClusterExecutorUtil.execute(clusterRequest);

            // The get() method returns a ClusterNodeResponses object.
            ClusterNodeResponses responses = futureClusterResponses.get();

            responses.getClusterResponses().forEach(response -> {
                if (response.hasException()) {
                    LOGGER.error("Error in response from cluster node: " + response.getClusterNode().getClusterNodeId(), response.getException());
                } else {
                    LOGGER.info("Received response from cluster node: " + response.getClusterNode().getClusterNodeId());
                    Serializable result = response.getResult();
                    // A null result, which comes back for an unknown method name, fails this check
                    // and only logs a warning.
                    if (result instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, UserDTO> userMap = (Map<String, UserDTO>) result;
                        if (!userMap.isEmpty()) {
                            // Entries are keyed by session ID; if two nodes return the same key,
                            // the later response replaces the earlier one.
                            trackedUsersMap.putAll(userMap);
                        } else {
                            LOGGER.info("Received an empty user map from cluster node: " + response.getClusterNode().getClusterNodeId());
                        }
                    } else {
                        LOGGER.warn("Unexpected result type from cluster node: " + response.getClusterNode().getClusterNodeId());
                    }
                }
            });

        } catch (InterruptedException e) {
            LOGGER.error("Cluster response retrieval was interrupted.", e);
            // Restores the interrupt flag after catching the exception, so callers further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure is logged and leaves whatever responses were already merged in the
            // map.
            LOGGER.error("An unexpected error occurred while retrieving sessions from cluster nodes.", e);
        }
    }

    /**
     * Extracts user data from an HttpSession and adds it to the trackedUsersMap.
     *
     * @param session The HttpSession to process.
     * @param nodeId The ID of the node this session belongs to, or null if not in a cluster.
     */
    private void addSessionToMap(HttpSession session, String nodeId) {
        if (session == null) {
            return;
        }
        try {
            // Only sessions whose "USER" attribute holds a User are listed; sessions without one
            // are skipped with a debug message.
            Object userObject = session.getAttribute("USER");
            if (userObject instanceof User) {

                User user = (User) userObject;
                UserDTO userDTO = new UserDTO(
                        user.getUserId(),
                        user.getScreenName(),
                        user.getEmailAddress(),
                        user.getFullName(),
                        session.getId(),
                        "LAST-PATH",
                        nodeId
                );
                LOGGER.info("Adding user to map: " + userDTO.getScreenName() + ", Node: " + nodeId);

                // Put it into the generic map
                trackedUsersMap.put(session.getId(), userDTO);
            } else {
                LOGGER.debug("Session does not contain a valid user object.");
            }
        } catch (Exception e) {
            LOGGER.error("Error processing session.", e);
        }
    }

    /**
     * Processes the cluster request and returns the serialized user data.
     * This method is called by other nodes.
     * @param methodName The name of the remote method to execute.
     * @param methodArguments Optional arguments for the method.
     * @return The serializable result of the method call.
     */
    public Serializable processClusterRequest(String methodName, Serializable... methodArguments) {
        if ("getLocalSessionsFromNode".equals(methodName)) {
            LOGGER.info("Received request to retrieve local sessions.");
            Map<String, UserDTO> sessionMap = new HashMap<>();

            Collection<HttpSession> sessions = PortalSessionContext.values();
            if (sessions != null) {
                for (HttpSession session : sessions) {
                    // The try wraps each session on its own, so one session that throws, such as
                    // one already invalidated, does not stop the rest.
                    try {
                        Object userObject = session.getAttribute("USER");
                        if (userObject instanceof User) {
                            User user = (User) userObject;
                            UserDTO userDTO = new UserDTO(
                                    user.getUserId(),
                                    user.getScreenName(),
                                    user.getEmailAddress(),
                                    user.getFullName(),
                                    session.getId(),
                                    ""+session.getLastAccessedTime(),
                                    ClusterExecutorUtil.getLocalClusterNode().getClusterNodeId()
                            );
                            sessionMap.put(session.getId(), userDTO);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error processing a local session.", e);
                    }
                }
            } else {
                LOGGER.warn("No active sessions on this node.");
            }
            // HashMap implements Serializable, so this cast always succeeds.
            return (Serializable) sessionMap;
        }
        LOGGER.warn("Unknown method name: " + methodName);
        return null;
    }

    /**
     * The other bean or portlet will call this method to get the current list of users.
     * @return A map of tracked users.
     */
    public Map<String, UserDTO> getTrackedUsers() {
        // Every call does a full refresh, which includes a cluster round trip when clustering is
        // enabled.
        retrieveSessions();
        return trackedUsersMap;
    }
}
