/*
 * Starts the relay proxy from the command line: parses the arguments, loads an XML configuration
 * with XInclude support, builds a fixed thread pool and an AsyncDispatcher on it, registers the
 * built-in service and client channel factories by type name, and hands them with the parsed
 * document to Proxy. Shared objects (executor, dispatcher, optional global SSLContext, password
 * entries, the proxy itself) travel through one map keyed by InternalId, which is filled before
 * SSLContextFactory and Proxy.initialize read it. After the proxy starts, main appends a status
 * line, starts a logging refresher thread and runs the dispatcher on the main thread. Every
 * failure path ends in System.exit with an ExitCode value.
 */
import async.channel.http.AsyncHTTPFilterChannelServiceFactory;
import async.channel.rdp.routingtoken.AsyncRDPRoutingTokenChannelServiceFactory;
import async.channel.reflection.AsyncReflectionChannelServiceFactory;
import async.channel.router.AsyncRouterChannelClientFactory;
import async.channel.router.AsyncRouterChannelServiceFactory;
import async.channel.ssl.AsyncSSLChannelClientFactory;
import async.channel.ssl.AsyncSSLChannelServiceFactory;
import async.channel.ssl.filter.AsyncSSLFilterChannelServiceFactory;
import async.channel.tcp.AsyncTcpChannelClientFactory;
import async.channel.tcp.AsyncTcpChannelServiceFactory;
import async.channel.websocket.AsyncWebsocketChannelClientFactory;
import async.channel.websocket.AsyncWebsocketChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

import common.ExitCode;
import common.InternalId;
import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import proxy.Proxy;

import sun.security.util.Password;

/**
 * Relay Proxy main class.
 *
 */
class JARP 
{
   /**
    * Printed by --version; Version.VERSION holds the same string.
    */
   final static String VERSION = "1.11.113";

   /**
    * Element names main looks up from the configuration root.
    */
   final static String TAG_THREADS      = "threads";
   final static String TAG_KEYSTORE     = "keystore";
   final static String ATTR_FILE        = "file";
   final static String ATTR_PASSWORD    = "password";

   /**
    * Type names that key the serviceTypes and clientTypes maps handed to Proxy; TCP, SSL and ROUTE
    * key both maps, WEBSOCKET-CLIENT only the client map, and the rest only the service map.
    */
   final static String CLASS_BUILTIN_SOCKET    = "TCP";
   final static String CLASS_BUILTIN_SSL       = "SSL";
   final static String CLASS_BUILTIN_SSLFILTER = "SSLFilter";
   final static String CLASS_BUILTIN_HTTPFILTER = "HTTPFilter";
   final static String CLASS_BUILTIN_ROUTE     = "ROUTE";
   final static String CLASS_BUILTIN_WEBSOCKET = "WEBSOCKET";
   final static String CLASS_BUILTIN_WEBSOC_CLIENT = "WEBSOCKET-CLIENT";
   final static String CLASS_BUILTIN_RDP_TOKEN = "RDPToken";
   final static String CLASS_BUILTIN_REFLECTION = "Reflection";

   /**
    * A threads value that fails to parse leaves the pool at DEFAULT_POOL_THREADS, a value below
    * MIN_POOL_THREADS is raised to it, and MAX_WORK_QUEUE_SIZE bounds the executor's queue.
    */
   final static int DEFAULT_POOL_THREADS = 4; // default size for threads pool
   final static int MIN_POOL_THREADS     = 2; // minimum size for threads pool
   final static int MAX_WORK_QUEUE_SIZE  = 65536; // maximum number of tasks on work queue

   /**
    * Started once by registerDynamicLogging; lastUpdateTime is set on the main thread before that
    * start and afterwards written only by the refresher thread.
    */
   private static Thread loggingThread; // logging thread
   private static long lastUpdateTime;
   /**
    * Determine, whether to use recommended JVM for running proxy
    */
   public static boolean isRecommendedJVM(String s)
   {
      // Splitting on dots turns "1.8.0_292" into ["1","8","0_292"] and "17.0.2+8" into
      // ["17","0","2+8"]; only the first two parts are parsed.
      String[] v = s.split("\\.");

      // A version string with no dot, such as "9", fails the check.
      if (v.length < 2) 
         return false;
      // A major above 1 (e.g. 17), or a major of 1 with a minor of 6 or more, passes. The result
      // only decides whether a warning is printed.
      if (Integer.parseInt(v[0]) > 1 || (Integer.parseInt(v[0]) == 1 && Integer.parseInt(v[1]) >= 6))   
         return true;
      
      return false;
   }
      /**
    * Relay Proxy entry point.
    */
   public static void main(String[] args) 
   {
      Logger log = Logger.getLogger(JARP.class.getName());
      File configFile = null;
      // At most one of the two password flags is set, depending on the option given before the
      // file name.
      boolean pwdpromptflag = false;
      boolean defaultpwdflag = false;
      //If the Java Runtime version is greater than 
      //this, then assume that it is okay to run the jar
      String defaultversion = "1.6";   
      // The runtime version only drives the warning below; startup continues either way.
      String currentversion = System.getProperty("java.runtime.version");

      if (isRecommendedJVM(currentversion) == false) {
         System.err.println("WARNING: Using "+currentversion+
         ". JRE v."+defaultversion+" or later recommended.");
      }
      // --version alone prints and exits, any other single argument is the configuration path, and
      // a case-insensitive --promptForPasswords or --defaultPassword may precede the path;
      // anything else prints usage and exits, so configFile is non-null past this block.
      if (args.length == 1 && args[0].equals("--version")) {
         System.out.println("jarp v."+ VERSION);
         System.exit(ExitCode.OK);
      }
      else if (args.length == 1) {
         configFile = new File(args[0]);
      }
      else if (args.length == 2 && args[0].equalsIgnoreCase("--promptForPasswords")) {
         pwdpromptflag = true;
         configFile = new File(args[1]);
      }
      else if (args.length == 2 && args[0].equalsIgnoreCase("--defaultPassword")) {
         defaultpwdflag = true;
         configFile = new File(args[1]);
      }
      else {
         System.out.println("Usage: jarp {[--promptForPasswords] | [--defaultPassword]} <XML configuration file>");
         System.exit(ExitCode.CONFIG_FILENOTFOUND);
      }

      // load and validate configuration file
      if (configFile.exists() && configFile.isFile()) {
         ; // ok
      }
      else {
         System.err.println("Failed to find " + configFile );
         System.exit(ExitCode.CONFIG_FILENOTFOUND);
      }

      Document document = null;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // XInclude processing needs a namespace-aware parser, so both settings are enabled
         // together; included content is merged into the document Proxy later receives.
         factory.setXIncludeAware(true);
         factory.setNamespaceAware(true);          
         document = factory.newDocumentBuilder().parse(configFile);
      }
      catch (Exception e) {
         // Any parse or I/O failure exits with CONFIG_OPENFAILED, so document is non-null below.
         System.err.println("Failed to load " + configFile + "\n" + e);
         System.exit(ExitCode.CONFIG_OPENFAILED);
      }

      // Context map shared with SSLContextFactory and Proxy.initialize; the prompt flag is stored
      // as a Boolean and the other entries are added as they are built.
      Map m = new HashMap();
      m.put(InternalId.PWD_PROMPT_FLAG, pwdpromptflag);
      Element root = document.getDocumentElement();

      int poolSize = DEFAULT_POOL_THREADS;
      String threads = null;
      try {
         // get number of threads from configuration file
         threads = XMLConfigurationUtils.getUniqueElementText(root, TAG_THREADS);
         poolSize = Integer.parseInt(threads);
         if (poolSize < MIN_POOL_THREADS) {
            log.log(Level.CONFIG, "Invalid configuration: "
                    + "Using minimum {0} threads.",
                    MIN_POOL_THREADS);
            poolSize = MIN_POOL_THREADS;
         }
      }
      catch (XMLConfigurationException e) {
         log.log(Level.WARNING, "{0}", e.toString());
         System.exit(ExitCode.CONFIG_INVALID);
      }
      catch (NumberFormatException e) {
         // A bad number is not fatal; poolSize keeps DEFAULT_POOL_THREADS.
         log.log(Level.WARNING, "Invalid thread count in configuration: {0}",
                 threads);
      }
      try {
         if (defaultpwdflag == true) {
            // With --defaultPassword the password is read from standard input first and stored in
            // m, before SSLContextFactory and Proxy.initialize receive the map.
            char[] line_chars = Password.readPassword(System.in);
            m.put(InternalId.DEFAULT_PWD, line_chars);
         }
         // set up common thread pool 
         log.log(Level.INFO, "Using {0} threads", Integer.valueOf(poolSize));
         // Core and maximum sizes are equal, so the pool is fixed and the zero keep-alive has no
         // effect; once every thread is busy and 65536 tasks are queued, the default abort policy
         // makes further execute calls throw RejectedExecutionException.
         ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 0L,
                 TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(MAX_WORK_QUEUE_SIZE));
         m.put(InternalId.EXECUTOR, executor);

         // create dispatcher
         log.fine("Creating dispatcher");
         // The dispatcher is built and initialized before the TCP factories that take it; the same
         // executor also backs the SSL client factory.
         AsyncDispatcher dispatcher = new AsyncDispatcher(executor);
         dispatcher.init();
         m.put(InternalId.DISPATCHER, dispatcher);
        
         // create global SSLContext
         Element ks = XMLConfigurationUtils.getUniqueElement(root, 
                 TAG_KEYSTORE);
         // The keystore element is optional; when present a GLOBAL-level SSLContext is built from
         // it and the map, so any password entry must already be in m.
         if (ks != null) {
            m.put(InternalId.SSLCONTEXT, new SSLContextFactory(
                    ks, m).initializeSSLContext(SSLContextFactory.ContextLevel.GLOBAL));
         }

         // create server and client factories for supported types
         log.fine("Initializing service types");
         // Raw maps keyed by the type-name constants; Proxy receives both.
         Map serviceTypes = new HashMap();

         serviceTypes.put(CLASS_BUILTIN_SOCKET, new AsyncTcpChannelServiceFactory(dispatcher));
         serviceTypes.put(CLASS_BUILTIN_SSLFILTER, new AsyncSSLFilterChannelServiceFactory());
      
         serviceTypes.put(CLASS_BUILTIN_SSL, new AsyncSSLChannelServiceFactory());
         serviceTypes.put(CLASS_BUILTIN_HTTPFILTER, new AsyncHTTPFilterChannelServiceFactory());

         serviceTypes.put(CLASS_BUILTIN_ROUTE, new AsyncRouterChannelServiceFactory());

         serviceTypes.put(CLASS_BUILTIN_WEBSOCKET, new AsyncWebsocketChannelServiceFactory());
      
         serviceTypes.put(CLASS_BUILTIN_RDP_TOKEN, new AsyncRDPRoutingTokenChannelServiceFactory());
      
         serviceTypes.put(CLASS_BUILTIN_REFLECTION, new AsyncReflectionChannelServiceFactory());

         log.fine("Initializing client types");
         Map clientTypes = new HashMap();
        
         clientTypes.put(CLASS_BUILTIN_SOCKET, new AsyncTcpChannelClientFactory(dispatcher));
      
         clientTypes.put(CLASS_BUILTIN_SSL, new AsyncSSLChannelClientFactory(executor));

         clientTypes.put(CLASS_BUILTIN_ROUTE, new AsyncRouterChannelClientFactory());

         clientTypes.put(CLASS_BUILTIN_WEBSOC_CLIENT, new AsyncWebsocketChannelClientFactory());

         // create proxy instance
         log.fine("Creating proxy");
         // The proxy goes into m before initialize runs, so code reached from initialize can find
         // it under InternalId.PROXY.
         Proxy proxy = new Proxy(serviceTypes, clientTypes);
         m.put(InternalId.PROXY, proxy);
 
         // configure proxy
         proxy.initialize(document.getDocumentElement(), m);
        
         // start proxy
         proxy.start();
        
         log.info("Running...");
         // The status line is written only after the proxy has started; an IOException here
         // reaches the generic handler and exits with UNHANDLED.
         writeStatusFile("Running");
         // The refresher starts before the dispatcher runs on this thread as the last step of
         // main.
         registerDynamicLogging(log);
        
         // start dispatcher
         dispatcher.run();
      }
      catch (XMLConfigurationException e) {
         // An XMLConfigurationException from anywhere in the setup above exits with
         // CONFIG_INVALID; any other exception prints a stack trace and exits with UNHANDLED.
         log.log(Level.SEVERE, "{0}", e.toString());
         System.exit(ExitCode.CONFIG_INVALID);
      }
      catch (Exception e) {
         log.log(Level.SEVERE, "{0}", e.toString());
         e.printStackTrace();
         System.exit(ExitCode.UNHANDLED);
      }
   }
    
   /**
    * Appends one line to the file named by the com.sun.jarp.statusfile system property, creating
    * the file if needed; with the property unset nothing is written.
    */
   private static void writeStatusFile(String status)
      throws IOException {
      String jarpStatusFile = System.getProperty("com.sun.jarp.statusfile");
      if (jarpStatusFile != null) {
         PrintWriter statusWriter = new PrintWriter(new FileWriter(jarpStatusFile, true));

         statusWriter.println(status);
         statusWriter.flush();
         statusWriter.close();
      }
   }
   
   /**
    * Every 30 seconds the thread compares the logging file's modification time with lastUpdateTime
    * and rereads the LogManager configuration when the file is newer. The baseline is the current
    * time, so only edits made after startup trigger a reload.
    */
   private static void registerDynamicLogging(final Logger log) {
        lastUpdateTime = System.currentTimeMillis();
        loggingThread = new Thread("java.util.logging refresher") {
            @Override
            public void run() {
                boolean isRunning = true;
                while(isRunning) {
                    try {
                        sleep(30000);
                        String loggingConfigFile =
                                System.getProperty("java.util.logging.config.file");
                        if ( loggingConfigFile == null) {
                            // This fallback path only decides whether a change is detected;
                            // readConfiguration still follows its own standard lookup.
                            loggingConfigFile = "/opt/SUNWsgdg/proxy/etc/logging.properties";
                        }
                        // File.lastModified returns 0 for a missing file, which never exceeds the
                        // baseline, so a missing file causes no reload and no error.
                        long tempUpdateTime =
                            new File(loggingConfigFile).lastModified();
                        //send message about this status if the file has changed
                        if (tempUpdateTime > lastUpdateTime) {
                            lastUpdateTime = tempUpdateTime;
                            log.log(Level.INFO, "Detected change to logging file {0}", loggingConfigFile);
                            LogManager.getLogManager().readConfiguration();
                                    
                        }
                    } catch (Exception ex) {
                        // Failures, including an interrupted sleep, are logged to the logger and
                        // standard output and the loop continues; the loop has no exit, so the
                        // thread runs as long as the process.
                        log.log(Level.WARNING, "Failed to refresh logging {0}", ex.toString());
                        System.out.println("Failed to refresh logging " + ex);
                    }
                }
            }
        };
        loggingThread.start();
    }
}
