/*
 * Writes log events to a daily rolling file while limiting how often the same exception is logged.
 * Events with a throwable are counted per logger, level and exception class. On the first such
 * event after the recorded midnight, the day's counts are sent, the counts are cleared, and the
 * oldest rolled log files are deleted while the directory is over its size limit. setFile must run
 * before events arrive, because it sets the file, directory and filter that doAppend and
 * deleteOldLogs use. Most other overrides only delegate to the parent.
 */
package com.cyvalix.agent.fw.logging;

import com.cyvalix.agent.fw.queue.MessageQueue;
import com.cyvalix.mqtt.util.CyvalixProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class AgentLogAppender extends DailyRollingFileAppender {
    /**
     * Static, so the counts are shared by every instance of this appender and cleared once a day.
     */
    private static final HashMap<String, Long> LOGGER_EXCEPTION_COUNT_MAP = new HashMap<>();
    private long totalLogsSize = 0;
    private long lastFileSizeCheckedTime = System.currentTimeMillis();
    /**
     * The no-argument constructor sets this to the next local midnight. The three-argument
     * constructor leaves it at the construction time, so the first exception logged after that
     * triggers the daily send.
     */
    private long timeAtMidnight = System.currentTimeMillis();
    private static final long DEFAULT_FILE_SIZE_CHECK_INTERVAL = 5*60*1000;
    private static final long ONE_DAY_IN_MILLIS = 86400000;
    private File FILE;
    private long fileSize;
    private File logsDirectory;
    private FilenameFilter filenameFilter;

    public AgentLogAppender(){
        LocalDate date = LocalDate.now();
        ZonedDateTime zdt = date.atStartOfDay(ZoneId.of(ZoneOffset.systemDefault().getId()));
        timeAtMidnight = zdt.toInstant().toEpochMilli() + ONE_DAY_IN_MILLIS;
    }

    public AgentLogAppender(Layout layout, String filename, String datePattern) throws IOException {
        super(layout, filename, datePattern);
    }

    /**
     * Sums the sizes of every file in the log file's directory, not only this appender's files.
     */
    private long getLogsSize(String filename){
        long totalLogSize = 0;
        // Records the directory as a side effect; deleteOldLogs lists files from it.
        logsDirectory = new File(filename).getAbsoluteFile().getParentFile();
        if (logsDirectory.isDirectory()) {
            File[] logFiles = logsDirectory.listFiles();
            if (logFiles != null) {
                for (File file : logFiles) {
                    totalLogSize += file.length();
                }
            }
        }
        return totalLogSize;
    }

    @Override
    public void setDatePattern(String pattern) {
        super.setDatePattern(pattern);
    }

    @Override
    public String getDatePattern() {
        return super.getDatePattern();
    }

    @Override
    public void activateOptions() {
        super.activateOptions();
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        super.subAppend(event);
    }

    @Override
    public void setFile(String file) {
        // For a file named agent.log, the filter matches agent.log. followed by a suffix, so the
        // active file itself is never deleted.
        this.filenameFilter = new AgentFileFilter(new File(file).getName());
        this.totalLogsSize =  getLogsSize(file);
        this.FILE = new File(file);
        super.setFile(file);
    }

    @Override
    public boolean getAppend() {
        return super.getAppend();
    }

    @Override
    public String getFile() {
        return super.getFile();
    }

    @Override
    protected void closeFile() {
        super.closeFile();
    }

    @Override
    public boolean getBufferedIO() {
        return super.getBufferedIO();
    }

    @Override
    public int getBufferSize() {
        return super.getBufferSize();
    }

    @Override
    public void setAppend(boolean flag) {
        super.setAppend(flag);
    }

    @Override
    public void setBufferedIO(boolean bufferedIO) {
        super.setBufferedIO(bufferedIO);
    }

    @Override
    public void setBufferSize(int bufferSize) {
        super.setBufferSize(bufferSize);
    }

    @Override
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
        super.setFile(fileName, append, bufferedIO, bufferSize);
    }

    @Override
    protected void setQWForFiles(Writer writer) {
        super.setQWForFiles(writer);
    }

    @Override
    protected void reset() {
        super.reset();
    }

    @Override
    public void setImmediateFlush(boolean value) {
        super.setImmediateFlush(value);
    }

    @Override
    public boolean getImmediateFlush() {
        return super.getImmediateFlush();
    }

    @Override
    public void append(LoggingEvent event) {
        super.append(event);
    }

    @Override
    protected boolean checkEntryConditions() {
        return super.checkEntryConditions();
    }

    @Override
    public synchronized void close() {
        super.close();
    }

    @Override
    protected void closeWriter() {
        super.closeWriter();
    }

    @Override
    protected OutputStreamWriter createWriter(OutputStream os) {
        return super.createWriter(os);
    }

    @Override
    public String getEncoding() {
        return super.getEncoding();
    }

    @Override
    public void setEncoding(String value) {
        super.setEncoding(value);
    }

    @Override
    public synchronized void setErrorHandler(ErrorHandler eh) {
        super.setErrorHandler(eh);
    }

    @Override
    public synchronized void setWriter(Writer writer) {
        super.setWriter(writer);
    }

    @Override
    public boolean requiresLayout() {
        return super.requiresLayout();
    }

    @Override
    protected void writeFooter() {
        super.writeFooter();
    }

    @Override
    protected void writeHeader() {
        super.writeHeader();
    }

    @Override
    protected boolean shouldFlush(LoggingEvent event) {
        return super.shouldFlush(event);
    }

    @Override
    public void addFilter(Filter newFilter) {
        super.addFilter(newFilter);
    }

    @Override
    public void clearFilters() {
        super.clearFilters();
    }

    @Override
    public void finalize() {
        super.finalize();
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return super.getErrorHandler();
    }

    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    @Override
    public Layout getLayout() {
        return super.getLayout();
    }

    @Override
    public Priority getThreshold() {
        return super.getThreshold();
    }

    @Override
    public boolean isAsSevereAsThreshold(Priority priority) {
        return super.isAsSevereAsThreshold(priority);
    }

    @Override
    public synchronized void doAppend(LoggingEvent event) {
        if (System.currentTimeMillis() - lastFileSizeCheckedTime > DEFAULT_FILE_SIZE_CHECK_INTERVAL) {
            fileSize = FILE.length();
        }
        if (event.getThrowableInformation() != null) {
            // Checked only when an event carries a throwable, so the daily work waits for the next
            // exception. After a gap of several days, the mark moves one day per trigger, so the
            // next few exceptions each trigger it again.
            if(System.currentTimeMillis() > timeAtMidnight) {
                // A copy is sent so that clearing the live map does not affect the queued data.
                // The day moves on first: a failed send logs its exception, which comes back here.
                HashMap<String, Long> exceptionMap = new HashMap<>(LOGGER_EXCEPTION_COUNT_MAP);
                LOGGER_EXCEPTION_COUNT_MAP.clear();
                timeAtMidnight += ONE_DAY_IN_MILLIS;
                MessageQueue.sendException(exceptionMap);
                deleteOldLogs();
            }
            Throwable throwable = event.getThrowableInformation().getThrowable();
            // Key made of logger name, numeric level and exception class, so the same exception
            // from another logger or level is counted apart.
            String loggerException = event.getLoggerName() + "-" + event.getLevel().toInt() + "-" + throwable.getClass().getName();
            long count = LOGGER_EXCEPTION_COUNT_MAP.getOrDefault(loggerException, 0L);
            LOGGER_EXCEPTION_COUNT_MAP.put(loggerException, count + 1L);
            // The value read is the count before this event. Occurrences 1 to 100 of a key are
            // written each day, occurrences 101 to 200 are written only if the stack trace has
            // fewer than 4 frames, and later ones are dropped.
            if (count < 100 || (count < 200 && throwable.getStackTrace().length < 4)) {
                super.doAppend(event);
            }
        } else {
            super.doAppend(event);
        }
    }
    /**
     * The limit is the logs.size property, defaulting to 1000000000 bytes. For example, with a
     * total of 1.2e9 and 150e6-byte files, the first delete leaves 1.05e9 and the second leaves
     * 0.9e9. Deletion then stops.
     */
    private void deleteOldLogs(){
        totalLogsSize = getLogsSize(FILE.getPath());
        if(logsDirectory.isDirectory()){
            File[] logFiles = logsDirectory.listFiles(filenameFilter);
            if(logFiles != null){
                for(File file : logFiles){
                    long length = file.length();
                    // totalLogsSize is measured again before each cleanup and reduced here, so
                    // deletion stops once the total falls to the limit. Files are listed in no
                    // guaranteed order.
                    if(totalLogsSize > CyvalixProperties.getLong("logs.size",1000000000L) && file.delete()){
                        // Subtracted only when the delete succeeds, so a file that could not be
                        // removed still counts toward the total.
                        totalLogsSize -= length;
                    }
                }
            }
        }
    }

    @Override
    public void setLayout(Layout layout) {
        super.setLayout(layout);
    }

    @Override
    public void setName(String name) {
        super.setName(name);
    }

    @Override
    public void setThreshold(Priority threshold) {
        super.setThreshold(threshold);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
