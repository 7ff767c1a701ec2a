package uk.gov.ixsavex.portal.serveradmincustom.controller;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.model.Portlet;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registers this app in the control panel's system category; the order value 101 sets where it
 * sits among the other apps there.
 */
@Component(property = { "panel.app.order:Integer=101",
		"panel.category.key=control_panel.system" }, service = PanelApp.class)
public class CustomAdminPanelApp extends BasePanelApp {
	@Override
	public Portlet getPortlet() {
		return _portlet;
	}

	@Override
	public String getPortletId() {
		return "uk_gov_ixsavex_portal_serveradmincustom_CustomAdminPortlet";
	}

	// The target filter must name the same portlet as getPortletId, so both strings have to change
	// together.
	@Reference(target = "(javax.portlet.name=uk_gov_ixsavex_portal_serveradmincustom_CustomAdminPortlet)", unbind = "-")
	@Override
	public void setPortlet(Portlet portlet) {
		_portlet = portlet;
	}

	@Reference(target = "(javax.portlet.name=uk_gov_ixsavex_portal_serveradmincustom_CustomAdminPortlet)")
	private Portlet _portlet;
}
