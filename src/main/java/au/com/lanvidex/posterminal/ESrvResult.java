/*
 * Enum of three outcome states, busy, NoNetwork and OK, with no extra data.
 */
package au.com.lanvidex.posterminal;

enum ESrvResult{
    busy, NoNetwork, OK
}
