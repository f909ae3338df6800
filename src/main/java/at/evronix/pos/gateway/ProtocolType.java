/*
 * Lists the ways a connection can frame incoming client requests.
 */
package at.evronix.pos.gateway;

public enum ProtocolType
{
	DELIMITED,
	LENGTH,
	UNTIL_STOP,
	CUSTOM,
	FIXED_LENGTH;
}
