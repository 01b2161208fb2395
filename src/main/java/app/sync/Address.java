/*
 * Holds one postal address that is read from or written to a JSON object during sync. fromJson
 * reads each key only when it is present and not null. It rejects objects whose street, locality,
 * region, postal code and country are all empty, and builds the rest with id 0. toJson writes back
 * only the non-empty fields and never the id. equals and hashCode compare the seven text fields
 * and ignore id, so an address parsed from JSON can match a stored one.
 */
package app.sync;

import android.text.TextUtils;

import org.json.JSONObject;

import app.media.CloudSyncLog;

/**
 * Data object class for addresses that are exchanged as JSON during sync.
 * An address needs at least one of street, locality, region, postal code or country.
 */
public class Address {

  /**
   * Local row id; it is 0 for addresses built through the short constructor. It is not part of
   * equals, hashCode or the JSON form.
   */
  private final long id;
  private final String type, streetAddress, locality, region, postalCode, country, formatted;

  public Address(long id, String type, String streetAddress, String locality, String region,
      String postalCode, String country, String formatted) {
    this.id = id;
    this.type = type;
    this.streetAddress = streetAddress;
    this.locality = locality;
    this.region = region;
    this.postalCode = postalCode;
    this.country = country;
    this.formatted = formatted;
  }

  /**
   * Used for values that have no local row yet, such as those parsed by fromJson; id becomes 0.
   */
  public Address(String type, String streetAddress, String locality, String region,
      String postalCode, String country, String formatted) {
    this(0, type, streetAddress, locality, region, postalCode, country, formatted);
  }

  /**
   * Returns null on null input, on an object lacking every required field, or when parsing throws;
   * each failure is logged instead of thrown.
   */
  public static Address fromJson(JSONObject from) {
    if (from == null)
      return null;
    try {
      String type = null, streetAddress = null, locality = null, region = null, postalCode = null, country, formatted;
      country = formatted = null;
      // isNull is true both for an absent key and for an explicit JSON null, so either leaves the
      // field null; getString turns non-string values such as the number 12345 into "12345".
      if (!from.isNull("type"))
        type = from.getString("type");
      if (!from.isNull("formatted"))
        formatted = from.getString("formatted");
      if (!from.isNull("streetAddress"))
        streetAddress = from.getString("streetAddress");
      if (!from.isNull("locality"))
        locality = from.getString("locality");
      if (!from.isNull("region"))
        region = from.getString("region");
      if (!from.isNull("postalCode"))
        postalCode = from.getString("postalCode");
      if (!from.isNull("country"))
        country = from.getString("country");
      // Type and formatted do not count here: {"type":"home","formatted":"1 Main St"} yields null,
      // while {"country":"DE"} alone is accepted. Empty strings count as missing.
      if (TextUtils.isEmpty(streetAddress) && TextUtils.isEmpty(locality)
          && TextUtils.isEmpty(region) && TextUtils.isEmpty(postalCode)
          && TextUtils.isEmpty(country)) {
        CloudSyncLog.logWarn("SyncAddress", "valueOf(): JSON address missing required fields");
        return null;
      }
      return new Address(type, streetAddress, locality, region, postalCode, country, formatted);
    } catch (Exception e) {
      CloudSyncLog.logWarnWithThrowable("SyncAddress",
          "valueOf(): Error parsing JSON address object", e);
    }
    return null;
  }

  public long getId() {
    return id;
  }

  public String getCountry() {
    return country;
  }

  public String getFormatted() {
    return formatted;
  }

  public String getLocality() {
    return locality;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public String getRegion() {
    return region;
  }

  public String getStreetAddress() {
    return streetAddress;
  }

  public String getType() {
    return type;
  }

  /**
   * Builds a new object on each call and leaves out empty or null fields, so an address parsed
   * from {"country":"DE","region":""} serializes back as {"country":"DE"}.
   */
  public JSONObject toJson() {
    JSONObject data = new JSONObject();
    try {
      if (!TextUtils.isEmpty(type))
        data.put("type", type);
      if (!TextUtils.isEmpty(streetAddress))
        data.put("streetAddress", streetAddress);
      if (!TextUtils.isEmpty(locality))
        data.put("locality", locality);
      if (!TextUtils.isEmpty(region))
        data.put("region", region);
      if (!TextUtils.isEmpty(postalCode))
        data.put("postalCode", postalCode);
      if (!TextUtils.isEmpty(country))
        data.put("country", country);
      if (!TextUtils.isEmpty(formatted))
        data.put("formatted", formatted);
    } catch (Exception e) {

      CloudSyncLog.logWarnWithThrowable("SyncAddress",
          "toJSONObject(): Error parsing JSON address object", e);
    }
    return data;
  }

  @Override
  public boolean equals(Object obj) {
    // instanceof is also false for null, so equals(null) returns false.
    if (!(obj instanceof Address))
      return false;
    Address other = (Address) obj;
    // TextUtils.equals treats two nulls as equal, but null and "" as different.
    return TextUtils.equals(country, other.country) && TextUtils.equals(formatted, other.formatted)
        && TextUtils.equals(locality, other.locality)
        && TextUtils.equals(postalCode, other.postalCode) && TextUtils.equals(region, other.region)
        && TextUtils.equals(streetAddress, other.streetAddress)
        && TextUtils.equals(type, other.type);
  }

  @Override
  public int hashCode() {
    // Mixes the same seven fields that equals compares, in a fixed order, so equal addresses give
    // equal hashes. Null fields add 0, and the int arithmetic is allowed to wrap.
    final int prime = 31, nonnull = 17;
    int hashCode = nonnull;
    hashCode = hashCode * prime + (country == null ? 0 : country.hashCode());
    hashCode = hashCode * prime + (formatted == null ? 0 : formatted.hashCode());
    hashCode = hashCode * prime + (locality == null ? 0 : locality.hashCode());
    hashCode = hashCode * prime + (postalCode == null ? 0 : postalCode.hashCode());
    hashCode = hashCode * prime + (region == null ? 0 : region.hashCode());
    hashCode = hashCode * prime + (streetAddress == null ? 0 : streetAddress.hashCode());
    hashCode = hashCode * prime + (type == null ? 0 : type.hashCode());
    return hashCode;
  }

}
