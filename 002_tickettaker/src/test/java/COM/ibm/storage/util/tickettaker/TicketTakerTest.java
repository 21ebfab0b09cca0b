/*
 * Exercises TicketTaker with three kinds of WorkThread: Doubler answers with twice the request,
 * Thrower fails every ticket, and Sleeper blocks until it is interrupted.
 */
package COM.ibm.storage.util.tickettaker;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TicketTakerTest {

   public static class Doubler extends WorkThread {
      public void processTicket(Ticket t) {
         t.setResponse(new Integer(((Integer) t.getRequest()).intValue() * 2));
      }
   }

   public static class Thrower extends WorkThread {
      public void processTicket(Ticket t) {
         throw new IllegalStateException("broken " + t.getRequest());
      }
   }

   public static class Sleeper extends WorkThread {
      public void processTicket(Ticket t) {
         try {
            Thread.sleep(60000);
         } catch (InterruptedException e) {
         }
      }
   }

   @Test(timeout = 10000)
   public void everyTicketComesBackProcessedThenNull() {
      // Three threads share ten tickets, so tickets can come back in any order; the set checks
      // that each one comes back once.
      TicketTaker tt = new TicketTaker("test:", Doubler.class, 3);
      Set issued = new HashSet();
      for (int i = 0; i < 10; i++) {
         Ticket t = new Ticket(new Integer(i));
         issued.add(t);
         tt.issueTicket(t);
      }
      tt.finishedIssuingTickets();
      for (int i = 0; i < 10; i++) {
         Ticket t = tt.receiveTicket();
         assertTrue(issued.remove(t));
         assertEquals(Ticket.OK, t.getStatus());
         assertEquals(((Integer) t.getRequest()).intValue() * 2, ((Integer) t.getResponse()).intValue());
      }
      // Every issued ticket is back and issuing is finished, so receiveTicket returns null instead
      // of blocking.
      assertNull(tt.receiveTicket());
   }

   @Test(timeout = 10000)
   public void errorPaths() {
      TicketTaker tt = new TicketTaker("throw:", Thrower.class, 1);
      tt.issueTicket(new Ticket("a"));
      tt.finishedIssuingTickets();
      // WorkThread.run catches the exception, marks the ticket ABORTED with it and still returns
      // the ticket.
      Ticket t = tt.receiveTicket();
      assertEquals(Ticket.ABORTED, t.getStatus());
      assertEquals("broken a", t.getException().getMessage());
      assertNull(tt.receiveTicket());

      tt = new TicketTaker("abort:", Sleeper.class, 1);
      tt.issueTicket(new Ticket("b"));
      tt.issueTicket(new Ticket("c"));
      // abort drops whatever Sleeper has not yet taken, interrupts its sleep and makes
      // receiveTicket return null at once, well within the 10 s timeout.
      tt.abort();
      assertNull(tt.receiveTicket());
   }
}
