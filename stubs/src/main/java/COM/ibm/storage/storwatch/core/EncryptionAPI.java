// Stand-in for the host framework's password store. The host's encryption is not rebuilt:
// base64Decode really decodes, decrypt returns its argument, so a registered password is stored
// as the base64 of the plain password.
package COM.ibm.storage.storwatch.core;

import java.util.Base64;

public class EncryptionAPI {
   public String base64Decode(String text) throws EncryptionException {
      try {
         return new String(Base64.getDecoder().decode(text));
      } catch (IllegalArgumentException e) {
         throw new EncryptionException("not base64: " + e.getMessage());
      }
   }

   public String decrypt(String text) throws EncryptionException {
      return text;
   }
}
