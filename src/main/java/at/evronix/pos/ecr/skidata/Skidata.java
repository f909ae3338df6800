/*
 * Declares an ECRBase subclass whose purchase and cancel overrides return null without doing any
 * work, so callers get no Response object.
 */
package at.evronix.pos.ecr.skidata;

import at.evronix.pos.ecr.ECRBase;
import at.evronix.pos.ecr.ECRCommunicationException;
import at.evronix.pos.ecr.ECRException;
import at.evronix.pos.ecr.Response;

public class Skidata extends ECRBase
{
    @Override
    public Response purchase(String txId, String currency, double amount, long reference, int client) throws ECRException, ECRCommunicationException {
        return null;
    }

    @Override
    public Response cancel(String currency, double amount, String txId, int client) throws ECRException, ECRCommunicationException {
        return null;
    }
}
