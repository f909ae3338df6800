package at.elteren.smartpos;

import at.elteren.smartpos.data.ConnectionType;

class PostmanFactory {

	/**
	 * Returns an instance of an postman
	 * @param type postman type
     * @return postman
     */
	static iPostman getInstance(ConnectionType type){
		// Both branches create a TCPPostman, so every ConnectionType yields TCP.
		if(type == ConnectionType.TCP){
			return new TCPPostman();
		}else{
			return new TCPPostman();
		}
	}

}
