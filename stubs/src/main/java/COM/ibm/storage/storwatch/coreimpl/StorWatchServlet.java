// Stand-in for the host framework: its settings, here Java system properties.
package COM.ibm.storage.storwatch.coreimpl;

public class StorWatchServlet {
   public static String getProperty(String name) {
      return System.getProperty(name);
   }
}
