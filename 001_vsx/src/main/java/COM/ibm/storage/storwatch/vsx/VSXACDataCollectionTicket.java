package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.MessageWriter;
import COM.ibm.storage.util.tickettaker.Ticket;

import java.util.Vector;

/**
 * The work ticket of the asset and capacity collection: its request is the server vector built
 * by VSXACDataCollectionTask.createServerList, its response the machine's rsSeascape.
 */
public class VSXACDataCollectionTicket extends Ticket {
   MessageWriter messageWriter;
   VSXACDataCollectionTask task;
   private boolean retry;

   public VSXACDataCollectionTicket(Vector server, MessageWriter messageWriter) {
      super(server);
      this.messageWriter = messageWriter;
   }

   public void setRetry(boolean retry) {
      this.retry = retry;
   }

   public boolean getRetry() {
      return retry;
   }
}
