package stat.report;

/**
 * A stat event handed to StatReporter.reportEvent, which discards it.
 */
public class StatEvent {
}
