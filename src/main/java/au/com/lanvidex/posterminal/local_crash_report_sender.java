/*
 * Declares an empty public class with no fields or methods.
 */
package au.com.lanvidex.posterminal;

public class local_crash_report_sender {}
