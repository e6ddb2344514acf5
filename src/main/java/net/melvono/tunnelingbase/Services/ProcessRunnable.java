/*
 * Runs an external command in a loop and restarts it each time it exits, until stopProcess is
 * called. Each pass starts the process through ProcessBuilder and starts two threads that copy its
 * stdout and stderr lines to System.out. The pass then logs the pid and blocks in waitFor.
 * stopProcess sets the volatile ShouldDie flag and destroys the current process, which ends
 * waitFor and lets the loop see the flag.
 */
package net.melvono.tunnelingbase.Services;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

class ProcessRunnable implements Runnable {

    private String[] mCommand;
    /**
     * Volatile because stopProcess reads it from another thread to destroy the live process.
     */
    private volatile Process mProcess;
    /**
     * Volatile, so the running loop sees the change made from another thread at once.
     */
    private volatile boolean ShouldDie = false;
    private Thread mOutputThread;
    private Thread mErrorThread;

    public ProcessRunnable(String[] command) {
        mCommand = command;
    }

    /**
     * Before run has started a process there is none to destroy; run then starts none, or
     * destroys the one it has just started.
     */
    public void stopProcess() {
        ShouldDie = true;
        if (mProcess != null) {
            mProcess.destroy();
        }
    }

    /**
     * Reads the private pid field by reflection, which works only when the Process class is
     * java.lang.UNIXProcess. Any other class, a reflection failure, or a null mProcess gives -1.
     */
    public synchronized long getPidOfProcess() {
        long pid = -1;
        try {
            if (mProcess.getClass().getName().equals("java.lang.UNIXProcess")) {
                Field f = mProcess.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                pid = f.getLong(mProcess);
                f.setAccessible(false);
            }

        } catch (Exception e) {
            pid = -1;
        }
        return pid;
    }

    @Override
    public void run() {

        ProcessBuilder builder = new ProcessBuilder(mCommand);

        // If ShouldDie is set right after builder.start, the new process is destroyed at once, but
        // the loop body still finishes. waitFor then returns quickly, and the while check ends the
        // loop.
        while (!ShouldDie){
            try {

                mProcess = builder.start();
                if (ShouldDie) {
                    mProcess.destroy();
                }

                // Handle Output.
                if(mOutputThread != null){
                    // The previous reader thread is interrupted and joined before a new one is
                    // created, so at most one stdout reader exists at a time. The same holds for
                    // stderr below.
                    try {
                        mOutputThread.interrupt();
                        mOutputThread.join();
                    }catch (Exception e){

                    }
                }
                mOutputThread = new Thread(() -> {

                    BufferedReader reader;
                    String line;

                    try {
                        reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()));

                        while ((line = reader.readLine()) != null) {
                            System.out.println(line);
                        }

                        reader.close();

                    } catch (Exception e) {
                       e.printStackTrace();
                    }

                });
                mOutputThread.start();

                if ( mErrorThread != null ){
                    try {
                        mErrorThread.interrupt();
                        mErrorThread.join();
                    }catch (Exception e){

                    }
                }
                mErrorThread = new Thread(() -> {

                    BufferedReader reader;
                    String line;

                    try {
                        reader = new BufferedReader(new InputStreamReader(mProcess.getErrorStream()));

                        while ((line = reader.readLine()) != null) {
                            System.out.println(line);
                        }

                        reader.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                mErrorThread.start();

                // Log the PID and wait for the process to exit, then restart it.
                Log.d("ProcessRunnable", "Process Started With PID=" + getPidOfProcess());
                // waitFor returns when the process exits or is destroyed, and the loop then
                // restarts it unless ShouldDie is set. An interrupt lands in the
                // InterruptedException catch and likewise ends only the current pass.
                mProcess.waitFor();

            }catch (IOException e){
                e.printStackTrace();
            }catch (InterruptedException ie){
                ie.printStackTrace();
            }
        }

    }
}
