package com.miui.micloudsync.miprofile;

import app.media.ContentQueryBuilder;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.List;

import phone.PhoneNumberNormalizer;

/**
 * Joins a saved card contact with the user's own contact of the same person: their raw contacts
 * are kept together by an aggregation exception.
 */
public class MiProfileJoiner {
    private static final String TAG = "MiProfileJoiner";

    /**
     * Joins the card contact into the contact and returns the contact's lookup uri; null when
     * either has no raw contact.
     */
    public static Uri joinContacts(Context context, long contactId, long cardContactId) {
        long rawContactId = getRawContactId(context, contactId);
        long cardRawContactId = getRawContactId(context, cardContactId);
        if (rawContactId < 0 || cardRawContactId < 0) {
            MpLog.w(TAG, "joinContacts(): no raw contact, contactId = " + contactId + ", cardContactId = " + cardContactId);
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
        values.put(AggregationExceptions.RAW_CONTACT_ID1, rawContactId);
        values.put(AggregationExceptions.RAW_CONTACT_ID2, cardRawContactId);
        context.getContentResolver().update(AggregationExceptions.CONTENT_URI, values, null, null);
        MpLog.d(TAG, "joinContacts(): contactId = " + contactId + ", cardContactId = " + cardContactId);
        return Contacts.getLookupUri(context.getContentResolver(), ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId));
    }

    /**
     * Joins the card contact with the first other contact that has one of the numbers; null when
     * none has.
     */
    public static Uri joinMiProfileContacts(Context context, long cardContactId, List<String> numbers) {
        if (numbers.isEmpty()) {
            return null;
        }
        ContentQueryBuilder.Rows phones = ContentQueryBuilder.of(context).from(Data.CONTENT_URI)
                .select(Data.RAW_CONTACT_ID, Phone.NUMBER).where(Data.MIMETYPE + "=?").args(Phone.CONTENT_ITEM_TYPE).query();
        for (ContentQueryBuilder.Row phone : phones) {
            if (!numbers.contains(PhoneNumberNormalizer.normalize(phone.getString(1)))) {
                continue;
            }
            ContentQueryBuilder.Rows owner = ContentQueryBuilder.of(context).from(RawContacts.CONTENT_URI)
                    .select(RawContacts.CONTACT_ID).where(RawContacts._ID + "=?").where(RawContacts.DELETED + "=0")
                    .where(RawContacts.ACCOUNT_TYPE + " IS NOT ?").args(phone.getString(0), "com.xiaomi.miprofile").query();
            if (!owner.isEmpty() && owner.first().getLong() != cardContactId) {
                return joinContacts(context, owner.first().getLong(), cardContactId);
            }
        }
        MpLog.d(TAG, "joinMiProfileContacts(): no contact with the card's numbers");
        return null;
    }

    // The first live raw contact of the contact, or -1.
    private static long getRawContactId(Context context, long contactId) {
        ContentQueryBuilder.Rows rows = ContentQueryBuilder.of(context).from(RawContacts.CONTENT_URI)
                .select(RawContacts._ID).where(RawContacts.CONTACT_ID + "=?").where(RawContacts.DELETED + "=0")
                .args(contactId).query();
        return rows.isEmpty() ? -1 : rows.first().getLong();
    }
}
