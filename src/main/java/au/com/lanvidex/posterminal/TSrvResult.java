/*
 * Pairs a server call's status with an untyped payload object.
 */
package au.com.lanvidex.posterminal;

class TSrvResult {
    ESrvResult result;
    Object data;
}
