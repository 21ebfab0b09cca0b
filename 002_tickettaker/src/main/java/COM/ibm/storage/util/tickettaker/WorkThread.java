package COM.ibm.storage.util.tickettaker;

/**
 * A thread of a TicketTaker. Subclasses process one ticket at a time; each ticket goes back to
 * the taker when processTicket returns, or with status ABORTED and the exception when it throws.
 */
public abstract class
WorkThread extends Thread
{
   TicketTaker             taker;

   public abstract void
   processTicket(Ticket t);

   public void
   run()
   { for ( Ticket t = taker.nextTicket(); t != null; t = taker.nextTicket() )
     { try
       { processTicket( t );
       }
       catch ( Throwable e )
       { t.setStatus( Ticket.ABORTED, e );
       }
       taker.returnTicket( t );
     }
   }
}
