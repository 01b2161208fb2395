/*
 * Holds one organization entry of a profile: type, company and title.
 */
package com.miui.micloudsync.miprofile.schema;

public class MiProfileOrganizationSchema {
    public String type;
    public String company;
    public String title;
}
