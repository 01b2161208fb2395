/*
 * Phone number entry; getVerifiedNumbers returns only the verified ones.
 */
package com.miui.micloudsync.miprofile.schema;

public class MiProfileNumberSchema {
    public String type;
    public String value;
    public boolean verified;
}
