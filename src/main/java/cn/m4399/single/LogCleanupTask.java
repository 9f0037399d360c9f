/*
 * Runs one log cleanup as a Runnable, passing any exception from the cleaner to ErrorReporter
 * instead of letting it leave the thread.
 */
package cn.m4399.single;

public final class LogCleanupTask implements Runnable {
    final LogCleaner logCleaner;

    @Override
    public final void run() {
        try {
            this.logCleaner.deleteOldLogs();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public LogCleanupTask(LogCleaner logCleaner) {
        this.logCleaner = logCleaner;
    }
}
