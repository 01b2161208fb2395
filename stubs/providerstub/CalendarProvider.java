/*
 * Stand-in for the system calendar provider, authority "com.android.calendar": the tables
 * calendars, events and syncstate of CalendarContract, with the columns the calendar sync reads and
 * writes (cal_sync2 / sync_data2 eTag, cal_sync4 / sync_data4 resync mark, cal_sync5 / sync_data5
 * error mark, sync_data3 parent calendar record id). Plain tables: the real provider's events view
 * and its triggers are not copied.
 */
package providerstub;

public class CalendarProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, _sync_id TEXT, dirty INTEGER DEFAULT 0, mutators TEXT, name TEXT,"
                    + " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                    + " visible INTEGER DEFAULT 1, calendar_location TEXT, calendar_timezone TEXT,"
                    + " ownerAccount TEXT, isPrimary INTEGER, canOrganizerRespond INTEGER,"
                    + " canModifyTimeZone INTEGER, canPartiallyUpdate INTEGER, maxReminders INTEGER,"
                    + " allowedReminders TEXT, allowedAvailability TEXT, allowedAttendeeTypes TEXT,"
                    + " sync_events INTEGER DEFAULT 0, cal_sync2 TEXT, cal_sync3 TEXT, cal_sync4 TEXT, cal_sync5 TEXT,"
                    + " deleted INTEGER DEFAULT 0)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                    + " _sync_id TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, organizer TEXT,"
                    + " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER,"
                    + " duration TEXT, eventTimezone TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, exdate TEXT,"
                    + " availability INTEGER, accessLevel INTEGER, eventStatus INTEGER, hasAlarm INTEGER,"
                    + " sync_data2 TEXT, sync_data3 TEXT, sync_data4 TEXT, sync_data5 TEXT)",
            "CREATE TABLE syncstate (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, data TEXT)"
        };
    }
}
