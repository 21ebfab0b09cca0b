package COM.ibm.storage.util.tickettaker;

import java.util.Vector;

/**
 * Hands tickets to a fixed set of work threads and gives them back as they are done. The work
 * threads are made from the class handed in, which must extend WorkThread and have a public
 * no-argument constructor.
 */
public class
TicketTaker
{
   protected WorkThread    workers[];
   protected Vector        issued   = new Vector();   // waiting for a work thread
   protected Vector        returned = new Vector();   // processed, waiting for receiveTicket
   protected int           outstanding;               // issued and not yet received
   protected boolean       finished;
   protected boolean       aborted;

   public
   TicketTaker(String name, Class workThreadClass, int threads)
   { workers = new WorkThread[threads];
     for ( int i = 0; i < threads; i++ )
     { try
       { workers[i] = (WorkThread) workThreadClass.getDeclaredConstructor().newInstance();
       }
       catch ( Exception e )
       { throw new IllegalArgumentException( "cannot create work thread " + workThreadClass.getName() + ": " + e );
       }
       workers[i].taker = this;
       workers[i].setName( name + i );
       workers[i].setDaemon( true );
       workers[i].start();
     }
   }

   public synchronized void
   issueTicket(Ticket t)
   { issued.addElement( t );
     outstanding++;
     notifyAll();
   }

   public synchronized void
   finishedIssuingTickets()
   { finished = true;
     notifyAll();
   }

   /**
    * Blocks until a processed ticket is back and returns it. Returns null once no more tickets
    * are issued and all are back, or after abort().
    */
   public synchronized Ticket
   receiveTicket()
   { while ( !aborted && returned.isEmpty() && !( finished && outstanding == 0 ) )
     { try
       { wait();
       }
       catch ( InterruptedException e )
       { Thread.currentThread().interrupt();
         return null;
       }
     }
     if ( aborted || returned.isEmpty() )
        return null;
     outstanding--;
     return (Ticket) returned.remove( 0 );
   }

   /**
    * Stops the work threads. Tickets not yet taken are dropped, and receiveTicket returns null.
    */
   public synchronized void
   abort()
   { aborted = true;
     issued.removeAllElements();
     for ( int i = 0; i < workers.length; i++ )
        workers[i].interrupt();
     notifyAll();
   }

   /**
    * The next ticket for a work thread, or null when the thread is to end.
    */
   synchronized Ticket
   nextTicket()
   { while ( !aborted && issued.isEmpty() && !finished )
     { try
       { wait();
       }
       catch ( InterruptedException e )
       { return null;
       }
     }
     if ( aborted || issued.isEmpty() )
        return null;
     return (Ticket) issued.remove( 0 );
   }

   synchronized void
   returnTicket(Ticket t)
   { returned.addElement( t );
     notifyAll();
   }
}
