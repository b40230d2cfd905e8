/*
 * Pairs a lock file, named from the prefix plus ".lck" in the given directory, with an in-process
 * ReentrantLock. Every instance built for the same absolute path shares that lock, so threads of
 * this process serialize on one object. The class never takes the lock itself: release closes any
 * channel that was set and then unlocks, so it must follow a lock taken by the same thread, or
 * ReentrantLock throws IllegalMonitorStateException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileLock {

    public final boolean shared;
    public FileChannel channel;
    public final Lock threadLock;

    public final File lockFile;

    // One in-process lock per lock file path
    public static final Map<String, Lock> LOCKS = new HashMap<>();

    public FileLock(String lockNamePrefix, File directory, boolean lockShared) {
        this.lockFile = new File(directory, LayoutUtils.concat(lockNamePrefix, ".lck"));
        final String pathNameForLockMapKey = this.lockFile.getAbsolutePath();
        // LOCKS is a plain HashMap, so the lookup and the insert run under its monitor. This keeps
        // two constructors for one path from creating different locks.
        synchronized (LOCKS) {
            Lock lock = LOCKS.get(pathNameForLockMapKey);
            if (lock == null) {
                lock = new ReentrantLock();
                LOCKS.put(pathNameForLockMapKey, lock);
            }
            this.threadLock = lock;
        }
        this.shared = lockShared;
    }

    public void release() {
        if (this.channel != null) {
            try {
                this.channel.close();
            } catch (IOException e) {
            }
        }
        threadLock.unlock();
    }
}
