/*
 * Holds the structured parts of a person's name, including phonetic forms, prefix and suffix, as
 * public fields.
 */
package com.miui.micloudsync.miprofile.schema;

public class MiProfileNameSchema {
    public String formatted;
    public String familyName;
    public String middleName;
    public String givenName;
    public String phoneticFamilyName;
    public String phoneticMiddleName;
    public String phoneticGivenName;
    public String prefix;                 // 名称前缀
    public String suffix;                 // 名称后缀
}
