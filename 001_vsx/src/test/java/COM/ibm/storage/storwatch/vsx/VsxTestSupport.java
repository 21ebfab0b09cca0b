package COM.ibm.storage.storwatch.vsx;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import seascape.server.StorageServerStandIn;

/**
 * What the VSX tests share: the example storage servers of stubs/, a fresh in-memory database
 * with the schema, SQL, and the output of an action.
 */
class VsxTestSupport {
   static final String EXAMPLE = "../stubs/example/";
   static final String SCHEMA = "target/classes/COM/ibm/storage/storwatch/vsx/resources/vsx.sql";
   private static boolean serving;
   private static int databases;
   /** What the running action has written so far. */
   static ByteArrayOutputStream written;

   interface Action {
      void run() throws Exception;
   }

   /** Serves the two example machines (127.0.0.2 and 127.0.0.3) in this JVM, once. */
   static synchronized void startStandIns() throws Exception {
      if (!serving) {
         StorageServerStandIn.main(new String[] {EXAMPLE + "machine1.properties", EXAMPLE + "machine2.properties"});
         serving = true;
      }
      System.setProperty("vsx.protocol", "http");
      System.setProperty("vsx.retryminutes", "0");
   }

   /** Points the host at a new empty in-memory database. */
   static void newDatabase() {
      System.setProperty("storwatch.db.url", "jdbc:derby:memory:vsxtest" + (++databases) + ";create=true");
   }

   /** A new in-memory database with the schema. */
   static void newSchema() throws Exception {
      newDatabase();
      sqlFile(SCHEMA);
   }

   /** Runs the statements of an SQL file; they end with ';'. */
   static void sqlFile(String path) throws Exception {
      sql(new String(Files.readAllBytes(Paths.get(path))).replaceAll("(?m)^--.*$", "").split(";"));
   }

   static void sql(String... statements) throws Exception {
      try (Connection c = DriverManager.getConnection(System.getProperty("storwatch.db.url"));
           Statement s = c.createStatement()) {
         for (String statement : statements) {
            if (statement.trim().length() > 0) {
               s.execute(statement);
            }
         }
      }
   }

   /** The rows of a query, each a Vector of its values. */
   static Vector rows(String query) throws Exception {
      Vector rows = new Vector();
      try (Connection c = DriverManager.getConnection(System.getProperty("storwatch.db.url"));
           ResultSet r = c.createStatement().executeQuery(query)) {
         while (r.next()) {
            Vector row = new Vector();
            for (int i = 1; i <= r.getMetaData().getColumnCount(); i++) {
               row.addElement(r.getObject(i));
            }
            rows.addElement(row);
         }
      }
      return rows;
   }

   /** What the action writes to standard output and error; it is written on as well. */
   static String output(Action action) throws Exception {
      PrintStream out = System.out;
      PrintStream err = System.err;
      ByteArrayOutputStream text = written = new ByteArrayOutputStream();
      PrintStream both = new PrintStream(text, true);
      System.setOut(both);
      System.setErr(both);
      try {
         action.run();
      } finally {
         System.setOut(out);
         System.setErr(err);
         out.print(text);
      }
      return text.toString();
   }
}
