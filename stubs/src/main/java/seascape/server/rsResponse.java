// Stand-in for the storage server's gateway response.
package seascape.server;

import java.io.Serializable;

public class rsResponse implements Serializable {
   private int code;
   private Object info;

   public rsResponse(int code, Object info) {
      this.code = code;
      this.info = info;
   }

   public int responseCode() { return code; }
   public Object info() { return info; }
}
