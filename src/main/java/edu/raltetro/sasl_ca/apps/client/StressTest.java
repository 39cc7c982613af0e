package edu.raltetro.sasl_ca.apps.client;

import cdc.standard.CDCStandardProvider;

import codec.pkcs10.CertificationRequest;

import edu.raltetro.sasl_ca.ClientProtocolHandler;
import edu.raltetro.sasl_ca.util.Util;

import java.io.PrintWriter;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * Spawns multiple threads using ClientProtocolHandler and collects timing data
 * 
 * Each thread gets its own handler, so handlers are not shared between threads.
 * 
 */
public class StressTest implements Runnable {
    private static ClientConfiguration clientConfig;
    private static int numberOfRequests;
    private static int numberOfThreads;
    private static int numberOfRuns;
    
    private static long[][] timings;
    private static StressTest[] stressTesters;
    private static Thread[] threadHandles;
    
    private static CertificationRequest[] csrs;
    
    private Subject subj;
    private int thread;
    private int run;
    private ClientProtocolHandler clientProtocolHandler;
    
    /**
     * Each instance logs in on its own and gets its own handler, so threads share only the static
     * CSR array and config.
     */
    public StressTest() throws Exception {
        //perform login, then setup the protocol handler
        LoginContext ctx = new LoginContext("SASL-CA", clientConfig.getCallbackHandler());
        ctx.login();
        subj = ctx.getSubject();
        
        clientProtocolHandler = new ClientProtocolHandler(clientConfig);
        
        // Profiling must be on for getTiming to return timing data after the run.
        clientProtocolHandler.setProfiling(true);
        
        for (CertificationRequest csr: csrs) {
            clientProtocolHandler.addCSR(csr);
        }
    }
    
    public void updateParams(int run, int thread) {
        this.run = run;
        this.thread = thread;
    }
    
    public void run() {
        try {
            //get certs from CA
            Map<CertificationRequest, X509Certificate[]> certMap =
            Subject.doAs(subj, clientProtocolHandler);
            long[] times = clientProtocolHandler.getTiming();
            // Each thread writes only its own row of timings; more times than numberOfRequests
            // would overflow the row.
            System.arraycopy(times, 0, timings[thread], 0, times.length);
        } catch (Exception ex) {
            System.err.println("Error while running thread " 
                    + " " + thread + " for run " + run);
            ex.printStackTrace();
        }
    }
    
    /**
     * Main routine for stress test, note that in parallel, the threads will connect a little
     * bit out of sync
     * @param args numRuns: number of runs
     *             numThreads: number to thread per run
     *             numCSR: number of CSR for each thread to request
     *             file: output file where timing data will be stored
     */
    public static void main(String[] args) throws Exception {
        // A missing property gives null and parseInt throws NumberFormatException before the range
        // checks below.
        StressTest.numberOfRuns = Integer.parseInt(System.getProperty("numRuns"));
        StressTest.numberOfThreads = Integer.parseInt(System.getProperty("numThreads"));
        StressTest.numberOfRequests = Integer.parseInt(System.getProperty("numCSR"));
        String outputFile = System.getProperty("file");
        
        if (numberOfRuns < 1) {
            throw new IllegalArgumentException("number of runs must be greater than 0");
        }
        if (numberOfThreads < 1) {
            throw new IllegalArgumentException("number of threads must be greater than 0");
        }
        if (numberOfRequests < 1) {
            throw new IllegalArgumentException("number of requests must be greater than 0");
        }
        if (outputFile == null) {
            throw new IllegalArgumentException("no output file specified");
        }
        
        // Sized threads by requests: one timing per CSR per thread, reused on every run.
        StressTest.timings = new long[numberOfThreads][numberOfRequests];
        
        Security.addProvider(new CDCStandardProvider());
        
        //set up client config
        StressTest.clientConfig = new ClientConfiguration();
        
        System.out.println("pre-generating CSRs");
        populateCSRs();
        StressTest.stressTesters = new StressTest[numberOfThreads];
        StressTest.threadHandles = new Thread[numberOfThreads];
        
        PrintWriter output = new PrintWriter(outputFile);
        
        System.out.println("starting benchmarks...");
        
        for(int run = 0; run < numberOfRuns; run++) {
            int thread;
            for (thread = 0; thread < numberOfThreads; thread++) {
                stressTesters[thread] = new StressTest();
                stressTesters[thread].updateParams(run, thread);
                threadHandles[thread] = new Thread(stressTesters[thread]);
                threadHandles[thread].setName("thread-" + thread + "-run-" + run);
                threadHandles[thread].start();
                //give this client time to set up its connection before the
                //next one starts
                Thread.currentThread().sleep(150);
            }
            
            //wait for threads to join, not a very pretty approach, but it works!
            for (thread = 0; thread < numberOfThreads; thread++) {
                try {
                    threadHandles[thread].join();
                } catch (InterruptedException ex) {
                    System.err.println("Thread " + threadHandles[thread].getName()
                            + " was interrupted");
                }
            }
            
            //store timing data for the run that's complete
            for (thread = 0; thread < numberOfThreads; thread++) {
                for (int request = 0; request < numberOfRequests; request++) {
                    output.println(Long.toString(timings[thread][request]));
                }
                //make sure there's nothing stale plugging up the works
                Arrays.fill(timings[thread], 0);
            }
            
            int currentRun = run + 1;
            System.out.println("Pass " + currentRun + " of "+ numberOfRuns + " complete.");
        }
        
        output.flush();
        output.close();
    }
    
    /**
     * Generates a set of CSRs for a client transaction
     */
    private static void populateCSRs() throws Exception {
        SecureRandom prng;
        
        try {
            // NativePRNG exists only on some platforms; the default SecureRandom is used
            // elsewhere.
            prng = SecureRandom.getInstance("NativePRNG");
        } catch (NoSuchAlgorithmException ex) {
            //fall back to the default PRNG
            prng = new SecureRandom();
        }
        // The same CSRs are reused by every thread and run, so key generation is kept out of the
        // timings.
        StressTest.csrs = new CertificationRequest[numberOfRequests];
        for (int i = 0; i < numberOfRequests; i++) {
            
            //create keypair to use
            KeyPair kp = Util.generateKeyPair(clientConfig.getKeyAlgorithm(),
                    clientConfig.getKeySize(), prng);
            
            csrs[i] = ClientProtocolHandler.generateCSR("CN=opaque", kp, "SHA1withRSA");
        }
    }
    
}
