/*
 * Holds the constant string naming the custom admin portlet.
 */
package uk.gov.ixsavex.portal.serveradmincustom.model.constants;

public class CustomAdminPortletKeys {
    public static final String CUSTOMADMIN =
            "uk_gov_ixsavex_portal_serveradmincustom_CustomAdminPortlet";
}
