/**
 * Version.
 */
public class Version 
{
   /**
    * Holds the same value as JARP.VERSION, which main prints for --version.
    */
   public static final String VERSION = "1.11.113";
}
