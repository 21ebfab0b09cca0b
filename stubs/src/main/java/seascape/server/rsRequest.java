// Stand-in for the storage server's gateway request.
package seascape.server;

import java.io.Serializable;

public class rsRequest implements Serializable {
   private int id, sessionID, transID;
   private String user, token;

   public rsRequest(int id, String user, String token) {
      this.id = id;
      this.user = user;
      this.token = token;
   }

   public void setSessionID(int sessionID) { this.sessionID = sessionID; }
   public void setTransID(int transID) { this.transID = transID; }
   int requestID() { return id; }
}
