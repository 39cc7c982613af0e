/*
 * Authorizes peerserver certificate requests against a file of username:hostname pairs. initialize
 * reads the file path from the properties, loads it through parseData and registers this object
 * with the shared FileRefreshManager. parseData parses each line into a PSTuple and swaps the
 * whole collection in under the write lock. isCSRAuthorized takes the hostname from the CSR
 * subject, pairs it with the requesting username and looks the pair up under the read lock.
 * Without a file, or after a failed first load, the collection stays empty, so every peerserver
 * request is denied except those from the "sasl-ca-starttls" user.
 */
package edu.raltetro.sasl_ca.authz;

import codec.pkcs10.CertificationRequest;

import edu.raltetro.sasl_ca.CertType;
import edu.raltetro.sasl_ca.util.FileRefreshManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class PeerServer implements CertPolicy,FileRefreshManager.UpdateCallback {
	private final static String peerServerPrefix = "PeerServer.";
	private final static String peerServerFile = "File";
	
	//user file parameters
	private static class PSTuple {
		/**
		 * Both constructors trim the fields, and equals compares them ignoring case. For example,
		 * the file line "Alice:Host.Example" matches user "alice" asking for "host.example".
		 */
		public String username;
		public String hostname;
		
		public PSTuple(String username, String hostname) {
			this.username = username.trim();
			this.hostname = hostname.trim();
		}
		
		/**
		 * Needs at least two elements. "alice:host" splits into ["alice","host"], and any fields
		 * after a second colon are ignored. A line with no colon makes args[1] throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public PSTuple(String[] args) {
			this.username = args[0].trim();
			this.hostname = args[1].trim();
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PSTuple)) return false;
			PSTuple arg = (PSTuple)o;
			if (arg.username.equalsIgnoreCase(this.username) && arg.hostname.equalsIgnoreCase(this.hostname)) return true;
			return false;
		}
		
		@Override
		public int hashCode() {
			return username.hashCode() + hostname.hashCode();
		}
	}
	private Collection<PSTuple> authzTuples = new ArrayList<PSTuple>();
	
	//logging facility
	private static final Logger logger = Logger.getLogger(PeerServer.class);
	
	protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	protected ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
	protected ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
	
	@Override
	public String getPrefix() {
		return peerServerPrefix;
	}
	
	@Override
	public void dispose() {
	}
	
	@Override
	public void isCSRAuthorized(CertType certType, CertificationRequest csr, String username) throws CertPolicyAuthorizationException {
		if(certType!=CertType.peerserver) return;
		if(username==null) throw new CertPolicyAuthorizationException("no username specified");
		// This user skips both the subject check and the table lookup.
		if(username.equals("sasl-ca-starttls")) return;
		// Strips the fixed "CN=peerserver:" prefix by length alone; for example
		// "CN=peerserver:host.example" yields "host.example". A subject that does not begin
		// with the prefix is rejected.
		String subject = csr.getSubjectDN().getName();
		if(subject==null || !subject.startsWith("CN=peerserver:")) throw new CertPolicyAuthorizationException("subject is not a peerserver name");
		String hostname = subject.substring("CN=peerserver:".length());
		if(hostname==null) throw new CertPolicyAuthorizationException("no hostname specified");
		PSTuple csrTuple = new PSTuple(username,hostname);
		boolean isPermitted;
		// The read lock is held only for the lookup, so a concurrent parseData swap cannot replace
		// the collection mid-search.
		readLock.lock();
		try {
			isPermitted = authzTuples.contains(csrTuple);
		} finally {
			readLock.unlock();
		}
		if(!isPermitted) throw new CertPolicyAuthorizationException("user "+username+" is not permitted to request PeerServer certificate for host "+hostname);
	}
	
	public void parseData(File in) {
		if(in==null) return;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(in);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			Collection<PSTuple> newAuthzTuples = new ArrayList<PSTuple>();
			while(br.ready()) {
				// Lines are trimmed before splitting. A blank line splits into [""] and throws in
				// PSTuple, which the catch below logs, so the previously loaded tuples stay in
				// effect.
				String data = br.readLine().trim();
				PSTuple tuple = new PSTuple(data.split(":"));
				// Duplicates are judged by PSTuple.equals, so lines that differ only in letter
				// case are kept once.
				if(!newAuthzTuples.contains(tuple)) {
					newAuthzTuples.add(tuple);
				}
			}
			br.close();
			isr.close();
			// The swap happens only after the whole file parsed, so readers never see a partly
			// built collection.
			writeLock.lock();
			try {
				authzTuples = newAuthzTuples;
			} finally {
				writeLock.unlock();
			}
		}
		catch(Exception ex) {
			logger.error("Error refreshing data from backing store: ",ex);
		} finally {
			if(fis!=null) try {
				fis.close();
			} catch(Exception ex) {
				logger.error("Error closing filehandle for "+in.getName());
			}
		}
	}

	@Override
	public void initialize(String prefix, Map<String, String> properties) throws CertPolicySetupException {
		if(prefix==null) throw new CertPolicySetupException("prefix is null");
		if(properties==null) throw new CertPolicySetupException("properties is null");
		
		String fileName = properties.get(prefix+peerServerFile);
		// A missing property is not a setup error; the method returns before registering any file.
		if(fileName==null) {logger.info("No PeerServer authZ file specified. All PeerServer CSRs will be denied."); return;}
		File f = new File(fileName);
		if(!f.exists()) throw new CertPolicySetupException("file does not exist: "+fileName);
		if(!f.isFile()) throw new CertPolicySetupException("is not a file: "+fileName);
		
		// Unlike BannedUsers, the result of the load is not checked. A failed parse only logs an
		// error, leaves the collection empty and still registers the file.
		parseData(f);
		
		FileRefreshManager mgr = FileRefreshManager.getInstance();
		mgr.registerFile(f,1,this);		
	}
}
