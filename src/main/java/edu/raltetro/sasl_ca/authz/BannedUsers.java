/*
 * Enforces a ban list, read from a file, on identity and opaque certificate requests. initialize
 * finds the file path in the properties, loads it through parseData, fails unless that load
 * finished, and then registers this object with the shared FileRefreshManager. parseData builds a
 * fresh list and swaps it in under the write lock, while isCSRAuthorized checks the current list
 * under the read lock.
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

public class BannedUsers implements CertPolicy,FileRefreshManager.UpdateCallback {
	private final static String bannedUsersPrefix = "BannedUsers.";
	private final static String bannedUsersFile = "File";
	
	//user file parameters
	private Collection<String> bannedUsersList = new ArrayList<String>();
	/**
	 * Set only after a completed swap in parseData; initialize reads it to tell a failed read
	 * apart from a readable file, since parseData logs errors instead of throwing them.
	 */
	private boolean loaded = false;
	
	//logging facility
	private static final Logger logger = Logger.getLogger(BannedUsers.class);
	
	/**
	 * Guards the bannedUsersList reference: isCSRAuthorized reads it under readLock, and parseData
	 * replaces it under writeLock.
	 */
	protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	protected ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
	protected ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
	
	@Override
	public String getPrefix() {
		return bannedUsersPrefix;
	}
	
	@Override
	public void dispose() {
	}
	
	@Override
	public void isCSRAuthorized(CertType certType, CertificationRequest csr, String username) throws CertPolicyAuthorizationException {
		// Every other certificate type passes with no check, so a null username is rejected only
		// for these two types.
		if(certType!=CertType.identity&&certType!=CertType.opaque) return;
		if(username==null) throw new CertPolicyAuthorizationException("no username specified");
		readLock.lock();
		try {
			if(bannedUsersList.contains(username)) throw new CertPolicyAuthorizationException("user "+username+" is banned from this SASL-CA");
		} finally {
			readLock.unlock();
		}
	}
	
	public void parseData(File in) {
		if(in==null) return;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(in);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			Collection<String> newBannedUsersList = new ArrayList<String>();
			// Each line is stored untrimmed, and duplicates are dropped; matching uses
			// String.equals, so "alice " or "Alice" in the file does not ban "alice".
			while(br.ready()) {
				String data = br.readLine();
				if(!newBannedUsersList.contains(data)) {
					newBannedUsersList.add(data);
				}
			}
			br.close();
			isr.close();
			// The new list is built fully before this point, so readers wait only for the
			// reference swap; any earlier exception leaves the old list and the loaded flag
			// unchanged.
			writeLock.lock();
			try {
				bannedUsersList = newBannedUsersList;
				loaded = true;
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
		
		// The key is the prefix followed by "File"; for example, a prefix of "BannedUsers." gives
		// "BannedUsers.File".
		String fileName = properties.get(prefix+bannedUsersFile);
		if(fileName==null) throw new CertPolicySetupException("Missing property "+bannedUsersFile);
		File f = new File(fileName);
		if(!f.exists()) throw new CertPolicySetupException("file does not exist: "+fileName);
		if(!f.isFile()) throw new CertPolicySetupException("is not a file: "+fileName);
		
		parseData(f);
		// An empty but readable file still counts as loaded and bans no one.
		if(!loaded) throw new CertPolicySetupException("unable to read file: "+fileName);
		
		FileRefreshManager mgr = FileRefreshManager.getInstance();
		mgr.registerFile(f,1,this);		
	}
}
