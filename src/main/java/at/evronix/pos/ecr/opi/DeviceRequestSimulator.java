package at.evronix.pos.ecr.opi;

import at.evronix.pos.gateway.GatewayProtocolBase;
import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

/* OPI Device Request Simulator */
public class DeviceRequestSimulator extends GatewayProtocolBase {

    ILogger log = LogManager.getLogger();

    /**
     * Ignores the request content and always answers with a fixed successful printer-output
     * DeviceResponse, logging the input only.
     */
    @Override
    public String processInput(String inputString) {
        String res = "<DeviceResponse ApplicationSender=\"\" WorkstationID=\"OPI_AT\" POPID=\"\" TerminalID=\"\" RequestID=\"60145548\" RequestType=\"Output\" OverallResult=\"Success\"><Output OutDeviceTarget=\"Printer\" OutResult=\"Success\"></Output></DeviceResponse>\n";
        log.debug(inputString);
        return String.format("%s", res);
    }

}
