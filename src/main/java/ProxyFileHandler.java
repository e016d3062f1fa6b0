/*
 * Extends FileHandler so that %p in the log file pattern becomes the process id, and writes that
 * id to the file named by the com.sun.jarp.pidfile system property. The no-argument constructor,
 * which LogManager uses when the handler is configured by class name, reads pattern, limit, count
 * and append from ProxyFileHandler.* logging properties and falls back to the defaults below. The
 * other constructors take these values directly. Every constructor passes its pattern through
 * getPattern, so each new handler rewrites the pid file.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;

public class ProxyFileHandler extends FileHandler {
    private final static String PROPERTY_PREFIX = "ProxyFileHandler";
    private final static String PATTERN_KEY = PROPERTY_PREFIX + ".pattern";
    private final static String LIMIT_KEY = PROPERTY_PREFIX + ".limit";
    private final static String COUNT_KEY = PROPERTY_PREFIX + ".count";
    private final static String APPEND_KEY = PROPERTY_PREFIX + ".append";

    /**
     * %u and %g are left for FileHandler; a limit of 0 means no size limit, and a count of 1 keeps
     * a single file that is truncated rather than appended to.
     */
    private static final String DEFAULT_PATTERN = "%p-proxy%u-%g.log"; 
    private static final int DEFAULT_LIMIT = 0;
    private static final int DEFAULT_COUNT = 1;
    private static final boolean DEFAULT_APPEND = false;

    public ProxyFileHandler() throws IOException {
       this( getPattern(), getLimit(), getCount(), getAppend() );
    }

    public ProxyFileHandler(String pattern) throws IOException {
       super(getPattern(pattern));
    }

    public ProxyFileHandler(String pattern, boolean append) throws IOException {
       super(getPattern(pattern), append);
    }

    public ProxyFileHandler(String pattern, int limit, int count) throws IOException {
       super(getPattern(pattern), limit, count);
    }

    public ProxyFileHandler(String pattern, int limit, int count, boolean append) throws IOException {
       super(getPattern(pattern), limit, count, append);
    }

    private static String getPattern(String pattern) throws IOException {
       // The runtime name is split at '@' and the first part is used, e.g. "4321@host" turns the
       // default pattern into "4321-proxy%u-%g.log"; a name without '@' is used whole.
       String[] pid = ManagementFactory.getRuntimeMXBean().getName().split("@");
       String expandPid = pattern.replaceAll("%p", pid[0]);
       writePidFile(pid[0]);
       return expandPid;
    }

    private static String getPattern() throws IOException {
       String p = LogManager.getLogManager().getProperty(PATTERN_KEY);
       if (p != null) {
          return getPattern(p);
       }
       else {
          return getPattern(DEFAULT_PATTERN);
       }
    }

    private static int getLimit() {
       String p = LogManager.getLogManager().getProperty(LIMIT_KEY);
       if (p != null) {
          // A non-numeric value throws NumberFormatException, which escapes the no-argument
          // constructor.
          return Integer.parseInt(p);
       }
       else {
          return DEFAULT_LIMIT;
       }
    }

    private static int getCount() {
       String p = LogManager.getLogManager().getProperty(COUNT_KEY);
       if (p != null) {
          return Integer.parseInt(p);
       }
       else {
          return DEFAULT_COUNT;
       }
    }

    private static boolean getAppend() {
       String p = LogManager.getLogManager().getProperty(APPEND_KEY);
       if (p != null) {
          // Only a case-insensitive "true" gives true.
          return Boolean.parseBoolean(p);
       }
       else {
          return DEFAULT_APPEND;
       }
    }

   private static void writePidFile(String pid)
      throws IOException {
      String jarpPidFile = System.getProperty("com.sun.jarp.pidfile");
      if (jarpPidFile != null) {
         // The file is overwritten, not appended to, so it holds only the id written by the latest
         // handler.
         BufferedWriter bw = new BufferedWriter(new FileWriter(jarpPidFile));
         bw.write(pid);
         bw.flush();
         bw.close();
      } 
   }
}
