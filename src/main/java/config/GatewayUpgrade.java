package config;

import config.xml.XMLConfigurationUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command-line tool that copies settings from a pre-upgrade configuration into the new version's
 * configuration and writes the merged result to a separate output file. Every change and conflict
 * is reported on standard error.
 */
public class GatewayUpgrade {

    public static String SERVICES = "services";
    public static String ROUTES = "routes";
    public static String CLIENTS = "clients";
    public static String SERVICE = "service";
    public static String CLIENT = "client";
    public static String ROUTE = "route";

    private static final String CLASS = "class";
    private static final String ID = "id";
    private static final String SUBSERVICE = "subService";
    private static final String TCPCLIENT = "tcpclient";
    private static final String REPLACE = "Replaced";
    private static final String ADD = "Added";

    private static final String VERSION_462 = "4.62";
    private static final String VERSION_470 = "4.70";
    private static final String VERSION_500 = "5.00";

    private String oldConfigFile;
    private String newConfigFile;
    private String outputFile;
    private String oldVersion;
    private String newVersion;

    private Document oldDocument;
    private Document newDocument;

    /**
     * Main method to start the upgrade.
     * 
     * @param args
     *            old version, old configuration, new version, new configuration, output file
     */
    public static void main(String[] args) {

        // Arguments after the fifth are ignored.
        if (args.length < 5) {
            System.err
                    .println("Usage : GatewayUpgrade <Pre-upgrade version> <Pre-upgrade file>");
            System.err.println("                       <New version> <New version file> <output>");
            return;
        }
        GatewayUpgrade upgrade = new GatewayUpgrade(args[0], args[1], args[2], args[3], args[4]);
        // Validation runs before any parsing. It stops when an input file is missing or when the
        // output file already exists, so an existing file is never overwritten.
        if (!upgrade.validate())
            return;
        upgrade.process();

    }

    /**
     * Creates a new upgrade.
     * 
     * @param oldVersion
     *            Pre-upgrade version
     * @param oldConfigFile
     *            Old configuration file
     * @param newVersion
     *            New version
     * @param newConfigFile
     *            New configuration file
     * @param outputFile
     *            New configuration file with changes applied
     */
    public GatewayUpgrade(String oldVersion, String oldConfigFile, String newVersion,
            String newConfigFile, String outputFile) {
        this.oldVersion = oldVersion;
        this.oldConfigFile = oldConfigFile;

        this.newVersion = newVersion;
        this.newConfigFile = newConfigFile;

        this.outputFile = outputFile;
    }

    /**
     * Run the upgrade, checking the new configuration compared to the old configuration.
     */
    public void process() {
        // Only upgrades from 4.62 or 4.70 to 5.00 are accepted. The checks are prefix matches, so
        // "4.70.1" and "5.00b" also pass.
        if ((!(oldVersion.startsWith(VERSION_470) || oldVersion.startsWith(VERSION_462)) || !newVersion
                .startsWith(VERSION_500))) {
            System.err.println("Upgrade from " + oldVersion + " to " + newVersion
                    + " is not supported.");
            return;
        }

        oldDocument = loadInputFile(oldConfigFile);
        newDocument = loadInputFile(newConfigFile);
        // loadInputFile has already said why a file could not be read
        if (oldDocument == null || newDocument == null)
            return;

        Element oldRootElement = oldDocument.getDocumentElement();
        Element newRootElement = newDocument.getDocumentElement();

        // Services section
        checkEntries(oldRootElement, newRootElement, SERVICES, SERVICE);

        // Client section
        checkEntries(oldRootElement, newRootElement, CLIENTS, CLIENT);

        // routes section
        checkRoutes(oldRootElement, newRootElement);

        // top-level elements
        checkTopLevel(oldRootElement, newRootElement);

        // output document
        outputXml();
    }

    /**
     * Compare top-level entries
     * 
     * @param oldRootElement
     *            Root element of the old configuration
     * @param newRootElement
     *            Root element of the new configuration
     */
    private void checkTopLevel(Element oldRootElement, Element newRootElement) {
        // Top-level elements are keyed by element name, so when a name repeats, only its last
        // occurrence is compared.
        HashMap<String, Element> oldElements = listTopLevel(oldRootElement);
        HashMap<String, Element> newElements = listTopLevel(newRootElement);

        Element oldElement;
        Element newElement;
        for (String key : oldElements.keySet()) {
            oldElement = oldElements.get(key);
            newElement = newElements.get(key);
            // Any difference, including attributes, child text and whitespace nodes, makes the old
            // element replace the new one as a whole. Elements that exist only in the new file are
            // left as they are, and those only in the old file are added.
            if (newElement == null) {
                logChange(null, null, key, ADD);
                newRootElement.appendChild(newDocument.importNode(oldElement, true));
            } else if (!oldElement.isEqualNode(newElement)) {
                // A node from the old document must be imported, with all its descendants, before
                // it can be inserted into the new document.
                Node oldNode = newDocument.importNode(oldElement, true);
                logChange(null, null, key, REPLACE);
                newElement.getParentNode().replaceChild(oldNode, newElement);
            }
        }
    }

    /**
     * Returns the client element with id "tcpclient" found under any route. The break leaves only
     * the inner loop, so when several routes hold one, the last route wins.
     */
    private Element getTcpClient(Element routesElement) {
        Element tcpElement = null;
        NodeList nl = routesElement.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            String nodeName = node.getNodeName();
            if (nodeName.equals(ROUTE)) {
                NodeList nl2 = node.getChildNodes();
                for (int j = 0; j < nl2.getLength(); j++) {
                    Node child = nl2.item(j);
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        Element childElement = (Element) child;
                        if ((childElement.getNodeName().equals(CLIENT))
                                && (childElement.getAttribute(ID).equals(TCPCLIENT))) {
                            tcpElement = childElement;
                            break;
                        }
                    }
                }
            }
        }
        return tcpElement;
    }

    /**
     * Compare routes section
     * 
     * @param oldRootElement
     *            Root element of the old configuration
     * @param newRootElement
     *            Root element of the new configuration
     */
    private void checkRoutes(Element oldRootElement, Element newRootElement) {
        try {
            Element oldRouteElement = XMLConfigurationUtils.getUniqueElement(oldRootElement,
                    ROUTES);
            Element newRouteElement = XMLConfigurationUtils.getUniqueElement(newRootElement,
                    ROUTES);

            // Look for the instance of the tcpClient in the routes section
            Element oldTcpElement = getTcpClient(oldRouteElement);
            Element newTcpElement = getTcpClient(newRouteElement);

            // If the tcpClients in the routes are not the same - replace the new one with the
            // old. One that the new routes lack has been removed with its route.
            if (oldTcpElement != null && newTcpElement == null) {
                System.err.println("The " + CLIENT + " " + TCPCLIENT + " has been removed from the routes.");
            } else if (oldTcpElement != null && !(oldTcpElement.isEqualNode(newTcpElement))) {
                Node oldNode = newDocument.importNode(oldTcpElement, true);
                logChange(null, ROUTE, TCPCLIENT, REPLACE);
                newTcpElement.getParentNode().replaceChild(oldNode, newTcpElement);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Check generic services or clients for changes
     * 
     * @param oldRootElement
     *            Root element of the old configuration
     * @param newRootElement
     *            Root element of the new configuration
     * @param sectionName
     *            Section name, either CLIENTS or SERVICES
     * @param entryName
     *            Entry name, either SERVICE or CLIENT
     */
    private void checkEntries(Element oldRootElement, Element newRootElement, String sectionName,
            String entryName) {

        HashMap<String, Entry> oldEntries;
        HashMap<String, Entry> newEntries;

        try {
            Element oldElement = XMLConfigurationUtils.getUniqueElement(oldRootElement, sectionName);
            Element newElement = XMLConfigurationUtils.getUniqueElement(newRootElement, sectionName);
            oldEntries = listEntries(oldElement, entryName);
            newEntries = listEntries(newElement, entryName);

            // Only entries from the old file drive the merge. Entries that exist only in the new
            // file are kept unchanged.
            for (String key : oldEntries.keySet()) {
                Entry oldEntry = oldEntries.get(key);
                Entry newEntry = newEntries.get(key);
                if (newEntry == null) {
                    // if the service/client entry is not in the new configuration, we don't really
                    // know in what environment it should go
                    System.err.println("The " + entryName + " " + key + " has been removed.");
                    continue;
                }
                // Check to see if the entries have the same class name
                String oldClass = oldEntry.getClassName();
                String newClass = newEntry.getClassName();
                // getAttribute gives "" for a missing class attribute, so an entry that gains or
                // loses the attribute counts as a class change and is skipped.
                if (oldClass != null && newClass != null && !oldClass.equals(newClass)) {
                    System.err.println("Class name has changed for " + entryName + " " + key);
                    continue;
                }
                // Check to see if the entry have the same sub service
                if (oldEntry.getSubEntry() != null && newEntry.getSubEntry() != null
                        && !(oldEntry.getSubEntry().equals(newEntry.getSubEntry()))) {
                    System.err.println("Sub-service is different for " + entryName + " " + key);
                    continue;
                }

                HashMap<String, Element> oldElements = oldEntry.getElements();
                Node oldNode;

                // Child elements are matched by name. Children missing from the new entry are
                // appended at its end, and children that exist only in the new entry are kept.
                for (String jey : oldElements.keySet()) {
                    // Check elements in the old entry not in the new entry
                    if (newEntry.getElements().get(jey) == null) {
                        oldNode = newDocument.importNode(oldEntry.getElements().get(jey), true);
                        logChange(key, entryName, jey, ADD);
                        newEntry.getEntry().appendChild(oldNode);
                        // Check for changed elements
                    } else if (!(oldElements.get(jey).isEqualNode(newEntry.getElements().get(jey)))) {
                        oldNode = newDocument.importNode(oldElements.get(jey), true);
                        logChange(key, entryName, jey, REPLACE);
                        newEntry.getEntry()
                                .replaceChild(oldNode, newEntry.getElements().get(jey));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns top-level elements.
     * 
     * @param rootElement
     *            Root element of the document.
     * @return top-level elements
     */
    private HashMap<String, Element> listTopLevel(Element rootElement) {

        HashMap<String, Element> elements = new HashMap<String, Element>();
        NodeList nl = rootElement.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            String nodeName = node.getNodeName();
            // Services, clients and routes are skipped because the other checks handle them. Text
            // and comment nodes are skipped as well.
            if (!nodeName.equals(SERVICES) && !nodeName.equals(CLIENTS)
                    && !nodeName.equals(ROUTES) && node.getNodeType() != Node.TEXT_NODE
                    && node.getNodeType() != Node.COMMENT_NODE) {
                elements.put(nodeName, (Element) node);
            }
        }
        return elements;
    }

    /**
     * Returns service/client entries.
     * 
     * @param element
     *            Services or clients section
     * @param name
     *            Entry name, either SERVICE or CLIENT
     * @return HashMap of Entry objects
     */
    private HashMap<String, Entry> listEntries(Element element, String name) {
        HashMap<String, Entry> entries = new HashMap<String, Entry>();

        NodeList nl = element.getChildNodes();

        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeName().equals(name) && node.getNodeType() == Node.ELEMENT_NODE) {
                Element element2 = (Element) node;
                Entry entry = new Entry();
                // A missing id reads as "", so entries without an id share one key and only the
                // last is kept.
                entry.setId(element2.getAttribute(ID));
                entry.setClassName(element2.getAttribute(CLASS));
                NodeList entryNodeList = element2.getChildNodes();

                for (int j = 0; j < entryNodeList.getLength(); j++) {
                    Node child = entryNodeList.item(j);
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        // A subService child is only recorded by its id for the comparison; it is
                        // never copied over as an element.
                        if (child.getNodeName().equals(SUBSERVICE)) {
                            entry.setSubEntry(((Element) child).getAttribute(ID));
                        } else {
                            // When two children share a name, only the last one is kept and
                            // merged.
                            entry.getElements().put(child.getNodeName(), (Element) child);
                        }
                    }
                }
                entry.setEntry(element2);
                entries.put(entry.getId(), entry);
            }
        }

        return entries;
    }

    /**
     * Load a configuration file and return a Document
     * 
     * @param f
     *            Path to configuration file
     * @return Document
     */
    private Document loadInputFile(String f) {
        // On any parse failure, the error is printed and null is returned.
        Document doc = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            doc = builder.parse(f);
        } catch (Exception e) {
            System.err.println("Failed to load " + f + "\n" + e);
        }
        return doc;
    }

    /**
     * Validate input and output files
     * 
     * @return true if all validations are passed, false otherwise
     */
    private boolean validate() {

        if (!fileExists(oldConfigFile) || !fileExists(newConfigFile)) {
            System.err.println("Input configuration files are missing.");
            return false;
        }

        if (fileExists(outputFile)) {
            System.err.println("Output file already exists.");
            return false;
        }

        return true;
    }

    /**
     * Does the file exist?
     * 
     * @param path
     *            Path to the file
     * @return if the file exists
     */
    private boolean fileExists(String path) {
        File f = new File(path);
        return f.exists();
    }

    /**
     * Output the new configuration to the output file
     */
    private void outputXml() {
        Source source = new DOMSource(newDocument);
        // The default Transformer is an identity transform, so the merged DOM is written without
        // reformatting.
        Result result = new StreamResult(outputFile);
        Transformer xformer;
        try {
            xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(source, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null element means a top-level change, and a null service means a change in routes.
     * Otherwise the message names the entry type and its id.
     */
    private void logChange(String service, String element, String name, String action) {
        if (element == null)
            System.err.println(action + " \"" + name + "\" at the top-level.");
        else if (service == null) {
            System.err.println(action + " \"" + name + "\" in routes.");
        } else
            System.err.println(action + " \"" + name + "\" in the " + element + ", " + service
                    + ".");
    }

    /**
     * Holds one service or client as parsed by listEntries: its id, class, sub-service id, its
     * element and its child elements keyed by name.
     */
    class Entry {
        // Entry id
        private String id;
        // Entry class name
        private String className;
        // Sub-service
        private String subEntry;
        // Entry element
        private Element entry;
        // Child elements
        private HashMap<String, Element> elements = new HashMap<String, Element>();

        protected String getId() {
            return id;
        }

        protected void setId(String id) {
            this.id = id;
        }

        protected String getClassName() {
            return className;
        }

        protected void setClassName(String className) {
            this.className = className;
        }

        protected String getSubEntry() {
            return subEntry;
        }

        protected void setSubEntry(String subEntry) {
            this.subEntry = subEntry;
        }

        protected Element getEntry() {
            return entry;
        }

        protected void setEntry(Element entry) {
            this.entry = entry;
        }

        protected HashMap<String, Element> getElements() {
            return elements;
        }

        protected void setElements(HashMap<String, Element> elements) {
            this.elements = elements;
        }

    }
}
