// Stand-in for the host framework: named counters, kept in a table of its own (SWINDEX).
package COM.ibm.storage.storwatch.core;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class IndexGenerationAPI {
   /** The next value of the named counter, starting at 1. */
   public synchronized Integer getNextIndex(String name, Database db) throws DBException {
      try {
         Statement statement = db.connection.createStatement();
         statement.executeUpdate("CREATE TABLE SWINDEX (I_NAME VARCHAR(64) NOT NULL PRIMARY KEY, I_LAST INTEGER)");
         statement.close();
      } catch (SQLException e) {
         if (!"X0Y32".equals(e.getSQLState())) {      // the table exists already
            throw new DBException(e.getSQLState() + ": " + e.getMessage());
         }
      }
      Vector table = new Vector(1);
      table.addElement("SWINDEX");
      Vector columns = new Vector(1);
      columns.addElement("I_LAST");
      Vector key = new Vector(1);
      key.addElement("I_NAME");
      Vector value = new Vector(1);
      value.addElement(name);
      Vector rows = db.dbQuery(table, columns, key, null, value);
      Vector next = new Vector(1);
      if (rows.size() == 0) {
         next.addElement(new Integer(1));
         columns.addElement("I_NAME");
         next.addElement(name);
         db.dbInsert("SWINDEX", columns, next);
      } else {
         next.addElement(new Integer(((Integer) ((Vector) rows.elementAt(0)).elementAt(0)).intValue() + 1));
         db.dbUpdate("SWINDEX", columns, next, key, null, value);
      }
      return (Integer) next.elementAt(0);
   }
}
