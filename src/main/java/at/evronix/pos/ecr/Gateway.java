/*
 * Loads the port and a protocol class name from a properties file, opens a server socket, then
 * accepts clients forever. Each client gets a fresh instance of the configured class, holding its
 * socket, and that instance runs on a new GatewayConnection thread.
 */
package at.evronix.pos.ecr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Entry point of the gateway. It reads evronix.gateway.properties from the working directory,
 * listens on one port, and serves each client on its own thread.
 */
class Gateway
{
	public static void main(String[] args)
	{
		Logger log = Logger.getLogger(Gateway.class);
		ServerSocket serverSocket = null;
		GatewayProtocolBase protocolImpl = null;
		int port = 0, maxConnections = 0;
		String protocol = "";
		try
		{
			Properties configFile = new Properties();
			FileInputStream configStream = new FileInputStream(new File("evronix.gateway.properties"));

			configFile.load(configStream);
			// Get Port listen on and connection settings
			port = Integer.valueOf(configFile.getProperty("evronix.gateway.com.port")).intValue();
			maxConnections = 0;

			// Must name a class extending GatewayProtocolBase with an accessible no-argument
			// constructor, because it is loaded and instantiated reflectively.
			protocol = configFile.getProperty("evronix.gateway.protocol");

			log.info("The transaction protocol is set to " + Class.forName(protocol).getSimpleName()+".");
			serverSocket = new ServerSocket(port);
			log.info("Started Gateway on Port " + port + ", allowing " + (maxConnections) + " connections.");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			System.exit(-1);
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		try
		{
			while (true)
            {
                Class.forName(protocol);
                log.info("Waiting for connection...");
                Socket clientSocket = serverSocket.accept();
                log.info("IP " + clientSocket.getRemoteSocketAddress().toString() + " connected, starting " + Class.forName(protocol).getSimpleName( ) + " protocol implementation.");
                // A new instance per client, so the socket held by each protocol object belongs to
                // one connection.
                protocolImpl = (GatewayProtocolBase)Class.forName(protocol).newInstance();

                // Must come before the GatewayConnection constructor, which reads the socket back
                // from the protocol object to open its input stream.
                protocolImpl.setClientSocket(clientSocket);
                new GatewayConnection(protocolImpl).start();
            }
        } catch (IOException e)
		{
			// An IO failure while accepting or opening a connection's stream stops the whole
			// gateway, not only that client.
			log.error(e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		} catch (ClassNotFoundException e)
		{
			log.error("Protocol not found");
			System.exit(-1);
		} catch (InstantiationException e)
		{
			log.error(e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		} catch (IllegalAccessException e)
		{
			log.error(e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
