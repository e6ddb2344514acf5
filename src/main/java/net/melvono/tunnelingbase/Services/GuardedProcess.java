/*
 * Wraps a ProcessRunnable in a thread named "Thread-" plus the process name, so a command can run
 * in the background and be stopped later. start may be called only once, because a Thread cannot
 * be restarted.
 */
package net.melvono.tunnelingbase.Services;

public class GuardedProcess {
    private Thread mProcessThread;
    private ProcessRunnable mProcessRunnable;

    public GuardedProcess(String processName, String... command){
        mProcessRunnable = new ProcessRunnable(command);
        mProcessThread = new Thread(mProcessRunnable , "Thread-" + processName);
    }
    void start(){
        if ( mProcessThread != null){
            mProcessThread.start();
        }
    }
    /**
     * Signals the runnable to stop before interrupting, so its restart loop does not start the
     * process again.
     */
    void stop(){
        if(mProcessRunnable != null){
            mProcessRunnable.stopProcess();
        }
        try {
            if (mProcessThread != null){
                mProcessThread.interrupt();
                // join waits until the runnable's restart loop has returned.
                mProcessThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
