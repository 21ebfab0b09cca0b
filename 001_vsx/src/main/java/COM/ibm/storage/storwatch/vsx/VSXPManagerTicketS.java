package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.storwatch.core.MessageWriter;
import COM.ibm.storage.util.tickettaker.Ticket;

import java.util.Vector;

/**
 * The work ticket of the performance manager: its request is the server vector built by
 * VSXPManagerTaskS.createServerList, its response the machine's rsSeascape.
 */
public class VSXPManagerTicketS extends Ticket {
   MessageWriter _mw;
   VSXPManagerTaskS task;
   private boolean retry;

   /** certExpire is not used by the threads of this code. */
   public VSXPManagerTicketS(Vector server, boolean certExpire, MessageWriter mw) {
      super(server);
      _mw = mw;
   }

   public void setRetry(boolean retry) {
      this.retry = retry;
   }

   public boolean getRetry() {
      return retry;
   }
}
