/*
 * Adds an entry, at order 101, to the control panel's system category. The entry opens the portlet
 * named by the CUSTOMADMIN key. OSGi injects that portlet, and getPortlet returns it to the panel
 * framework.
 */
package uk.gov.ixsavex.portal.serveradmincustom.controller;

import com.liferay.application.list.BasePanelApp;
import com.liferay.application.list.PanelApp;
import com.liferay.portal.kernel.model.Portlet;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import uk.gov.ixsavex.portal.serveradmincustom.model.constants.CustomAdminPortletKeys;

@Component(property = { "panel.app.order:Integer=101",
		"panel.category.key=control_panel.system" }, service = PanelApp.class)
public class CustomAdminPanelApp extends BasePanelApp {
	@Override
	public Portlet getPortlet() {
		return _portlet;
	}

	@Override
	public String getPortletId() {
		return CustomAdminPortletKeys.CUSTOMADMIN;
	}

	// The filter uses the same key that getPortletId returns, so the injected portlet always
	// matches the id this entry reports.
	@Reference(target = "(javax.portlet.name=" + CustomAdminPortletKeys.CUSTOMADMIN + ")", unbind = "-")
	@Override
	public void setPortlet(Portlet portlet) {
		_portlet = portlet;
	}

	@Reference(target = "(javax.portlet.name=" + CustomAdminPortletKeys.CUSTOMADMIN + ")")
	private Portlet _portlet;
}
