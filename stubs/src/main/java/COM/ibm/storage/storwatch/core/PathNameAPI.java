// Stand-in for the host framework: the home folder, from the setting storwatch.home.
package COM.ibm.storage.storwatch.core;

import COM.ibm.storage.storwatch.coreimpl.StorWatchServlet;

public class PathNameAPI {
   public String getHomePath() {
      String home = StorWatchServlet.getProperty("storwatch.home");
      return home != null ? home : System.getProperty("user.dir");
   }
}
