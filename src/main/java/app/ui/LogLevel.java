/*
 * Lists log verbosity levels, from ALL to OFF.
 */
package app.ui;

public enum LogLevel {
    ALL,
    DEBUG,
    ERROR,
    FATAL,
    INFO,
    OFF,
    TRACE,
    WARN;
}
