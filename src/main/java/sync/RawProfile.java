/*
 * Holds one contact profile as a set of fields and converts it to and from the JSON of a sync
 * record. fromJson reads each key through small parse helpers that turn absent, JSON-null or empty
 * arrays into null. toJson writes back only the non-empty fields, so a round trip yields null
 * rather than empty lists. fromSyncRecord wraps fromJson and stamps a fixed id and the record
 * version. merge folds a source profile into a target, normalizePhoneNumbers rewrites mobile
 * numbers into normalized form, and hasBindedNumber checks them against a set of bound numbers;
 * setCkey fills the two ckey longs, which the JSON never carries.
 */
package sync;

import android.content.Context;
import android.text.TextUtils;

import com.miui.micloudsync.miprofile.MiBindedNumbers;

import sync.SyncRecord;
import app.media.CloudSyncLog;
import app.sync.Address;
import app.sync.ContactPoint;
import app.sync.Organization;
import app.sync.PersonName;
import app.sync.Photo;
import app.sync.TextValue;
import app.sync.UploadFile;
import phone.PhoneNumberNormalizer;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import miui.cloud.telephony.PhoneNumberUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are stored by reference as passed in, with no copying, and getters hand out the same list
 * objects, so a caller that changes a returned list changes the profile.
 */
public class RawProfile {

    /**
     * Public and mutable; the shorter constructor reads both defaults at each call, so a new value
     * only affects profiles built afterwards. Both start at -1.
     */
    public static long defaultCkeyHigh = -1L;

    public static long defaultCkeyLow = -1L;

    /**
     * Written as "id" by toJson and read from it by fromJson; fromSyncRecord replaces it with
     * "default".
     */
    private String contactId;

    /**
     * Holds the record version as a string when the profile comes from fromSyncRecord; serialized
     * as "tag".
     */
    private String tag;

    /**
     * Photo entries; getPhotos turns an empty list into null.
     */
    private ArrayList photos;

    private String displayName;

    private PersonName name;

    /**
     * Set when the JSON "status" equals "deleted"; toJson writes that status only when this is
     * true.
     */
    private boolean deleted;

    /**
     * Never serialized; fromJson always passes false.
     */
    private boolean dirty;

    private boolean starred;

    /**
     * TextValue entries, stored under the singular JSON key "xiaomiId".
     */
    private ArrayList xiaomiIds;

    /**
     * ContactPoint entries; normalizePhoneNumbers replaces this list with a new one, while merge
     * refills the existing one.
     */
    private ArrayList phoneNumbers;

    private ArrayList emails;

    private ArrayList organizations;

    private ArrayList addresses;

    /**
     * urls, ims, events, relations and schools all hold UploadFile entries, both when written by
     * toJson and when read by parseLabeledValues.
     */
    private ArrayList urls;

    private ArrayList ims;

    private ArrayList events;

    private ArrayList sipPhones;

    private ArrayList relations;

    /**
     * Single text fields like this are written as the bare string from getValue and read back
     * through parseText, which yields null for an empty string.
     */
    private TextValue note;

    private TextValue nickName;

    private ArrayList groups;

    private TextValue gender;

    private String ringtone;

    private TextValue bloodType;

    private TextValue constellation;

    private TextValue animalSign;

    private TextValue emotionStatus;

    private TextValue interest;

    private TextValue hobby;

    private TextValue degree;

    private ArrayList schools;

    private TextValue characteristic;

    private TextValue lunar;

    /**
     * Maps an extra name to its ExtraData; fromJson fills only the "bindSimCard" key, while toJson
     * writes every entry.
     */
    private HashMap extras;

    /**
     * Set only by setCkey or the full constructor; a profile built through fromJson gets the
     * static -1 defaults.
     */
    private long ckeyHigh;

    private long ckeyLow;

    /**
     * Assigns every argument as given, nulls included; no list is copied or checked.
     */
    public RawProfile(String contactId, String tag, ArrayList photos, String displayName, PersonName name,
            boolean deleted, boolean dirty, boolean starred, ArrayList xiaomiIds, ArrayList phoneNumbers,
            ArrayList emails, ArrayList organizations, ArrayList addresses, ArrayList urls, ArrayList ims,
            ArrayList events, ArrayList sipPhones, ArrayList relations, TextValue note, TextValue nickName,
            ArrayList groups, TextValue gender, String ringtone, TextValue bloodType, TextValue constellation,
            TextValue animalSign, TextValue emotionStatus, TextValue interest, TextValue hobby, TextValue degree,
            ArrayList schools, TextValue characteristic, TextValue lunar, HashMap extras, long ckeyHigh,
            long ckeyLow) {
        this.contactId = contactId;
        this.tag = tag;
        this.photos = photos;
        this.displayName = displayName;
        this.name = name;
        this.deleted = deleted;
        this.dirty = dirty;
        this.starred = starred;
        this.xiaomiIds = xiaomiIds;
        this.phoneNumbers = phoneNumbers;
        this.emails = emails;
        this.organizations = organizations;
        this.addresses = addresses;
        this.urls = urls;
        this.ims = ims;
        this.events = events;
        this.sipPhones = sipPhones;
        this.relations = relations;
        this.note = note;
        this.nickName = nickName;
        this.groups = groups;
        this.gender = gender;
        this.ringtone = ringtone;
        this.bloodType = bloodType;
        this.constellation = constellation;
        this.animalSign = animalSign;
        this.emotionStatus = emotionStatus;
        this.interest = interest;
        this.hobby = hobby;
        this.degree = degree;
        this.schools = schools;
        this.characteristic = characteristic;
        this.lunar = lunar;
        this.extras = extras;
        this.ckeyHigh = ckeyHigh;
        this.ckeyLow = ckeyLow;
    }

    /**
     * Same as the full constructor, with both ckey fields taken from the static defaults at the
     * moment of the call.
     */
    public RawProfile(String contactId, String tag, ArrayList photos, String displayName, PersonName name,
            boolean deleted, boolean dirty, boolean starred, ArrayList xiaomiIds, ArrayList phoneNumbers,
            ArrayList emails, ArrayList organizations, ArrayList addresses, ArrayList urls, ArrayList ims,
            ArrayList events, ArrayList sipPhones, ArrayList relations, TextValue note, TextValue nickName,
            ArrayList groups, TextValue gender, String ringtone, TextValue bloodType, TextValue constellation,
            TextValue animalSign, TextValue emotionStatus, TextValue interest, TextValue hobby, TextValue degree,
            ArrayList schools, TextValue characteristic, TextValue lunar, HashMap extras) {
        this(contactId, tag, photos, displayName, name, deleted, dirty, starred, xiaomiIds, phoneNumbers, emails,
                organizations, addresses, urls, ims, events, sipPhones, relations, note, nickName, groups, gender,
                ringtone, bloodType, constellation, animalSign, emotionStatus, interest, hobby, degree, schools,
                characteristic, lunar, extras, defaultCkeyLow, defaultCkeyHigh);
    }

    /**
     * Returns null, not an empty list, when "organizations" is absent, JSON null or an empty
     * array; elements for which Organization.fromJson returns null are dropped. A non-array value
     * or a non-object element throws JSONException, which makes fromJson return null.
     */
    private static ArrayList parseOrganizations(JSONObject jsonobject) throws JSONException {
        JSONArray jsonarray = null;
        if(!jsonobject.isNull("organizations"))
          jsonarray = jsonobject.getJSONArray("organizations");
       if(jsonarray!=null && jsonarray.length()>0){
          ArrayList orglist  = new ArrayList();
          for(int i=0;i<jsonarray.length();i++){
              Organization org = Organization.fromJson(jsonarray.getJSONObject(i));
              if(org!=null)
                  orglist.add(org);
          }
          return orglist;
       }
       return null;
    }

    /**
     * Same pattern as parseOrganizations, with the key passed in; fromJson uses "photos".
     */
    private static ArrayList parsePhotos(JSONObject jsonobject, java.lang.String s) throws JSONException {
        JSONArray jsonarray = null;
        if(!jsonobject.isNull(s))
            jsonarray = jsonobject.getJSONArray(s);
        if(jsonarray!=null && jsonarray.length()>0){
            ArrayList photolist = new ArrayList();
            for(int i=0;i<jsonarray.length();i++){
                Photo photo = Photo.fromJson(jsonarray.getJSONObject(i));
                if(photo!=null)
                    photolist.add(photo);
            }
            return photolist;
        }
        return null;
    }

    /**
     * Same absent, null or empty to null rule for "addresses", collecting Address entries.
     */
    private static ArrayList parseAddresses(JSONObject jsonobject) throws JSONException {
        JSONArray jsonarray = null;
        if(!jsonobject.isNull("addresses"))
            jsonarray = jsonobject.getJSONArray("addresses");
        if(jsonarray!=null && jsonarray.length()>0){
            ArrayList addresslist = new ArrayList();
            for(int i=0;i<jsonarray.length();i++){
                Address address = Address.fromJson(jsonarray.getJSONObject(i));
                if(address!=null)
                    addresslist.add(address);
            }
            return addresslist;
        }
        return null;
    }

    // Copies name and nick name from source and unites several value lists of both profiles into target.
    public static RawProfile merge(Context context, RawProfile source, RawProfile target) {
        // The display name decides the whole name: when source has one, target takes source's
        // PersonName as well, even a null one; otherwise target keeps both of its own.
        if(!TextUtils.isEmpty(source.displayName)){
            target.name = source.name;
            target.displayName = source.displayName;
        }
        // Source's nick name replaces target's only when it holds non-empty text.
        TextValue sourceNick = source.nickName;
        if(sourceNick!=null && !TextUtils.isEmpty(sourceNick.getValue()))
            target.nickName = source.nickName;
        // Each list is rebuilt through a HashSet, so entries equal by their equals and hashCode
        // collapse into one. The resulting order follows the set's iteration, not either source
        // list. A null list, as fromJson leaves an absent one, adds nothing, and a null list of
        // target becomes a new one. Target's existing list objects are kept and refilled, so anyone
        // holding those references sees the merged content.
        AbstractCollection phoneSet = new HashSet();
        // Example: source phones [A, B] and target phones [B, C] leave target with A, B and C once
        // each, in set order; source's own lists are only read, never changed.
        if(source.phoneNumbers!=null)
            phoneSet.addAll(source.phoneNumbers);
        if(target.phoneNumbers==null)
            target.phoneNumbers = new ArrayList();
        phoneSet.addAll(target.phoneNumbers);
        target.phoneNumbers.clear();
        target.phoneNumbers.addAll(phoneSet);
        AbstractCollection emailSet = new HashSet();
        if(source.emails!=null)
            emailSet.addAll(source.emails);
        if(target.emails==null)
            target.emails = new ArrayList();
        emailSet.addAll(target.emails);
        target.emails.clear();
        target.emails.addAll(emailSet);
        AbstractCollection addressSet = new HashSet();
        if(source.addresses!=null)
            addressSet.addAll(source.addresses);
        if(target.addresses==null)
            target.addresses = new ArrayList();
        addressSet.addAll(target.addresses);
        target.addresses.clear();
        target.addresses.addAll(addressSet);
        AbstractCollection urlSet = new HashSet();
        if(source.urls!=null)
            urlSet.addAll(source.urls);
        if(target.urls==null)
            target.urls = new ArrayList();
        urlSet.addAll(target.urls);
        target.urls.clear();
        target.urls.addAll(urlSet);
        AbstractCollection imSet = new HashSet();
        if(source.ims!=null)
            imSet.addAll(source.ims);
        if(target.ims==null)
            target.ims = new ArrayList();
        imSet.addAll(target.ims);
        target.ims.clear();
        target.ims.addAll(imSet);
        AbstractCollection eventSet = new HashSet();
        if(source.events!=null)
            eventSet.addAll(source.events);
        if(target.events==null)
            target.events = new ArrayList();
        eventSet.addAll(target.events);
        target.events.clear();
        target.events.addAll(eventSet);
        AbstractCollection sipPhoneSet = new HashSet();
        if(source.sipPhones!=null)
            sipPhoneSet.addAll(source.sipPhones);
        if(target.sipPhones==null)
            target.sipPhones = new ArrayList();
        sipPhoneSet.addAll(target.sipPhones);
        target.sipPhones.clear();
        target.sipPhones.addAll(sipPhoneSet);
        // Lunar is filled only when target has none, unlike name and nick name, which source
        // overrides; organizations, photos, relations, groups, schools and the other single fields
        // of target are left as they were.
        if(target.lunar==null)
            target.lunar = source.lunar;
        // Target is changed in place and also returned.
        return target;
    }

    /**
     * The argument order differs from the constructor's: ckeyHigh comes second and ckeyLow fourth
     * here, and both are passed on in the order the constructor expects.
     */
    public static RawProfile create(String contactId, long ckeyHigh, String tag, long ckeyLow, ArrayList photos,
            String displayName, PersonName name, boolean deleted, boolean dirty, boolean starred,
            ArrayList xiaomiIds, ArrayList phoneNumbers, ArrayList emails, ArrayList organizations,
            ArrayList addresses, ArrayList urls, ArrayList ims, ArrayList events, ArrayList sipPhones,
            ArrayList relations, TextValue note, TextValue nickName, ArrayList groups, TextValue gender,
            String ringtone, TextValue bloodType, TextValue constellation, TextValue animalSign,
            TextValue emotionStatus, TextValue interest, TextValue hobby, TextValue degree, ArrayList schools,
            TextValue characteristic, TextValue lunar, HashMap extras) {
        return new RawProfile(contactId, tag, photos, displayName, name, deleted, dirty, starred, xiaomiIds,
                phoneNumbers, emails, organizations, addresses, urls, ims, events, sipPhones, relations, note,
                nickName, groups, gender, ringtone, bloodType, constellation, animalSign, emotionStatus, interest,
                hobby, degree, schools, characteristic, lunar, extras, ckeyHigh, ckeyLow);
    }

    // Builds the profile from the record's JSON with the fixed id "default" and the record version as tag.
    public static RawProfile fromSyncRecord(SyncRecord record) {
        // record.content must hold the profile JSON; when fromJson fails, its null is returned and
        // no id or tag is set.
        RawProfile profile = fromJson(record.content);
        if (profile != null) {
            // Any "id" read from the JSON is overwritten.
            profile.setId("default");
            profile.setTag(String.valueOf(record.eTag));
        }
        return profile;
    }

    public TextValue getNote() {
        return note;
    }

    public ArrayList getOrganizations() {
        return organizations;
    }

    public ArrayList getPhoneNumbers() {
        return phoneNumbers;
    }

    public ArrayList getPhotos() {
        // Changes the field itself: an empty list is replaced by null, so callers get either null
        // or a non-empty list, and the empty list stays dropped for later calls.
        if(this.photos != null && this.photos.size() == 0)
            photos = null;
        return photos;
    }

    public long getCkeyHigh() {
        return ckeyHigh;
    }

    public ArrayList getRelations() {
        return relations;
    }

    public String getRingtone() {
        return ringtone;
    }

    public ArrayList getSchools() {
        return schools;
    }

    public ArrayList getSipPhones() {
        return sipPhones;
    }


    public java.lang.String getId() {
        return contactId;
    }

    public String getTag() {
        return tag;
    }

    public ArrayList getUrls() {
        return urls;
    }


    public long getCkeyLow() {
        return ckeyLow;
    }

    public ArrayList getXiaomiIds() {
        return xiaomiIds;
    }


    /**
     * Normalizes each stored phone value with PhoneNumberNormalizer before asking miBindedNumbers,
     * and stops at the first match. Returns false when either the argument or the phone list is
     * null, and logs the result in every case.
     */
    public boolean hasBindedNumber(MiBindedNumbers miBindedNumbers){
        boolean flag=false;
        if(miBindedNumbers!=null && phoneNumbers!=null){
             Iterator iterator = phoneNumbers.iterator();
             while(iterator.hasNext()){
                ContactPoint point = (ContactPoint)iterator.next();
                if(!miBindedNumbers.isBindedNumber(PhoneNumberNormalizer.normalize(point.getValue()))) continue;  flag = true; break;
            }
        }
        CloudSyncLog.logDebugFormat("SyncRawContact", "hasBindedNumber(): %s", flag);
        return flag;
    }


    public boolean isDeleted() {
        return deleted;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isStarred() {
        return starred;
    }



    /**
     * Only values that PhoneNumberUtils parses as normal mobile numbers are rewritten; others,
     * unparseable ones included, keep their text. Each entry is rebuilt with the same row id, type
     * and primary flag, and one equal by ContactPoint.equals to an earlier entry is dropped,
     * keeping first-seen order. A null list stays null.
     */
    public void normalizePhoneNumbers() {
        ArrayList phlist = new ArrayList();
        if(phoneNumbers!=null){
            String pnum;
            ContactPoint point1;
            for(Iterator iter = phoneNumbers.iterator();iter.hasNext();){
                ContactPoint point = (ContactPoint) iter.next();
                String s1=point.getValue();
                pnum=s1;
                PhoneNumberUtils.PhoneNumber nbm = PhoneNumberUtils.PhoneNumber.parse(s1);
                if ((nbm != null) && (nbm.isNormalMobileNumber()))
                    pnum = PhoneNumberNormalizer.normalize(s1);
                // A new point is built instead of changing the old one, so the entries of the
                // previous list are left untouched.
                point1 =  new ContactPoint(point.getRowId(), point.getType(), pnum, point.isPrimary());
                if(!phlist.contains(point1))
                    phlist.add(point1);
            }

            // The field now points to a new list, so a list obtained earlier from getPhoneNumbers
            // does not see the result.
            phoneNumbers = phlist;
        }
    }

    /**
     * Expects two decimal longs joined by a dash, for example "12-34", which gives ckeyHigh 12 and
     * ckeyLow 34. Null, or any string that split on "-" does not yield exactly two parts, such as
     * "12" or "1-2-3", is only logged and leaves both fields as they were.
     */
    public void setCkey(java.lang.String s) {
        if(s==null || s.split("-").length!=2){
            CloudSyncLog.logWarnFormat("SyncRawContact", "setCkey(): error parse ckey %s", s);
        }else{
            try {
                // Parsing goes field by field: for "12-x", ckeyHigh becomes 12 before the second
                // parse throws, and ckeyLow keeps its old value.
                ckeyHigh = Long.parseLong(s.split("-")[0]);
                ckeyLow = Long.parseLong(s.split("-")[1]);
            } catch (NumberFormatException e) {
                CloudSyncLog.logWarnFormat("SyncRawContact", "setCkey(): error parse ckey %s", s, e);
            }
        }
    }

    public void setPhotos(ArrayList photos) {
        this.photos = photos;
    }

    public void setId(java.lang.String id) {
        contactId = id;
    }

    public ArrayList getAddresses() {
        return addresses;
    }

    public void setTag(java.lang.String tag) {
        this.tag = tag;
    }

    /**
     * Null or empty fields are left out, so fromJson reads them back as null rather than as empty
     * lists. starred is always written; dirty and the ckey fields are never written. An
     * exception stops the fill, and the partly built object is still returned.
     */
    public JSONObject toJson() {
        JSONObject jobj = new JSONObject();
        JSONArray jarr ;
        try {
            if (!TextUtils.isEmpty(contactId))
                jobj.put("id", contactId);
            if (!TextUtils.isEmpty(tag))
                jobj.put("tag", tag);
            if (this.photos != null && photos.size() > 0) {
                jarr = new JSONArray();
                for (Iterator phiter = photos.iterator(); phiter.hasNext(); ) {
                    Photo ph = (Photo) phiter.next();
                    // A photo whose value is null is skipped; if none remain, an empty "photos"
                    // array is still written.
                    if (ph.getValue()!=null)
                        jarr.put(ph.toJson());
                }
                jobj.put("photos", jarr);
            }
            if (!TextUtils.isEmpty(displayName))
                jobj.put("displayName", displayName);
            if (name != null)
                jobj.put("name", name.toJson());
            if (deleted)
                jobj.put("status", "deleted");
            // Written even when false, so fromJson reads back the same value instead of its
            // default.
            jobj.put("starred", starred);
            if (xiaomiIds!=null && xiaomiIds.size() > 0) {
                jarr = new JSONArray();
                for (Iterator xioimiIter = xiaomiIds.iterator(); xioimiIter.hasNext(); ) {
                    TextValue xiomiid = (TextValue) xioimiIter.next();
                    jarr.put(xiomiid.toJson());
                }
                jobj.put("xiaomiId", jarr);
            }
            if(phoneNumbers!=null && phoneNumbers.size() > 0) {
                jarr = new JSONArray();
                for (Iterator phoneIter = phoneNumbers.iterator(); phoneIter.hasNext(); ) {
                    ContactPoint phonePoint = (ContactPoint) phoneIter.next();
                    jarr.put(phonePoint.toJson());
                }
                jobj.put("phoneNumbers", jarr);
            }
            if(emails!=null && emails.size() > 0) {
                jarr = new JSONArray();
                for (Iterator emailIter = emails.iterator(); emailIter.hasNext(); ) {
                    ContactPoint emailPoint = (ContactPoint) emailIter.next();
                    jarr.put(emailPoint.toJson());
                }
                jobj.put("emails", jarr);
            }
            if(organizations!=null && organizations.size() > 0) {
                jarr = new JSONArray();
                for (Iterator organIter = organizations.iterator(); organIter.hasNext(); ) {
                    Organization organ = (Organization) organIter.next();
                    jarr.put(organ.toJson());
                }
                jobj.put("organizations", jarr);
            }
            if(addresses!=null && addresses.size() > 0) {
                jarr = new JSONArray();
                for (Iterator addressIter = addresses.iterator(); addressIter.hasNext(); ) {
                    Address address1 = (Address) addressIter.next();
                    jarr.put(address1.toJson());
                }
                jobj.put("addresses", jarr);
            }
            if(urls!=null && urls.size() > 0) {
                jarr = new JSONArray();
                for (Iterator urlIter = urls.iterator(); urlIter.hasNext(); ) {
                    UploadFile ufile = (UploadFile) urlIter.next();
                    jarr.put(ufile.toJson());
                }
                jobj.put("urls", jarr);
            }
            if(ims!=null && ims.size() > 0) {
                jarr = new JSONArray();
                for (Iterator ims1Iter = ims.iterator(); ims1Iter.hasNext(); ) {
                    UploadFile ims1 = (UploadFile) ims1Iter.next();
                    jarr.put(ims1.toJson());
                }
                jobj.put("ims", jarr);
            }
            if(events!=null && events.size() > 0) {
                jarr = new JSONArray();
                for (Iterator eventiter = events.iterator(); eventiter.hasNext(); ) {
                    UploadFile event1 = (UploadFile) eventiter.next();
                    jarr.put(event1.toJson());
                }
                jobj.put("events", jarr);
            }
            if(extras!=null && extras.size() > 0) {
                JSONObject extraObj = new JSONObject();
                for (Iterator extraIter = extras.entrySet().iterator(); extraIter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) extraIter.next();
                    // Each key must be a String and each value an ExtraData; any other type raises
                    // ClassCastException, which the catch below takes, ending the fill at this
                    // point.
                    extraObj.put((String)entry.getKey(), ((ExtraData)entry.getValue()).toJson());
                }
                jobj.put("extras", extraObj);
            }
            if(sipPhones!=null && sipPhones.size() > 0) {
                jarr = new JSONArray();
                for (Iterator sipPhoneIter = sipPhones.iterator(); sipPhoneIter.hasNext(); ) {
                    TextValue sipPhoneVal = (TextValue) sipPhoneIter.next();
                    jarr.put(sipPhoneVal.toJson());
                }
                jobj.put("sipPhones", jarr);
            }
            if(relations!=null && relations.size() > 0) {
                jarr = new JSONArray();
                for (Iterator relationsIter = relations.iterator(); relationsIter.hasNext(); ) {
                    UploadFile relUploadfile = (UploadFile) relationsIter.next();
                    jarr.put(relUploadfile.toJson());
                }
                jobj.put("relations", jarr);
            }
            // Written as the bare string rather than through TextValue.toJson, which matches
            // parseText reading a plain string back.
            if(note!=null)
                jobj.put("note", note.getValue());
            if(nickName!=null)
                jobj.put("nickName", nickName.getValue());
            if(groups!=null && groups.size() > 0) {
                jarr = new JSONArray();
                for (Iterator groupsIter = groups.iterator(); groupsIter.hasNext(); ) {
                    TextValue groupVal = (TextValue) groupsIter.next();
                    jarr.put(groupVal.toJson());
                }
                jobj.put("groups", jarr);
            }
            if(gender!=null)
                jobj.put("gender", gender.getValue());
            if (!TextUtils.isEmpty(ringtone))
                jobj.put("ringtone", ringtone);
            if(bloodType!=null)
                jobj.put("bloodType", bloodType.getValue());
            if(constellation!=null)
                jobj.put("constellation", constellation.getValue());
            if(animalSign!=null)
                jobj.put("animalSign", animalSign.getValue());
            if(emotionStatus!=null)
                jobj.put("emotionStatus", emotionStatus.getValue());
            if(interest!=null)
                jobj.put("interest", interest.getValue());
            if(hobby!=null)
                jobj.put("hobby", hobby.getValue());
            if(degree!=null)
                jobj.put("degree", degree.getValue());
            if(schools!=null && schools.size() > 0) {
                jarr = new JSONArray();
                for (Iterator schoolIter = schools.iterator(); schoolIter.hasNext(); ) {
                    UploadFile scholUploadFile = (UploadFile) schoolIter.next();
                    jarr.put(scholUploadFile.toJson());
                }
                jobj.put("schools", jarr);
            }
            if(characteristic!=null)
                jobj.put("characteristic", characteristic.getValue());
            if(lunar!=null)
                jobj.put("lunar", lunar.getValue());
        }catch(Exception e){
            CloudSyncLog.logWarnWithThrowable("SyncRawContact", "toJSONObject(): Error converting RawContact to JSONObject", e);
        }
        return jobj;
    }

    public TextValue getAnimalSign() {
        return animalSign;
    }

    public TextValue getBloodType() {
        return bloodType;
    }

    public TextValue getCharacteristic() {
        return characteristic;
    }

    public TextValue getConstellation() {
        return constellation;
    }

    public TextValue getDegree() {
        return degree;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ArrayList getEmails() {
        return emails;
    }

    public TextValue getEmotionStatus() {
        return emotionStatus;
    }

    public ArrayList getEvents() {
        return events;
    }

    public HashMap getExtras() {
        return extras;
    }

    public TextValue getGender() {
        return gender;
    }

    public ArrayList getGroups() {
        return groups;
    }

    public TextValue getHobby() {
        return hobby;
    }

    public ArrayList getIms() {
        return ims;
    }

    public TextValue getInterest() {
        return interest;
    }

    public TextValue getLunar() {
        return lunar;
    }

    public PersonName getName() {
        return name;
    }

    public TextValue getNickName() {
        return nickName;
    }

    /**
     * Any JSONException in a list, object or string read makes the whole result null. Text fields
     * go through parseText, which falls back to null on its own instead. dirty is always false
     * here, and the ckey fields take the -1 defaults.
     */
    public static RawProfile fromJson(JSONObject jsonobject) {
        RawProfile rawcontact = null;
        try{
            String s=readString(jsonobject,"id");
            String s1=readString(jsonobject,"tag");
            ArrayList photoslist=parsePhotos(jsonobject,"photos");
            ArrayList  contactlist=parseContactPoints(jsonobject,"phoneNumbers");
            String s2=readString(jsonobject,"displayName");
            PersonName pname = PersonName.fromJson(optJsonObject(jsonobject, "name"));
            boolean flag=false;
            // Only the exact string "deleted" marks the profile deleted; any other status, or
            // none, leaves it false.
            if("deleted".equals(readString(jsonobject,"status"))){
                flag=true;
            }
            boolean flag1=false;
            // An absent or JSON-null starred reads as false.
            if(!jsonobject.isNull("starred")){
                flag1 = jsonobject.getBoolean("starred");
            }
            ArrayList txtArraylist = parseTexts(jsonobject,"xiaomiId");
            ArrayList emailslist = parseContactPoints(jsonobject,"emails");
            ArrayList parseOrg=parseOrganizations(jsonobject);
            ArrayList parseAddress=parseAddresses(jsonobject);
            ArrayList urllist = parseLabeledValues(jsonobject,"urls");
            ArrayList imsList = parseLabeledValues(jsonobject,"ims");
            ArrayList evntList = parseLabeledValues(jsonobject,"events");
            HashMap map;
            // Only the "bindSimCard" entry inside "extras" is read; other extra names are dropped,
            // and the map stays null unless that entry parses to data.
            ExtraData extradata = parseExtras(jsonobject,"bindSimCard");
            if(extradata!=null){
                map = new HashMap();
                map.put("bindSimCard",extradata);
            }else{
                map=null;
            }
            ArrayList txtSiParraylist = parseTexts(jsonobject,"sipPhones");
            ArrayList parseRelations = parseLabeledValues(jsonobject,"relations");
            TextValue noteVal = parseText(jsonobject,"note");
            TextValue nickVal = parseText(jsonobject,"nickName");
            ArrayList parseTextList = parseTexts(jsonobject,"groups");
            TextValue gender = parseText(jsonobject,"gender");
            String s3=readString(jsonobject,"ringtone");
            TextValue bloodType = parseText(jsonobject,"bloodType");
            TextValue cnstlTextvalue = parseText(jsonobject,"constellation");
            TextValue anmlTextValue = parseText(jsonobject,"animalSign");
            TextValue emotStatus = parseText(jsonobject,"emotionStatus");
            TextValue intrstTextvalue = parseText(jsonobject,"interest");
            TextValue hobTextValue = parseText(jsonobject,"hobby");
            TextValue degTextValue = parseText(jsonobject,"degree");
            ArrayList schList = parseLabeledValues(jsonobject,"schools");
            TextValue chrtcTextvalue = parseText(jsonobject,"characteristic");
            TextValue lunrTextvalue = parseText(jsonobject,"lunar");
            // Arguments are positional, so their order must follow the constructor; many
            // neighbours share the type ArrayList or TextValue, so a swap would still compile and
            // move data into the wrong field.
            rawcontact = new RawProfile(s,s1, photoslist, s2, pname, flag, false, flag1, txtArraylist, contactlist, emailslist, parseOrg, parseAddress, urllist, imsList, evntList, txtSiParraylist, parseRelations, noteVal, nickVal, parseTextList, gender, s3, bloodType, cnstlTextvalue, anmlTextValue, emotStatus, intrstTextvalue, hobTextValue, degTextValue, schList, chrtcTextvalue, lunrTextvalue,map);
        }catch(JSONException e){
            CloudSyncLog.logWarnWithThrowable("SyncRawContact", "valueOf(): Error parsing JSON raw contact object", e);
        }
        return rawcontact;
    }

    /**
     * Reads an array of UploadFile entries with the same rules as the other list parsers: null for
     * absent, JSON-null or empty input, null results dropped, JSONException on a wrong type.
     */
    private static ArrayList parseLabeledValues(JSONObject jsonobject,java.lang.String s) throws JSONException {
        Object obj2;
        if(!jsonobject.isNull(s))
            obj2 = jsonobject.getJSONArray(s);
        else
            obj2 = null;
        if(obj2!=null && ((JSONArray) (obj2)).length() > 0){
            ArrayList labeledvaluelist = new ArrayList();
            for(int i = 0; i < ((JSONArray) (obj2)).length(); i++){
                UploadFile uploadfile = UploadFile.fromJson(((JSONArray) (obj2)).getJSONObject(i));
                if(uploadfile!=null)
                    labeledvaluelist.add(uploadfile);
            }

            return labeledvaluelist;
        } else{
            return null;
        }
    }

    /**
     * Public version of the same pattern for ContactPoint entries, used here for "phoneNumbers"
     * and "emails".
     */
    public static ArrayList parseContactPoints(JSONObject jsonobject,java.lang.String s) throws JSONException {
        Object obj1;
        if(!jsonobject.isNull(s))
            obj1 = jsonobject.getJSONArray(s);
        else
            obj1 = null;
        if(obj1!=null && ((JSONArray) (obj1)).length() > 0){
            ArrayList contactlist = new ArrayList();
            for(int j = 0; j < ((JSONArray) (obj1)).length(); j++){
                ContactPoint cpoint = ContactPoint.fromJson(((JSONArray) (obj1)).getJSONObject(j));
                if(cpoint!=null)
                    contactlist.add(cpoint);
            }
            return contactlist;
        } else{
            return null;
        }
    }

    /**
     * Looks up s inside the "extras" object, not at the top level; null when either level is
     * absent or JSON null, or when ExtraData.parse returns null.
     */
    protected static ExtraData parseExtras(JSONObject jsonobject,java.lang.String s) throws JSONException {
        JSONObject jsonobject1;
        if(!jsonobject.isNull("extras"))
            jsonobject1 = jsonobject.getJSONObject("extras");
        else
            jsonobject1 = null;
        if(jsonobject1!=null && !jsonobject1.isNull(s))
            return ExtraData.parse(jsonobject1.getJSONObject(s));
        else
            return null;
    }

    /**
     * Returns null for an absent or JSON-null key; a value that is not an object throws
     * JSONException.
     */
    protected static JSONObject optJsonObject(JSONObject jsonobject,java.lang.String s) throws JSONException {
        if(!jsonobject.isNull(s))
            return jsonobject.getJSONObject(s);
        else
            return null;
    }
    /**
     * Returns null for an absent or JSON-null key, which is why the status check in fromJson calls
     * equals on the constant "deleted".
     */
    public static String readString(JSONObject jsonobject,java.lang.String s) throws JSONException {
        String s1=null;
        if(!jsonobject.isNull(s)) {
            s1 = jsonobject.getString(s);
        }
        return s1;
    }

    /**
     * Same list rules for TextValue entries; fromJson uses it for "xiaomiId", "sipPhones" and
     * "groups".
     */
    protected static ArrayList parseTexts(JSONObject jsonobject, java.lang.String s) throws JSONException {
        JSONArray jsonarray = null;
        if(!jsonobject.isNull(s))
            jsonarray = jsonobject.getJSONArray(s);
        else
            jsonarray = null;
        if(jsonarray!=null && jsonarray.length() > 0){
            ArrayList textList = new ArrayList();
            for(int j = 0; j < jsonarray.length(); j++){
                TextValue text = TextValue.fromJson(jsonarray.getJSONObject(j));
                if(text!=null)
                    textList.add(text);
            }
            return textList;
        } else{
            return null;
        }
    }

    /**
     * Unlike the other helpers, this one catches its own JSONException and returns null, so a bad
     * text field does not fail the whole fromJson. An empty string counts as absent.
     */
    private static TextValue parseText(JSONObject jsonobject, java.lang.String s) {
        try{
            if(!jsonobject.isNull(s) && !TextUtils.isEmpty(jsonobject.getString(s))){
                return new TextValue(jsonobject.getString(s));
            }
            return null;
        } catch(JSONException je){
            je.printStackTrace();
            return null;
        }
    }

    /**
     * Wraps a list of UploadFile entries carried in JSON under the key "kvs".
     */
    public static class ExtraData {

        /**
         * Holds UploadFile items; toJson casts each element, so anything else fails there.
         */
        public List entries;

        public ExtraData(List list) {
            entries = list;
        }

        /**
         * Returns null for a null argument, for a missing, JSON-null or empty "kvs" array, and for
         * any exception while reading. Entries whose UploadFile.fromJson is null are dropped, so
         * the result can hold an empty list.
         */
        public static ExtraData parse(JSONObject jsonobject) {
            if(jsonobject==null)
                return null;
            try {

                JSONArray jsonarray=null;
                if (!jsonobject.isNull("kvs")) {
                    jsonarray = jsonobject.getJSONArray("kvs");
                }
                if(jsonarray!=null && jsonarray.length()>0){
                    ArrayList list = new ArrayList();
                    int i=0;
                    while(i<jsonarray.length()){
                        UploadFile upfl = UploadFile.fromJson(jsonarray.getJSONObject(i));
                        if(upfl!=null){
                            list.add(upfl);
                        }
                        i++;
                    }
                    return new ExtraData(list);
                }else{
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Writes "kvs" only when entries is non-empty, skipping UploadFiles with a null value; an
         * ExtraData with no entries becomes {}, which parse reads back as null. A null entries
         * list fails inside the try, is logged, and yields an empty object.
         */
        public JSONObject toJson() {
            JSONObject jSONObject = new JSONObject();
            try {
                if(this.entries.size()>0){
                    JSONArray jSONArray = new JSONArray();
                    for(UploadFile upfile:(List<UploadFile>)entries){
                        if(upfile.getValue()!=null)
                            jSONArray.put(upfile.toJson());
                    }
                    jSONObject.put("kvs", jSONArray);
                }
            } catch (Exception e) {
                  CloudSyncLog.logWarnWithThrowable("SyncRawContact", "toJSONObject(): Error converting data to JSONObject", e);
            }
            return jSONObject;
        }
    }

}
