/*
 * Tests the live-users control-panel portlet through a portal that is deployed once for the whole
 * class. It covers the control-panel entry and its title, the users and cluster attributes that
 * the VIEW render hands to the JSP, and the kickUser action. Each test signs users in or sets up
 * the cluster on the shared portal, then renders or sends an action. reset runs after each test,
 * ending every session and turning clustering off, so no test sees another test's users or nodes.
 */
package uk.gov.ixsavex.portal.serveradmincustom.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.gov.ixsavex.portal.serveradmincustom.PortalStandIn;
import uk.gov.ixsavex.portal.serveradmincustom.model.ClusterNodeDTO;
import uk.gov.ixsavex.portal.serveradmincustom.model.UserDTO;
import uk.gov.ixsavex.portal.serveradmincustom.model.constants.CustomAdminPortletKeys;

class CustomAdminPortletTest {

	private static PortalStandIn portal;

	@BeforeAll
	static void deploy() throws Exception {
		portal = new PortalStandIn();
	}

	@AfterEach
	void reset() {
		portal.reset();
	}

	@Test
	void controlPanelEntryShowsThePortlet() {
		assertEquals(101, portal.panelAppReference.getProperty("panel.app.order"));
		assertEquals(CustomAdminPortletKeys.CUSTOMADMIN, portal.panelApp.getPortletId());
		assertSame(portal.portletModel, portal.panelApp.getPortlet());
		assertEquals("Live Users", portal.title());
	}

	@Test
	void viewListsSignedInUsersOnly() throws Exception {
		PortalStandIn.View empty = portal.view();
		// With no session open, the users attribute is null rather than an empty map.
		assertNull(empty.users);
		assertEquals("/view.jsp", empty.includedPath);

		String alice = portal.signIn("alice");
		String bob = portal.signIn("bob");
		// A guest session carries no USER attribute, so it must not appear among the listed
		// sessions.
		portal.openGuestSession();
		PortalStandIn.View view = portal.view();
		assertEquals("/view.jsp", view.includedPath);
		assertEquals(Set.of(alice, bob), view.users.keySet());
		UserDTO user = view.users.get(alice);
		// The values come from signIn: for alice, the full name is the capitalised screen name
		// plus " Example". The cluster node id equals the HOSTNAME property even with clustering
		// off.
		assertEquals(
				Arrays.asList("alice", "alice@example.com", "Alice Example", "127.0.0.1", "/web/guest/alice", PortalStandIn.HOSTNAME),
				Arrays.asList(user.getScreenName(), user.getEmail(), user.getFullName(), user.getLoginIP(), user.getLastPath(), user.getClusterNodeId()));
		assertEquals(false, view.clusterEnabled);
		assertNull(view.nodes);
	}

	@Test
	void kickUserEndsOnlyThatSession() throws Exception {
		String alice = portal.signIn("alice");
		String bob = portal.signIn("bob");
		portal.sendAction("kickUser", Map.of("sessionID", alice));
		assertEquals(Set.of(bob), portal.view().users.keySet());

		// A session id that is not open must leave the remaining session in place and must not
		// fail the action.
		portal.sendAction("kickUser", Map.of("sessionID", "unknown"));
		assertEquals(Set.of(bob), portal.view().users.keySet());
	}

	@Test
	void clusterListsNodesByRole() throws Exception {
		// With three nodes and the local node as master, node-1 is keyed master-node and shows the
		// host name as its pod name. The other nodes are keyed slave-node- plus their id and have
		// the pod name Slave.
		portal.setCluster(3, true);
		PortalStandIn.View view = portal.view();
		assertEquals(Set.of("master-node", "slave-node-node-2", "slave-node-node-3"), view.nodes.keySet());
		assertEquals(true, view.clusterEnabled);
		ClusterNodeDTO master = view.nodes.get("master-node");
		assertEquals(List.of("node-1", PortalStandIn.HOSTNAME, true), List.of(master.getNodeID(), master.getNodePodName(), master.isLocalNode()));
		ClusterNodeDTO slave = view.nodes.get("slave-node-node-2");
		assertEquals(List.of("node-2", "Slave", false), List.of(slave.getNodeID(), slave.getNodePodName(), slave.isLocalNode()));

		// When the local node is not master, node-1 is keyed as a slave as well.
		portal.setCluster(2, false);
		assertEquals(Set.of("slave-node-node-1", "slave-node-node-2"), portal.view().nodes.keySet());
	}

}
