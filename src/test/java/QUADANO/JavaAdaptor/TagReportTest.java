/*
 * Drives the controller's reporting links from end to end: UDP on port 32500, a TCP server, serial
 * lines opened from named pipes, and a TCP client link. Each link carries "<device> <tag>" lines
 * into the receive listener, which this class queues as strings for expect to take in order. The
 * static helpers send, receive, reader and freePort are also used by ReaderParamsTest. Every test
 * unloads its controller in a finally block, which lets the next test bind the same ports.
 */
package QUADANO.JavaAdaptor;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import QUADANO.JavaAdaptor.RFReaderMainControler.RFBaudRate;
import QUADANO.JavaAdaptor.RFReaderMainControler.RFCommMode;

public class TagReportTest
{
	/**
	 * One queue per test instance, filled by the listener and read by expect.
	 */
	private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
	
	
	/**
	 * Sets the listener before startService so that no early report is lost.
	 */
	private RFReaderMainControler listen(RFReaderMainControler controler)
	{
		controler.setOnReceiveListener(tag_info -> reports.add(tag_info.getDeviceId() + " " + tag_info.getTagId()));
		assertTrue(controler.startService());
		return controler;
	}
	
	
	private void expect(String... lines) throws Exception
	{
		for(String line : lines)
		{
			// A line missing after 5 seconds gives null and fails this assertion.
			assertEquals(line, reports.poll(5, TimeUnit.SECONDS));
		}
	}
	
	
	static int freePort() throws Exception
	{
		// Port 0 makes the system pick a free port; the socket is closed on return so the
		// controller can bind that port.
		try(ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
	
	static void send(DatagramSocket socket, String line) throws Exception
	{
		byte[] data = line.getBytes();
		// Always sent to loopback port 32500, where the controller receives UDP reports.
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 32500));
	}
	
	
	static String receive(DatagramSocket socket) throws Exception
	{
		// Replies longer than 64 bytes would be cut short; trim drops the trailing newline.
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		socket.setSoTimeout(5000);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength()).trim();
	}
	
	
	static BufferedReader reader(Socket socket) throws Exception
	{
		socket.setSoTimeout(5000);
		return new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}
	
	
	@Test
	public void udpReportsFromTwoReadersAreAnsweredAtOnce() throws Exception
	{
		RFReaderMainControler controler = listen(new RFReaderMainControler());
		controler.setAutoRespond(true);
		try(DatagramSocket first = new DatagramSocket(); DatagramSocket second = new DatagramSocket())
		{
			send(first, "1001 305419896\n");
			// A line that is not a report produces no entry, as the next expected entry comes from
			// "1002 7".
			send(second, "not a report");
			send(second, "1002 7");
			expect("1001 305419896", "1002 7");
			// With auto respond on, each reader gets "ACK <id>" back on the socket it sent from.
			assertEquals("ACK 1001", receive(first));
			assertEquals("ACK 1002", receive(second));
			
			controler.stopService();
			// Gives the service time to stop, so the report sent next must produce nothing within
			// 300 ms.
			Thread.sleep(200);
			send(first, "1001 8");
			assertNull(reports.poll(300, TimeUnit.MILLISECONDS));
		}
		finally
		{
			controler.unload();
		}
	}
	
	
	@Test
	public void tcpServerReportsAreAnsweredByRespondAndFollowTheServerPort() throws Exception
	{
		RFReaderMainControler controler = listen(new RFReaderMainControler(freePort()));
		int port = freePort();
		// The reader connects to the new port, showing the server has moved there.
		assertTrue(controler.setServerPort(port));
		try(Socket socket = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			// Two reports in one write are split at the newlines.
			socket.getOutputStream().write("2001 1\n2002 2\n".getBytes());
			expect("2001 1", "2002 2");
			// Without auto respond, the ACK is sent only when respond is called, over the reader's
			// own connection.
			assertTrue(controler.respond(2002));
			assertEquals("ACK 2002", reader(socket).readLine());
		}
		finally
		{
			controler.unload();
		}
	}
	
	
	@Test
	public void serialLineReportsFollowTheSerialPort() throws Exception
	{
		File dir = Files.createTempDirectory("uart").toFile();
		File first = new File(dir, "first"), second = new File(dir, "second");
		// mkfifo needs a Unix-like system; the controller opens these pipes as its serial port.
		assertEquals(0, new ProcessBuilder("mkfifo", first.getPath(), second.getPath()).start().waitFor());
		RFReaderMainControler controler = listen(new RFReaderMainControler(first.getPath(), RFBaudRate.BAUD9600));
		try
		{
			try(FileOutputStream line = new FileOutputStream(first))
			{
				line.write("3001 10\n3002 20\n".getBytes());
			}
			expect("3001 10", "3002 20");
			// After both changes succeed, reports are taken from the second pipe.
			assertTrue(controler.setSerialPort(second.getPath()));
			assertTrue(controler.setBaudRate(RFBaudRate.BAUD115200));
			try(FileOutputStream line = new FileOutputStream(second))
			{
				line.write("3001 30\n".getBytes());
			}
			expect("3001 30");
		}
		finally
		{
			controler.unload();
		}
	}
	
	
	@Test
	public void changeCommModeConnectsAsTcpClient() throws Exception
	{
		RFReaderMainControler controler = listen(new RFReaderMainControler(freePort()));
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// In TCPL mode the controller connects out to the given host and port, which accept
			// then receives.
			assertTrue(controler.changeCommMode(RFCommMode.TCPL, "127.0.0.1", server.getLocalPort()));
			try(Socket socket = server.accept())
			{
				socket.getOutputStream().write("4001 5\n".getBytes());
				expect("4001 5");
				assertTrue(controler.respond(4001));
				assertEquals("ACK 4001", reader(socket).readLine());
			}
		}
		finally
		{
			controler.unload();
		}
	}
	
	
	@Test
	public void refusalsOfTheLink() throws Exception
	{
		RFReaderMainControler controler = listen(new RFReaderMainControler(freePort()));
		try
		{
			// /dev/null is refused as a serial port, TCPS with no host is refused, and a device
			// that never reported cannot be answered.
			assertFalse(controler.setSerialPort("/dev/null"));
			assertFalse(controler.changeCommMode(RFCommMode.TCPS, null, freePort()));
			assertFalse(controler.respond(999999));
		}
		finally
		{
			controler.unload();
			// A second unload must not throw.
			controler.unload();
		}
		try(ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// If the port is already bound, the constructor throws instead of returning a
			// controller.
			new RFReaderMainControler(taken.getLocalPort());
			fail("a taken port must refuse the controller");
		}
		catch(Exception expected)
		{
			assertEquals("Failed to initialize system resource", expected.getMessage());
		}
	}
}
