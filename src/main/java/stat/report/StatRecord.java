package stat.report;

/**
 * A stat record handed to StatReporter.reportRecord, which discards it.
 */
public class StatRecord {
}
