package at.evronix.pos.ecr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A TECS host whose answer arrives in pieces: it passes one length-prefixed request on to the
 * simulator and hands the answer back in three TCP segments, the first cutting the length field.
 */
public class SplitRelay implements AutoCloseable {

	/**
	 * Port 0 lets the system pick any free port.
	 */
	private final ServerSocket server = new ServerSocket(0);
	public final int port = server.getLocalPort();

	public SplitRelay(int simulatorPort) throws IOException {
		Thread t = new Thread(() -> {
			// Only one ECR connection is accepted; the relay serves one request.
			try (Socket ecr = server.accept(); Socket host = new Socket("127.0.0.1", simulatorPort)) {
				InputStream request = ecr.getInputStream();
				// The four-digit ASCII length counts itself: "0120" is followed by 116 more bytes.
				byte[] length = request.readNBytes(4);
				host.getOutputStream().write(length);
				host.getOutputStream().write(request.readNBytes(Integer.parseInt(new String(length)) - 4));
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				try {
					// The first read waits without a limit. After it, 500 ms of silence marks the
					// end of the answer.
					for (int n; (n = host.getInputStream().read(buffer)) > 0; host.setSoTimeout(500)) {
						answer.write(buffer, 0, n);
					}
				} catch (SocketTimeoutException quiet) {
					// the whole answer is in
				}
				byte[] a = answer.toByteArray();
				OutputStream out = ecr.getOutputStream();
				// Pieces [0,2), [2,100) and [100,end): the first cuts the 4-byte length field. An
				// answer shorter than 100 bytes throws here.
				for (int[] piece : new int[][] {{0, 2}, {2, 100}, {100, a.length}}) {
					out.write(a, piece[0], piece[1] - piece[0]);
					out.flush();
					// The pause makes each piece arrive as a separate segment.
					Thread.sleep(300);
				}
				// Keeps the connection open until the ECR sends more or goes away.
				request.read();
			} catch (Exception e) {
				// the ECR has gone
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
