/*
 * Renders the live-users admin view and handles session kicks. doView gets the tracked users from
 * the injected service, which refreshes them from this node's sessions and, with clustering on,
 * also refreshes the node list. It then reads that node list, puts non-empty results and the
 * cluster flag on the request, and forwards to view.jsp. The kickUser action passes a session ID
 * to the service, which invalidates that session if it still exists.
 */
package uk.gov.ixsavex.portal.serveradmincustom.controller;

import com.liferay.portal.kernel.cluster.ClusterExecutorUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;

import java.io.IOException;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.ProcessAction;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import uk.gov.ixsavex.portal.serveradmincustom.model.ClusterNodeDTO;
import uk.gov.ixsavex.portal.serveradmincustom.model.UserDTO;
import uk.gov.ixsavex.portal.serveradmincustom.model.constants.CustomAdminPortletKeys;

@Component(immediate = true, property = { "com.liferay.portlet.display-category=category.hidden",
		"javax.portlet.name=" + CustomAdminPortletKeys.CUSTOMADMIN,
		"com.liferay.portlet.control-panel-entry-category=server",
		"com.liferay.portlet.control-panel-entry-weight=100",
		"javax.portlet.init-param.template-path=/", "javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=administrator",
		"com.liferay.portlet.instanceable=false" }, service = Portlet.class)
public class CustomAdminPortlet extends MVCPortlet {

	// Fully qualified because this package has a class with the same simple name. Only the
	// service-package class is declared as an OSGi component.
	@Reference
	uk.gov.ixsavex.portal.serveradmincustom.controller.service.LiveUsersService liveUsersService;

	private static final Log LOGGER = LogFactoryUtil.getLog(CustomAdminPortlet.class);

	@Override
	public void doView(RenderRequest renderRequest, RenderResponse renderResponse)
			throws IOException, PortletException {

		// Retrieve the active tracked users from the service
        Map<String, UserDTO> trackedUsersMap = liveUsersService.getTrackedUsers();
		// Must come after getTrackedUsers, which is what rebuilds the node list when clustering is
		// on. Reversing the two calls would show the node list from the previous render. With
		// clustering off, the list is never rebuilt.
		Map<String, ClusterNodeDTO> onlineNodesMap = liveUsersService.getListCluster();

		// An empty map leaves the attribute unset rather than empty. view.jsp must therefore treat
		// a missing "map" or "listNodes" attribute as having no entries.
		if (!trackedUsersMap.isEmpty()) {
			renderRequest.setAttribute("map", trackedUsersMap);
		}
		else{
			LOGGER.warn("No tracked users found.");
		}
		if (!onlineNodesMap.isEmpty()) {
			renderRequest.setAttribute("listNodes", onlineNodesMap);
		}
		else{
			LOGGER.warn("No cluster nodes found.");
		}

	    // Pass the cluster status to the view
		renderRequest.setAttribute("isClusterEnabled", ClusterExecutorUtil.isEnabled());


		// Forward the request to the JSP
		super.doView(renderRequest, renderResponse);
	}

    // The service logs a warning and returns if no session has this ID; otherwise it invalidates
    // the session.
    @ProcessAction(name = "kickUser")
    public void kickUser(ActionRequest request, ActionResponse response) {
        // The session to invalidate is identified by the "sessionID" request parameter.
        String sessionID = request.getParameter("sessionID");
	    LOGGER.debug("Kicking user Process Action invoked");

        liveUsersService.kickUser(sessionID);
    }
}
