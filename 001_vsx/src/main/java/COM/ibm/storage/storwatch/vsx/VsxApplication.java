package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.APIFactory;
import COM.ibm.storage.storwatch.core.DBException;
import COM.ibm.storage.storwatch.core.Database;

import java.util.Vector;

/**
 * The VSX application as the tasks see it: whether its database is at the level the tasks need.
 */
public class VsxApplication {

   /** The tables of vsx.sql. */
   static final String[] TABLES = {"VSCHT", "VCLUA", "VMPDX", "VTSEQ", "VTSTATM", "VMCAP", "VMKHCAP",
                                   "VPCFG", "VPVOL", "VPCRK", "VPCCH"};

   /**
    * True when every table of the schema exists, false when one is missing or the database
    * cannot be reached.
    */
   public static boolean isDBUpgraded() {
      Database db = null;
      try {
         db = APIFactory.getDatabase(true);
         Vector table = new Vector(1);
         Vector columns = new Vector(1);
         columns.addElement("COUNT(*)");
         for (int i = 0; i < TABLES.length; i++) {
            table.removeAllElements();
            table.addElement(TABLES[i]);
            db.dbQuery(table, columns);
         }
         return true;
      } catch (DBException e) {
         System.err.println("VsxApplication: " + e.getMessage());
         return false;
      } finally {
         if (db != null) {
            db.dbDrop();
         }
      }
   }
}
