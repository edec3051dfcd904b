/*
 * Update status enum whose only value is UpdatesFound.
 */
package au.com.lanvidex.posterminal;

enum UpdateStat {
    UpdatesFound
}
