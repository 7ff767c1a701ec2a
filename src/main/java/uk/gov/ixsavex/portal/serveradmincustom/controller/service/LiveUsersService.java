package uk.gov.ixsavex.portal.serveradmincustom.controller.service;

import com.liferay.portal.kernel.cluster.ClusterExecutorUtil;
import com.liferay.portal.kernel.cluster.ClusterMasterExecutorUtil;
import com.liferay.portal.kernel.cluster.ClusterNode;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.servlet.PortalSessionContext;
import com.liferay.portal.kernel.struts.LastPath;
import com.liferay.portal.kernel.util.PropsUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.osgi.service.component.annotations.Component;

import uk.gov.ixsavex.portal.serveradmincustom.model.ClusterNodeDTO;
import uk.gov.ixsavex.portal.serveradmincustom.model.UserDTO;

/**
 * A single component instance, so both maps below are shared by every request that reaches the
 * portlet.
 */
@Component(immediate = true, service = LiveUsersService.class)
public class LiveUsersService {

    // Map of tracked users on the local node, keyed by session ID
    private final ConcurrentHashMap<String, UserDTO> trackedUsersMap = new ConcurrentHashMap<>();

    private static final Log LOGGER = LogFactoryUtil.getLog(LiveUsersService.class);

    /**
     * A plain HashMap that setListCluster fills apart and then puts in place whole; getListCluster
     * returns the last one put in place.
     */
    private volatile Map<String, ClusterNodeDTO> listCluster = new HashMap<>();

    /**
     * Main public method to retrieve the sessions of the local node.
     * It clears any previous data and then triggers the retrieval process;
     * when the cluster is enabled it also refreshes the cluster node list.
     */
    public void retrieveSessions() {
        trackedUsersMap.clear();
        // Both branches read only this node's sessions; cluster mode also refreshes the node list.
        if (isClusterEnabled()) {
            LOGGER.debug("Cluster is enabled, retrieving sessions from all cluster nodes.");
            retrieveLocalSessions();
            setListCluster();
        } else {
            LOGGER.debug("Cluster is not enabled, retrieving sessions from the current node.");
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
                // The env.HOSTNAME property is used as the node identifier
                addSessionToMap(session, PropsUtil.get("env.HOSTNAME"));
            }
        } else {
            LOGGER.warn("No active sessions on the local node.");
        }
        LOGGER.debug("Finished retrieving sessions for the local node.");
    }

    /**
     * Extracts user data from an HttpSession and adds it to the trackedUsersMap.
     *
     * @param session The HttpSession to process.
     * @param nodeId The ID of the node this session belongs to.
     */
    private void addSessionToMap(HttpSession session, String nodeId) {
        if (session == null) {
            return;
        }
        try {
            Object userObject = session.getAttribute("USER");
            if (userObject instanceof User) {

                User user = (User) userObject;
                UserDTO userDTO = new UserDTO(
                        user.getUserId(),
                        user.getScreenName(),
                        user.getEmailAddress(),
                        user.getFullName(),
                        user.getLoginIP(),
                        retrieveLastPath(session),
                        nodeId
                );

                // Put it into the generic map
                trackedUsersMap.put(session.getId(), userDTO);
            } else {
                LOGGER.debug("Session does not contain a valid user object.");
            }
        } catch (Exception e) {
            LOGGER.error("Error processing session.", e);
        }
    }

    private String retrieveLastPath(HttpSession session) {

        // Runs inside addSessionToMap's try, so any exception here skips that session and logs an
        // error. A missing last path or a null path becomes the text "null".
        LastPath lastPath = (LastPath) session.getAttribute("LAST_PATH");
        String lastPathString = lastPath == null ? null : lastPath.getPath();

        return lastPathString == null ? "null" : lastPathString;
    }

    /**
     * To set the listCluster map that contain the list of cluster node with
     * the id and the name of the nodes with the pod name for k8s
     */
    private void setListCluster(){
        // Fetched once so each node in the loop can be matched against it by cluster node ID.
        ClusterNode localNode = ClusterExecutorUtil.getLocalClusterNode();
        // Filled apart from the shared field, so a request reading that field never sees it half
        // filled.
        Map<String, ClusterNodeDTO> listCluster = new HashMap<>();

        try{
            List<ClusterNode> clusterNodes = ClusterExecutorUtil.getClusterNodes();

            if (clusterNodes == null) {
                LOGGER.error("EMPTY CLUSTER NODE LIST");
            }

            for (ClusterNode clusterNode : clusterNodes) {

                ClusterNodeDTO.Builder builder = new ClusterNodeDTO.Builder()
                        .nodeID(clusterNode.getClusterNodeId())
                        .nodeName(String.valueOf(clusterNode.getPortalInetSocketAddress()))
                        .nodeAddress(String.valueOf(clusterNode.getPortalInetAddress()));

                if(clusterNode.getClusterNodeId().equals(localNode.getClusterNodeId())){

                    builder.nodePodName(PropsUtil.get("env.HOSTNAME"));
                    builder.isLocalNode(true);

                    // The map keys are role labels; each slave's label carries its node ID, as there
                    // can be several.
                    if (ClusterMasterExecutorUtil.isMaster()){

                        listCluster.put("master-node", builder.build());
                    }
                    else{
                        listCluster.put("slave-node-" + clusterNode.getClusterNodeId(), builder.build());
                    }
                }
                else{

                    builder.nodePodName("Slave");

                    listCluster.put("slave-node-" + clusterNode.getClusterNodeId(), builder.build());
                }
            }
        }
        catch (Exception e) {
            LOGGER.error("Failed to set the cluster node list.", e);
        }
        this.listCluster = listCluster;

    }

    public  Map<String, ClusterNodeDTO> getListCluster(){

        return listCluster;
    }

    /**
     * Refreshes on every call and returns the live shared map.
     */
    public Map<String, UserDTO> getTrackedUsers() {
        retrieveSessions();
        return trackedUsersMap;
    }

    /**
     * Method to kick a user from the session
     * @param sessionID the ID of the session to invalidate
     */
    public void kickUser(String sessionID) {

        // Only sessions held by this node's PortalSessionContext can be found; nothing is sent to
        // other nodes.
        HttpSession session = PortalSessionContext.get(sessionID);
        if (session == null) {
            LOGGER.warn("Kick user invoked for a session that no longer exists.");
            return;
        }
        User user = (User)session.getAttribute("USER");

        LOGGER.debug("Kick user invoked, User: " + user.getFullName());
        LOGGER.info("Kicking the user:  " + user.getFullName());

        session.invalidate();
    }
}
