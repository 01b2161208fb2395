/*
 * Converts profile schema objects into ContentValues rows for the contacts data table, with one
 * static builder per kind of field. Each builder sets the mimetype column and copies the schema's
 * fields into the generic data columns. Where a field has a type, the builder looks the schema's
 * type string up in one of the static maps filled once in the class initializer, and uses a fixed
 * default code when the string is not a key. The maps are only read after class load and are
 * shared by every call, so the builders hold no other state and can be called in any order.
 */
package com.miui.micloudsync.miprofile;

import android.content.ContentValues;
import android.text.TextUtils;

import com.miui.micloudsync.miprofile.schema.MiProfileAddressSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileItemSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileNumberSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileOrganizationSchema;
import com.miui.micloudsync.miprofile.schema.MiProfileSchema;

import java.util.HashMap;
import java.util.Map;

import miui.cloud.provider.ExtraContacts;

import phone.PhoneNumberNormalizer;

public class MiProfileValues {
    /**
     * Each map turns a type name from the profile schema into an integer code; a name that is not
     * a key, null included, never reaches the map value and instead takes the calling builder's
     * own default.
     */
    private static final Map<String, Integer> sAddressTypeMap;
    private static final Map<String, Integer> sEmailTypeMap;
    private static final Map<String, Integer> sEventTypeMap;
    private static final Map<String, Integer> sImTypeMap;
    private static final Map<String, Integer> sNumberTypeMap;
    private static final Map<String, Integer> sOrganizationTypeMap;
    private static final Map<String, Integer> sSipTypeMap;
    private static final Map<String, Integer> sWebsiteTypeMap;

    static {
        // Each map is assigned to its final field before being filled through the local alias, so
        // the put calls below fill the same objects the builders read.
        HashMap<String, Integer> hashMap = new HashMap<>(0);
        sNumberTypeMap = hashMap;
        HashMap<String, Integer> hashMap2 = new HashMap<>(0);
        sOrganizationTypeMap = hashMap2;
        HashMap<String, Integer> hashMap3 = new HashMap<>(0);
        sEmailTypeMap = hashMap3;
        HashMap<String, Integer> hashMap4 = new HashMap<>(0);
        sImTypeMap = hashMap4;
        HashMap<String, Integer> hashMap5 = new HashMap<>(0);
        sEventTypeMap = hashMap5;
        HashMap<String, Integer> hashMap6 = new HashMap<>(0);
        sWebsiteTypeMap = hashMap6;
        HashMap<String, Integer> hashMap7 = new HashMap<>(0);
        sAddressTypeMap = hashMap7;
        HashMap<String, Integer> hashMap8 = new HashMap<>(0);
        sSipTypeMap = hashMap8;
        // Keys are case-sensitive, so a schema type of "Mobile" or "fax_work" finds no entry and
        // gets the default code of getNumberValues.
        hashMap.put("mobile", 2);
        hashMap.put("home", 1);
        hashMap.put("work", 3);
        hashMap.put("main", 12);
        hashMap.put("faxWork", 4);
        hashMap.put("faxHome", 5);
        hashMap.put("pager", 6);
        hashMap2.put("work", 1);
        hashMap3.put("home", 1);
        hashMap3.put("work", 2);
        // These codes are written to data5 by getImValues, not to data2 like the other maps.
        hashMap4.put("aim", 0);
        hashMap4.put("gTalk", 5);
        hashMap4.put("icq", 6);
        hashMap4.put("jabber", 7);
        hashMap4.put("windowsLive", 1);
        hashMap4.put("qq", 4);
        hashMap4.put("skype", 3);
        hashMap4.put("yahoo", 2);
        // Only two event names are known; any other event type, including null, falls back to 2 in
        // getEventValues.
        hashMap5.put("anniversary", 1);
        hashMap5.put("birthday", 3);
        // Here "home" and "work" map to 4 and 5, unlike the 1 and 2 of the email, address and SIP
        // maps, so the same name gives different codes per mimetype.
        hashMap6.put("home", 4);
        hashMap6.put("work", 5);
        hashMap7.put("home", 1);
        hashMap7.put("work", 2);
        hashMap8.put("home", 1);
        hashMap8.put("work", 2);
    }

    /**
     * Builds a postal-address row with the type code in data2, the formatted text in data1 and the
     * street in data4.
     */
    public static ContentValues getAddressValues(MiProfileAddressSchema miProfileAddressSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/postal-address_v2");
        Map<String, Integer> map = sAddressTypeMap;
        // Example: type "work" gives 2, while "office" or null gives the default 3.
        contentValues.put("data2", Integer.valueOf(map.containsKey(miProfileAddressSchema.type) ? map.get(miProfileAddressSchema.type).intValue() : 3));
        contentValues.put("data1", miProfileAddressSchema.formatted);
        contentValues.put("data4", miProfileAddressSchema.streetAddress);
        return contentValues;
    }

    /**
     * Builds an email row: "home" gives 1, "work" gives 2, and anything else gives 3. The address
     * text goes into data1 as given, so a null value is stored as a null column.
     */
    public static ContentValues getEmailValues(MiProfileItemSchema miProfileItemSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/email_v2");
        Map<String, Integer> map = sEmailTypeMap;
        contentValues.put("data2", Integer.valueOf(map.containsKey(miProfileItemSchema.type) ? map.get(miProfileItemSchema.type).intValue() : 3));
        contentValues.put("data1", miProfileItemSchema.value);
        return contentValues;
    }

    /**
     * Builds an event row: "birthday" gives 3, "anniversary" gives 1, and anything else gives 2.
     * The date text goes into data1 unchanged, with no parsing.
     */
    public static ContentValues getEventValues(MiProfileItemSchema miProfileItemSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/contact_event");
        Map<String, Integer> map = sEventTypeMap;
        contentValues.put("data2", Integer.valueOf(map.containsKey(miProfileItemSchema.type) ? map.get(miProfileItemSchema.type).intValue() : 2));
        contentValues.put("data1", miProfileItemSchema.value);
        return contentValues;
    }

    /**
     * Builds an IM row, writing the looked-up code to data5, the protocol column of an IM row,
     * instead of data2. An unknown protocol name such as "wechat" gets 3.
     */
    public static ContentValues getImValues(MiProfileItemSchema miProfileItemSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/im");
        Map<String, Integer> map = sImTypeMap;
        contentValues.put("data5", Integer.valueOf(map.containsKey(miProfileItemSchema.type) ? map.get(miProfileItemSchema.type).intValue() : 3));
        contentValues.put("data1", miProfileItemSchema.value);
        return contentValues;
    }

    /**
     * Both the mimetype and the value column name come from ExtraContacts.LunarBirthday rather
     * than literals; the schema's lunar field is stored unchanged.
     */
    public static ContentValues getLunarValues(MiProfileSchema miProfileSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", ExtraContacts.LunarBirthday.get_CONTENT_ITEM_TYPE());
        contentValues.put(ExtraContacts.LunarBirthday.get_VALUE(), miProfileSchema.lunar);
        return contentValues;
    }

    /**
     * Builds the structured-name row. When a profile nickname is present it alone becomes data1,
     * and every other name part is ignored. Otherwise each part is copied only if non-empty, so
     * empty strings and nulls leave their columns out of the ContentValues rather than setting
     * them to null.
     */
    public static ContentValues getNameValues(MiProfileSchema miProfileSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/name");
        if (!TextUtils.isEmpty(miProfileSchema.miProfileNickName)) {
            contentValues.put("data1", miProfileSchema.miProfileNickName);
        } else {
            if (!TextUtils.isEmpty(miProfileSchema.name.formatted)) {
                contentValues.put("data1", miProfileSchema.name.formatted);
            }
            // The put calls are not in column order; since each one targets its own key,
            // reordering them has no effect on the result.
            if (!TextUtils.isEmpty(miProfileSchema.name.givenName)) {
                contentValues.put("data2", miProfileSchema.name.givenName);
            }
            if (!TextUtils.isEmpty(miProfileSchema.name.middleName)) {
                contentValues.put("data5", miProfileSchema.name.middleName);
            }
            if (!TextUtils.isEmpty(miProfileSchema.name.familyName)) {
                contentValues.put("data3", miProfileSchema.name.familyName);
            }
            if (!TextUtils.isEmpty(miProfileSchema.name.prefix)) {
                contentValues.put("data4", miProfileSchema.name.prefix);
            }
            if (!TextUtils.isEmpty(miProfileSchema.name.suffix)) {
                contentValues.put("data6", miProfileSchema.name.suffix);
            }
            if (!TextUtils.isEmpty(miProfileSchema.name.phoneticGivenName)) {
                contentValues.put("data7", miProfileSchema.name.phoneticGivenName);
            }
            if (!TextUtils.isEmpty(miProfileSchema.name.phoneticMiddleName)) {
                contentValues.put("data8", miProfileSchema.name.phoneticMiddleName);
            }
            if (!TextUtils.isEmpty(miProfileSchema.name.phoneticFamilyName)) {
                contentValues.put("data9", miProfileSchema.name.phoneticFamilyName);
            }
        }
        return contentValues;
    }

    /**
     * Reads nickName, a different field from the miProfileNickName used by getNameValues, and
     * stores it even when it is empty or null.
     */
    public static ContentValues getNicknameValues(MiProfileSchema miProfileSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/nickname");
        contentValues.put("data1", miProfileSchema.nickName);
        return contentValues;
    }

    /**
     * Builds a phone row. Example: "faxHome" gives 5, "main" gives 12, and "car" gives 7. The
     * number is passed through PhoneNumberNormalizer first, so data1 holds the normalized form,
     * not the raw schema value.
     */
    public static ContentValues getNumberValues(MiProfileNumberSchema miProfileNumberSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/phone_v2");
        // Every row from this builder gets is_primary 1, whatever its type.
        contentValues.put("is_primary", (Integer) 1);
        contentValues.put("data1", PhoneNumberNormalizer.normalize(miProfileNumberSchema.value));
        Map<String, Integer> map = sNumberTypeMap;
        contentValues.put("data2", Integer.valueOf(map.containsKey(miProfileNumberSchema.type) ? map.get(miProfileNumberSchema.type).intValue() : 7));
        return contentValues;
    }

    /**
     * Only "work" is mapped, to 1; any other type gives 2. The job title goes into data4 and the
     * company into data1.
     */
    public static ContentValues getOrganizationValues(MiProfileOrganizationSchema miProfileOrganizationSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/organization");
        Map<String, Integer> map = sOrganizationTypeMap;
        contentValues.put("data2", Integer.valueOf(map.containsKey(miProfileOrganizationSchema.type) ? map.get(miProfileOrganizationSchema.type).intValue() : 2));
        contentValues.put("data4", miProfileOrganizationSchema.title);
        contentValues.put("data1", miProfileOrganizationSchema.company);
        return contentValues;
    }

    /**
     * Builds a SIP row with the same home and work codes as email and address, and the same
     * default of 3.
     */
    public static ContentValues getSipValues(MiProfileItemSchema miProfileItemSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/sip_address");
        Map<String, Integer> map = sSipTypeMap;
        contentValues.put("data2", Integer.valueOf(map.containsKey(miProfileItemSchema.type) ? map.get(miProfileItemSchema.type).intValue() : 3));
        contentValues.put("data1", miProfileItemSchema.value);
        return contentValues;
    }

    /**
     * Builds a website row: "home" gives 4, "work" gives 5, and anything else gives 7. The URL
     * text goes into data1 as given.
     */
    public static ContentValues getUrlValues(MiProfileItemSchema miProfileItemSchema) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("mimetype", "vnd.android.cursor.item/website");
        Map<String, Integer> map = sWebsiteTypeMap;
        contentValues.put("data2", Integer.valueOf(map.containsKey(miProfileItemSchema.type) ? map.get(miProfileItemSchema.type).intValue() : 7));
        contentValues.put("data1", miProfileItemSchema.value);
        return contentValues;
    }
}
