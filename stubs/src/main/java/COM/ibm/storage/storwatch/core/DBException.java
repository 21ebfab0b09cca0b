// Stand-in for the host framework: a failed database call.
package COM.ibm.storage.storwatch.core;

public class DBException extends Exception {
   public DBException(String message) {
      super(message);
   }
}
