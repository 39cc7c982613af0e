package edu.raltetro.sasl_ca.util;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * This singleton class provides basic functionality to watch for a file to be changed based on its last modification time. It does not
 * watch files under directories -- just single files. This class watches a file and periodically checks for changes. When one is
 * detected, the designated callback's {@link UpdateCallback#parseData(File) parseData} method is called.May be safely accessed by
 * concurrent threads.
 */
public class FileRefreshManager
{
    /**
     * This is created once in the static initializer, so getInstance never returns null and needs
     * no locking.
     */
    private static FileRefreshManager managerHandle;
    private Map<File, UpdateCallback> managedFiles = new ConcurrentHashMap<File, UpdateCallback>();
    private Map<File, TimerTask> tasks = new ConcurrentHashMap<File, TimerTask>();
    // Create java.util.Timer configured as daemon thread.
    private Timer timer = new Timer("file refresh thread", true);
    /**
     * All checks run one after another on the single Timer thread. A slow parseData delays every
     * other file, and an exception thrown from a task ends the Timer and all its tasks.
     */
    private static Logger logger = Logger.getLogger(FileRefreshManager.class);

    static
    {
        managerHandle = new FileRefreshManager();
    }// end static

    /**
     * Returns a reference to the unique file refresh manager.
     * 
     * @return reference to singleton object handle
     */
    public static FileRefreshManager getInstance()
    {
        return managerHandle;
    }// end public static FileRefreshManager getInstance()

    /**
     * Protected constructor to prevent by-hand instantiation.
     */
    protected FileRefreshManager()
    {
        // does nothing
    }// end protected FileRefreshManager()

    /**
     * This method adds the listener for the specified file and schedules a periodic task that checks whether the file has been modified
     * since the last check. It does not monitor directories or subdirectories below the file; it only checks whether the file itself
     * has been modified.
     * 
     * @param file The file to be registered with this timer-based refresh thread; must be an existing file within the scope of the
     *            process's uid.
     * @param refreshInterval The period in milliseconds for when this timer will go off and check for newer versions of the file;
     *            cannot be less than one.
     * @param callback The callback object that has the parseData method to be invoked when the file changes on disk; cannot be null.
     * @return boolean true if successful, false if not
     */
    public boolean registerFile(final File file, final int refreshInterval, final UpdateCallback callback)
    {
        // Error checking
        if (file == null)
        {
            // Bad input is reported by returning false rather than by throwing. Directories fail
            // the isFile check.
            return false;
        }
        if (refreshInterval < 1)
        {
            return false;
        }
        if (callback == null)
        {
            return false;
        }
        if (!file.exists())
        {
            return false;
        }
        if (!file.isFile())
        {
            return false;
        }
        logger.info("Watching file: " + file.getName());

        // Registering the same file again replaces its callback and its entry in tasks, and the
        // earlier checker is cancelled.
        managedFiles.put(file, callback);

        // The modification time is captured now, so changes made before registration never trigger
        // a callback.
        FileRefreshChecker checker = new FileRefreshChecker(file);
        TimerTask previous = tasks.put(file, checker);
        if (previous != null)
        {
            previous.cancel();
        }
        // The first check runs one interval after registration. At fixed rate, runs delayed by a
        // busy thread are made up in quick succession.
        timer.scheduleAtFixedRate(checker, refreshInterval, refreshInterval);

        return true;
    }// end public boolean registerFile(final File file, final int refreshInterval, final UpdateCallback callback)

    /**
     * This method removes a previously registered file refresh task. If there is no such registered file, then this method does
     * nothing and returns.
     * 
     * @param file the registered file to be removed, if it exists
     */
    public void removeFile(final File file)
    {
        if (file == null)
        {
            return;
        }
        // A file that was never registered is ignored without error.
        if (!managedFiles.containsKey(file))
        {
            return;
        }

        TimerTask task = tasks.get(file);
        // Cancelling stops future runs, but a run already in progress finishes.
        task.cancel();
        tasks.remove(file);
        managedFiles.remove(file);
    }// end public void removeFile(final File file)

    /**
     * This class is a time-dependent task that determines and caches the last modified time of the registered file at creation
     * time. If a task goes off and the file has a newer modification time, then this task calls the registered
     * {@link UpdateCallback#parseData(File) parseData} method.
     * 
     */
    private class FileRefreshChecker extends TimerTask
    {
        private long lastModifiedTime;
        private File file;

        /**
         * Constructs a FileRefreshChecker object for the specified file.
         * 
         * @param file the file whose modification time is to be checked
         */
        public FileRefreshChecker(final File file)
        {
            this.file = file;
            this.lastModifiedTime = this.file.lastModified();
        }// end public FileRefreshChecker(final File file)

        /**
         * Checks the last modified time of the registered file and caches that modification date and time. If it is newer than the
         * the modification date already cached, then the registered {@link UpdateCallback#parseData(File) parseData} method of
         * the callback object is called.
         * 
         * @see java.util.TimerTask#run()
         */
        public void run()
        {
            long last = this.file.lastModified();
            // Only a strictly newer time triggers a reload. A deleted file reports 0 and an older
            // timestamp is ignored, so neither fires the callback.
            if (last > this.lastModifiedTime)
            {
                this.lastModifiedTime = last;
                logger.info("Reloading " + this.file.getName());
                UpdateCallback callback = managedFiles.get(this.file);
                if (callback == null)
                {
                    return;
                }
                try
                {
                    callback.parseData(this.file);
                }
                catch (RuntimeException e)
                {
                    logger.error("Error reloading " + this.file.getName(), e);
                }
            }
        }// end public void run()
    }// end private class FileRefreshChecker extends TimerTask

    /**
     * This interface allows the calling code to register for a file change notification callback. It implements a Functor design
     * pattern for allowing an application to supply a callback routine that is called only when the registered file is modified.
     */
    public interface UpdateCallback
    {
        /**
         * This method should contain logic to parse the provided file and perform the intended semantics of this object on
         * that file. If there is an error then it is recommended to log a generic error message and allow execution to continue
         * processing using any previously registered file information. However, this behavior is implementation dependent.
         * 
         * @param data The file that has been changed on the file system; cannot be null.
         */
        void parseData(File data);
    }// end public interface UpdateCallback

} // end public class FileRefreshManager
