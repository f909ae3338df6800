/*
 * Carries messages over one TCP socket to a host and port kept as strings. A connect call opens
 * the socket on its own thread and reports to a ConnectionListener. One of the two startListening
 * methods then runs a loop on another thread that reads length-prefixed frames and hands them to a
 * listener, while sendMessage queues writes on a single daemon thread. The socket, its streams and
 * the connected flag are shared by these threads, and disconnect stops the current listen loop and
 * closes them. startListening with a timeout and setSoTimeout need a socket, so they must follow a
 * successful connect.
 */
package at.elteren.smartpos;

import at.elteren.ControlParser.Command;
import at.elteren.smartpos.connector.ConnectionListener;
import at.elteren.smartpos.connector.ControlListener;
import at.elteren.smartpos.connector.MessageBuilder;
import at.elteren.smartpos.connector.ResponseListener;
import at.elteren.smartpos.data.ConnectionType;
import at.elteren.smartpos.data.RFReturnCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TCPPostman implements iTCP, Serializable
{
	/**
	 * Read at each connect, so setHostname and setPort only affect the next connection; the port
	 * string is parsed with Integer.parseInt at that point.
	 */
	private String hostname = "localhost";
	private String port = "9990";
	
	/**
	 * Volatile because the connect thread sets these while listen, send and caller threads read
	 * them; disconnect sets all three back to null.
	 */
	private volatile OutputStream output;
	private volatile InputStream input;
	private volatile Socket socket;
	
	/**
	 * Holds the last connect thread; connect treats a non-null value as a sign that an earlier
	 * connection must be closed first.
	 */
	private transient Thread ConnectThread;
	private transient Thread ListenThread;
	
	/**
	 * The most recently started listen loop, kept so disconnect can stop it.
	 */
	private transient ListenTask listenTask;
	
	// One sender thread, so messages leave in the order sendMessage was called
	private final transient ExecutorService sender = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "SendTask");
		thread.setDaemon(true);
		return thread;
	});
	
	
	/**
	 * Set by the connect paths and cleared on read or write failures; isConnected also requires a
	 * socket.
	 */
	private boolean connected = false;
	
	public TCPPostman()
	{
		
	}
	
	@Override
	public void connect(ConnectionListener listener)
	{
		// An earlier connect attempt may have left a socket open, so it is closed first; a failure
		// to close is reported, but the new attempt still starts.
		if(ConnectThread != null)
		{
			try
			{
				disconnect();
			}
			catch (IOException e)
			{
				listener.onSocketFail(e);
			}
		}
		ConnectThread = new Thread(new ConnectTask(listener));
		ConnectThread.setName("ConnectTask");
		ConnectThread.start();
	}
	
	@Override
	public void disconnect() throws IOException
	{
		// The listen loop is told to stop before the socket closes, so it leaves at its next alive
		// check.
		if(socket != null)
		{
			if(listenTask != null)
				listenTask.terminate();
			
			if(socket != null)
				socket.close();
			
			if(output != null)
				output.close();
			
			if(input != null)
				input.close();
			
			connected = false;
		}
		
		// Cleared on both paths, so sendMessage, sendData and the listen loops see null and do
		// nothing.
		socket = null;
		output = null;
		input = null;
	}
	
	/**
	 * Blocking variant without a listener: success or failure shows only through isConnected, and
	 * both host errors and socket errors leave connected false.
	 */
	public void connect()
	{
		try
		{
			

			InetAddress serverAddr = InetAddress.getByName(hostname);
			
			socket = new Socket(serverAddr, Integer.parseInt(port));
			socket.setReuseAddress(true);
			output = socket.getOutputStream();
			input = socket.getInputStream();
			connected = true;

		}
		catch(UnknownHostException e)
		{
			connected = false;
		}
		catch(IOException e)
		{
			connected = false;
		}
	}
	
	/**
	 * Needs an open socket; afterwards a read that blocks longer than timeout milliseconds throws
	 * SocketTimeoutException.
	 */
	public void setSoTimeout(int timeout) throws SocketException
	{
		socket.setSoTimeout(timeout);
	}
	
	public String getHostname()
	{
		return hostname;
	}
	
	public String getPort()
	{
		return port;
	}
	
	/**
	 * Queued on the sender thread and returns at once; output is checked when the task runs, so
	 * messages still queued after a disconnect are dropped. getBytes uses the platform default
	 * charset, and a write failure only clears connected.
	 */
	public void sendMessage(final String msg)
	{
		sender.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if(output != null)
				{
					try
					{
						output.write(msg.getBytes());
						output.flush();
					}
					catch(IOException e)
					{
						connected = false;
					}
				}
			}
		});
	}
	
	/**
	 * Writes on the calling thread rather than through sender, so its bytes are not ordered
	 * against messages still queued; a write failure is ignored and leaves connected unchanged.
	 */
	public void sendData(byte[] data)
	{
		if(output != null)
		{
			try
			{
				output.write(data);
				output.flush();
			}
			catch(IOException e)
			{
				
			}
		}
	}
	
	/**
	 * Reads one binary frame on the calling thread: a 4-byte big-endian length, then that many
	 * bytes. For header bytes 00 00 00 0A it reads 10 more bytes and returns a Command built from
	 * all 14. Returns null when not connected, on a short header, a length of zero or less, an
	 * empty body or any exception.
	 */
	public Command readCommand()
	{
		if(input != null)
		{
			try
			{
				if(isConnected() == false) return null;
				
				// The 4 length bytes may arrive over several reads
				byte[] length = readPayload(4);
				
				if(length.length < 4)
					return null;
				
				int len = ByteBuffer.wrap(length).getInt();
				
				if(len <= 0)
					return null;
				
				byte[] msg = readPayload(len);
				
				if(msg.length <= 0)
					return null;
				
				byte[] command = new byte[msg.length+4];
				
				System.arraycopy(length, 0, command, 0, 4);
				System.arraycopy(msg, 0, command, 4, msg.length);
				
				
				return new Command(command);
				
			}
			catch(Exception e)
			{
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Keeps reading until len bytes are collected or the stream ends, so the result is shorter
	 * than len only at end of stream. Chunks are at most 8192 bytes, so len 20000 takes at least
	 * three reads, and len 0 returns an empty array without reading. input is copied once so the
	 * loop keeps its reference even if disconnect clears the field.
	 */
	private byte[] readPayload(int len) throws IOException
	{
		InputStream in = input;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.min(len, 8192)];
		
		while(in != null && buffer.size() < len)
		{
			int n = in.read(chunk, 0, Math.min(chunk.length, len - buffer.size()));
			if(n < 0)
				break;
			buffer.write(chunk, 0, n);
		}
		
		return buffer.toByteArray();
	}
	
	/**
	 * Starts the loop for the ASCII framing that MessageBuilder parses; it replaces listenTask, so
	 * disconnect only stops the most recently started loop.
	 */
	public void startListening(ResponseListener listener)
	{
		listenTask = new ECRListenTask(listener);
		ListenThread = new Thread((Runnable)listenTask);
		ListenThread.setName("ECR-ListenThread");
		ListenThread.start();
	}
	
	/**
	 * The timeout is used twice: as the socket read timeout, and by the loop as a limit on total
	 * listening time. A socket error here is reported as CONNECTION_FAILED and no thread starts.
	 */
	public void startListening(int timeout, ControlListener listener)
	{
		try
		{
			socket.setSoTimeout(timeout);
			listenTask = new ControlListenTask(timeout, listener);
			ListenThread = new Thread((Runnable)listenTask);
			ListenThread.setName("Control-ListenThread");
			ListenThread.start();
			
		}
		catch (SocketException e)
		{
			listener.onError(RFReturnCode.CONNECTION_FAILED);
		}
	}
	
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}
	
	public void setPort(String port)
	{
		this.port = port;
	}
	
	public boolean isConnected()
	{
		if(socket == null)
			return false;
		
		return connected;
	}
	
	/**
	 * Same steps as connect(), run on ConnectThread, with each outcome reported to the listener.
	 */
	private class ConnectTask implements Runnable
	{
		private final ConnectionListener listener;
		
		public ConnectTask(ConnectionListener listener)
		{
			
			this.listener = listener;
		}

		@Override
		public void run()
		{
			try
			{
				InetAddress serverAddr = InetAddress.getByName(hostname);
				
				socket = new Socket(serverAddr, Integer.parseInt(port));
				socket.setReuseAddress(true);
				output = socket.getOutputStream();
				input = socket.getInputStream();
				connected = true;
				
				if(isConnected())
					listener.onConnected();

			}
			catch(UnknownHostException e)
			{
				connected = false;
				listener.onUnknownHost(e);
			}
			catch(IOException e)
			{
				connected = false;
				listener.onSocketFail(e);
			}
			
		}
		
	}
	
	/**
	 * Lets disconnect stop either listen loop; terminate only clears a flag, so a loop blocked in
	 * a read stops after that read returns or fails.
	 */
	interface ListenTask
	{
		public void terminate();
	}
	
	/**
	 * Loop for binary frames sent to a ControlListener, ending on the first timeout, error or
	 * terminate.
	 */
	private class ControlListenTask implements Runnable, ListenTask
	{
		private final ControlListener listener;
		private final int timeout;
		private volatile boolean alive = true;
		
		public void terminate()
		{
			alive = false;
		}
		
		public ControlListenTask(int timeout, ControlListener listener)
		{
			
			
			this.listener = listener;
			this.timeout = timeout;
		}
		
		@Override
		public void run()
		{
			
			// Elapsed time is measured from here and updated after each frame; once it reaches
			// timeout, the next pass reports onTimeout and disconnects. With timeout 5000 and a
			// frame finished at 6200 ms, the next pass times out without reading. A connection
			// flagged down also takes that branch and is reported as a timeout.
			long currentTime = System.currentTimeMillis();
			long time = 0;
			alive = true;
			
			while(alive)
			{
				if(input != null)
				{
					try
					{
						if(isConnected() && !(time >= timeout))
						{

							// The 4 length bytes may arrive over several reads
							byte[] length = readPayload(4);
							// status is -1 for a short header, then becomes the body size, 0 for
							// an empty frame (nothing delivered, the loop goes on) or -1 when a
							// positive length brought no bytes.
							int status = length.length == 4 ? 4 : -1;
							
							if(status > 0)
							{
								int len = ByteBuffer.wrap(length).getInt();
								// This IOException is caught by the generic catch below and
								// reported as DISCONNECTED.
								if(len < 0)
									throw new IOException("Invalid message length: " + len);
								
								byte[] msg = readPayload(len);
								
								status = msg.length > 0 ? msg.length : (len == 0 ? 0 : -1);
								
								if(status > 0)
								{
									byte[] response = new byte[msg.length+4];
									
									System.arraycopy(length, 0, response, 0, 4);
									System.arraycopy(msg, 0, response, 4, msg.length);
									
									listener.onReceivedCommand(new Command(response));
								}
							}
							
							if(status < 0)
							{
								terminate();
								listener.onError(RFReturnCode.DISCONNECTED);
								disconnect();
							}
							
							time = System.currentTimeMillis() - currentTime;
						}
						else
						{
							terminate();
							listener.onTimeout();
							disconnect();
						}
					}
					catch(SocketTimeoutException e)
					{
						// A single read exceeded the socket timeout; the socket stays open and
						// only the flag is cleared.
						terminate();
						connected = false;
						listener.onTimeout();
					}
					catch(Exception e)
					{
						// Any other failure reports DISCONNECTED without closing the socket here.
						terminate();
						connected = false;
						listener.onError(RFReturnCode.DISCONNECTED);
					}
				}
				else
					terminate();
			}
		}
		
	}
	
	/**
	 * Loop for ASCII frames whose length field is four decimal digits counting itself, delivering
	 * Responses parsed by MessageBuilder to a ResponseListener.
	 */
	private class ECRListenTask implements Runnable, ListenTask
	{
		private final ResponseListener listener;
		
		private volatile boolean alive = true;
		
		public void terminate()
		{
			alive = false;
		}
		
		public ECRListenTask(ResponseListener listener)
		{
			
			this.listener = listener;
		}
		
		@Override
		public void run()
		{
			alive = true;
			
			while(alive)
			{
				if(input != null)
				{
					try
					{
						if(isConnected())
						{
							int status;
							byte[] length = readPayload(4);

							status = length.length == 4 ? 4 : -1;
							
							if(status > 0)
							{
								// Header "0135" gives len 135, so 131 body bytes follow; a header
								// that is not a number ends the loop with onReadFailed and leaves
								// the socket open.
								int len = Integer.parseInt(new String(length));
								if(len < 4)
									throw new NumberFormatException("Invalid message length: " + len);
								// The length counts its own 4 digits; the body may arrive over
								// several reads
								byte[] msg = readPayload(len - 4);
								
								// A body shorter than announced means the stream ended, so the
								// socket is closed before onReadFailed is called.
								status = msg.length < len - 4 ? -1 : len;
								
								if(status > 0)
								{
									byte[] response = new byte[len+4];
									System.arraycopy(length, 0, response, 0, 4);
									System.arraycopy(msg, 0, response, 4, msg.length);
									listener.onResponseReceived(MessageBuilder.readMessage(new String(response)));
								}
							}
							
							if(status < 0)
							{
								terminate();
								connected = false;
								disconnect();
								listener.onReadFailed();
							}
						}
						else
							alive = false;
					}
					catch(IOException e)
					{
						// Read errors end the loop with onDisconnected; the socket itself is not
						// closed here.
						terminate();
						connected = false;
						listener.onDisconnected();
					}
					catch(NumberFormatException e)
					{
						terminate();
						listener.onReadFailed();
					}
				}
				else
				{
					terminate();
					connected = false;
				}
			}
		}
		
	}

	@Override
	public ConnectionType getType()
	{
		return ConnectionType.TCP;
	}
}
