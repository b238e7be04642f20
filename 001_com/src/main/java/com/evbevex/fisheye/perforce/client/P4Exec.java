/*
 * Runs the Perforce command-line client as child processes and turns their output into callbacks
 * or streamed bytes. Each call copies a shared argument prefix of executable, server, charset and
 * user options, then goes through startProcess and finishProcess. Those two apply the throttle and
 * record the running process and thread so that cancel can stop them from another thread. Output
 * is taken as raw bytes, as "Name: value" form fields, or as ztag records grouped into maps. A
 * non-null status means failure, and when a password is configured a failed command is retried
 * once after a fresh login.
 */
package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4RepositoryInfo;
import com.evbevex.fisheye.util.Throttle;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Core processing class that encapsulates low-level Perforce CLI interaction. */
public class P4Exec {
    /**
     * Size of the copy buffer used when piping process output into a stream.
     */
    private static final int BUF_SIZE = 1024; // 1K

    private static final int DEFAULT_LOGIN_TIMEOUT = 30 * 1000;
    /**
     * When the repository info gives no command timeout, login uses 30*1000 and other commands use
     * 10*60*1000; a nonzero setting replaces both.
     */
    private static final int DEFAULT_EXEC_TIMEOUT = 10 * 60 * 1000;

    /**
     * Upper bound, in characters, on a ztag value that is built up from continuation lines.
     */
    private static final int MAX_FIELD_SIZE = 50000;

    /** Standard p4 exectuable command. */
    private static String p4Executable = "p4";

    public static void setP4Executable(String executable) {
        p4Executable = executable;
    }

    public static String getP4Executable() {
        return p4Executable;
    }

    /**
     * Built once in setup and copied before each command, so per-command arguments never change
     * it.
     */
    private List<String> commandRoot;   // commands that should appear as the first parameters of a commandRoot

    private Throttle throttle;
    private boolean requiresLogin;

    private P4RepositoryInfo repoInfo;

    private final long loginCommandTimeout;
    private final long execCommandTimeout;
    /**
     * Set together under the instance lock while a command runs and cleared together when it
     * finishes; cancel reads them from another thread, hence volatile.
     */
    private volatile Thread executingThread;
    private volatile P4Process currentProcess;

    public P4Exec(P4RepositoryInfo repoInfo, Throttle throttle) throws P4ClientException {
        this.throttle = throttle;
        this.repoInfo = repoInfo;
        if ( repoInfo.getCommandTimeout() != 0 )
            loginCommandTimeout = execCommandTimeout = repoInfo.getCommandTimeout();
        else {
            loginCommandTimeout = DEFAULT_LOGIN_TIMEOUT;
            execCommandTimeout = DEFAULT_EXEC_TIMEOUT;
        }
        setup();
    }

    private void setup() throws P4ClientException {
        this.commandRoot = new ArrayList<String>();
        // Example: server host, port 1666, unicode on and user u give "p4 -p host:1666 -C utf8 -u
        // u". Login is needed only when both a username and a password are present; a password
        // with no username adds nothing.
        commandRoot.add(p4Executable);
        commandRoot.add("-p");
        commandRoot.add(repoInfo.getServer() + ":" + repoInfo.getPort());
        if (repoInfo.isUnicode()) {
            commandRoot.add("-C");
            commandRoot.add("utf8");
        }
        if (repoInfo.getUsername() != null) {
            commandRoot.add("-u");
            commandRoot.add(repoInfo.getUsername());
            if (repoInfo.getPassword()!=null) {
                requiresLogin = true;
            }
        }
    }

    @SneakyThrows
    public String login() {
        String status = null;
        // Without a required login this returns null, which callers treat as success.
        if (requiresLogin) {
            List<String> commandArgs = new ArrayList<String>(commandRoot);
            commandArgs.add("login");
            P4CliUtils.dumpCommandLine("[" + repoInfo.getRepositoryDescriptor() + "]", commandArgs);

            String[] args = commandArgs.toArray(new String[commandArgs.size()]);
            // The password is passed as the process input, and the output is closed unread because
            // only the exit status matters.
            P4Process process = new P4Process(args, repoInfo.getPassword(), loginCommandTimeout, repoInfo.getEncoding()) {
                protected void processOutput(InputStream is, String encoding) throws IOException, P4ClientException {
                    is.close();
                }
            };
            try {
                startProcess(process);
                status = finishProcess(process);
                if (status!=null) {
                    status = "Unable to login: " + status;
                }
            } catch (Throwable e) {
                Logs.APP_LOG.warn("[" + repoInfo.getRepositoryDescriptor() + "] Exception when logging in", e);
                status = "Unable to login: " + e.getClass().getName() + ":" + e.getMessage();
            }
        }
        return status;
    }

    private String executeStreamCommand(String[] cmdArray, final String input, final P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {
        P4Process process = new P4Process(cmdArray, input, execCommandTimeout, repoInfo.getEncoding()) {
            protected void processOutput(InputStream is, String encoding) throws IOException, P4ClientException {
                visitor.visit(this, is, encoding);
            }
        };
        startProcess(process);
        return finishProcess(process);
    }

    /** Use this method when we want to pipe the process output directly to an outputstream.
     * We connect a pipedinputstream here in order to do processing in the stream-copying thread.
     */
    private String executeStreamCommand(String[] cmdArray, String input, final OutputStream out) throws P4ClientException {
        String exitStatus = null;

        // The pipe links the output thread running processOutput with this calling thread, which
        // copies from pis into out.
        PipedInputStream pis = new PipedInputStream();
        try {
            final PipedOutputStream pos = new PipedOutputStream(pis);
            P4Process process = new P4Process(cmdArray, input, execCommandTimeout, repoInfo.getEncoding()) {
                protected void processOutput(InputStream is, String encoding) throws IOException, P4ClientException {
                    /*
               * runs in separate thread to command execution, hence we need to make our own InputStream using a
               * connected PipedInputStream
               */
                    byte[] buffer = new byte[BUF_SIZE];
                    int numRead;
                    BufferedInputStream bis = null;
                    try {
                        bis = new BufferedInputStream(is);
                        while ((numRead = bis.read(buffer)) >= 0) {
                            pos.write(buffer, 0, numRead);
                        }
                        pos.flush();
                    } finally {
                        IOHelper.close(bis);
                        // Closing pos even on failure ends the stream for the reader, so the copy
                        // below returns instead of waiting for more data.
                        IOHelper.close(pos); // close this just in case we were interrupted.
                    }
                }
            };

            startProcess(process);
            // we must do the copy in this thread, because pos is closed when this thread exits!
            boolean copied = false;
            try {
                IOHelper.copyStream(pis, out);
                copied = true;
            } finally {
                // If copying fails, the pipe is closed so the writer side can stop, and the
                // process is finished before the exception leaves; only a successful copy reaches
                // the normal finish below.
                if (!copied) {
                    IOHelper.close(pis);
                    finishProcess(process);
                }
            }

            exitStatus = finishProcess(process);
        } catch (IOException e) {
            throw new P4ClientException(e);
        } finally {
            IOHelper.close(pis);
        }
        return exitStatus;
    }

    private String processCommand(String[] cmdArray, String input, final P4OutputProcessor processor) throws P4ClientException {
        String exitStatus = rawProcessCommand(cmdArray, input, processor);
        if (exitStatus != null) {
            // Only a failed command with a password configured is retried, and only once. The
            // command is rerun only if the new login returns null; otherwise the login failure
            // text becomes the status.
            if (requiresLogin) {
                // Retry once in case we just need to log in again. One chance for simple auth recovery.
                Logs.APP_LOG.debug("["+ repoInfo.getRepositoryDescriptor() +"] Command failed with status = " + exitStatus + " - retrying with fresh login");
                exitStatus = login();
                if (exitStatus == null) {
                    exitStatus = rawProcessCommand(cmdArray, input, processor);
                }
            }
        }
        return exitStatus;
    }

    @SneakyThrows
    private String rawProcessCommand(String[] cmdArray, String input, final P4OutputProcessor processor) throws P4ClientException {
        P4Process process = new P4Process(cmdArray, input, execCommandTimeout, repoInfo.getEncoding()) {
            protected void processOutput(InputStream is, String encoding) throws IOException, P4ClientException {
                processor.processOutput(this, is, encoding);
            }
            // The processor sees the raw exit status first, and its return value becomes the
            // status of the whole command.
            protected String complete(String exitStatus) throws P4ClientException {
                return processor.complete(exitStatus);
            }
        };
        startProcess(process);
        return finishProcess(process);
    }

    private void startProcess(P4Process process) throws P4ClientException {
        // Holding the lock makes throttled starts take turns and keeps cancel from ever seeing a
        // process without its thread; the throttle is applied before the process starts.
        synchronized (this) {
            throttle.apply();
            executingThread = Thread.currentThread();
            currentProcess = process;
            process.start();
        }
    }

    private String finishProcess(P4Process process) throws P4ClientException {
        String status;
        try {
            status = process.finish();
        } finally {
            // The fields are cleared in finally, so a finish that throws still leaves no process
            // behind for cancel.
            synchronized (this) {
                currentProcess = null;
                executingThread = null;
            }
        }
        return status;
    }

    private String[] setUpCommand(List<String> command, String commandInput, P4Processor processor) {
        // Arguments come in this order: prefix, optional format option, "-x -" when input is
        // given, then the command itself; "-x -" makes p4 read more arguments from standard input,
        // which callers pass as the process input.
        List<String> commandArgs = new ArrayList<String>(commandRoot); // clone
        if ( processor!=null && processor.getFormatOption()!=null )
            commandArgs.add(processor.getFormatOption());

        // command arguments are read from standard input
        if (commandInput != null) {
            commandArgs.add("-x");
            commandArgs.add("-");
            Logs.APP_LOG.debug("["+ repoInfo.getRepositoryDescriptor() +"] Command input: " + commandInput);
        }
        commandArgs.addAll(command);
        P4CliUtils.dumpCommandLine("[" + repoInfo.getRepositoryDescriptor() + "]", commandArgs);
        return commandArgs.toArray(new String[commandArgs.size()]);
    }

    public String executeAndStream(List<String> command, String input, OutputStream out) throws P4ClientException {
        String[] args = setUpCommand(command, input, null);
        String exitStatus = executeStreamCommand(args, input, out);
        // Same single retry after a fresh login as processCommand, applied to streamed output.
        if (exitStatus!=null && requiresLogin) {
            exitStatus = login();
            if (exitStatus == null) {
                exitStatus = executeStreamCommand(args, input, out);
            }
        }
        return exitStatus;
    }

    public String executeAndStream(List<String> command, String input, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException {
        String[] args = setUpCommand(command, input, null);
        String exitStatus = executeStreamCommand(args, input, visitor);
        if (exitStatus!=null && requiresLogin) {
            exitStatus = login();
            if (exitStatus == null) {
                exitStatus = executeStreamCommand(args, input, visitor);
            }
        }
        return exitStatus;
    }

    public String executeCommand(List<String> command, P4OutputProcessor processor) throws P4ClientException {
        String[]  args = setUpCommand(command, null, processor);
        return processCommand(args, null, processor);
    }

    public String executeFieldCommand(List<String> command, final boolean streamFieldLines, final P4FieldProcessor processor) throws P4ClientException {
        String[] args = setUpCommand(command, null, processor);
        return processCommand(args, null, new P4OutputLineProcessor() {
            private String fieldName;
            private String fieldValue;
            public void processLine(String line, int lineNo) {
                // Lines starting with "#" and blank lines never change the pending field.
                if (line.startsWith("#")) {
                    return; // just ignore comments
                } else if (line.startsWith("\t") && fieldName!=null) {
                    // Example: after "Description:", the lines "\tfoo" and "\tbar" reach the
                    // processor once as "foo\nbar" when streamFieldLines is false; when it is
                    // true, each line is reported on its own under the same name.
                    if (streamFieldLines) {
                        processField();
                        fieldValue = line.substring(1);
                    } else {
                        if (fieldValue!=null) {
                            fieldValue += "\n";
                            fieldValue += line.substring(1);
                        } else {
                            fieldValue = line.substring(1);
                        }
                    }
                } else if (line.trim().length() ==0) {
                    // ignore this for now
                } else {
                    // A new header first reports the pending field. A line with no colon also
                    // reports it but keeps the old name, so later tab lines still attach to that
                    // name.
                    processField();
                    int colonIndex = line.indexOf(':');
                    if (colonIndex!=-1) {
                        fieldName = line.substring(0, colonIndex);
                        // Example: "Change: 123" gives the value "123" after skipping the colon
                        // and the space. "Description:" is too short for a value, so its value
                        // comes from the indented lines that follow.
                        if (line.length()>=colonIndex+2) {
                            fieldValue = line.substring(colonIndex+2);
                        } else {
                            fieldValue = null;
                        }
                    }
                }
            }

            public String complete(String exitStatus) {
                // The last field has no later header to report it, so it is reported here.
                processField();
                return exitStatus;
            }

            private void processField() {
                // A field is passed on only when both its name and value are set, so a header with
                // no value and no indented lines is dropped.
                if (fieldName !=null && fieldValue!=null) {
                    processor.processField(fieldName, fieldValue);
                }
                fieldValue = null;
            }
        });
    }

    public String executeZTagCommand(List<String> command, String keyTag, final P4ZTagProcessor processor) throws P4ClientException {
        return executeWithInput(command, null, keyTag, processor);
    }

    public String executeWithInput(List<String> command, String commandInput, final String keyTag, final P4ZTagProcessor processor) throws P4ClientException {
        String[] args = setUpCommand(command, commandInput, processor);
        // Example: with keyTag "change", each "... change" line hands the current map to the
        // processor and starts a new one, giving one map per record. With keyTag null, a single
        // map collects every tag. With a keyTag set, tags seen before its first occurrence are not
        // stored because no map exists yet.
        return processCommand(args, commandInput, new P4OutputLineProcessor() {
            private Map<String, String> currentGroup = null;
            private String currentKey = null;
            private StringBuilder otherOutput = new StringBuilder();

            public void processLine(String ztagLine, int lineNo) throws P4ClientException {
                if (ztagLine.trim().length() ==0) {
                    return;
                }
                if (keyTag==null && currentGroup==null) {
                    currentGroup = new HashMap<String, String>();
                }
                if (ztagLine.startsWith("... ")) {
                    ztagLine = ztagLine.substring(4);
                    ParsePosition pos = new ParsePosition(0);
                    currentKey = P4CliUtils.getWord(ztagLine, pos);
                    // A tag with nothing after its name leaves currentKey set but stores no value;
                    // otherwise the value starts one character past the end of the word.
                    if (pos.getIndex()<ztagLine.length()) {
                        String value = ztagLine.substring(pos.getIndex()+1);
                        if (keyTag!=null && currentKey.equals(keyTag)) {
                            if (currentGroup!=null) {
                                processor.processGroup(currentGroup);
                            }
                            currentGroup = new HashMap<String, String>();
                        }
                        if (currentGroup!=null) {
                            currentGroup.put(currentKey, value);
                        }
                    }
                } else if (currentKey!=null && currentGroup!=null) {
                    // Lines without the "... " prefix extend the last tag's value, joined by
                    // newlines. Once the value reaches 50000 characters it is cut to that length,
                    // and further lines are dropped.
                    String currentValue = currentGroup.get(currentKey);
                    if (currentValue==null) currentValue = "";
                    if (currentValue.length() < MAX_FIELD_SIZE) {
                        currentValue += "\n" + ztagLine;
                        if (currentValue.length()> MAX_FIELD_SIZE) currentValue = currentValue.substring(0, MAX_FIELD_SIZE);
                        currentGroup.put(currentKey, currentValue);
                    }
                } else {
                    // Output that fits no group is kept and added to a failing status after " : ".
                    otherOutput.append(ztagLine).append('\n');
                }
            }

            public String complete(String exitStatus) throws P4ClientException {
                if (exitStatus!=null) exitStatus += " : " + otherOutput.toString();
                // The last group has no following key line to flush it, so it is passed on here.
                if (currentGroup!=null) {
                    processor.processGroup(currentGroup);
                }
                currentGroup = null;
                return exitStatus;
            }
        });

    }

    public static void setupExecutable(File p4ExecutableFile) throws ConfigException {
        // A missing file raises ConfigException and leaves the setting unchanged; otherwise its
        // absolute path becomes the executable for instances created afterwards.
        if (!p4ExecutableFile.exists()) {
            throw new ConfigException("P4 executable does not exist at configured location: " +
                    p4ExecutableFile.getAbsolutePath());
        }
        setP4Executable(p4ExecutableFile.getAbsolutePath());
    }

    public void cancel() {
        // Loops until no process is running: under the lock it cancels the current process, waits
        // 10 seconds, then interrupts the executing thread. finishProcess needs the same lock to
        // clear the fields, so the loop ends only after the running command has finished, and an
        // InterruptedException during the wait just starts the loop again.
        while (currentProcess != null) {
            try {
                synchronized (P4Exec.this) {
                    if (currentProcess != null) {
                        currentProcess.cancel();
                        Thread.sleep(10 * 1000);

                        executingThread.interrupt();
                    }
                }
            } catch (InterruptedException e) {
                // happily retry
            }
        }
    }

}
