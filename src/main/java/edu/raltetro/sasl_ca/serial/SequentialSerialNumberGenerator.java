package edu.raltetro.sasl_ca.serial;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This implementation of SerialNumberGenerator maintains a sequence of serial numbers managed by a data file specified in the
 * initialization object passed to {@link #initialize(String, Map) initialize}. A recommended location for this file is in a persistent
 * storage area separate from the this CA server such as a networked file system.
 * 
 * @see edu.raltetro.sasl_ca.serial.SerialNumberGenerator
 */
public class SequentialSerialNumberGenerator implements SerialNumberGenerator {
    /**
     * This holds the last number issued. getSerialNumber adds one before handing a number out.
     */
    private long serialNumber = 0;
    private RandomAccessFile serialNumberFile;
    private FileDescriptor serialNumberDescriptor;
    private FileChannel fc;
    private FileLock lock;
    private MappedByteBuffer buf;

    /**
     * The default range runs from 1 to Long.MAX_VALUE, and both ends are inclusive in
     * getSerialNumber.
     */
    private long maxSerial = Long.MAX_VALUE;
    private long minSerial = 1;

    private static final String prefix = "SeqSNG";
    private static final Logger logger = Logger.getLogger(SequentialSerialNumberGenerator.class);

    /**
     * Returns the prefixed parameter.
     * 
     * @return the prefix parameter name used as the root prefix to retrieve initialization properties
     * @see edu.raltetro.sasl_ca.PluggableComponent#getPrefix()
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Initializes this plug-in with the prefix and properties, opens up serial number file.
     * 
     * @params prefix the string used to prefix any properties that are needed to initialize this plug-in
     * @params properties the set of initialization properties
     * @exception SerialNumberGeneratorSetupException if there is a problem setting up this serial number generator
     * @see edu.raltetro.sasl_ca.PluggableComponent#initialize(String, Map)
     */

    public void initialize(String prefix, Map<String, String> properties) throws SerialNumberGeneratorSetupException {
        if (prefix == null) {
            throw new SerialNumberGeneratorSetupException("prefix is null");
        }
        if (properties == null) {
            throw new SerialNumberGeneratorSetupException("properties is null");
        }
        String filename = properties.get(prefix + "File");
        String s = properties.get(prefix + "Min");
        if (s != null) {
            try {
                minSerial = Long.parseLong(s);
            } catch (NumberFormatException ex) {
                throw new SerialNumberGeneratorSetupException(prefix
                        + "Min is not a number. Please edit config file");
            }
        }
        s = properties.get(prefix + "Max");
        if (s != null) {
            try {
                maxSerial = Long.parseLong(s);
            } catch (NumberFormatException ex) {
                throw new SerialNumberGeneratorSetupException(prefix
                        + "Max is not a number. Please edit config file");
            }
        }
        // A range holding a single value is rejected as well, because min must be strictly below
        // max.
        if (minSerial >= maxSerial) {
            throw new SerialNumberGeneratorSetupException(
                    "Min serial number is not less than Max serial number. Please edit config file");
        }

        if (filename != null) {
            File f = new File(filename);
            // A new file is created holding a zeroed long before it is opened and locked below.
            if (!f.exists()) {
                try {
                    createSerialNumberFile(filename);
                } catch (IOException ex) {
                    logger.error("Error creating serial number file " + filename, ex);
                    throw new SerialNumberGeneratorSetupException("Error creating serial number file " + filename, ex);
                }
            }

            // Open and lock serial number file
            try {
                serialNumberFile = new RandomAccessFile(filename, "rw");
                fc = serialNumberFile.getChannel();
                // The exclusive lock is held until dispose. Another process blocks here, and a
                // second instance in this JVM fails with OverlappingFileLockException, which is
                // reported as a setup failure.
                lock = fc.lock();
                // The whole file is mapped, so getLong needs at least 8 bytes. A shorter file
                // throws BufferUnderflowException and ends in a setup exception.
                buf = fc.map(FileChannel.MapMode.READ_WRITE, 0, fc.size());
                fc.force(true);
                serialNumberDescriptor = serialNumberFile.getFD();
                // Initialize serial number
                buf.position(0);
                serialNumber = buf.getLong();
                // The stored value is clamped into the range. With min 1000 and a stored 5, the
                // counter starts at 1000 and the first number issued is 1001. A stored value above
                // max is clamped to max, so the next call is rejected.
                if (serialNumber < minSerial) {
                    serialNumber = minSerial;
                }
                if (serialNumber > maxSerial) {
                    serialNumber = maxSerial;
                }
            } catch (Exception ex) {
                // The lock and file are released on failure so that a retry or another process can
                // open the file.
                try {
                    if (lock != null) {
                        lock.release();
                    }
                    if (serialNumberFile != null) {
                        serialNumberFile.close();
                    }
                } catch (IOException ioex) {
                    // Ignore this exception because we are already processing an exception
                }
                throw new SerialNumberGeneratorSetupException("Unable to open and lock file " + filename
                        + ", as specified in " + prefix + "File", ex);
            }
        } else {
            throw new SerialNumberGeneratorSetupException("properties does not contain key " + prefix + "File");
        }

    }// end public void initialize(String prefix, Map<String, String> properties)

    /**
     * This method increments the serial number by one, writes it to the serial number file and forces a sync to disk. If successful, the
     * serial number is returned. Any attempt to operate this method outside the range specified during initialization results in an
     * exception.
     * 
     * @return the next available serial number in the form of a BigInteger; never null
     * @exception SerialNumberGeneratorException if the underlying implementation of this method encounters an exception that makes it
     *                impossible to compute and return a serial number
     * @see edu.raltetro.sasl_ca.serial.SerialNumberGenerator#getSerialNumber()
     */
    public synchronized BigInteger getSerialNumber() throws SerialNumberGeneratorException {
        try {
            // The counter is advanced before the range check and stays advanced if the check
            // throws. At Long.MAX_VALUE it wraps to Long.MIN_VALUE, which the minimum check
            // rejects for any minSerial above that.
            serialNumber = serialNumber + 1;
            if (serialNumber < minSerial || serialNumber > maxSerial) {
                throw new SerialNumberGeneratorException("Serial number " + serialNumber
                        + " is out of permitted range.");
            }
            // Write newly incremented serial number to file
            buf.position(0);
            // The new value is written at offset 0 and forced to the mapping and the descriptor
            // before the number is returned. The file therefore never holds less than the highest
            // number handed out.
            buf.putLong(serialNumber);
            buf.force();
            serialNumberDescriptor.sync();

            logger.debug("serialNumber = " + serialNumber);

            return new BigInteger(new Long(serialNumber).toString());
        } catch (Exception ex) {
            // The range-check exception is wrapped here as well, so callers see it as the cause.
            throw new SerialNumberGeneratorException("Error generating serial number", ex);
        }
    }// end public BigInteger getSerialNumber()

    /**
     * This helper method creates a file of the specified name after verifying that its path exists, creating it if not. It then opens the
     * file, locks it, writes 64 bits of zero into it, and releases the lock.
     * 
     * @parm filename The name of the file to be created; must not be null;
     * @throws IOException if the file path cannot be created or the file cannot be created
     * 
     */
    private void createSerialNumberFile(String filename) throws IOException {
        logger.debug("Serial number file " + filename + " does not exist. Creating it.");
        // The parent is null for a bare file name, and then no directories are created.
        File path = new File(filename).getParentFile();
        if (path != null && !path.exists()) {
            logger.debug("creating path " + path.toString());

            try {
                boolean result = path.mkdirs();
                if (!result) {
                    logger.error("Unable to create path " + path.toString());
                    throw new IOException("Unable to create path " + path.toString());
                }
            } catch (Exception ex) {
                logger.error("Unable to create path " + path.toString(), ex);
                throw new IOException("Unable to create path " + path.toString());
            }

        }

        File f = new File(filename);
        // The result is not checked. A file created by someone else in the meantime is simply
        // opened below.
        f.createNewFile();

        FileChannel fc = new RandomAccessFile(filename, "rw").getChannel();
        FileLock lock = fc.lock();

        logger.debug("Setting initial serial number to 1....");
        MappedByteBuffer buf = fc.map(FileChannel.MapMode.READ_WRITE, 1, 8);
        buf.position(0);
        buf.putLong(0);
        buf.force();
        lock.release();
        fc.close();

    }// end private void createSerialNumberFile(String filename) throws IOException

    /**
     * This method synchronizes the last issued serial number to the backingfile and cleans up the opened serial number file and file
     * locks.
     * 
     * @see edu.raltetro.sasl_ca.PluggableComponent#dispose()
     */
    public void dispose() {
        try {
            logger.debug("closing SequentialSerialNumberGenerator backing file.");
            // This writes the current counter back before releasing the lock. If initialize never
            // succeeded, the resulting exception is logged and swallowed.
            buf.position(0);
            buf.putLong(serialNumber);
            buf.force();
            serialNumberDescriptor.sync();
            lock.release();
            fc.close();
            serialNumberFile.close();
        } catch (Exception ex) {
            logger.error("Error closing and unlocking sequential serial number file", ex);
        }
    }// end public void dispose()

}// end public class SequentialSerialNumberGenerator implements SerialNumberGenerator
