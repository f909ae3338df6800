/*
 * Receives parsed responses from the ASCII listen loop and its failure reports.
 */
package at.elteren.smartpos.connector;

import at.elteren.smartpos.data.Response;

public interface ResponseListener
{
    void onResponseReceived(Response response);
    void onDisconnected();
    void onReadFailed();
}
