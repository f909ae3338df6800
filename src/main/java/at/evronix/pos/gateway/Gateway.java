/*
 * Reads a port and a protocol class name from evronix.gateway.properties in the working directory,
 * opens a server socket on that port, and then loops forever accepting clients. For each client it
 * creates a new instance of the configured protocol class by reflection, gives it the socket, and
 * starts a GatewayConnection thread that reads that client's requests. The server socket is the
 * only shared state: stopService closes it, which makes the blocked accept throw SocketException
 * and ends main.
 */
package at.evronix.pos.gateway;

import at.evronix.pos.logger.ILogger;
import at.evronix.pos.logger.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Gateway {
   private static ServerSocket serverSocket = null;

   public static void main(String[] args) {
      ILogger log = LogManager.getLogger();
      Path currentRelativePath = Paths.get("");
      String s = currentRelativePath.toAbsolutePath().toString();
      System.out.println("Current relative path is: " + s);
      GatewayProtocolBase p = null;
      int maxConnections = 0;
      String protocol="";
      try {
          Properties configFile = new Properties();
          FileInputStream fr = new FileInputStream(new File("evronix.gateway.properties"));
          configFile.load(fr);
          // read socket port from evronix.gateway.properties
          int port=Integer.valueOf(configFile.getProperty("evronix.gateway.com.port")).intValue();
          protocol=configFile.getProperty("evronix.gateway.protocol");
          // Loading the class at startup reports a bad protocol name early. A
          // ClassNotFoundException is only logged here, and the server socket is then never
          // opened.
          log.info("The transaction protocol is set to "+Class.forName(protocol).getSimpleName()+".");
          serverSocket = new ServerSocket(port);
          log.info("Started Gateway on Port " + port + ", allowing " + maxConnections + " connections.");
      } catch (IOException e) {
         log.fatal(e.getMessage() + e.getStackTrace());
         e.printStackTrace();
         System.exit(-1);
      } catch (ClassNotFoundException e) {
          log.fatal(e.getMessage());
          e.printStackTrace();
      }

      while (true) {
         try {
            // When loading fails, this call throws before accept runs, so the loop exits with
            // "Protocol not found" instead of touching a socket that was never opened.
            Class.forName(protocol);
            log.info("Waiting for connection...");
            Socket clientSocket = serverSocket.accept();
            log.info("IP "+clientSocket.getRemoteSocketAddress().toString() + " connected, starting "+Class.forName(protocol).getSimpleName() +" protocol implementation.");
            // The configured class needs a no-argument constructor it can reach, or the catches
            // below end the process, and it has to be a GatewayProtocolBase. Each client gets its
            // own protocol instance.
            p = (GatewayProtocolBase)Class.forName(protocol).newInstance();
            p.setClientSocket(clientSocket);

            // serve this clientSocket:
            new GatewayConnection(p).start();
         } catch (SocketException e) {
            return;
         } catch (IOException e) {
            log.error(e.getMessage());
            e.printStackTrace();
            System.exit(-1);
         } catch (ClassNotFoundException e) {
             log.error("Protocol not found");
             System.exit(-1);
         } catch (InstantiationException e) {
             log.error(e.getMessage());
             e.printStackTrace();
             System.exit(-1);
         } catch (IllegalAccessException e) {
             log.error(e.getMessage());
             e.printStackTrace();
             System.exit(-1);
         }
      }
   }

   /**
    * Closing the socket makes the accept in main fail, which ends the accept loop.
    */
   public static void stopService() {
      try {
         serverSocket.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
