// Stand-in for the host framework: a password that cannot be decoded.
package COM.ibm.storage.storwatch.core;

public class EncryptionException extends Exception {
   public EncryptionException(String message) {
      super(message);
   }
}
