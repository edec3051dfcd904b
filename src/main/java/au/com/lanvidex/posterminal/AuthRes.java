/*
 * Outcomes of ACSReader.Auth: key accepted, rejected, or a readable new tag.
 */
package au.com.lanvidex.posterminal;

enum AuthRes
{
	AuthOK,AuthFailed,AuthNewCard
}
