// Stand-in for the host framework's database access: builds SQL from table, column and value
// vectors and runs it over a JDBC connection. Values are bound as parameters; a clause is used as
// given. Query rows are Vectors of the columns' values in column order.
package COM.ibm.storage.storwatch.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class Database {
   Connection connection;

   Database(Connection connection) {
      this.connection = connection;
   }

   public Vector dbQuery(Vector tables, Vector columns) throws DBException {
      return dbQuery(tables, columns, "");
   }

   public Vector dbQuery(Vector tables, Vector columns, String clause) throws DBException {
      return query(select(tables, columns) + " " + clause, new Vector());
   }

   public Vector dbQuery(Vector tables, Vector columns, Vector whereColumns, Vector operators, Vector whereValues) throws DBException {
      return query(select(tables, columns) + where(whereColumns, operators), whereValues);
   }

   public void dbInsert(String table, Vector columns, Vector values) throws DBException {
      StringBuffer marks = new StringBuffer();
      for (int i = 0; i < values.size(); i++) {
         marks.append(i == 0 ? "?" : ",?");
      }
      dbInsert(dbPrepStatement("INSERT INTO " + table + " (" + join(columns, ",") + ") VALUES (" + marks + ")"), values);
   }

   public void dbInsert(PreparedStatement statement, Vector values) throws DBException {
      try {
         bind(statement, values, 0);
         statement.executeUpdate();
      } catch (SQLException e) {
         throw failure(e);
      }
   }

   public void dbUpdate(String table, Vector columns, Vector values, Vector keyColumns, Vector operators, Vector keyValues) throws DBException {
      StringBuffer sql = new StringBuffer("UPDATE " + table + " SET ");
      for (int i = 0; i < columns.size(); i++) {
         sql.append(i == 0 ? "" : ", ").append(columns.elementAt(i)).append(" = ?");
      }
      sql.append(where(keyColumns, operators));
      PreparedStatement statement = dbPrepStatement(sql.toString());
      try {
         bind(statement, values, 0);
         bind(statement, keyValues, values.size());
         statement.executeUpdate();
         statement.close();
      } catch (SQLException e) {
         throw failure(e);
      }
   }

   public void dbDelete(Vector tables, String clause) throws DBException {
      try {
         PreparedStatement statement = dbPrepStatement("DELETE FROM " + join(tables, ", ") + " " + clause);
         statement.executeUpdate();
         statement.close();
      } catch (SQLException e) {
         throw failure(e);
      }
   }

   public PreparedStatement dbPrepStatement(String sql) throws DBException {
      try {
         return connection.prepareStatement(sql);
      } catch (SQLException e) {
         throw failure(e);
      }
   }

   /** true commits, false rolls back. */
   public void dbCommit(boolean commit) throws DBException {
      try {
         if (commit) {
            connection.commit();
         } else {
            connection.rollback();
         }
      } catch (SQLException e) {
         throw failure(e);
      }
   }

   /** Rolls back what is not committed and closes the connection. */
   public void dbDrop() {
      try {
         if (!connection.getAutoCommit()) {
            connection.rollback();
         }
         connection.close();
      } catch (SQLException e) {
         System.out.println("Database: " + e.getMessage());
      }
   }

   private Vector query(String sql, Vector values) throws DBException {
      Vector rows = new Vector();
      try {
         PreparedStatement statement = dbPrepStatement(sql);
         bind(statement, values, 0);
         ResultSet result = statement.executeQuery();
         int count = result.getMetaData().getColumnCount();
         while (result.next()) {
            Vector row = new Vector(count);
            for (int i = 1; i <= count; i++) {
               row.addElement(result.getObject(i));
            }
            rows.addElement(row);
         }
         statement.close();
      } catch (SQLException e) {
         throw failure(e);
      }
      return rows;
   }

   private static String select(Vector tables, Vector columns) {
      return "SELECT " + join(columns, ", ") + " FROM " + join(tables, ", ");
   }

   private static String where(Vector columns, Vector operators) {
      StringBuffer sql = new StringBuffer();
      for (int i = 0; i < columns.size(); i++) {
         sql.append(i == 0 ? " WHERE " : " AND ").append(columns.elementAt(i))
            .append(' ').append(operators == null ? "=" : operators.elementAt(i)).append(" ?");
      }
      return sql.toString();
   }

   private static String join(Vector parts, String separator) {
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < parts.size(); i++) {
         text.append(i == 0 ? "" : separator).append(parts.elementAt(i));
      }
      return text.toString();
   }

   private static void bind(PreparedStatement statement, Vector values, int offset) throws SQLException {
      for (int i = 0; i < values.size(); i++) {
         statement.setObject(offset + i + 1, values.elementAt(i));
      }
   }

   private static DBException failure(SQLException e) {
      return new DBException(e.getSQLState() + ": " + e.getMessage());
   }
}
