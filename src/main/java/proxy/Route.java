package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelService;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;
import config.xml.XMLConfiguredObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * A route represents the mapping between two endpoints (a
 * service and a client). It is created from configuration.
 * References to services and clients specified in the route
 * configuration are obtained from the set of defined services and
 * clients, allowing multiple routes to re-use the same instance of a
 * service or a client.
 * 
 */
public class Route extends AsyncUptimeOp implements Runnable, XMLConfiguredObject {
	private static final Logger log = Logger.getLogger(Route.class
			.getName());

	private final int id;
	
	private AsyncChannelService server;
	private AsyncChannelClient client;
	private String binding;
	private String address;
	private Connector connector;
	private Connector.CreateConnectionOp createOp;
	
	// the connections currently running on this route
	private final List<RunningConnection> running = new Vector<RunningConnection>();	
	private boolean limitConnections = false;
	private int maxConnections;
	private boolean continueOnNoResource = true;
	
	private boolean routeRunning = false;
	private volatile boolean cancelled = false;

	private class RunningConnection implements Runnable {
		private Connection connection;
		
		RunningConnection(Connection connection) {
			// The completion handler is registered before the connection is stored, so each
			// connection's end removes exactly this wrapper from running.
			connection.completion(this);
			this.connection = connection;			
		}
		
		public void cancel() {
			this.connection.cancel();
		}
		
		public Connection getConnection() {
			return this.connection;
		}
		
		/**
		 * The completion handler for a connection, which removes it from the list
		 * of running connections.
		 */
		public void run() {
			boolean restart = false;
			// The remove, the count and the restart decision happen under one lock so they match
			// the adds and the stop in Route.run. The restart itself runs after the lock is released.
			synchronized(running) {
				boolean ok = running.remove(this);
				log.log(Level.FINE, "- {0} has {1} connections", new Object[]{Route.this, running.size()});
				if (!ok) log.fine("assert: tried to remove non-existant connection from route");
				
				// restart the accepting connections
				if (!routeRunning && running.size() < maxConnections) {
					restart = true;					
					routeRunning = true;
				} 
			}
			if (restart) {
				log.log(Level.INFO, "Resources now available to service connections on {0}. Restarting route.", Route.this);
				connector.start();
				createOp.start();
			}
		}		
	}
	
	public Route(Runnable handler, AsyncChannelService server, String binding, AsyncChannelClient client, String address, int id) {
		super(handler);
		this.server = server;
		this.binding = binding;
		this.client = client;
		this.address = address;
		this.id = id;
	}
	
	public Route(Runnable handler, int id) {
		super(handler);
		this.id = id;
	}
	
	protected void finalize() throws Throwable {
		cancel();
		super.finalize();
	}
	
	public String toString() {
		// Binding and address are shown only when set.
		return "Route [From: " + server + (binding!=null? (":" + binding) : "")
		  + ", To: " + client + (address!=null? (":" + address) : "") +"]";
	}

	public void start() {
		super.start();
		// With a configured limit of zero or less, the route is never started and connector stays
		// unset.
		if (!limitConnections || maxConnections > 0) {
			routeRunning = true;
			connector = new Connector(server, binding, client, address);
			createOp = connector.createConnection(this);
			createOp.start();
		}
	}
	
	public void cancel() {
		// A cancelled route is not restarted by its create op's -2
		cancelled = true;
		if (createOp != null) {
			createOp.cancel();
		}
	}
	
	public Executor executor() {
		return connector.executor();
	}
	
	/**
	 * The callback for the createOp representing the setup of the route.
	 * When a connection is successfully established the create operation is
	 * restarted, unless the maximum number of connections has been reached.
	 */
	public void run() {
		// Statuses 0, -2 and -5 are handled separately; -2 and -5 match the cancelled and
		// no-resource log messages. Every case except -5 with continueOnNoResource false restarts
		// createOp, so a single failure never ends the route.
		int status = createOp.status();
		switch (status) {
		case 0:
			log.finest("");
			// completion of one leg of the route. There is a new connection to process
			Connection connection = createOp.result();
			RunningConnection rc;	
			boolean maxReached = false;
			synchronized(running) {
				rc = new RunningConnection(connection);
				running.add(rc);
				log.log(Level.FINE, "+ {0} has {1} connections", new Object[]{this, running.size()}); 
				// Equality is enough because the route stops accepting once the count reaches the
				// limit, so it never passes it through this path. The check only applies when a
				// limit was configured.
				if (limitConnections && running.size() == maxConnections) {
					maxReached = true;							
					connector.stop();
					routeRunning = false;
				}							
			}
			
			// begin processing the new connection
			connection.start();			
			if (maxReached) {
				log.log(Level.WARNING, "Connection limit reached for {0} no further connections will be accepted until resources become available", this.toString());
			} else {
				createOp.start();
			}
			break;

		case -2:
			log.info("Route status cancelled");
			// restart the channel after a cancel that did not stop the route
			if (!cancelled) {
				createOp.start();
			}
			break;
			
		case -5:
			log.log(Level.WARNING, "Route {0} stopped due to no available resource. No further connections to be accepted for this route.", this.toString());
			if (continueOnNoResource) {
				createOp.start();
			} else {
				// Dropping createOp leaves the route with nothing left to restart, and later
				// cancel() calls do nothing.
				createOp = null;
			}
			break;
			
		default:
			if (status == -3) {
				Route.log.log(Level.FINER, "Error: Route {0} {1}. Restarting.", new Object[]{this, AsyncStatus.toString(createOp.status())});
			} else {
				Route.log.log(Level.INFO, "Error: Route {0} {1}. Restarting.", new Object[]{this, AsyncStatus.toString(createOp.status())});
			}	
			createOp.start();
			break;			
		}
	}	
	
	/**
	 * Get all connections currently running. Contract with other methods in
	 * this class is not guaranteed over return from this method.
	 * 
	 * @return an ordered list of connections
	 */
	public ArrayList<Connection> getRunningConnections() {
		// The connections are copied into a new list, so callers cannot change the route's own
		// list.
		ArrayList<Connection> connections = new ArrayList<Connection>();
		synchronized(running) {
			for (RunningConnection c : running) {
				connections.add(c.getConnection());
			}
		}
		return connections;
	}
	
	public AsyncChannelService getService() {
		return server;
	}
	
	public AsyncChannelClient getClient() {
		return client;
	}
	
	public String getBinding() {
		return binding;
	}
	public int getId() {
		return id;
	}
	
	public String getAddress(){
		return address;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
		// A limit of zero or less stops a running route. A stopped route is restarted while it is
		// below the new limit. A new limit at or below the current count stops accepting while
		// existing connections keep running.
		if (maxConnections <= 0 && routeRunning) {
			log.log(Level.FINE, "Max connections for {0} set to {1}. No further connections will be accepted.", 
					new Object[]{this.toString(), maxConnections});
			connector.stop();
			routeRunning = false;
		} else if (!routeRunning && running.size() < maxConnections) {
			log.log(Level.FINE, "Max connections changed for {0} to {1}. Route starting.",
					new Object[]{this.toString(), maxConnections});
			// A route configured with no connections has no connector yet
			if (connector == null) {
				connector = new Connector(server, binding, client, address);
				createOp = connector.createConnection(this);
			} else {
				connector.start();
			}
			createOp.start();
			routeRunning = true;
		} else if (routeRunning && maxConnections <= running.size()){
			log.log(Level.FINE, "Max connections decreased for {0}.\n This change has saturated max connections. " +
					"All currently running connections will continue to be serviced,\n but no further " +
					"connections will be accepted until resource becomes available", this.toString());
			connector.stop();
			routeRunning = false;
		}
	}
	
	/**
	 * The route has the following elements: service, binding (optional),
	 * client, address (optional), maxConnections (optional) and
	 * continueOnNoResource (optional). The id of a service or a client refers
	 * to an object of that id in the configuration context.
	 */
	public void initialize(Element element, Map<String,Object> context) throws XMLConfigurationException {		
		Element serviceElement = XMLConfigurationUtils.getUniqueElement(element, "service");
		if (serviceElement == null) {
			throw new XMLConfigurationException("Service element missing from route", element);
		}
		String serviceName = serviceElement.getAttribute("id");
		if (serviceName == null) {
			throw new XMLConfigurationException("id missing from route service", serviceElement);
		}
		
		server = (AsyncChannelService) context.get(serviceName);
		if (server == null) {
			throw new XMLConfigurationException("Unknown route service: " + serviceName, serviceElement);
		}
		
		binding = XMLConfigurationUtils.getUniqueElementText(serviceElement, "binding");
		
		Element clientElement = XMLConfigurationUtils.getUniqueElement(element, "client");
		if (clientElement == null) {
			throw new XMLConfigurationException("Client element missing from route", element);
		}
		String clientName = clientElement.getAttribute("id");
		if (clientName == null) {
			throw new XMLConfigurationException("id missing from route client", clientElement);
		}
		client = (AsyncChannelClient) context.get(clientName);
		if (client == null) {
			throw new XMLConfigurationException("Unknown route client: " + clientName, clientElement);
		}
		
		address = XMLConfigurationUtils.getUniqueElementText(clientElement, "address");
		
		log.log(Level.FINE, "route: server {0}[{1}], client {2}[{3}]", 
				new Object[]{serviceName, binding, clientName, address});
		
		
		//
		// check for a maximum number of connections -- either by being specified explicitly in the
		// route -- or indirectly through the maxConnectionsFile property
		//
		String numConn = XMLConfigurationUtils.getUniqueElementText(element, "maxConnections");
		String fileName = element.getAttribute("maxConnectionsFile");
		// maxConnections takes precedence over maxConnectionsFile. With neither present, the limit
		// is -1 and limitConnections stays false.
		if (numConn != null && !numConn.equals("")) {
			limitConnections = true;
			try {
				maxConnections = Integer.parseInt(numConn);
			} catch (NumberFormatException e) {
				throw new XMLConfigurationException("Max connections must be an integer value", element);
			}
		} else if (!fileName.equals("")) {
			limitConnections = true;
			maxConnections = getMaxConnectionsFromFile(fileName, element);
		} else {
			maxConnections = -1;
		}
		
		
		String contOnNoRsrc = XMLConfigurationUtils.getUniqueElementText(element, "continueOnNoResource");
		if (contOnNoRsrc != null) {
			// Any value other than "true", in any case, disables continuing. If the element is
			// absent, the default of true is kept.
			continueOnNoResource = Boolean.parseBoolean(contOnNoRsrc);
		}
	}
	
	private int getMaxConnectionsFromFile(String fileName, Element element) throws XMLConfigurationException {
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {			
				// Only the first line is read. For an empty file, readLine gives null, parseInt
				// throws, and the error is reported as a non-integer value.
				return Integer.parseInt(reader.readLine());
		}
		catch (NumberFormatException e) {
			throw new XMLConfigurationException("Max connections value in file " + fileName + " must be an integer value", element);
		}
		catch (FileNotFoundException e) {
			throw new XMLConfigurationException("Could not find max connections file " + fileName, element);
		}
		catch (IOException e) {
			XMLConfigurationException e2 = new XMLConfigurationException(e.toString(), element);
			// The wrapping exception keeps the original stack trace so the I/O failure point stays
			// visible.
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		}
	}

}
