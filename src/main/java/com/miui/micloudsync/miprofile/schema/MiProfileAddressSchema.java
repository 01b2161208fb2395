/*
 * Holds one address entry of a profile as public fields.
 */
package com.miui.micloudsync.miprofile.schema;

public class MiProfileAddressSchema {
    public String type;
    public String formatted;
    public String streetAddress;
}
