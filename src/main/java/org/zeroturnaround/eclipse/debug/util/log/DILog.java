/*
 * Records each wrapped connection's read and write packets into its own binary session file, which
 * can be zipped once the session stops. The connection callbacks look up a SessionLogger by
 * identity in a synchronized map and add a copied, timestamped Packet to one of two lock-free
 * queues. Each SessionLogger runs a daemon thread that empties both queues every 300 ms, sorts the
 * batch and appends it after a header written once. onConnectionWrapped must register a connection
 * before its packets are recorded, and connectionClosing ends the session, after which the thread
 * flushes, closes and optionally zips the file.
 */
package org.zeroturnaround.eclipse.debug.util.log;

import com.talnolio.jdi.util.VMConnectionController;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Logs the JDWP traffic of every wrapped connection into its own session file.
 */
public final class DILog implements VMConnectionController {

	/**
	 * Orders packets by wall-clock millisecond first and then by the nanoTime taken at
	 * construction, so two packets stamped in the same millisecond keep their capture order within
	 * a batch; for example 1000/5 sorts before 1000/9.
	 */
	private static final class Packet implements Comparable<Packet> {
		private final long timeStamp;
		private final byte[] packet;
		private final boolean writeOperation;
		private final long nanoTime; // masked to stay non-negative

		private Packet(long ts, byte[] packet, boolean writeOperation) {
			this.nanoTime = System.nanoTime() & 0x7FFFFFFFFFFFFFFFL;

			this.timeStamp = ts;
			// Copied so that later changes to the caller's array do not alter what gets logged.
			this.packet = packet.clone();
			this.writeOperation = writeOperation;
		}

		private boolean isWriteOperation() {
			return writeOperation;
		}

		private long getTimeStamp() {
			return timeStamp;
		}

		private byte[] getPacket() {
			return this.packet;
		}

		private static int compareLong(long l1, long l2) {
			return l1 == l2 ? 0
					: (l1 < l2 ? -1 : 1);
		}

		@Override
		public int compareTo(Packet o) {
			int timeD = compareLong(timeStamp, o.timeStamp);
			return timeD == 0 ? compareLong(nanoTime, o.nanoTime) : timeD;
		}
	}

	/**
	 * Owns one session file and the thread that writes it; the callbacks only enqueue, and while
	 * the thread runs it is the only writer of fileLogStream.
	 */
	private static final class SessionLogger implements Runnable {

		private final AtomicBoolean active = new AtomicBoolean(true);
		private final Queue<Packet> writePacketQueue = new ConcurrentLinkedQueue<Packet>();
		private final Queue<Packet> readPacketQueue = new ConcurrentLinkedQueue<Packet>();
		private final long baseTime;
		private final Object connection;
		private final File sessionLogFile;
		private final Thread theThread;
		private final DataOutputStream fileLogStream;
		private final Logger logger;
		private final boolean zipResult;

		private SessionLogger(Logger logger, Object connection, File sessionLogFile, boolean zip) throws IOException {
			this.logger = logger;
			this.zipResult = zip;
			this.connection = connection;
			this.sessionLogFile = sessionLogFile;
			// The 16 KB buffer batches small records; the file is truncated if present, though
			// onConnectionWrapped only picks names that are not existing files.
			this.fileLogStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(this.sessionLogFile, false), 1024 * 16));
			this.theThread = new Thread(this, "JDWPSessionLogger_" + sessionLogFile.getName());
			theThread.setDaemon(true);
			// baseTime goes into the header, and each packet's timestamp is written relative to
			// it.
			baseTime = System.currentTimeMillis();
		}

		public void start() {
			if (logger != null) {
				logger.dilogInfo("Called start for JDWP log session stream [" + sessionLogFile + ']');
			}
			theThread.start();
		}

		private void logWriteOperation(long ts, byte[] packet) {
			writePacketQueue.add(new Packet(ts, packet, true));
		}

		private void logReadOperation(long ts, byte[] packet) {
			readPacketQueue.add(new Packet(ts, packet, false));
		}

		/**
		 * Zips the given file and optionally removes the source.
		 * 
		 * @param source
		 * @param destination
		 * @param rmSource
		 * @return true if success
		 */
		private boolean zipFileAndRemoveSource(File source, File destination, boolean rmSource) {
			// On any failure the partial archive is deleted, the source is kept and false is
			// returned; on success the result is true even when deleting the source fails, which
			// is only logged.
			int read;
			ZipOutputStream zipStream = null;
			FileInputStream sourceStream = null;
			try {
				final ZipEntry sourceEntry = new ZipEntry(source.getName());
				FileUtils.deleteQuietly(destination);
				zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination, false), 65536));
				zipStream.setLevel(9); // 9 best compression, 1 - best speed
				zipStream.setMethod(ZipOutputStream.DEFLATED);
				zipStream.putNextEntry(sourceEntry);
				byte bytesIn[] = new byte[65536];
				sourceStream = new FileInputStream(source);
				while ((read = sourceStream.read(bytesIn)) >= 0) {
					zipStream.write(bytesIn, 0, read);
				}
			} catch (Throwable ex) {
				if (logger != null) {
					logger.dilogError("Can't zip file " + source + " as " + destination, ex);
				}
				IOUtils.closeQuietly(zipStream);
				FileUtils.deleteQuietly(destination);
				return false;
			} finally {
				IOUtils.closeQuietly(zipStream);
				IOUtils.closeQuietly(sourceStream);
			}
			if (rmSource && !FileUtils.deleteQuietly(source) && logger != null) {
				logger.dilogInfo("Can't remove source file " + source + " after zipping ");
				return true;
			} else {
				return true;
			}
		}

		private void end() {
			if (logger != null) {
				logger.dilogInfo("Called end for JDWP log session stream [" + sessionLogFile + ']');
			}
			// compareAndSet lets only the first call act. If the thread is not alive, the stream
			// is closed here; otherwise the loop in run stops because active is false, the
			// interrupt cuts its sleep short, and the thread closes the stream itself.
			if (active.compareAndSet(true, false)) {
				if (!theThread.isAlive()) {
					if (fileLogStream != null) {
						IOUtils.closeQuietly(fileLogStream);
					}
				} else {
					try {
						theThread.interrupt();
					} catch (Exception ignored) {
					}
				}
			}
		}

		public Object getConnection() {
			return connection;
		}

		public File getSessionLogFile() {
			return sessionLogFile;
		}

		private static void delay(long l) {
			try {
				// Sleep clears the interrupt flag when it throws, so run depends on active, not
				// the flag, to stop after end.
				Thread.sleep(l);
			} catch (InterruptedException ignored) {
			}
		}

		@Override
		public void run() {
			if (logger != null) {
				logger.dilogInfo("Thread for JDWP stream log has been started [" + Thread.currentThread().getName() + ']');
			}
			List<Packet> sortedPackets = new ArrayList<Packet>(256);
			boolean lazyHeader = true;

			while (active.get() && !Thread.currentThread().isInterrupted()) {
				delay(300); // each 300ms perform something
				// Polls both queues in lock step until both are empty; sorting covers one batch,
				// so ordering holds within a cycle but not across cycles.
				while (!writePacketQueue.isEmpty() || !readPacketQueue.isEmpty()) {
					final Packet writePacket = writePacketQueue.poll();
					final Packet readPacket = readPacketQueue.poll();
					if (writePacket != null) {
						sortedPackets.add(writePacket);
					}
					if (readPacket != null) {
						sortedPackets.add(readPacket);
					}
				}
				Collections.sort(sortedPackets);
				try {
					if (lazyHeader) {
						// the header is written only on the first cycle
						fileLogStream.writeInt(-1162166070); // magic
						fileLogStream.writeInt(65536); // version
						fileLogStream.writeLong(baseTime);
						lazyHeader = false;
					}
					// Each record is a boolean write flag, the millisecond offset from baseTime as
					// a compact int, the payload length as a compact int, and then the payload.
					// For example an 11-byte write 250 ms after start becomes 1, 0xFA 0x01, 0x0B,
					// then 11 bytes.
					for (Packet pkt : sortedPackets) {
						fileLogStream.writeBoolean(pkt.isWriteOperation());
						PackUtils.writeCompactInt(fileLogStream, (int) (pkt.getTimeStamp() - baseTime));
						final byte[] data = pkt.getPacket();
						PackUtils.writeCompactInt(fileLogStream, data.length);
						fileLogStream.write(pkt.getPacket());
					}
					// Cleared only after a successful write; after an exception active is false
					// and the loop ends.
					sortedPackets.clear();
				} catch (Exception ex) { // stop logging on any exception
					active.set(false);
					if (logger != null) {
						logger.dilogError("Exception during JDWP log saving [" + sessionLogFile + ']', ex);
					}
				}
			}
			// Once the loop ends, queued packets are discarded and the stream is flushed and
			// always closed before any zipping reads the file.
			active.set(false);
			writePacketQueue.clear(); // packets not yet written are dropped
			readPacketQueue.clear(); // packets not yet written are dropped
			try {
				fileLogStream.flush();
			} catch (Exception ignored) { // ignored - we must close the stream
			} finally {
				IOUtils.closeQuietly(fileLogStream);
			}
			// Zipping is done whenever it was requested, whether or not the interrupt flag is
			// still set here.
			if (zipResult) {
				// The archive sits beside the log, named after it plus .zip; the plain log is
				// deleted after a successful zip.
				final File theZipFile = new File(sessionLogFile.getParent(), sessionLogFile.getName() + ".zip");
				zipFileAndRemoveSource(sessionLogFile, theZipFile, true);
			}
		}
	}

	private final File folder;

	/**
	 * Static, so session numbers keep rising across all DILog instances in the JVM.
	 */
	private final static AtomicInteger sessionIndexCounter = new AtomicInteger(0);

	private final String name;
	private final String extension;
	/**
	 * Keys are compared by reference, not equals, and the synchronized wrapper lets callback
	 * threads share the map.
	 */
	private final Map<Object, SessionLogger> sessionLoggerMap = Collections.synchronizedMap(new IdentityHashMap<Object, SessionLogger>());
	private final Logger logger;
	private final boolean zipResult;

	/**
	 * Creates an new instance of the JDWP log infrastructure
	 * 
	 * @param logger
	 * @param logFile
	 * @param zip
	 *            - if true will zip the result
	 */
	public DILog(Logger logger, final File logFile, boolean zip) {
		this.zipResult = zip;
		this.logger = logger;
		// For a logFile of dir/jdwp.log, the sessions become dir/jdwp.1.log, dir/jdwp.2.log and so
		// on.
		this.folder = logFile.getParentFile();
		final String fileName = logFile.getName();
		this.extension = FilenameUtils.getExtension(fileName);
		this.name = FilenameUtils.getBaseName(fileName);
	}

	@Override
	public void finalize() throws Throwable {
		try {
			super.finalize();
		} catch (Throwable ignored) {
		}
		try {
			// Ends every session still registered so that its thread stops and its file is closed.
			for (SessionLogger sl : sessionLoggerMap.values()) {
				try {
					sl.end();
				} catch (Throwable ignored) {
				}
			}
			sessionLoggerMap.clear();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Starts a session log for a newly wrapped connection
	 * 
	 * @param obj
	 * @param realConnection
	 */
	@Override
	public void onConnectionWrapped(final Object obj, final Object realConnection) {
		File theLogFileForSession;
		do {
			// Each try uses up a counter value, so numbers that already have a file are skipped.
			theLogFileForSession = new File(folder, name + '.' + sessionIndexCounter.incrementAndGet() + '.' + extension);
		} while (theLogFileForSession.isFile()); // do not overwrite existing dumps
		try {
			if (sessionLoggerMap.containsKey(obj) && logger != null) {
				logger.dilogInfo("WARNING! Detetced already activated JDWP log for connection " + obj);
			}
			final SessionLogger newSessionLogger = new SessionLogger(logger, obj, theLogFileForSession, zipResult);
			// A second wrap of the same connection replaces the old logger, which is ended so its
			// thread finishes its own file.
			final SessionLogger previousLogger = sessionLoggerMap.put(obj, newSessionLogger);
			if (previousLogger != null) {
				previousLogger.end();
			}
			newSessionLogger.start();
			if (logger != null) {
				logger.dilogInfo("Created a JDWP Connection Watcher with the log file " + theLogFileForSession);
			}
		} catch (Exception ex) {
			if (logger != null) {
				logger.dilogError("Can't init JDWP session log for file " + theLogFileForSession, ex);
			}
			// Whatever logger is registered for obj is removed and ended, so packets stop being
			// queued for it.
			final SessionLogger mayBeInitedLogger = sessionLoggerMap.remove(obj);
			if (mayBeInitedLogger != null) {
				mayBeInitedLogger.end();
			}
		}
	}

	/**
	 * Event on new virtual machine created
	 * 
	 * @param vm
	 * @param connection
	 */
	@Override
	public void onVirtualMachineCreated(final Object vm, final Object connection) {
	}

	@Override
	public boolean connectionClosing(Object connection) {
		// Removing the logger before ending it means later packets for this connection are no
		// longer queued.
		final SessionLogger log = sessionLoggerMap.remove(connection);
		if (log != null) {
			log.end();
		}
		return true; // always allow closing the connection
	}

	@Override
	public byte[] connectionReadPacket(Object connection, byte[] packet) {
		// The timestamp is taken when the callback runs, before the lookup, and it orders the
		// record in the file.
		final long timestamp = System.currentTimeMillis();
		final SessionLogger log = sessionLoggerMap.get(connection);
		if (log != null) {
			try {
				log.logReadOperation(timestamp, packet);
			} catch (Exception ex) {
				if (logger != null) {
					logger.dilogError("Can't log a reading packet", ex);
				}
			}
		}
		return packet; // do not modify anything
	}

	@SuppressWarnings("unused")
	private static int extractIntegerFromArray(byte[] data, int a) {
		return ((data[a++] & 0xFF) << 24) | ((data[a++] & 0xFF) << 16) | ((data[a++] & 0xFF) << 8) | (data[a] & 0xFF);
	}

	@Override
	public byte[] connectionWritePacket(Object connection, byte[] packet) {
		// Works like connectionReadPacket, except that the packet is marked as a write.
		final long timestamp = System.currentTimeMillis();
		final SessionLogger log = sessionLoggerMap.get(connection);
		if (log != null) {
			try {
				log.logWriteOperation(timestamp, packet);
			} catch (Exception ex) {
				if (logger != null) {
					logger.dilogError("Can't log a writting packet", ex);
				}
			}
		}
		return packet; // do not modify anything
	}

	/**
	 * Sink for diagnostics; every use checks for null, so passing a null logger turns them off.
	 */
	public static interface Logger {
		public void dilogInfo(String text);

		public void dilogError(String text, Throwable error);
	}
}
