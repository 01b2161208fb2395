/*
 * Converts rows of the Android contacts provider to and from the string names used for syncing.
 * Each add method reads one ContentValues row of a given data kind, skips it if its key value is
 * empty, and appends one typed entry (UploadFile, ContactPoint, TextValue, Address or
 * Organization) to a caller-owned list. The to…Name methods turn an ExtraContacts integer column
 * into a lowercase or fixed name, and the private parse methods map a name back to a provider
 * integer. parseDataTypeId picks the right parser by mime type. A few helpers look up a group row,
 * decorate query URIs and Base64-encode text.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import miui.cloud.provider.ExtraContacts;
import sync.RawProfile;

/**
 * Has only static members and keeps no state, so its methods can be called in any order and from
 * any thread that owns its own ContentValues and list.
 */
public abstract class ContactDataConverter {
    public static String toEmotionStatusName(ContentValues data) {
        // A missing column becomes -1 so the unboxing comparisons below cannot throw; a value that
        // matches no ExtraContacts constant leaves the result null.
        Integer type = data.getAsInteger(ExtraContacts.EmotionStatus.get_VALUE());
        if (type == null) {
            type = -1;
        }

        String name = null;
        // This is the reverse of parseEmotionStatus, so a status that goes to a name here and back
        // through that parser ends up at the same constant.
        if (type == ExtraContacts.EmotionStatus.get_TYPE_SINGLEL()) {
            name = "single";
        } else if (type == ExtraContacts.EmotionStatus.get_TYPE_UNMARRIED()) {
            name = "unmarried";
        } else if (type == ExtraContacts.EmotionStatus.get_TYPE_MARRIED()) {
            name = "married";
        }
        return name;
    }

    /**
     * Unknown or null names return 0, which is Event.TYPE_CUSTOM. "anniversary" gives 1 and
     * "birthday" gives 3, the same values as Event.TYPE_ANNIVERSARY and Event.TYPE_BIRTHDAY that
     * addEvent switches on.
     */
    private static int parseEventType(String name) {
        int type = 0;
        if ("anniversary".equals(name)) {
            type = 1;
        } else if ("birthday".equals(name)) {
            type = 3;
        }
        return type;
    }

    /**
     * Reads the ExtraContacts gender column and returns "male", "female" or null; a missing column
     * is treated as -1 and so also gives null unless a constant equals -1.
     */
    public static String toGenderName(ContentValues data) {
        Integer type = data.getAsInteger(ExtraContacts.Gender.get_VALUE());
        if (type == null) {
            type = -1;
        }

        String name = null;
        if (type == ExtraContacts.Gender.get_TYPE_MALE()) {
            name = "male";
        } else if (type == ExtraContacts.Gender.get_TYPE_FEMALE()) {
            name = "female";
        }
        return name;
    }

    /**
     * Inverse of toGenderName; any name other than the exact lowercase "female" or "male" returns
     * 0.
     */
    private static int parseGender(String name) {
        int type = 0;
        if ("female".equals(name)) {
            type = ExtraContacts.Gender.get_TYPE_FEMALE();
        } else if ("male".equals(name)) {
            type = ExtraContacts.Gender.get_TYPE_MALE();
        }
        return type;
    }

    /**
     * Resolves a server-side group source id to the local Groups._ID. The result is 0 when the id
     * is null, when the query returns no cursor, or when no row matches.
     */
    public static long getGroupIdBySourceId(ContentResolver resolver, String id) {
        long recentId = 0;
        if (id == null) {
            return recentId;
        }
        // The id is passed as a bound selection argument rather than concatenated, so quotes or
        // other special characters in a source id do not change the query.
        String selection = ContactsContract.Groups.SOURCE_ID + "=?";
        Cursor cursor = resolver.query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID},
                selection, new String[]{id}, null);
        if (cursor != null) {
            try {
                // If several groups share the source id, only the first row the provider returns
                // is used.
                if (cursor.moveToFirst()) {
                    recentId = cursor.getLong(0);
                }
            } finally {
                // Closing in finally releases the cursor even if reading the column throws.
                cursor.close();
            }
        }
        
        return recentId;
    }

    /**
     * Returned values match the well-known Im.PROTOCOL_* constants: aim 0, windowsLive (MSN) 1,
     * yahoo 2, skype 3, qq 4, gTalk 5, icq 6, jabber 7. These are the same names addImAccount
     * produces.
     */
    private static int parseImProtocol(String name) {
        // An unmatched name falls through to -1, which is Im.PROTOCOL_CUSTOM. Unlike most parsers
        // here, the fallback is not 0, because 0 already means AIM.
        int protocol = -1;
        if ("aim".equals(name)) {
            protocol = 0;
        } else if ("windowsLive".equals(name)) {
            protocol = 1;
        } else if ("yahoo".equals(name)) {
            protocol = 2;
        } else if ("jabber".equals(name)) {
            protocol = 7;
        } else if ("skype".equals(name)) {
            protocol = 3;
        } else if ("qq".equals(name)) {
            protocol = 4;
        } else if ("gTalk".equals(name)) {
            protocol = 5;
        } else if ("icq".equals(name)) {
            protocol = 6;
        }
        return protocol;
    }

    /**
     * Same pattern as the other to…Name methods: a missing value becomes -1, and anything other
     * than the girl, boy or friends constants returns null.
     */
    public static String toInterestName(ContentValues data) {
        Integer type = data.getAsInteger(ExtraContacts.Interest.get_VALUE());
        if (type == null) {
            type = -1;
        }

        String name = null;
        if (type == ExtraContacts.Interest.get_TYPE_GIRL()) {
            name = "girl";
        } else if (type == ExtraContacts.Interest.get_TYPE_BOY()) {
            name = "boy";
        } else if (type == ExtraContacts.Interest.get_TYPE_FRIENDS()) {
            name = "friends";
        }
        return name;
    }

    /**
     * Inverse of toInterestName; names are compared exactly, so any other spelling or case returns
     * 0.
     */
    private static int parseInterest(String name) {
        int type = 0;
        if ("boy".equals(name)) {
            type = ExtraContacts.Interest.get_TYPE_BOY();
        } else if ("friends".equals(name)) {
            type = ExtraContacts.Interest.get_TYPE_FRIENDS();
        } else if ("girl".equals(name)) {
            type = ExtraContacts.Interest.get_TYPE_GIRL();
        }
        return type;
    }

    /**
     * Builds a PersonName from a structured-name row without any emptiness check, so every name
     * part may be null. The _ID column must be present, because getAsLong returns a Long that is
     * unboxed into a long and would throw on null.
     */
    public static PersonName readNameRecord(ContentValues data) {
        String namePrefix = data.getAsString(StructuredName.PREFIX);
        String familyName = data.getAsString(StructuredName.FAMILY_NAME);
        String middleName = data.getAsString(StructuredName.MIDDLE_NAME);
        String givenName = data.getAsString(StructuredName.GIVEN_NAME);
        String nameSuffix = data.getAsString(StructuredName.SUFFIX);
        String displayName = data.getAsString(StructuredName.DISPLAY_NAME);
        String phoneticGivenName = data.getAsString(StructuredName.PHONETIC_GIVEN_NAME);
        String phoneticMiddleName = data.getAsString(StructuredName.PHONETIC_MIDDLE_NAME);
        String phoneticFamilyName = data.getAsString(StructuredName.PHONETIC_FAMILY_NAME);
        long localId = data.getAsLong(StructuredName._ID);

        return new PersonName(localId, namePrefix, familyName, middleName, givenName,
                nameSuffix, displayName, phoneticGivenName, phoneticMiddleName, phoneticFamilyName);
    }

    /**
     * Inverse of the switch in addPhone. Any unmatched name, including a custom label that
     * addPhone copied from Phone.LABEL, maps to Phone.TYPE_CUSTOM.
     */
    private static int parsePhoneType(String name) {
        int type = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
        if ("mobile".equals(name)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        } else if ("home".equals(name)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
        } else if ("work".equals(name)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        } else if ("main".equals(name)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
        } else if ("faxHome".equals(name)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
        } else if ("faxWork".equals(name)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
        } else if ("pager".equals(name)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
        } else if ("other".equals(name)) {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
        return type;
    }

    /**
     * Inverse of addRelation's switch; an unmatched name returns 0, which is Relation.TYPE_CUSTOM.
     */
    private static int parseRelationType(String name) {
        int type = 0;
        if ("assistant".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT;
        } else if ("brother".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER;
        } else if ("child".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_CHILD;
        } else if ("domesticPartner".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER;
        } else if ("father".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_FATHER;
        } else if ("friend".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND;
        } else if ("manager".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER;
        } else if ("mother".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER;
        } else if ("parent".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_PARENT;
        } else if ("partner".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER;
        } else if ("referredBy".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY;
        } else if ("relative".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE;
        } else if ("sister".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_SISTER;
        } else if ("spouse".equals(name)) {
            type = ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE;
        }
        return type;
    }

    /**
     * Unlike the other parsers, the fallback here is the high-school type rather than 0. So null,
     * "university " with a trailing space, or any unknown name all become high school.
     */
    private static int parseSchoolType(String name) {
        int type = ExtraContacts.Schools.get_TYPE_HIGHSCHOOL();
        if ("highSchool".equals(name)) {
            type = ExtraContacts.Schools.get_TYPE_HIGHSCHOOL();
        } else if ("university".equals(name)) {
            type = ExtraContacts.Schools.get_TYPE_UNIVERSITY();
        }
        return type;
    }

    /**
     * Appends a school entry only when the school text is non-empty. This entry uses the
     * two-argument UploadFile constructor, so no local row id is attached, unlike the other add
     * methods.
     */
    public static void addSchool(List info, ContentValues data) {
        String school = data.getAsString(ExtraContacts.Schools.get_VALUE());
        if (TextUtils.isEmpty(school)) {
            return;
        }

        Integer type = data.getAsInteger(ExtraContacts.Schools.get_TYPE());
        if (type == null) {
            type = -1;
        }

        // "highSchool" is both the default and the first case, so a missing type (-1) or an
        // unrecognised one is sent as high school, which matches parseSchoolType's fallback.
        String name = "highSchool";
        if (type == ExtraContacts.Schools.get_TYPE_HIGHSCHOOL()) {
            name = "highSchool";
        } else if (type == ExtraContacts.Schools.get_TYPE_UNIVERSITY()) {
            name = "university";
        }
        info.add(new UploadFile(name, school));
    }

    /**
     * Only "home" and "work" are recognised; anything else returns 0, which is
     * Website.TYPE_CUSTOM.
     */
    private static int parseWebsiteType(String name) {
        int type = 0;
        if ("home".equals(name)) {
            type = ContactsContract.CommonDataKinds.Website.TYPE_HOME;
        } else if ("work".equals(name)) {
            type = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
        }
        return type;
    }

    /**
     * Always appends an Address, even when every address field is null, because no emptiness check
     * is made here. The _ID column must be present or unboxing throws.
     */
    public static void addPostalAddress(List info, ContentValues data) {
        String street = data.getAsString(StructuredPostal.STREET);
        String city = data.getAsString(StructuredPostal.CITY);
        String region = data.getAsString(StructuredPostal.REGION);
        String zipCode = data.getAsString(StructuredPostal.POSTCODE);
        String country = data.getAsString(StructuredPostal.COUNTRY);
        String formattedAddress = data.getAsString(StructuredPostal.FORMATTED_ADDRESS);

        long localId = data.getAsLong(StructuredPostal._ID);
        // A row without a type is treated as home. A type that no case below handles, such as
        // TYPE_OTHER, also keeps the "home" name set just after.
        Integer type = data.getAsInteger(StructuredPostal.TYPE);
        if (type == null) {
            type = StructuredPostal.TYPE_HOME;
        }

        String name = "home";
        switch (type) {
            // For custom addresses the user's label becomes the type name and may be null.
            // parseAddressType maps any such label back to 0, which is TYPE_CUSTOM.
            case StructuredPostal.TYPE_CUSTOM:
                name = data.getAsString(StructuredPostal.LABEL);
                break;
            case StructuredPostal.TYPE_HOME:
                name = "home";
                break;
            case StructuredPostal.TYPE_WORK:
                name = "work";
                break;
        }

        Address address = new Address(localId, name, street, city, region, zipCode, country, formattedAddress);
        info.add(address);
    }

    /**
     * Records a SIM-card binding under the fixed "bindSimCard" key of the caller's map. A later
     * call replaces any earlier binding, so at most one binding is kept per map.
     */
    private static void addSimCardBinding(HashMap info, ContentValues data) {
        // The generic data1 and _id column names are used because this custom mime type has no
        // typed column constants; _id must be present or unboxing throws.
        String simCardId = data.getAsString("data1");
        if (TextUtils.isEmpty(simCardId)) {
            return;
        }

        // The single entry is wrapped in a list because RawProfile.ExtraData is built from a list
        // of items.
        List itemList = new ArrayList();

        long localId = data.getAsLong("_id");
        itemList.add(new UploadFile(localId, "vnd.com.miui.cursor.item/bindSimCard", simCardId));
        info.put("bindSimCard", new RawProfile.ExtraData(itemList));
    }

    /**
     * Appending caller_is_syncadapter=true tells the contacts provider that the sync adapter
     * itself is writing. The provider then does not mark the changed rows dirty for another
     * upload, and deletes remove rows outright.
     */
    public static Uri buildSyncAdapterUri(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

    /**
     * Appends a ContactPoint for a non-empty address; an email without an address is dropped.
     */
    public static void addEmail(List info, ContentValues data) {
        String address = data.getAsString(Email.DATA);
        if (TextUtils.isEmpty(address)) {
            return;
        }

        // A missing type defaults to home. A type that no case below handles, such as TYPE_OTHER
        // or TYPE_MOBILE, keeps the "home" name as well.
        Integer type = data.getAsInteger(Email.TYPE);
        if (type == null) {
            type = Email.TYPE_HOME;
        }

        String name = "home";
        switch (type) {
            // The custom label is copied as the type name, so it can be null or any user text;
            // parseEmailType turns it back into 0 (TYPE_CUSTOM).
            case Email.TYPE_CUSTOM:
                name = data.getAsString(Email.LABEL);
                break;
            case Email.TYPE_HOME:
                name = "home";
                break;
            case Email.TYPE_WORK:
                name = "work";
                break;
        }

        // IS_PRIMARY must be present in the row, because a null Integer is unboxed here. Only the
        // value 1 counts as primary; 0 or any other number gives false.
        Integer primary = data.getAsInteger(Email.IS_PRIMARY);
        boolean isPrimary = primary.intValue() == 1;
        long localId = data.getAsLong(Email._ID);
        info.add(new ContactPoint(localId, name, address, isPrimary));
    }

    /**
     * Appends an UploadFile only for events with a start date; the date string is passed on as
     * stored, without parsing.
     */
    public static void addEvent(List info, ContentValues data) {
        String startDate = data.getAsString(Event.START_DATE);
        if (TextUtils.isEmpty(startDate)) {
            return;
        }

        // A missing type counts as a birthday. TYPE_OTHER (2) is not in the switch, so it is also
        // sent as "birthday".
        Integer type = data.getAsInteger(Event.TYPE);
        if (type == null) {
            type = Event.TYPE_BIRTHDAY;
        }

        String name = "birthday";
        switch (type) {
            case Event.TYPE_ANNIVERSARY:
                name = "anniversary";
                break;
            case Event.TYPE_BIRTHDAY:
                name = "birthday";
                break;
            // A custom event is sent under its label text. When parsed back through
            // parseEventType, any label becomes 0 (TYPE_CUSTOM).
            case Event.TYPE_CUSTOM:
                name = data.getAsString(Event.LABEL);
                break;
        }

        long localId = data.getAsLong(Event._ID);
        info.add(new UploadFile(localId, name, startDate));
    }

    /**
     * Filters rows by mime type so callers can pass every data row through. Only rows of the
     * bindSimCard item type reach addSimCardBinding; all others are ignored.
     */
    public static void collectSimCardBinding(HashMap info, String type, ContentValues data) {
        if (TextUtils.equals("vnd.com.miui.cursor.item/bindSimCard", type)) {
            addSimCardBinding(info, data);
        }
    }

    /**
     * The group's source id is read as a Long. ContentValues converts a numeric string such as
     * "42" to 42 but returns null for text such as "abc", and such rows are skipped.
     */
    public static void addGroupMembership(List info, ContentValues data) {
        Long groupId = data.getAsLong(GroupMembership.GROUP_SOURCE_ID);
        if (groupId == null) {
            return;
        }

        long localId = data.getAsLong(GroupMembership._ID);
        // A Long's string form is never empty, so in practice this check never fires once groupId
        // is non-null; the entry carries the source id as text, for example "42".
        String fileId = groupId.toString();
        if (TextUtils.isEmpty(fileId)) {
            return;
        }

        info.add(new TextValue(localId, fileId));
    }

    /**
     * Appends an UploadFile pairing a protocol name with the account name, and skips rows without
     * an account name.
     */
    public static void addImAccount(List info, ContentValues data) {
        String username = data.getAsString(Im.DATA);
        if (TextUtils.isEmpty(username)) {
            return;
        }

        // A missing protocol is read as 0, which is Im.PROTOCOL_AIM, so such rows go out as "aim".
        Integer type = data.getAsInteger(Im.PROTOCOL);
        if (type == null) {
            type = 0;
        }

        // Protocols not in the switch, such as PROTOCOL_NETMEETING (8), also keep this "aim" name.
        String protocolName = "aim";
        switch (type) {
            case Im.PROTOCOL_AIM:
                protocolName = "aim";
                break;
            case Im.PROTOCOL_QQ:
                protocolName = "qq";
                break;
            case Im.PROTOCOL_YAHOO:
                protocolName = "yahoo";
                break;
            case Im.PROTOCOL_ICQ:
                protocolName = "icq";
                break;
            case Im.PROTOCOL_JABBER:
                protocolName = "jabber";
                break;
            case Im.PROTOCOL_CUSTOM:
                // For a custom protocol the custom protocol text is sent as the name and may be
                // null. parseImProtocol maps unknown text back to -1, which is PROTOCOL_CUSTOM.
                protocolName = data.getAsString(Im.CUSTOM_PROTOCOL);
                break;
            case Im.PROTOCOL_GOOGLE_TALK:
                protocolName = "gTalk";
                break;
            case Im.PROTOCOL_MSN:
                protocolName = "windowsLive";
                break;
            case Im.PROTOCOL_SKYPE:
                protocolName = "skype";
                break;
        }

        long localId = data.getAsLong(Im._ID);
        info.add(new UploadFile(localId, protocolName, username));
    }

    /**
     * Adds a limit=100 query parameter to the given URI, leaving its other parts unchanged; it is
     * up to the provider serving the URI to apply it.
     */
    public static Uri buildLimitedUri(Uri contentUri) {
        return contentUri.buildUpon().appendQueryParameter("limit", String.valueOf(100)).build();
    }

    /**
     * Appends an Organization when at least one of company or title is non-empty. A row with only
     * a title, for example, is still kept.
     */
    public static void addOrganization(List info, ContentValues data) {
        String company = data.getAsString(ContactsContract.CommonDataKinds.Organization.COMPANY);
        String title = data.getAsString(ContactsContract.CommonDataKinds.Organization.TITLE);

        // The id is read before the emptiness check, so a row without _ID throws on unboxing even
        // if it would have been skipped.
        long localId = data.getAsLong(ContactsContract.CommonDataKinds.Organization._ID);
        if (TextUtils.isEmpty(company) && TextUtils.isEmpty(title)) {
            return;
        }

        info.add(new Organization(localId, company, title));
    }

    /**
     * Appends a ContactPoint for a non-empty number. The number is kept as stored, with no
     * normalising or formatting.
     */
    public static void addPhone(List info, ContentValues data) {
        String phoneNumber = data.getAsString(Phone.NUMBER);
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }

        // A missing type is treated as mobile. Provider types not listed below, for example
        // TYPE_CALLBACK, keep the "mobile" name too.
        Integer type = data.getAsInteger(Phone.TYPE);
        if (type == null) {
            type = Phone.TYPE_MOBILE;
        }

        String name = "mobile";
        switch (type) {
            case Phone.TYPE_CUSTOM:
                name = data.getAsString(Phone.LABEL);
                break;
            case Phone.TYPE_FAX_HOME:
                name = "faxHome";
                break;
            case Phone.TYPE_FAX_WORK:
                name = "faxWork";
                break;
            case Phone.TYPE_HOME:
                name = "home";
                break;
            case Phone.TYPE_MAIN:
                name = "main";
                break;
            case Phone.TYPE_MOBILE:
                name = "mobile";
                break;
            case Phone.TYPE_OTHER:
                name = "other";
                break;
            case Phone.TYPE_PAGER:
                name = "pager";
                break;
            case Phone.TYPE_WORK:
                name = "work";
                break;
        }

        // As in addEmail, IS_PRIMARY must be present, and only the value 1 marks the number as
        // primary.
        Integer primary = data.getAsInteger(Phone.IS_PRIMARY);
        boolean isPrimary = primary.intValue() == 1;
        long localId = data.getAsLong(Phone._ID);
        info.add(new ContactPoint(localId, name, phoneNumber, isPrimary));
    }

    /**
     * Appends an UploadFile pairing the relation type name with the related person's name; rows
     * without a name are skipped.
     */
    public static void addRelation(List info, ContentValues data) {
        String rName = data.getAsString(Relation.NAME);
        if (TextUtils.isEmpty(rName)) {
            return;
        }

        // A missing type defaults to assistant, and so does any type value the switch does not
        // list.
        Integer type = data.getAsInteger(Relation.TYPE);
        if (type == null) {
            type = Relation.TYPE_ASSISTANT;
        }

        String name = "assistant";
        switch (type) {
            case Relation.TYPE_ASSISTANT:
                name = "assistant";
                break;
            case Relation.TYPE_BROTHER:
                name = "brother";
                break;
            case Relation.TYPE_CHILD:
                name = "child";
                break;
            // A custom relation is sent under its label, which parseRelationType turns back into 0
            // (TYPE_CUSTOM).
            case Relation.TYPE_CUSTOM:
                name = data.getAsString(Relation.LABEL);
                break;
            case Relation.TYPE_DOMESTIC_PARTNER:
                name = "domesticPartner";
                break;
            case Relation.TYPE_FATHER:
                name = "father";
                break;
            case Relation.TYPE_FRIEND:
                name = "friend";
                break;
            case Relation.TYPE_MANAGER:
                name = "manager";
                break;
            case Relation.TYPE_MOTHER:
                name = "mother";
                break;
            case Relation.TYPE_PARENT:
                name = "parent";
                break;
            case Relation.TYPE_PARTNER:
                name = "partner";
                break;
            case Relation.TYPE_REFERRED_BY:
                name = "referredBy";
                break;
            case Relation.TYPE_RELATIVE:
                name = "relative";
                break;
            case Relation.TYPE_SISTER:
                name = "sister";
                break;
            case Relation.TYPE_SPOUSE:
                name = "spouse";
                break;
        }

        long localId = data.getAsLong(Relation._ID);
        info.add(new UploadFile(localId, name, rName));
    }

    /**
     * Reads the Note column of the row and appends it as a TextValue with the row id; nothing else
     * is read from the row.
     */
    public static void addSipAddress(List info, ContentValues data) {
        // Empty addresses are not uploaded.
        String note = data.getAsString(Note.NOTE);
        if (TextUtils.isEmpty(note)) {
            return;
        }

        long localId = data.getAsLong(Note._ID);
        info.add(new TextValue(localId, note));
    }

    /**
     * Appends an UploadFile for a non-empty URL. Only the home and work types keep their own name;
     * custom, blog and every other website type are sent as "home".
     */
    public static void addWebsite(List info, ContentValues data) {
        String url = data.getAsString(Website.URL);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Integer type = data.getAsInteger(Website.TYPE);
        if (type == null) {
            type = Website.TYPE_HOME;
        }

        String name = "home";
        switch (type) {
            case Website.TYPE_HOME:
                name = "home";
                break;
            case Website.TYPE_WORK:
                name = "work";
                break;
        }

        long localId = data.getAsLong(Website._ID);
        info.add(new UploadFile(localId, name, url));
    }

    /**
     * Appends a TextValue with the ExtraContacts id value and the row's generic _id column; rows
     * with an empty id are skipped.
     */
    public static void addExternalId(List info, ContentValues data) {
        String id = data.getAsString(ExtraContacts.XiaomiId.get_VALUE());
        if (TextUtils.isEmpty(id)) {
            return;
        }

        long localId = data.getAsLong("_id");
        info.add(new TextValue(localId, id));
    }

    /**
     * Returns "" for a null or empty source; otherwise it encodes the string's bytes in the
     * platform default charset.
     */
    public static String encodeToBase64String(String source) {
        String encoded = "";
        if (!TextUtils.isEmpty(source)) {
            // Flag 0 is Base64.DEFAULT. It adds padding, inserts a newline every 76 output
            // characters and ends with a newline, so "abc" becomes "YWJj" followed by a newline.
            encoded = Base64.encodeToString(source.getBytes(), 0);
        }
        return encoded;
    }

    /**
     * Inverse of addPostalAddress's naming; any other name, including a custom label, returns 0
     * (StructuredPostal.TYPE_CUSTOM).
     */
    private static int parseAddressType(String name) {
        int type = 0;
        if ("home".equals(name)) {
            type = StructuredPostal.TYPE_HOME;
        } else if ("work".equals(name)) {
            type = StructuredPostal.TYPE_WORK;
        }
        return type;
    }

    /**
     * Maps the twelve lowercase animal names to their ExtraContacts constants; any other name,
     * including a capitalised one, returns 0.
     */
    private static int parseAnimalSign(String name) {
        int animal = 0;
        if ("rat".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_RAT();
        } else if ("ox".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_OX();
        } else if ("tiger".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_TIGER();
        } else if ("rabbit".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_RABBIT();
        } else if ("dragon".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_DRAGON();
        } else if ("snake".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_SNAKE();
        } else if ("horse".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_HORSE();
        } else if ("goat".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_GOAT();
        } else if ("monkey".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_MONKEY();
        } else if ("rooster".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_ROOSTER();
        } else if ("dog".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_DOG();
        } else if ("pig".equals(name)) {
            animal = ExtraContacts.AnimalSign.get_TYPE_PIG();
        }
        return animal;
    }

    /**
     * Inverse of parseAnimalSign. A missing value becomes -1, and a value matching none of the
     * twelve constants returns null.
     */
    public static String toAnimalSignName(ContentValues data) {
        Integer type = data.getAsInteger(ExtraContacts.AnimalSign.get_VALUE());
        if (type == null) {
            type = -1;
        }

        String name = null;
        if (type == ExtraContacts.AnimalSign.get_TYPE_RAT()) {
            name = "rat";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_OX()) {
            name = "ox";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_TIGER()) {
            name = "tiger";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_RABBIT()) {
            name = "rabbit";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_DRAGON()) {
            name = "dragon";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_SNAKE()) {
            name = "snake";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_HORSE()) {
            name = "horse";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_GOAT()) {
            name = "goat";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_MONKEY()) {
            name = "monkey";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_ROOSTER()) {
            name = "rooster";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_DOG()) {
            name = "dog";
        } else if (type == ExtraContacts.AnimalSign.get_TYPE_PIG()) {
            name = "pig";
        }
        return name;
    }

    /**
     * Blood type names are uppercase and matched exactly, so "a" or "ab" return 0.
     */
    private static int parseBloodType(String name) {
        int type = 0;
        if ("A".equals(name)) {
            type = ExtraContacts.BloodType.get_TYPE_A();
        } else if ("B".equals(name)) {
            type = ExtraContacts.BloodType.get_TYPE_B();
        } else if ("AB".equals(name)) {
            type = ExtraContacts.BloodType.get_TYPE_AB();
        } else if ("O".equals(name)) {
            type = ExtraContacts.BloodType.get_TYPE_O();
        }
        return type;
    }

    /**
     * Produces the same uppercase names that parseBloodType accepts, so values survive a round
     * trip; null for a missing or unknown value.
     */
    public static String toBloodTypeName(ContentValues data) {
        Integer type = data.getAsInteger(ExtraContacts.BloodType.get_VALUE());
        if (type == null) {
            type = -1;
        }

        String name = null;
        if (type == ExtraContacts.BloodType.get_TYPE_A()) {
            name = "A";
        } else if (type == ExtraContacts.BloodType.get_TYPE_B()) {
            name = "B";
        } else if (type == ExtraContacts.BloodType.get_TYPE_AB()) {
            name = "AB";
        } else if (type == ExtraContacts.BloodType.get_TYPE_O()) {
            name = "O";
        }
        return name;
    }

    // Maps a data mime type and a type name to the provider's numeric type, 0 if unknown
    public static int parseDataTypeId(String mimeType, String name) {
        int typeId = 0;
        // The mime type is checked against each known kind in turn, and the first match decides
        // the parser. For example, Phone.CONTENT_ITEM_TYPE with "faxWork" gives
        // Phone.TYPE_FAX_WORK.
        if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            typeId = parsePhoneType(name);
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            typeId = parseEmailType(name);
        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            typeId = parseAddressType(name);
        } else if (ExtraContacts.AnimalSign.get_CONTENT_ITEM_TYPE().equals(mimeType)) {
            typeId = parseAnimalSign(name);
        } else if (ExtraContacts.BloodType.get_CONTENT_ITEM_TYPE().equals(mimeType)) {
            typeId = parseBloodType(name);
        } else if (ExtraContacts.Constellation.get_CONTENT_ITEM_TYPE().equals(mimeType)) {
            typeId = parseConstellation(name);
        } else if (ExtraContacts.EmotionStatus.get_CONTENT_ITEM_TYPE().equals(mimeType)) {
            typeId = parseEmotionStatus(name);
        } else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
            typeId = parseEventType(name);
        } else if (ExtraContacts.Gender.get_CONTENT_ITEM_TYPE().equals(mimeType)) {
            typeId = parseGender(name);
        } else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
            typeId = parseImProtocol(name);
        } else if (ExtraContacts.Interest.get_CONTENT_ITEM_TYPE().equals(mimeType)) {
            typeId = parseInterest(name);
        } else if (Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
            typeId = parseRelationType(name);
        } else if (ExtraContacts.Schools.get_CONTENT_ITEM_TYPE().equals(mimeType)) {
            typeId = parseSchoolType(name);
        } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            typeId = parseWebsiteType(name);
        }
        // Stays 0 when no mime type matches. When the mime type matches, the parser's own fallback
        // applies instead: -1 for IM and the high-school type for schools.
        return typeId;
    }

    /**
     * Returns the name for a constellation constant or null. Most names are lowercase, but the
     * gemini and cancer names are uppercase.
     */
    public static String toConstellationName(ContentValues data) {
        Integer type = data.getAsInteger(ExtraContacts.Constellation.get_VALUE());
        if (type == null) {
            type = -1;
        }

        String name = null;
        if (type == ExtraContacts.Constellation.get_TYPE_ARIES()) {
            name = "aries";
        } else if (type == ExtraContacts.Constellation.get_TYPE_TAURUS()) {
            name = "taurus";
        } else if (type == ExtraContacts.Constellation.get_TYPE_GEMINI()) {
            // Matching is case-sensitive, so "GEMINI" and "CANCER" must be spelled the same here
            // and in parseConstellation for these two values to round trip.
            name = "GEMINI";
        } else if (type == ExtraContacts.Constellation.get_TYPE_CANCER()) {
            name = "CANCER";
        } else if (type == ExtraContacts.Constellation.get_TYPE_LEO()) {
            name = "leo";
        } else if (type == ExtraContacts.Constellation.get_TYPE_VIRGO()) {
            name = "virgo";
        } else if (type == ExtraContacts.Constellation.get_TYPE_LIBRA()) {
            name = "libra";
        } else if (type == ExtraContacts.Constellation.get_TYPE_SCORPION()) {
            name = "scorpion";
        } else if (type == ExtraContacts.Constellation.get_TYPE_SAGITTARIUS()) {
            name = "sagittarius";
        } else if (type == ExtraContacts.Constellation.get_TYPE_CAPRICORN()) {
            name = "capricorn";
        } else if (type == ExtraContacts.Constellation.get_TYPE_AQUARIUS()) {
            name = "aquarius";
        } else if (type == ExtraContacts.Constellation.get_TYPE_PISCES()) {
            name = "pisces";
        }
        return name;
    }

    /**
     * Inverse of toConstellationName; a name must match the exact spelling and case produced
     * there, otherwise 0 is returned.
     */
    private static int parseConstellation(String name) {
        int type = 0;
        if ("aries".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_ARIES();
        } else if ("taurus".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_TAURUS();
        } else if ("GEMINI".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_GEMINI();
        } else if ("CANCER".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_CANCER();
        } else if ("leo".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_LEO();
        } else if ("virgo".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_VIRGO();
        } else if ("libra".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_LIBRA();
        } else if ("scorpion".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_SCORPION();
        } else if ("sagittarius".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_SAGITTARIUS();
        } else if ("capricorn".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_CAPRICORN();
        } else if ("aquarius".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_AQUARIUS();
        } else if ("pisces".equals(name)) {
            type = ExtraContacts.Constellation.get_TYPE_PISCES();
        }
        return type;
    }

    /**
     * Only "home" and "work" map to their Email constants; custom labels and all other names
     * return 0 (Email.TYPE_CUSTOM).
     */
    private static int parseEmailType(String name) {
        int type = 0;
        if ("home".equals(name)) {
            type = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        } else if ("work".equals(name)) {
            type = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
        }
        return type;
    }

    /**
     * Inverse of toEmotionStatusName using the same three names; anything else, including null,
     * returns 0.
     */
    private static int parseEmotionStatus(String name) {
        int type = 0;
        if ("single".equals(name)) {
            type = ExtraContacts.EmotionStatus.get_TYPE_SINGLEL();
        } else if ("married".equals(name)) {
            type = ExtraContacts.EmotionStatus.get_TYPE_MARRIED();
        } else if ("unmarried".equals(name)) {
            type = ExtraContacts.EmotionStatus.get_TYPE_UNMARRIED();
        }
        return type;
    }
}
