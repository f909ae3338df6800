package at.evronix.pos.ecr.data;

/**
 * Interface to model the access to terminal data
 * The data is for now only headers and the password
 */
public interface InterfaceTerminal {

    /**
     * @param tid the terminal id
     * @return the password of the terminal
     * @throws Exception if the data can't be read
     */
    public String	getPassword(String tid) throws Exception;

    /**
     * @param tid the terminal id
     * @return the headers of the terminal
     * @throws Exception if the data can't be read
     */
    public String[] 	getHeaders(String tid) throws Exception;

}
