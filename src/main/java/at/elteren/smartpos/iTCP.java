/*
 * Adds host and port settings, both kept as strings, to a postman.
 */
package at.elteren.smartpos;

interface iTCP extends iPostman
{
	void setHostname(String hostname);
	void setPort(String port);
	String getHostname();
	String getPort();
}
