package at.evronix.pos.ecr.zvt;

import at.evronix.helper.StatusInformationListener;

/**
 * Interface to listen for IntermediateStatusInformations when sending commands to a ZVT payment terminal.
 */
public interface IntermediateStatusInformationListener extends StatusInformationListener {

    /**
     * This method is called every time the payment terminal sends an intermediate status information
     *
     * @param statusInformation intermediate status information
     */
    void intermediateStatusInformation(IntermediateStatusInformation statusInformation);

}
