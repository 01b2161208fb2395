/*
 * Company name and job title pair exchanged as JSON during sync. The constructor refuses objects
 * where both are empty, and fromJson checks the same condition first, so bad JSON yields a logged
 * null instead of an exception. toJson writes only the non-empty fields. equals and hashCode use
 * company and title and ignore id.
 */
package app.sync;

import android.text.TextUtils;

import org.json.JSONObject;

import app.media.CloudSyncLog;

/**
 * Data object for organizations, converted to and from JSON. Company and title must not both be
 * empty.
 */
public class Organization {

  private final long id;
  private final String company, title;

  /**
   * Throws IllegalArgumentException when both company and title are null or empty; one non-empty
   * field is enough, as in (0, null, "Engineer").
   */
  public Organization(long id, String company, String title) {
    if (TextUtils.isEmpty(company) && TextUtils.isEmpty(title))
      throw new IllegalArgumentException("the company and title must not be empty");
    this.id = id;
    this.company = company;
    this.title = title;
  }

  public Organization(String company, String title) {
    this(0, company, title);
  }

  public static Organization fromJson(JSONObject from) {
    if (from == null)
      return null;
    try {
      String company = null, title = null;
      if (!from.isNull("company"))
        company = from.getString("company");
      if (!from.isNull("title"))
        title = from.getString("title");
      // Mirrors the constructor rule, so the constructor call below cannot throw for this reason.
      if (TextUtils.isEmpty(company) && TextUtils.isEmpty(title)) {
        CloudSyncLog.logWarn("SyncOrganization",
            "valueOf(): JSON organization missing required 'company' or 'title' fields");
        return null;
      }
      return new Organization(company, title);
    } catch (Exception e) {
      // Any exception from reading the object is logged and turned into the null result below.
      CloudSyncLog.logWarnWithThrowable("SyncOrganization",
          "valueOf(): Error parsing JSON organization object", e);
    }
    return null;
  }

  public String getCompany() {
    return company;
  }

  public long getId() {
    return id;
  }

  public String getTitle() {
    return title;
  }

  public JSONObject toJson() {
    JSONObject data = new JSONObject();
    try {
      if (!TextUtils.isEmpty(company))
        data.put("company", company);
      if (!TextUtils.isEmpty(title))
        data.put("title", title);

    } catch (Exception e) {
      CloudSyncLog.logWarnWithThrowable("SyncOrganization",
          "toJSONObject(): Error converting organization to JSONObject", e);
    }
    return data;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Organization))
      return false;
    Organization other = (Organization) obj;
    return TextUtils.equals(company, other.company) && TextUtils.equals(title, other.title);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 17;
    // Uses seed 17 and multiplier 31 over the two fields that equals compares; a null field
    // contributes 0.
    result = result * prime + (company == null ? 0 : company.hashCode());
    result = result * prime + (title == null ? 0 : title.hashCode());
    return result;
  }

}
