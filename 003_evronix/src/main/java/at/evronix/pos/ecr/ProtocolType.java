package at.evronix.pos.ecr;

/**
 * Request framing used by GatewayConnection for each protocol implementation.
 */
public enum ProtocolType
{
	DELIMITED,
	LENGTH,
	UNTIL_STOP,
	CUSTOM;
}
