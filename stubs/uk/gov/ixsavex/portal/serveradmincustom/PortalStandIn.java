// Stand-in for the portal: does, on this machine, the part of the host that loads the bundle's
// components, lists the control-panel entry, signs users in and dispatches to the portlet.
package uk.gov.ixsavex.portal.serveradmincustom;

import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.cluster.ClusterExecutorUtil;
import com.liferay.portal.kernel.cluster.ClusterMasterExecutorUtil;
import com.liferay.portal.kernel.cluster.ClusterNode;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.PortletApp;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletConfig;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.PortletLocalService;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.servlet.PortalSessionContext;
import com.liferay.portal.kernel.struts.LastPath;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;

import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockActionResponse;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletConfig;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockPortletContext;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderRequest;
import com.liferay.portletmvc4spring.test.mock.web.portlet.MockRenderResponse;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.portlet.ProcessAction;
import javax.servlet.http.HttpSession;

import org.apache.sling.testing.mock.osgi.MockOsgi;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import uk.gov.ixsavex.portal.serveradmincustom.controller.CustomAdminPanelApp;
import uk.gov.ixsavex.portal.serveradmincustom.controller.CustomAdminPortlet;
import uk.gov.ixsavex.portal.serveradmincustom.controller.service.LiveUsersService;
import uk.gov.ixsavex.portal.serveradmincustom.model.ClusterNodeDTO;
import uk.gov.ixsavex.portal.serveradmincustom.model.UserDTO;
import uk.gov.ixsavex.portal.serveradmincustom.model.constants.CustomAdminPortletKeys;

public class PortalStandIn {

	/**
	 * The portal property env.HOSTNAME, set here by the system property of the same name.
	 */
	public static final String HOSTNAME = System.getProperty("env.HOSTNAME", "standin-node");

	public final Portlet portletModel;
	public final ServiceReference<PanelApp> panelAppReference;
	public final PanelApp panelApp;
	public final ServiceReference<javax.portlet.Portlet> portletReference;
	public final javax.portlet.Portlet portlet;

	private long _nextUserId = 1;

	/**
	 * Deploys the bundle: registers the portal model of its portlet, activates its components,
	 * finds the control-panel entry and initialises the portlet behind it.
	 */
	public PortalStandIn() throws Exception {
		// Only the key env.HOSTNAME gets a value here, and every other property reads as null,
		// unlike the portal, whose properties come from its configuration.
		PropsUtil.setProps(proxy(Props.class, (p, method, args) -> "env.HOSTNAME".equals(args[0]) ? HOSTNAME : null));
		// Every Portal interface method answers with a new empty MockHttpServletRequest, whatever
		// its declared return type, unlike the portal's own implementation.
		new PortalUtil().setPortal(proxy(Portal.class, (p, method, args) -> new MockHttpServletRequest()));
		Field service = PortletLocalServiceUtil.class.getDeclaredField("_service");
		service.setAccessible(true);
		// Every PortletLocalService method returns a PortletApp whose every method returns true,
		// so no lookup argument is looked at.
		service.set(null, proxy(PortletLocalService.class,
				(p, method, args) -> proxy(PortletApp.class, (app, isWARFile, none) -> true)));

		BundleContext bundleContext = MockOsgi.newBundleContext();
		// Every method of this portlet model returns null, unlike a model built by the portal.
		portletModel = proxy(Portlet.class, (p, method, args) -> null);
		bundleContext.registerService(Portlet.class, portletModel, new Hashtable<>(Map.of("javax.portlet.name", CustomAdminPortletKeys.CUSTOMADMIN)));
		MockOsgi.registerInjectActivateService(LiveUsersService.class, bundleContext);
		MockOsgi.registerInjectActivateService(CustomAdminPortlet.class, bundleContext);
		MockOsgi.registerInjectActivateService(CustomAdminPanelApp.class, bundleContext);

		panelAppReference = bundleContext.getServiceReferences(PanelApp.class, "(panel.category.key=control_panel.system)").iterator().next();
		panelApp = bundleContext.getService(panelAppReference);
		portletReference = bundleContext.getServiceReferences(javax.portlet.Portlet.class, "(javax.portlet.name=" + panelApp.getPortletId() + ")").iterator().next();
		portlet = bundleContext.getService(portletReference);

		MockPortletConfig config = new MockPortletConfig(new MockPortletContext("file:src/main/resources/META-INF/resources"), panelApp.getPortletId());
		for (String key : portletReference.getPropertyKeys()) {
			if (key.startsWith("javax.portlet.init-param.")) {
				config.addInitParameter(key.substring("javax.portlet.init-param.".length()), (String)portletReference.getProperty(key));
			}
		}
		portlet.init(proxy(LiferayPortletConfig.class,
				(p, method, args) -> method.getName().equals("getPortletId") ? panelApp.getPortletId() : config.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(config, args)));
	}

	/**
	 * The entry's label: the portlet title from the portlet's resource bundle.
	 */
	public String title() {
		return ResourceBundle.getBundle((String)portletReference.getProperty("javax.portlet.resource-bundle"))
				.getString("javax.portlet.title." + panelApp.getPortletId());
	}

	/**
	 * Turns clustering on with this many nodes, the first of them local, or off with none.
	 */
	public void setCluster(int nodes, boolean localIsMaster) {
		List<ClusterNode> clusterNodes = new ArrayList<>();
		for (int i = 1; i <= nodes; i++) {
			ClusterNode clusterNode = new ClusterNode("node-" + i, InetAddress.getLoopbackAddress());
			clusterNode.setPortalInetSocketAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8079 + i));
			clusterNodes.add(clusterNode);
		}
		// Zero nodes stores null, which the ClusterExecutorUtil stub reads as clustering being
		// off.
		ClusterExecutorUtil.setCluster(nodes == 0 ? null : clusterNodes, nodes == 0 ? null : clusterNodes.get(0));
		ClusterMasterExecutorUtil.setMaster(localIsMaster);
	}

	/**
	 * Signs a user in and returns the id of the session.
	 */
	public String signIn(String screenName) {
		Map<String, Object> fields = new HashMap<>();
		fields.put("getUserId", _nextUserId++);
		fields.put("getScreenName", screenName);
		fields.put("getEmailAddress", screenName + "@example.com");
		fields.put("getFullName", Character.toUpperCase(screenName.charAt(0)) + screenName.substring(1) + " Example");
		fields.put("getLoginIP", "127.0.0.1");
		HttpSession session = openGuestSession();
		session.setAttribute("USER", proxy(User.class, (p, method, args) -> fields.get(method.getName())));
		session.setAttribute("LAST_PATH", new LastPath("", "/web/guest/" + screenName));
		return session.getId();
	}

	/**
	 * Opens a session that leaves PortalSessionContext when it is invalidated, as with the
	 * portal's session listener.
	 */
	public HttpSession openGuestSession() {
		MockHttpSession session = new MockHttpSession() {

			@Override
			public void invalidate() {
				super.invalidate();
				PortalSessionContext.remove(getId());
			}

		};
		PortalSessionContext.put(session.getId(), session);
		return session;
	}

	/**
	 * Ends every session and turns clustering off.
	 */
	public void reset() {
		for (HttpSession session : new ArrayList<>(PortalSessionContext.values())) {
			session.invalidate();
		}
		setCluster(0, false);
	}

	/**
	 * Renders VIEW and hands back what the JSP receives.
	 */
	@SuppressWarnings("unchecked")
	public View view() throws Exception {
		MockRenderRequest request = new MockRenderRequest();
		MockRenderResponse response = new MockRenderResponse();
		((MVCPortlet)portlet).doView(request, response);
		View view = new View();
		view.includedPath = response.getIncludedUrl();
		view.clusterEnabled = request.getAttribute("isClusterEnabled");
		view.users = (Map<String, UserDTO>)request.getAttribute("map");
		view.nodes = (Map<String, ClusterNodeDTO>)request.getAttribute("listNodes");
		return view;
	}

	/**
	 * Sends an action URL with this name and these parameters to the portlet.
	 */
	public void sendAction(String name, Map<String, String> parameters) throws Exception {
		MockActionRequest request = new MockActionRequest();
		parameters.forEach(request::addParameter);
		for (Method method : portlet.getClass().getMethods()) {
			ProcessAction processAction = method.getAnnotation(ProcessAction.class);
			if (processAction != null && processAction.name().equals(name)) {
				method.invoke(portlet, request, new MockActionResponse());
			}
		}
	}

	public static class View {
		public String includedPath;
		public Object clusterEnabled;
		public Map<String, UserDTO> users;
		public Map<String, ClusterNodeDTO> nodes;
	}

	/**
	 * Signs in the users named in the arguments beside one guest, renders the view, kicks the first
	 * user, then a session that does not exist; "--cluster" turns on a two-node cluster whose local
	 * node is master.
	 */
	public static void main(String[] args) throws Exception {
		PortalStandIn portal = new PortalStandIn();
		System.out.println("Control panel entry: category " + portal.panelAppReference.getProperty("panel.category.key")
				+ ", order " + portal.panelAppReference.getProperty("panel.app.order") + ", portlet "
				+ portal.panelApp.getPortletId() + ", title \"" + portal.title() + "\"");
		List<String> sessionIds = new ArrayList<>();
		for (String arg : args) {
			if (arg.equals("--cluster")) {
				portal.setCluster(2, true);
			}
			else {
				sessionIds.add(portal.signIn(arg));
			}
		}
		portal.openGuestSession();
		print(portal.view());
		if (!sessionIds.isEmpty()) {
			System.out.println("kickUser sessionID=" + sessionIds.get(0));
			portal.sendAction("kickUser", Map.of("sessionID", sessionIds.get(0)));
			print(portal.view());
		}
		System.out.println("kickUser sessionID=unknown");
		portal.sendAction("kickUser", Map.of("sessionID", "unknown"));
		print(portal.view());
	}

	private static void print(View view) {
		System.out.println("View: included " + view.includedPath + ", isClusterEnabled " + view.clusterEnabled);
		if (view.nodes != null) {
			view.nodes.forEach((label, node) -> System.out.println("  " + label + ": nodeID " + node.getNodeID()
					+ ", nodeName " + node.getNodeName() + ", nodeAddress " + node.getNodeAddress()
					+ ", nodePodName " + node.getNodePodName() + ", localNode " + node.isLocalNode()));
		}
		if (view.users == null) {
			System.out.println("  no users are signed in");
			return;
		}
		view.users.forEach((sessionId, user) -> System.out.println("  session " + sessionId + ": userID " + user.getUserID()
				+ ", screenName " + user.getScreenName() + ", email " + user.getEmail() + ", fullName "
				+ user.getFullName() + ", loginIP " + user.getLoginIP() + ", lastPath " + user.getLastPath()
				+ ", clusterNodeId " + user.getClusterNodeId()));
	}

	private static <T> T proxy(Class<T> type, InvocationHandler answers) {
		return type.cast(Proxy.newProxyInstance(PortalStandIn.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				// Object methods are answered here rather than by the handler: equals by identity,
				// hashCode by identity hash, and toString with the interface name.
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
			}
			return answers.invoke(proxy, method, args);
		}));
	}

}
