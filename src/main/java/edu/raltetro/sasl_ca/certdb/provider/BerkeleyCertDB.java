/*
 * Stores issued X.509 certificates in a Berkeley DB JE environment and answers searches over them.
 * initialize must run first: it opens a transactional environment, a primary database keyed by
 * serial number bytes, and five secondary indexes (username, IP address, issuance date, expiration
 * date, certificate type), whose keys come from the key-creator inner classes. log serialises a
 * record through CertDBTupleBinding and writes it with putNoOverwrite, and JE then calls each key
 * creator to index it; encodedRecordCache lets those creators reuse the record being written
 * rather than decode the bytes again. getCertificates joins the keyed indexes when there are two
 * or more, otherwise walks a date index or the whole primary, and filters every candidate against
 * all criteria. dispose closes the secondaries, then the primary, then the environment.
 */
package edu.raltetro.sasl_ca.certdb.provider;

import com.sleepycat.bind.tuple.TupleBinding;
import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.DeadlockException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.JoinCursor;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.SecondaryConfig;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.SecondaryKeyCreator;
import com.sleepycat.je.Transaction;
import com.sleepycat.je.TransactionConfig;

import edu.raltetro.sasl_ca.CertType;
import edu.raltetro.sasl_ca.certdb.CertDB;
import edu.raltetro.sasl_ca.certdb.CertDBException;
import edu.raltetro.sasl_ca.certdb.DatabaseRecord;
import edu.raltetro.sasl_ca.certdb.search.CertTypeSearchCriteria;
import edu.raltetro.sasl_ca.certdb.search.ExpirationDateRangeSearchCriteria;
import edu.raltetro.sasl_ca.certdb.search.InetAddressCriteria;
import edu.raltetro.sasl_ca.certdb.search.IssuanceDateRangeSearchCriteria;
import edu.raltetro.sasl_ca.certdb.search.SearchCriteria;
import edu.raltetro.sasl_ca.certdb.search.SerialNumberCriteria;
import edu.raltetro.sasl_ca.certdb.search.UserNameCriteria;
import edu.raltetro.sasl_ca.util.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Holds open JE handles from initialize until dispose, so every call in between shares one
 * environment and one set of databases.
 */
public class BerkeleyCertDB implements CertDB
{
	/**
	 * Opened by initialize from the configured directory; it is transactional, so every database
	 * opened in it is too.
	 */
	private Environment environment;
	/**
	 * Primary database: the key is the certificate serial number as BigInteger.toByteArray(), and
	 * the value is the tuple encoding made by CertDBTupleBinding. Duplicates are off, so each
	 * serial number maps to one record.
	 */
	private Database certDatabase;
	/**
	 * Secondary indexes over certDatabase, each with sorted duplicates because many certificates
	 * can share a username, address, date or type; JE updates them inside the transaction that
	 * writes the primary.
	 */
	private SecondaryDatabase userDatabase;
	private SecondaryDatabase ipDatabase;
	private SecondaryDatabase issuedDateDatabase;
	private SecondaryDatabase expirationDateDatabase;
	private SecondaryDatabase certtypeDatabase;
	/**
	 * Maps an encoded entry to the record it was built from, only for the span of one log call.
	 * Key creators look the value entry up here first and fall back to decoding it with binding on
	 * a miss, as happens when an index is populated from records already stored.
	 */
	private ConcurrentMap<DatabaseEntry,DatabaseRecord>encodedRecordCache = new
		ConcurrentHashMap<DatabaseEntry,DatabaseRecord>();


	/**
	 * One binding instance shared by log, getCertificates and every key creator.
	 */
	private static CertDBTupleBinding binding = new CertDBTupleBinding();

	/**
	 * Names of the databases inside the environment; changing one opens or creates a different
	 * database, and records stored under the old name are no longer read.
	 */
	protected static final String issuedCertsDBName = "IssuedCerts";
	private static final String usernameDBName = "Username";
	private static final String ipaddressDBName = "IPAddress";
	private static final String issuedDateDBName = "IssuedDate";
	private static final String expirationDataDBName="ExpirationData";
	private static final String typeBDName="CertType";

	/**
	 * Returned by getPrefix; initialize reads each property as prefix plus one of the suffixes
	 * below.
	 */
	private static final String PROPS_PREFIX = "BerkeleyDB";
	private static final String ENV_PATH_PROP_NAME = "EnvironmentPath";
	private static final String LOCK_TIMEOUT_PROP_NAME = "LockTimeoutMillis";
	private static final String TXN_TIMEOUT_PROP_NAME = "TxnTimeoutMillis";
	private static final String SYNC_PROP_NAME = "UseSync";

	private static final Logger logger = Logger.getLogger(BerkeleyCertDB.class);

	/**
	 * Gives the prefix a caller can pass to initialize so that property names line up with the
	 * suffixes below.
	 */
	@Override
	public String getPrefix()
	{
		return PROPS_PREFIX;
	}

	/**
	 * Must be called before any other method. A missing prefix, properties map or environment path
	 * throws CertDBException, while unparsable timeout values only log an error and keep JE's
	 * defaults.
	 */
	@Override
	public void initialize(String prefix, Map<String,String> props) throws CertDBException
	{
		if(prefix == null)
			throw new CertDBException("Must specify a prefix");
		if(props == null)
			throw new CertDBException("Must specify configuration properties");

		// With prefix "BerkeleyDB" this reads the key "BerkeleyDBEnvironmentPath".
		String envPath = props.get(prefix + ENV_PATH_PROP_NAME);
		if(envPath == null)
			throw new CertDBException("props is missing value for "+(prefix + ENV_PATH_PROP_NAME));

		EnvironmentConfig envConfig = new EnvironmentConfig();
		// AllowCreate creates the environment's files on first use; transactional mode is needed
		// because every database below and every read and write here runs inside transactions.
		envConfig.setAllowCreate(true);
		envConfig.setTransactional(true);

		//set lock timeout
		String timeoutString = props.get(prefix + LOCK_TIMEOUT_PROP_NAME);
		if(timeoutString != null)
		{
			try
			{
				// The property is in milliseconds and is multiplied by 1000 before it reaches JE,
				// so "250" is passed as 250000; the log lines divide by 1000 to report
				// milliseconds again. A non-numeric value such as "abc" leaves the timeout
				// unchanged.
				long timeout = Long.parseLong(timeoutString);
				envConfig.setLockTimeout(timeout * 1000);
				logger.info("Set lock timeout to "+timeout+"ms");
			}
			catch(NumberFormatException ex)
			{
				logger.error("Error setting BerkeleyDB lock timeout. Illegal value ("+timeoutString+") specified. Using "+(envConfig.getLockTimeout()/1000)+"ms instead.");
			}
		}

		//set transaction timeout
		timeoutString = props.get(prefix + TXN_TIMEOUT_PROP_NAME);
                if(timeoutString != null)
                {                       
                	try
                    {               
                    	// Same millisecond handling as the lock timeout above, applied to the
                    	// transaction timeout.
                    	long timeout = Long.parseLong(timeoutString);
                        envConfig.setTxnTimeout(timeout * 1000);
                        logger.info("set transaction timeout to "+timeout+"ms");
                    }
                    catch(NumberFormatException ex)
                    {
                    	logger.error("Error setting BerkeleyDB transaction timeout. Illegal value ("+timeoutString+") specified. Using "+(envConfig.getTxnTimeout()/1000)+"ms instead.");
                  	}
               	}		

		//should the synchronous nature of transactions be used? If so, then
		//fsync() will be called at the end of every transaction, which can
		//really slow things down.
		String syncString = props.get(prefix + SYNC_PROP_NAME);
		if(syncString != null)
		{
			// Boolean.parseBoolean treats only "true", in any letter case, as true, so "yes" or
			// "1" turn syncing off. With the property absent, JE's default stands and is what gets
			// logged.
			boolean useSync = Boolean.parseBoolean(syncString);
			envConfig.setTxnNoSync(!useSync);
		}
		logger.info("Using synchronous transactions: "+!envConfig.getTxnNoSync());

		try
		{
			// Any failure here, including an unusable path, is wrapped in CertDBException, and no
			// database is opened.
			environment = new Environment(new File(envPath), envConfig);
		}
		catch(Exception ex)
		{
			throw new CertDBException("Unable to create/initialize Berkeley DB environment", ex);
		}

		// Primary keys are ordered by BigIntegerComparator, so cursors over certDatabase walk
		// serial numbers in numeric order.
		DatabaseConfig certsDBConfig = new DatabaseConfig();
		certsDBConfig.setAllowCreate(true);
		certsDBConfig.setSortedDuplicates(false);
		certsDBConfig.setTransactional(true);
		certsDBConfig.setBtreeComparator(BigIntegerComparator.class);

		// Each secondary allows duplicates and AllowPopulate. If an index is empty when opened
		// while the primary already holds records, JE builds it by running the key creator over
		// them, and each record is decoded through binding.
		SecondaryConfig userDBConfig = new SecondaryConfig();
		userDBConfig.setAllowCreate(true);
		userDBConfig.setSortedDuplicates(true);
		userDBConfig.setTransactional(true);
		userDBConfig.setAllowPopulate(true);
		userDBConfig.setKeyCreator(new UsernameKeyCreator());

		SecondaryConfig ipDBConfig = new SecondaryConfig();
		ipDBConfig.setAllowCreate(true);
		ipDBConfig.setSortedDuplicates(true);
		ipDBConfig.setTransactional(true);
		ipDBConfig.setAllowPopulate(true);
		ipDBConfig.setKeyCreator(new InetAddressKeyCreator());

		SecondaryConfig issuedDateDBConfig = new SecondaryConfig();
		issuedDateDBConfig.setAllowCreate(true);
		issuedDateDBConfig.setSortedDuplicates(true);
		issuedDateDBConfig.setTransactional(true);
		issuedDateDBConfig.setAllowPopulate(true);
		issuedDateDBConfig.setKeyCreator(new IssuanceDateKeyCreator());

		SecondaryConfig expirationDateDBConfig = new SecondaryConfig();
		expirationDateDBConfig.setAllowCreate(true);
		expirationDateDBConfig.setSortedDuplicates(true);
		expirationDateDBConfig.setTransactional(true);
		expirationDateDBConfig.setAllowPopulate(true);
		expirationDateDBConfig.setKeyCreator(new ExpirationDateKeyCreator());

		SecondaryConfig typeDBConfig = new SecondaryConfig();
		typeDBConfig.setAllowCreate(true);
		typeDBConfig.setSortedDuplicates(true);
		typeDBConfig.setTransactional(true);
		typeDBConfig.setAllowPopulate(true);
		typeDBConfig.setKeyCreator(new CertTypeKeyCreator());

		try
		{
			// The primary has to be open first because every secondary is opened against it; the
			// null transaction makes each open auto-commit.
			certDatabase = environment.openDatabase(null, issuedCertsDBName, certsDBConfig);
			userDatabase = environment.openSecondaryDatabase(null, usernameDBName, certDatabase, userDBConfig);
			ipDatabase = environment.openSecondaryDatabase(null, ipaddressDBName, certDatabase, ipDBConfig);
			issuedDateDatabase = environment.openSecondaryDatabase(null, issuedDateDBName, certDatabase, issuedDateDBConfig);
			certtypeDatabase= environment.openSecondaryDatabase(null, typeBDName, certDatabase, typeDBConfig);
			expirationDateDatabase = environment.openSecondaryDatabase(null, expirationDataDBName, certDatabase, expirationDateDBConfig);
		}
		catch(DatabaseException ex)
		{
			throw new CertDBException("Unable to create/initialize Berkeley DB", ex);
		}
	}

	/**
	 * Closes the secondaries before the primary, as JE requires. Each close failure is logged and
	 * the remaining closes still proceed, and null handles are skipped, so this also works after a
	 * partial initialize.
	 */
	@Override
	public synchronized void dispose()
	{
		internalDispose(certtypeDatabase, "Berkeley DB certtype database");
		internalDispose(issuedDateDatabase, "Berkeley DB issued date database");
		internalDispose(expirationDateDatabase, "Berkeley DB expiration date database");
		internalDispose(ipDatabase, "Berkeley DB IP database");
		internalDispose(userDatabase, "Berkeley DB username database");
		internalDispose(certDatabase, "Berkeley DB certificate database");

		try
		{
			if(environment != null)
			{
				logger.info("cleaning CertDB of dead entries");
				// cleanLog runs JE's log cleaner to reclaim space held by obsolete entries before
				// the environment is closed; a failure in either call is logged, not thrown.
				environment.cleanLog();
				environment.close();
			}
		}
		catch(DatabaseException ex)
		{
			logger.error("Error closing Berkeley DB environment", ex);
		}
	}

	/**
	 * Closes a handle that may be null and logs rather than propagates a failure, so one bad
	 * handle does not stop dispose from closing the others.
	 */
	private void internalDispose(Database db, String description)
	{
		try
		{
			if(db != null)
				db.close();
		}
		catch(DatabaseException ex)
		{
			logger.error("Error closing "+description, ex);
		}
	}
	
	/**
	 * Writes one certificate under its serial number; a null certificate is ignored. The primary
	 * put and the secondary updates JE makes for it share transaction tx.
	 */
	@Override
	public void log (X509Certificate cert, String username, InetAddress addr, CertType type) throws CertDBException
	{
		if(cert == null)
			return;
		Transaction tx = null;
		DatabaseRecord record = null;

		logger.info("Logging record of certificate number "+cert.getSerialNumber());

		try
		{
			// The key bytes are BigInteger's two's-complement form, which is what
			// BigIntegerComparator decodes when ordering keys.
			DatabaseEntry serialNumber = new DatabaseEntry(cert.getSerialNumber().toByteArray());

			record = new DatabaseRecord(cert, username, type, addr);
			DatabaseEntry encodedData = new DatabaseEntry();
			binding.objectToEntry(record, encodedData);

			// CertDBTupleBinding signals failure by resetting its output, so an empty entry means
			// encoding failed, for example on a null username or type.
			if(encodedData.getSize() == 0)
				throw new CertDBException("Error serializing data");
			// Registered before the put because JE calls the key creators during putNoOverwrite,
			// and they find the record here through the same encoded entry.
			encodedRecordCache.put(encodedData, record);

			TransactionConfig txConfig = new TransactionConfig();
			// Asks for a synchronous commit for this transaction; NoWait false makes it wait for
			// locks, within the lock timeout, instead of failing at once.
			txConfig.setSync(true);
			txConfig.setNoWait(false);

			tx = environment.beginTransaction(null, txConfig);

			// putNoOverwrite refuses an existing key, so a second certificate with the same serial
			// number is rejected rather than replacing the first; the transaction is aborted
			// before the exception is thrown.
			OperationStatus status = certDatabase.putNoOverwrite(tx, serialNumber, encodedData);
			if(status == OperationStatus.KEYEXIST)
			{
				tx.abort();
				throw new CertDBException("A certificate with this serial number already exists in the database");
			}

			tx.commit();
		}
		catch(DeadlockException ex)
		{
			if(tx != null)
			{
				try
				{
					tx.abort();
				}
				catch(DatabaseException ex2)
				{
					logger.error("Error aborting transaction", ex2);
				}
			}
			throw new CertDBException("Deadlock in database while writing cert", ex);
		}
		catch(DatabaseException ex)
		{
			if(tx != null)
			{
				try
				{
					tx.abort();
				}
				catch(DatabaseException ex2)
				{
					logger.error("Error aborting transaction", ex2);
				}
			}
			throw new CertDBException("Error writing cert to database", ex);
		}
		catch(CertificateException ex)
		{
			// A CertificateException can only come from building the DatabaseRecord, which happens
			// before beginTransaction, so tx is still null at that point.
			logger.error("Error creating database record", ex);
			if(tx != null)
			{
				try
				{
					tx.abort();
				}
				catch(DatabaseException ex2)
				{
					logger.error("Error aborting transaction", ex2);
				}
			}
			throw new CertDBException("Error writing cert to database", ex);
		}
		finally
		{
			// Removes the cache entry whatever the outcome, so the cache holds records only for
			// writes in progress; it removes by record because that is the object still in scope.
			if(record != null)
				encodedRecordCache.values().remove(record);
		}
	}

	/**
	 * Returned records satisfy every criterion (logical AND), and an empty array returns no
	 * records without touching the database. Username, IP and type criteria open secondary
	 * cursors; with two or more of them JE joins the cursors, otherwise a date index or the whole
	 * primary is scanned. In every case each candidate is checked against the full list.
	 */
	@Override
	public DatabaseRecord[] getCertificates(SearchCriteria[] searchCriteria) throws CertDBException
	{
		if (searchCriteria .length< 1) {
			return new DatabaseRecord[0];
		} 

		List<Cursor> searchCursors = new ArrayList<Cursor>();
		
		List<SearchCriteria> nonjoinableCriteria = new ArrayList<SearchCriteria>();
		List<DatabaseRecord> results = new ArrayList<DatabaseRecord>();

		Transaction tx = null;
		JoinCursor joinCursor = null;
		Cursor cursor = null;

		try
		{
			TransactionConfig txConfig = new TransactionConfig();
			txConfig.setSync(true);
			txConfig.setNoWait(false);

			tx = environment.beginTransaction(null, txConfig);

			// Every criterion, keyed or not, reaches nonjoinableCriteria, so evaluateResult
			// re-checks even those the join has already matched.
			for(SearchCriteria criterion : searchCriteria )
			{
				if(criterion instanceof SerialNumberCriteria) {
					//special case for serial number

					SerialNumberCriteria snCriterion = (SerialNumberCriteria) criterion;

					BigInteger serialNumber = snCriterion.getSerialNumber();
					DatabaseEntry key = new DatabaseEntry(serialNumber.toByteArray());
					DatabaseEntry value = new DatabaseEntry();

					//a join takes secondary cursors only, so the serial number is
					//checked by evaluateResult like the unkeyed criteria
				} else if(criterion instanceof CertTypeSearchCriteria) {

					CertTypeSearchCriteria ctCriterion = (CertTypeSearchCriteria) criterion;

					// The criterion's value must equal the CertType constant name exactly, since
					// CertTypeKeyCreator keys the index on type.name() in UTF-8.
					DatabaseEntry key = new DatabaseEntry(ctCriterion.getCertType().getBytes("UTF-8"));
					DatabaseEntry value = new DatabaseEntry();
					CursorConfig curConfig = new CursorConfig();

					Cursor ctCursor = certtypeDatabase.openSecondaryCursor(tx, curConfig);
					searchCursors.add(ctCursor);
					// getSearchKey puts the cursor on the first duplicate for this key, which is
					// where the join later starts from it. A miss means no certificate can meet
					// all the criteria, and finally still closes the cursors and commits.
					OperationStatus status = ctCursor.getSearchKey(key, value, LockMode.DEFAULT);
					if(status != OperationStatus.SUCCESS)
						return new DatabaseRecord[0]; //no record has this key
				} else if(criterion instanceof InetAddressCriteria) {
					InetAddressCriteria ipCriterion = (InetAddressCriteria) criterion;

					// Raw address bytes, 4 for IPv4 or 16 for IPv6, the same form
					// InetAddressKeyCreator stores.
					DatabaseEntry key = new DatabaseEntry(ipCriterion.getInetAddress().getAddress());
					DatabaseEntry value = new DatabaseEntry();
					CursorConfig curConfig = new CursorConfig();

					Cursor ipCursor = ipDatabase.openSecondaryCursor(tx, curConfig);
					searchCursors.add(ipCursor);
					OperationStatus status = ipCursor.getSearchKey(key, value, LockMode.DEFAULT);
					if(status != OperationStatus.SUCCESS)
						return new DatabaseRecord[0]; //no record has this key
				} else if(criterion instanceof UserNameCriteria) {
					UserNameCriteria crit = (UserNameCriteria) criterion;

					String name = crit.getName();

					// An exact, case-sensitive match on the UTF-8 bytes that UsernameKeyCreator
					// stored.
					DatabaseEntry key = new DatabaseEntry(name.getBytes("UTF-8"));
					DatabaseEntry value = new DatabaseEntry();
					CursorConfig curConfig = new CursorConfig();

					Cursor nameCursor = userDatabase.openSecondaryCursor(tx, curConfig);
					searchCursors.add(nameCursor);
					OperationStatus status = nameCursor.getSearchKey(key, value, LockMode.DEFAULT);
					if(status != OperationStatus.SUCCESS)
						return new DatabaseRecord[0]; //no record has this key
				}  
				
				nonjoinableCriteria.add(criterion);


			} //end for


			// A single keyed cursor is not joined: the search drops to the date or full-scan path,
			// and its criterion is still enforced because it sits in nonjoinableCriteria. That
			// lone cursor is only closed in finally.
			if(searchCursors.size() <= 1)
			{
				//if there are no joinable cursors, then the search is either
				//on issuance/expiration date or it is a full scan

				Date min = null, max = null;

				SearchCriteria matchingCriterion = null;
				// Only the first date criterion in list order picks the index to walk; any later
				// date criteria are checked by evaluateResult.
				for(SearchCriteria criterion:nonjoinableCriteria)
				{
					if(criterion instanceof IssuanceDateRangeSearchCriteria)
					{
						IssuanceDateRangeSearchCriteria crit = (IssuanceDateRangeSearchCriteria) criterion;

						matchingCriterion = crit;

						CursorConfig curConfig = new CursorConfig();
						// Read-committed isolation releases each read lock as the cursor moves on,
						// so a long scan does not hold locks on every record it has passed.
						curConfig.setReadCommitted(true);
						cursor = issuedDateDatabase.openSecondaryCursor(tx, curConfig);

						min = crit.getMin();
						max = crit.getMax();
						break;
					}
					else if(criterion instanceof ExpirationDateRangeSearchCriteria)
					{
						ExpirationDateRangeSearchCriteria crit = (ExpirationDateRangeSearchCriteria) criterion;

						matchingCriterion = crit;

						CursorConfig curConfig = new CursorConfig();
						curConfig.setReadCommitted(true);
						cursor = expirationDateDatabase.openSecondaryCursor(tx, curConfig);

						min = crit.getMin();
						max = crit.getMax();
						break;
					}
				}

				if(cursor != null)
				{
					//use optimal path for issuance or expiration date criteria searches; the date
					//criterion stays in nonjoinableCriteria, which applies its exclusive bounds

					DatabaseEntry key = new DatabaseEntry(Util.getLongBytes(min.getTime()));
					DatabaseEntry value = new DatabaseEntry();

					// getSearchKeyRange places the cursor on the first key at or after min's
					// encoded bytes in the index order, so the walk starts at the earliest
					// certificate whose date key is not below min.
					OperationStatus status = cursor.getSearchKeyRange(key, value, LockMode.DEFAULT);
					//got a cursor to the start of the range; the records follow in date order up to max
					while(status == OperationStatus.SUCCESS && new BigInteger(key.getData()).longValue() <= max.getTime())
					{
						// Each step yields the primary record's data in value, which is decoded
						// through binding.
						DatabaseRecord record = (DatabaseRecord) binding.entryToObject(value);
						if(evaluateResult(record, nonjoinableCriteria))
							results.add(record);
						// getNext visits the remaining duplicates of the current date before
						// moving to later dates, so certificates with equal timestamps are all
						// seen.
						status = cursor.getNext(key, value, LockMode.DEFAULT);
					}
				}
				else
				{
					//do a full database scan
					DatabaseEntry key = new DatabaseEntry();
					// The full scan walks the primary in the serial-number order set by
					// BigIntegerComparator; it runs when no date criterion exists, including when
					// there is exactly one keyed criterion.
					DatabaseEntry value = new DatabaseEntry();

					CursorConfig curConfig = new CursorConfig();
					curConfig.setReadCommitted(true);
					cursor = certDatabase.openCursor(tx, curConfig);

					while(cursor.getNext(key, value, LockMode.DEFAULT) == OperationStatus.SUCCESS)
					{
						DatabaseRecord record = (DatabaseRecord) binding.entryToObject(value);
						if(evaluateResult(record, nonjoinableCriteria))
							results.add(record);
					}
				}
			}
			else
			{
				//perform a join operation
				Cursor [] cursorArray= searchCursors.toArray(new Cursor[searchCursors.size()]);
				// JE returns only primary records whose key appears under every cursor's current
				// key, which is the intersection of the username, IP and type matches; the null
				// config keeps the join defaults.
				joinCursor = certDatabase.join(cursorArray,null);

				DatabaseEntry key = new DatabaseEntry();
				DatabaseEntry value = new DatabaseEntry();

				// key receives the primary key (serial number bytes) and value the primary
				// record's data.
				while(joinCursor.getNext(key, value, LockMode.DEFAULT) == OperationStatus.SUCCESS)
				{
					DatabaseRecord record = (DatabaseRecord) binding.entryToObject(value);
					if(evaluateResult(record, nonjoinableCriteria))
						results.add(record);
				}
			}

			// Whether the method returns here or early inside the loop, finally closes the join
			// cursor, the scan cursor and the search cursors, then commits tx; the join cursor is
			// closed before the cursors it was built from.
			return results.toArray(new DatabaseRecord[results.size()]);
		}
		catch(DatabaseException ex)
		{
			logger.error("Unable to query database", ex);
			throw new CertDBException("Unable to query database", ex);
		}
		catch(UnsupportedEncodingException ex)
		{
			logger.error("Unable to locate a UTF-8 encoder", ex);
				throw new CertDBException("Unable to locate a UTF-8 encoder", ex);
		}
		finally
		{
			if(joinCursor != null)
				try{joinCursor.close();}catch(DatabaseException ex){}

			if(cursor != null)
				try{cursor.close();}catch(DatabaseException ex){}

			for(Cursor c:searchCursors)
			{
				try{c.close();}catch(DatabaseException ex){}
			}

			// The read transaction is committed, not aborted, even after an error; cleanup
			// failures are swallowed so the caller sees the original result or exception.
			if(tx != null)
				try{tx.commit();}catch(DatabaseException ex){}

		}
	}

	/**
	 * Logical AND over the list, stopping at the first false; an empty list yields true.
	 */
	private boolean evaluateResult(DatabaseRecord record, List<SearchCriteria> criteria)
			throws DatabaseException
	{
		boolean valid = true;
		for(SearchCriteria criterion : criteria)
		{
			valid = criterion.evaluate(record);

			if(!valid)
				break;
		}

		return valid;
	}

	/**
	 * Encodes a record as four fields in fixed order: certificate bytes, username, type name and
	 * IP bytes, each written as an int length followed by the bytes. entryToObject reads them back
	 * in that same order, so a format change must be made in both methods, and records already
	 * stored keep the old layout.
	 */
	protected static class CertDBTupleBinding extends TupleBinding
	{
		public CertDBTupleBinding()
		{
			super();
		}

		@Override
		public void objectToEntry(Object input, TupleOutput output)
		{
			// Input that is not a DatabaseRecord leaves an empty output, the same signal as a
			// failed encoding.
			if(!(input instanceof DatabaseRecord))
			{
				output.reset();
				return;
			}
			try
			{
				DatabaseRecord in = (DatabaseRecord)input;
				byte [] cert = in.getCertBytes();
				byte [] username = in.getUsername().getBytes("UTF-8");
				byte [] typeName = in.getCertType().name().getBytes("UTF-8");
				// A null address is stored with length 0: an IPv4 record ends with int 4 and four
				// bytes, and a record with no address ends with int 0.
				byte [] ip = in.getInetAddress() == null ? new byte [0] : in.getInetAddress().getAddress();

				output.writeInt(cert.length);
				output.write(cert);

				output.writeInt(username.length);
				output.write(username);

				output.writeInt(typeName.length);
				output.write(typeName);

				output.writeInt(ip.length);
				output.write(ip);
			}
			catch(Exception ex)
			{
				logger.error("Unable to serialize data to BerkeleyDB entry", ex);
				//put the buffer back into the initial state, so that when
				//it is written to the DB, BerkeleyDB will complain that
				//the data is invalid
				output.reset();
			}
		}

		@Override
		public Object entryToObject(TupleInput input)
		{
			try
			{
				// Each length is read before its bytes; when Util.readFully reports fewer bytes
				// than that length, the entry is treated as truncated and null is returned rather
				// than a partial record.
				int len = input.readInt();
				byte [] certBytes = new byte [len];

				int size = Util.readFully(certBytes, input);
				if(size < certBytes.length)
				{
					logger.error("Error reading cert. Read "+size+" bytes of "+certBytes.length);
					return null;
				}
				
				len = input.readInt();
				byte [] usernameBytes = new byte [len];
				
				size = Util.readFully(usernameBytes, input);
				if(size < usernameBytes.length)
				{
					logger.error("Error reading username. Read "+size+" bytes of "+usernameBytes.length);
					return null;
				}

				len = input.readInt();
				byte [] typeBytes= new byte [len];

				size = Util.readFully(typeBytes, input);
				if(size < typeBytes.length)
				{
					logger.error("Error reading cert type. Read "+size+" bytes of "+typeBytes.length);
					return null;
				}

				len = input.readInt();
				byte [] ipBytes = new byte [len];

				size = Util.readFully(ipBytes, input);
				if(size < ipBytes.length)
				{
					logger.error("Error reading ip address. Read "+size+" bytes of "+ipBytes.length);
					return null;
				}
	
				String username = new String(usernameBytes, "UTF-8");
				String typeString = new String(typeBytes, "UTF-8");

				// Enum.valueOf throws for a name that is not a CertType constant, and the catch
				// below turns that into null, so renaming a constant makes stored records carrying
				// the old name undecodable.
				CertType type = Enum.valueOf(CertType.class, typeString);

				InetAddress ip;
				// A zero-length IP field maps back to null, mirroring the encoder.
				if(ipBytes.length > 0)
					ip = InetAddress.getByAddress(ipBytes);
				else
					ip = null;

				return new DatabaseRecord(certBytes, username, type, ip);
			}
			catch(Exception ex)
			{
				logger.error("Error demarshalling BerkeleyDB entry", ex);
				// Any decoding failure returns null, which callers receive in place of a record.
				return null;
			}
		}
	}	

	/**
	 * Builds a date index key from the certificate's notBefore or notAfter as Util.getLongBytes of
	 * its epoch milliseconds; the issuance flag picks which one, and the two subclasses fix that
	 * flag.
	 */
	protected class DateKeyCreator implements SecondaryKeyCreator
	{
		private boolean issuance = false;

		public DateKeyCreator()
		{
			super();
		}

		public void setIssuance(boolean issuance)
		{
			this.issuance = issuance;
		}

		@Override
		public boolean createSecondaryKey(SecondaryDatabase secondaryDB,
			DatabaseEntry key, DatabaseEntry value, DatabaseEntry secondaryKey)
		{

			X509Certificate cert;
			{
				// A cache hit avoids decoding while log is running; on a miss, such as when an
				// index is populated from stored records, the value is decoded.
				DatabaseRecord record = encodedRecordCache.get(value);
				if(record != null)
				{
					cert = record.getCertificate();
				}
				else
				{
					record = (DatabaseRecord) binding.entryToObject(value);
					cert = record.getCertificate();
					// Returning false tells JE the record has no key in this index, so it is left
					// out of the date index.
					if(cert == null)
						return false;
				}
			}

			Date d = issuance ? cert.getNotBefore() : cert.getNotAfter();


			byte [] bytes = Util.getLongBytes(d.getTime());
			secondaryKey.setData(bytes);
	
			return true;
		}
	}

	/**
	 * Fixes issuance to true so the key is notBefore; it is set in the constructor, so it is in
	 * place before JE first calls createSecondaryKey.
	 */
	protected class IssuanceDateKeyCreator extends DateKeyCreator implements SecondaryKeyCreator
	{
		public IssuanceDateKeyCreator()
		{
			super();
			super.setIssuance(true);
		}
	}

	/**
	 * Leaves issuance false, which is also the field default, so the key is notAfter.
	 */
	protected class ExpirationDateKeyCreator extends DateKeyCreator implements SecondaryKeyCreator
	{
		public ExpirationDateKeyCreator()
		{
			super();
			super.setIssuance(false);
		}
	}

	/**
	 * Keys the type index on the enum constant name in UTF-8, the same bytes getCertificates
	 * builds from CertTypeSearchCriteria.
	 */
	protected class CertTypeKeyCreator implements SecondaryKeyCreator
	{
		public CertTypeKeyCreator()
		{
			super();
		}

		@Override
		public boolean createSecondaryKey(SecondaryDatabase secondaryDB,
			DatabaseEntry key, DatabaseEntry value, DatabaseEntry secondaryKey)
		{
			try
			{
				CertType type;
				{
					DatabaseRecord record = encodedRecordCache.get(value);
					if(record != null)
					{
						type = record.getCertType();
					}
					else
					{
						record = (DatabaseRecord) binding.entryToObject(value);
						type = record.getCertType();
					}
				}

				byte [] bytes = type.name().getBytes("UTF-8");
				secondaryKey.setData(bytes);

				return true;
			}
			catch(UnsupportedEncodingException ex)
			{
				logger.error("Unable to find UTF-8 encoder", ex);
				// Returning false keeps this record out of the type index instead of failing the
				// write.
				return false;
			}
		}
	}

	/**
	 * Keys the username index on the username's UTF-8 bytes, which UserNameCriteria searches match
	 * exactly.
	 */
	protected class UsernameKeyCreator implements SecondaryKeyCreator
	{
		public UsernameKeyCreator()
		{
			super();
		}

		@Override
		public boolean createSecondaryKey(SecondaryDatabase secondaryDB,
			DatabaseEntry key, DatabaseEntry value, DatabaseEntry secondaryKey)
		{
			try
			{
				String username;
				{
					DatabaseRecord record = encodedRecordCache.get(value);
					if(record != null)
					{
						username = record.getUsername();
					}
					else
					{
						record = (DatabaseRecord) binding.entryToObject(value);
						username = record.getUsername();
					}
				}

				byte [] bytes = username.getBytes("UTF-8");
				secondaryKey.setData(bytes);

				return true;
			}
			catch(UnsupportedEncodingException ex)
			{
				logger.error("Unable to find UTF-8 encoder", ex);
				return false;
			}
		}
	}

	/**
	 * Keys the IP index on raw address bytes and returns true in both branches, so every record it
	 * is asked about gets a key.
	 */
	protected class InetAddressKeyCreator implements SecondaryKeyCreator
	{
		public InetAddressKeyCreator()
		{
			super();
		}

		@Override
		public boolean createSecondaryKey(SecondaryDatabase secondaryDB,
			DatabaseEntry key, DatabaseEntry value, DatabaseEntry secondaryKey)
		{
			InetAddress ip;
			{
				DatabaseRecord record = encodedRecordCache.get(value);
				if(record != null)
				{
					ip = record.getInetAddress();
				}
				else
				{
					record = (DatabaseRecord) binding.entryToObject(value);
					ip = record.getInetAddress();
				}
			}

			byte [] bytes;
			if(ip != null)
				bytes = ip.getAddress();
			else //use an empty array. That way, a null IP address will still be indexed in the database
				bytes = new byte [0];

			secondaryKey.setData(bytes);

			return true;
		}
	}


	/**
	 * Orders primary keys numerically. Keys are BigInteger.toByteArray() output, whose plain byte
	 * order differs from numeric order: serial 2 is {0x02} and 128 is {0x00,0x80}, so an unsigned
	 * byte-by-byte compare puts 128 first, while this comparator decodes both and puts 2 first.
	 */
	protected static class BigIntegerComparator implements Comparator<byte[]>
	{
		public BigIntegerComparator()
		{
			super();
		}

		@Override
		public int compare(byte[] a, byte[] b) throws ClassCastException
		{
			// With the declared byte[] parameter types, these checks fail only for null, which
			// then throws ClassCastException.
			if(!(a instanceof byte []))
			{
				throw new ClassCastException("compare() can only be used on byte[]");
			}
			if(!(b instanceof byte []))
			{
				throw new ClassCastException("compare() can only be used on byte[]");
			}

			BigInteger bigA = new BigInteger(a);
			BigInteger bigB = new BigInteger(b);

			return bigA.compareTo(bigB);
		}
	}
}
