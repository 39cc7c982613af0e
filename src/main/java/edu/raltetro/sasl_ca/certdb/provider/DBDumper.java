/*
 * Writes every record of the "IssuedCerts" database in a Berkeley DB JE environment to a text
 * file, one line per record. main reads the environment directory and output file from the system
 * properties envPath and outputFile, then calls run. run opens the environment and database
 * read-only, starts a read-committed transaction, and walks a cursor over all entries. Each value
 * is decoded with CertDBTupleBinding. The finally block closes the cursor, commits the
 * transaction, closes the database and environment, and closes the writers.
 */
package edu.raltetro.sasl_ca.certdb.provider;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;

import edu.raltetro.sasl_ca.certdb.DatabaseRecord;
import edu.raltetro.sasl_ca.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;

public class DBDumper extends BerkeleyCertDB
{

	private final String envPath;
	private final String outputFile;

	public DBDumper(String envPath, String outputFile)
	{
		this.envPath = envPath;
		this.outputFile = outputFile;
	}

	public void run() throws Exception
	{
		PrintWriter writer = null;
		FileWriter out = null;
		Environment env = null;
		Database certsDB = null;
		Transaction tx = null;
		Cursor cursor = null;
		try
		{
			// The output file is opened before the environment, so a bad output path fails before
			// any database resources are taken.
			out = new FileWriter(outputFile);
			writer = new PrintWriter(out);
	
			File envDir = new File(envPath);
			// Open a read-only transactional environment.
			EnvironmentConfig envConfig = new EnvironmentConfig();
			envConfig.setReadOnly(true);
			envConfig.setTransactional(true);
			env = new Environment(envDir, envConfig);
			
			DatabaseConfig dbConfig = new DatabaseConfig();
			dbConfig.setReadOnly(true);
			dbConfig.setTransactional(true);
			// Keys are ordered by BigIntegerComparator, so the cursor visits records in that
			// comparator's key order.
			dbConfig.setBtreeComparator(BigIntegerComparator.class);
			
			TransactionConfig txConfig = new TransactionConfig();
			// Read-committed isolation means the dump sees only committed records.
			txConfig.setReadCommitted(true);
			
			tx = env.beginTransaction(null, txConfig);
			
			certsDB = env.openDatabase(tx, "IssuedCerts", dbConfig);
			
			DatabaseEntry key = new DatabaseEntry();
			DatabaseEntry value = new DatabaseEntry();
			
			CursorConfig curConfig = new CursorConfig();
			curConfig.setReadCommitted(true);
			
			cursor = certsDB.openCursor(tx, curConfig);
			
			CertDBTupleBinding binding = new CertDBTupleBinding();
			
			int recordsProcessed = 0;
			// On a freshly opened cursor, getNext starts at the first record. The loop ends when
			// no record remains, so an empty database writes an empty file and reports 0.
			while(cursor.getNext(key,  value, LockMode.DEFAULT) == OperationStatus.SUCCESS)
			{
				DatabaseRecord record = (DatabaseRecord) binding.entryToObject(value);
				// Entries that decode to null are skipped and not counted in recordsProcessed.
				if(record != null)
				{
					X509Certificate cert = Util.decodeCertificate(
							new ByteArrayInputStream(record.getCertBytes()));
					String dateString = cert.getNotBefore().toString();
					String typeString = record.getCertType().name();
					String addrString = record.getInetAddress().toString();
					// BigInteger.toByteArray gives the two's-complement form, so serial 255
					// becomes the bytes 0x00 0xFF before hex conversion.
					String snString = Util.byteArrayToHexString(cert.getSerialNumber().toByteArray());

					writer.println(dateString + " - " + record.getUsername() + " - " + typeString + 
							" - " + snString + " - " + addrString);
					recordsProcessed++;
				}
			}
			
			System.out.println("Wrote " + recordsProcessed + " records.");
		} 
		finally
		{
			if(cursor != null)
				cursor.close();
			
			if(tx != null)
				tx.commit();
			
			if(certsDB != null)
				certsDB.close();
			
			if(env != null)
				env.close();
			
			if(writer != null)
				writer.close();
			
			if(out != null)
				out.close();
		}
	}

	public static void main(String[] args) throws Exception
	{
		// Either property may be unset, in which case null reaches the constructor.
		String envPath = System.getProperty("envPath");
		String file = System.getProperty("outputFile");
		DBDumper dumper = new DBDumper(envPath, file);
		dumper.run();
	}
}
