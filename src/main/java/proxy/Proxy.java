/*
 * Builds a proxy from an XML configuration and then runs it as one long-lived operation.
 * initialize takes the executor from the registry map and creates services, then clients, then
 * routes through the factory maps, recording each under its id in that same map. Services and
 * routes are also kept in the Vectors that start and cancel walk through, while clients are kept
 * only in the registry. initialize must therefore run before start, or there is no executor and
 * nothing to start.
 */
package proxy;

import async.AsyncStatus;
import async.AsyncUptimeOp;
import async.channel.AsyncChannelClient;
import async.channel.AsyncChannelClientFactory;
import async.channel.AsyncChannelService;
import async.channel.AsyncChannelServiceFactory;

import common.InternalId;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;
import config.xml.XMLConfiguredObject;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements a proxy which can map any device to any other device.
 * 
 */
public final class Proxy extends AsyncUptimeOp implements XMLConfiguredObject {

    private static final Logger log = Logger.getLogger(Proxy.class.getName());
    
    // The operation completion executor.
    Executor executor;
    
    // Factory Registries
    Map<String, AsyncChannelServiceFactory> serviceFactoryMap;
    Map<String, AsyncChannelClientFactory> clientFactoryMap;
    
    // The AsyncChannelServices to manage
    Vector<AsyncChannelService> services;
    
    // the list of Routes to manage.
    Vector<Route> routes;
    
    /**
     * Incremented once per route element and never reset, so the first route built gets 0, the
     * second 1, and a second initialize call keeps counting from where the first stopped.
     */
    private int nextRouteId = 0;
    
    static final String ATTR_ID = "id";
    static final String ATTR_CLASS = "class";

    /**
     * The factory maps are stored as given, keyed by the class attribute value; executor stays
     * null until initialize reads it from the registry.
     */
    public Proxy(Map<String, AsyncChannelServiceFactory> sf,
                 Map<String, AsyncChannelClientFactory> cf) {

        services = new Vector<>();
        routes = new Vector<>();
        serviceFactoryMap = sf;
        clientFactoryMap = cf;
    }

    /*
     * Callback for when the service completes.
     */
    private void onServiceComplete(AsyncChannelService service) {
        // Registered as the completion callback of every service made in initializeServices; it
        // only logs and does not stop the proxy.
        log.log(Level.INFO, "Service {0} stopped with status {1}", new Object[]{service, AsyncStatus.toString(service.status())});
    }

    /*
     * Callback for when the route/op completes.
     */
    private void onRouteComplete(Route route) {
        log.log(Level.INFO, "Route {0} stopped with status {1}", new Object[]{route, AsyncStatus.toString(route.status())});
    }
    
    /**
     * Services added here, by hand or during initialize, are started and cancelled with the rest.
     */
    public void addService(AsyncChannelService service) {
        services.add(service);
    }
    
    public void addRoute(Route route) {
        routes.add(route);
    }

    @Override
    public Executor executor() {
        return this.executor;
    }

    @Override
    public void start() {
        // The superclass start comes first so uptime is measured from here; every service is then
        // started before any route.
        super.start();
        
        for (AsyncChannelService service: services) {
            service.start();
        }
        
        for (Route route: routes) {
            route.start();
        }
    }

    @Override
    public void cancel() {
    
        // The superclass is not called here; each service and then each route is cancelled in list
        // order.
        for (AsyncChannelService service: services) {
            service.cancel();
        }
        
        for (Route route: routes) {
            route.cancel();
        }
    }
    
    public Vector<Route> getRoutes() {
        // The live Vector is returned, so any change the caller makes also changes what start and
        // cancel iterate over.
        return routes;
    }

    private void initializeServices(Element servicesConfig, Map<String, Object> regMap) throws XMLConfigurationException {

        // DOM getElementsByTagName matches descendants at any depth, not only direct children, so
        // nested service elements are picked up too.
        NodeList services = servicesConfig.getElementsByTagName("service");
        
        for(int i=0; i<services.getLength(); i++) {
            Element serviceConfig = (Element)services.item(i);
            
            final AsyncChannelService service;
            
            String className, id;

            id = serviceConfig.getAttribute("id");
            // DOM getAttribute returns an empty string, not null, when the attribute is absent,
            // which is why emptiness is the test.
            if (id.isEmpty()) {
                throw new XMLConfigurationException("Service is missing id attribute", serviceConfig);
            }
            
            className = serviceConfig.getAttribute("class");

            if (className == null) {
                throw new XMLConfigurationException("Service is missing class attribute", serviceConfig);
            }

            // Create a service of the specified type
            AsyncChannelServiceFactory serviceFactory = this.serviceFactoryMap.get(className);
            
            if (serviceFactory == null) {
                throw new XMLConfigurationException("Unknown service class: " + className, serviceConfig);
            }

            // Check service name is unique
            if (regMap.get(id) != null) {
                // The registry is one namespace shared by services, clients and whatever the
                // caller already put in it, so an id equal to any existing key is rejected.
                throw new XMLConfigurationException("Service id duplicates existing id: " + id, serviceConfig);
            }
            
            service = serviceFactory.newInstance(null);
            
            service.completion(
                new Runnable() {
                    public void run() {
                        // The anonymous Runnable captures the final local, so each callback
                        // reports its own service.
                        onServiceComplete(service);
                    }
                }
            );
            
            if (service == null) {
                throw new XMLConfigurationException("Failed to create service '" + id + "'", serviceConfig);
            }
            
            log.log(Level.FINE, "service {0}, class {1}", new Object[]{id, className});
            // If this throws, services from earlier iterations stay added and registered, while
            // this one is neither.
            service.initialize(serviceConfig, regMap);
            
            this.addService(service);
            
            // Registration comes after initialize, so the map this service was initialized with
            // held only earlier entries.
            regMap.put(id, service);

        }

    }
    
    private void initializeClients(Element clientsConfig, Map<String, Object> regMap) throws XMLConfigurationException {

        NodeList clients = clientsConfig.getElementsByTagName("client");
        for(int i=0; i < clients.getLength(); i++) {
            Element clientConfig = (Element)clients.item(i);
            
            String className, id;

            id = clientConfig.getAttribute("id");
            if (id.isEmpty()) {
                throw new XMLConfigurationException("Client is missing id attribute", clientConfig);
            }
            
            className = clientConfig.getAttribute("class");

            if (className == null) {
                throw new XMLConfigurationException("Client is missing class attribute", clientConfig);
            }

            // Create a client of the specified type
            AsyncChannelClientFactory clientFactory = this.clientFactoryMap.get(className);
            
            if (clientFactory == null) {
                throw new XMLConfigurationException("Unknown client class: " + className, clientConfig);
            }

            // Check client name is unique
            if (regMap.get(id) != null) {
                throw new XMLConfigurationException("Client id duplicates existing id: " + id, clientConfig);
            }
            
            // Clients go only into the registry, so Proxy.start and cancel never touch them
            // directly.
            AsyncChannelClient client = clientFactory.newInstance();
            
            if (client == null) {
                throw new XMLConfigurationException("Failed to create client '" + id + "'", clientConfig);
            }
            
            log.log(Level.FINE, "client {0}, class {1}", new Object[]{id, className});
            client.initialize(clientConfig, regMap);
            
            regMap.put(id, client);
        }
    }

    private void initializeRoutes(Element routesConfig, final Map<String, Object> regMap) throws XMLConfigurationException {
    
        NodeList routes = routesConfig.getElementsByTagName("route");
        for(int i=0; i < routes.getLength(); i++) {
            Element routeConfig = (Element)routes.item(i);            
        
            // The route gets the next id from nextRouteId, and its completion is set to the
            // logging callback below.
            final Route route = new Route(null, this.nextRouteId++);
            
            
            route.completion(
                new Runnable() {
                    public void run() {
                        onRouteComplete(route);
                    }
                }
            );
            
            if (route == null) {
                throw new XMLConfigurationException("Failed to create route", routeConfig);
            }
            
            // By this point the registry holds every service and client, because initialize
            // processes those sections before routes.
            route.initialize(routeConfig, regMap);
                        
            this.addRoute(route);
        }
    }

    /*
	<proxy executor="Executor.jexec">
	 	<clients executor="Executor.jexec">
			...
		</clients>
		<services>
			...
		</services>
		<routes>
			...
		</routes>
	</proxy>
    */
    @Override
    public void initialize(Element proxyConfig, Map<String, Object> regMap) throws XMLConfigurationException {

        // A registry value of another type under this key fails here with a ClassCastException
        // rather than a configuration error.
        executor = (Executor)regMap.get(InternalId.EXECUTOR);
        
        if (executor == null) {
            throw new XMLConfigurationException("Internal error: No executor found", proxyConfig);
        }

        // Get the list of services and process them.
        Element servicesConfig = XMLConfigurationUtils.getUniqueElement(proxyConfig, "services");

        // getUniqueElement looks only at direct children; it throws on more than one services
        // element and returns null on none.
        if (servicesConfig == null) {
            throw new XMLConfigurationException("No services element found in configuration file", proxyConfig);
        }

        // Services, clients and routes are processed in that order, and a throw from any step
        // leaves the earlier sections already built and registered.
        initializeServices(servicesConfig, regMap);

        // Get the list of clients and process them.
        Element clientsConfig = XMLConfigurationUtils.getUniqueElement(proxyConfig, "clients");

        if (clientsConfig == null) {
            throw new XMLConfigurationException("No clients element found in configuration file", proxyConfig);
        }

        initializeClients(clientsConfig, regMap);
        
        // Get the list of routes and process them.
        Element routesConfig = XMLConfigurationUtils.getUniqueElement(proxyConfig, "routes");

        if (routesConfig == null) {
            throw new XMLConfigurationException("No routes element found in configuration file", proxyConfig);
        }

        initializeRoutes(routesConfig, regMap);
    }
}
