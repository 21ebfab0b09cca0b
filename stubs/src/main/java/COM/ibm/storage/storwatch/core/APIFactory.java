// Stand-in for the host framework: hands out its services by name, the installed locale and
// database connections. The database is the JDBC URL of the setting storwatch.db.url, by default
// an embedded Derby database in the folder db under the home folder.
package COM.ibm.storage.storwatch.core;

import COM.ibm.storage.storwatch.coreimpl.StorWatchServlet;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Locale;

public class APIFactory {
   private static Hashtable apis = new Hashtable();
   static {
      apis.put("MessagesAPI", new MessagesAPI());
      apis.put("PathNameAPI", new PathNameAPI());
      apis.put("EncryptionAPI", new EncryptionAPI());
      apis.put("IndexGenerationAPI", new IndexGenerationAPI());
   }

   public static Object getAPI(String name) {
      return apis.get(name);
   }

   public static Locale getInstalledLocale() {
      return Locale.getDefault();
   }

   public static Database getDatabase(boolean autoCommit) throws DBException {
      String url = StorWatchServlet.getProperty("storwatch.db.url");
      if (url == null) {
         url = "jdbc:derby:" + ((PathNameAPI) getAPI("PathNameAPI")).getHomePath() + File.separator + "db;create=true";
      }
      try {
         Connection connection = DriverManager.getConnection(url);
         connection.setAutoCommit(autoCommit);
         return new Database(connection);
      } catch (SQLException e) {
         throw new DBException(e.getSQLState() + ": " + e.getMessage());
      }
   }
}
