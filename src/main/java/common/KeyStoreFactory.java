package common;

import config.xml.XMLConfigurationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import sun.security.util.Password;

/**
 * Factory class to initialise a keystore (for SSL context) from configuration
 */
public class KeyStoreFactory
{

    private static final String     ATTR_FILE               = "file";
    private static final String     ATTR_PASSWORD           = "password";
    // Characters of a password file beyond this length are ignored.
    private static final int        MAX_PASS_LENGTH         = 512;
    private static final Logger     log                     = Logger.getLogger(KeyStoreFactory.class.getName());
    private Element                 keyStoreElement;
    private Map<String, Object>     idMap;
    private char[]                  keystorePass;
    private String                  keyStoreFile;
    private String                  keyStorePasswordFile;


    /**
     * Creates a new factory with keystore type is JKS
     * 
     * @param ksElement
     *            The keystore top level element
     * @param idMap
     *            HashMap of c-level objects                
     */
    public KeyStoreFactory(Element ksElement, Map<String, Object> idMap)
    {
        this.keyStoreElement = ksElement;
        this.idMap = idMap;
    }

    /**
     * Initializes the keystore KeyStore and returns it.
     * 
     * @return The initialised keystore
     * @throws XMLConfigurationException
     *             On initialisation errors.
     */
    public KeyStore initializeKeyStore() throws XMLConfigurationException
    {
        KeyStore keyHandler = null;
        boolean usedDefaultPass = false;
        boolean keyLoaded = false;
        // Unboxing requires idMap to hold PWD_PROMPT_FLAG; a missing entry throws
        // NullPointerException here.
        boolean promptForPass = (Boolean) idMap.get(InternalId.PWD_PROMPT_FLAG);
        keyStoreFile = keyStoreElement.getAttribute(ATTR_FILE);

        // DOM getAttribute returns "" for an absent attribute, so this tests for a missing file
        // attribute.
        if (keyStoreFile.equals(""))
        {
            throw new XMLConfigurationException(
                "Keystore has missing file attribute",
                keyStoreElement);
        }

        log.log(Level.FINE, "Initializing keystore {0}", keyStoreFile);

        keyStorePasswordFile = keyStoreElement.getAttribute(ATTR_PASSWORD);
        
        try
        {
            // Password sources are tried in this order: the password file named in the
            // configuration, then DEFAULT_PWD from idMap, then the interactive prompt below.
            if (!keyStorePasswordFile.equals(""))
            {
                // Password has been set in the config. Get password from the file.
                getPasswordFromFile();
                keyHandler = loadKeyStore();
                keyLoaded = true;
            }
            else
            {
                if (idMap.containsKey(InternalId.DEFAULT_PWD))
                {
                    usedDefaultPass = true;
                    keystorePass = (char[]) idMap.get(InternalId.DEFAULT_PWD);
                    keyHandler = loadKeyStore();
                    keyLoaded = true;
                }
                else
                {
                    // No password in config, none on command-line
                    if (!promptForPass)
                    {
                        // No prompt passed to gateway - so end execution
                        System.err.println("No password supplied for keystore " + keyStoreFile);
                        // When no password source is available, the whole process ends here with
                        // NEED_JKS_PASS instead of throwing.
                        System.exit(ExitCode.NEED_JKS_PASS);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The process exits with WRONG_JKS_PASS only when the default password was used and
            // the cause is UnrecoverableKeyException. A wrong password from a file, or any other
            // failure, is rethrown with the original message and stack trace.
            if (usedDefaultPass && (e.getCause() instanceof UnrecoverableKeyException))
            {
                // Incorrect password supplied on command-line.
                System.err.println("Incorrect password supplied for keystore " + keyStoreFile); 
                System.exit(ExitCode.WRONG_JKS_PASS);
            }
            e.printStackTrace();
            XMLConfigurationException savedException =
                new XMLConfigurationException(e.getMessage(), keyStoreElement);
            savedException.setStackTrace(e.getStackTrace());
            throw savedException;
        }

        // The prompt loop runs only when nothing was loaded above, which means prompting is
        // allowed and neither a file nor a default password exists.
        int numTries = 3;
        int tryNo = 1;
        String message = null;
        
        // See if the keystore has been loaded
        while ((tryNo <= numTries) && !keyLoaded)
        {
            if (tryNo == 1)
            {
                message = "Enter password for keystore" + keyStoreFile;
            }
            else
            {
                message = "Re-enter password for keystore" + keyStoreFile;
            }
            // Get the password from stdin
            promptForPass(message);
            try
            {
                keyHandler = loadKeyStore();
                keyLoaded = true;
            }
            catch (Exception e)
            {
                // Only an UnrecoverableKeyException cause uses up an attempt and asks again. Any
                // other failure stops at once.
                if (e.getCause() instanceof UnrecoverableKeyException)
                {
                    // Probably a bad password - so just ask again
                    System.out.println("Password incorrect");
                }
                else
                {
                    // Something else has gone wrong
                    e.printStackTrace();
                    XMLConfigurationException savedException =
                        new XMLConfigurationException(e.getMessage(), keyStoreElement);
                    savedException.setStackTrace(e.getStackTrace());
                    throw savedException;
                }
            }
            tryNo++;
        }
        
        // Reached after three wrong entries.
        if (!keyLoaded)
        {
            // Have run out of tries. So just report this against the keystore.
            throw new XMLConfigurationException("Maximum password attempts exceeded", keyStoreElement);
        }
        // return the initialised key handler.
        return keyHandler;
    }


    /**
     * Getter for keystore pass
     * 
     * @return the keystore password as a char array
     */
    public char[] getKeyStorePass()
    {
        // This is the field itself, set by initializeKeyStore. SSLContextFactory passes it to the
        // key manager.
        return keystorePass; 
    }


    /**
     * Getter for keystore file
     * 
     * @return the keystore filename as a String
     */
    public String getKeyStoreFile()
    {
        return keyStoreFile;
    }


    /**
     * Load a JKS keystore from the keystore file.
     * 
     * @return The JKS
     * @throws IOException
     *             IO error (message, stack trace)
     * @throws Exception
     *             Any other.
     */
    private KeyStore loadKeyStore()
            throws IOException, Exception
    {
        KeyStore worker = KeyStore.getInstance("JKS");
        // The same password both opens the store and, in SSLContextFactory, recovers the private
        // keys.
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            worker.load(in, keystorePass);
        }
        return worker;
    }


    /**
     * Gets a password from a file.
     * 
     * @throws XMLConfigurationException
     *             IO, no file, JDK reporting, anything.
     */
    private void getPasswordFromFile()
            throws XMLConfigurationException
    {
        try
        {
            InputStreamReader isr = new InputStreamReader(
                new FileInputStream(keyStorePasswordFile), "UTF-8");
            // Only the first line of the file is used. Characters past 512 are dropped, but
            // reading continues to the line end, so a 600-character line gives a 512-character
            // password.
            char[] textPass = new char[MAX_PASS_LENGTH];
            int passCount = 0;
            int input;

            // Read up to the first line break or end of file
            while ((input = isr.read()) != -1 && input != '\n' && input != '\r')
            {
                if (passCount < MAX_PASS_LENGTH)
                {
                    textPass[passCount++] = (char) input;
                }
            }
            // The password is copied to its exact length so the unused slots of the 512-char
            // buffer are not part of it.
            keystorePass = new char[passCount];
            System.arraycopy(textPass, 0, keystorePass, 0, passCount);
            isr.close();
        }
        catch (FileNotFoundException e)
        {
            throw new XMLConfigurationException("Keystore password file " +
                keyStorePasswordFile + " could not be found for keystore " +
                keyStoreFile, keyStoreElement);
        }
        catch (IOException e)
        {
            XMLConfigurationException savedException =
                new XMLConfigurationException(e.toString(), keyStoreElement);
            savedException.setStackTrace(e.getStackTrace());
            throw savedException;
        }
    }


    /**
     * Prompts for a password on standard input.
     * 
     * @throws XMLConfigurationException
     *             IO, no file, JDK reporting, anything.
     */
    private void promptForPass(String message)
            throws XMLConfigurationException
    {
        try
        {
            System.out.print(message + ": ");
            keystorePass = Password.readPassword(System.in);
            if (keystorePass == null)
            {
                // A null result is turned into an empty password so loadKeyStore always gets an
                // array.
                keystorePass = new char[0];
            }
        }
        catch (IOException e)
        {
            XMLConfigurationException savedException =
                new XMLConfigurationException(e.toString(), null);
            savedException.setStackTrace(e.getStackTrace());
            throw savedException;
        }
    }
}
