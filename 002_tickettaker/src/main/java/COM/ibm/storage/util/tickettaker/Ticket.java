/*
 * Carries a request together with the response, status code and optional exception and message
 * recorded for it.
 */
package COM.ibm.storage.util.tickettaker;

public class
Ticket
{
   public   static final int  OK        = 1;
   public   static final int  TIMEOUT   = 2;
   public   static final int  ABORTED   = 3;
   /**
    * Stays zero until set, and zero matches none of OK, TIMEOUT or ABORTED.
    */
   protected int              status;

   //** values for rtrysts 
   protected int     rtrysts;

   public   static final int  RETRY1    = 2;
   public   static final int  RETRY2    = 3;
   public   static final int  ERNORTRY  = 4;

   protected Throwable        excep;
   protected String           emsg;

   protected Object           request;
   protected Object           response;

   public
   Ticket(Object r)
   { request = r;
   }

   public Throwable
   getException()
   { return excep;
   }

   public String
   getMessage()
   { return emsg;
   }

   public Object
   getRequest()
   { return request;
   }

   public Object
   getResponse()
   { return response;
   }

   public int
   getStatus()
   { return status;
   }

   public void
   setResponse(Object r)
   { response = r;
     // A status set earlier, such as TIMEOUT, is kept, so a late response does not turn it into
     // OK.
     if ( status == 0 )
        setStatus( OK );
   }

   public void
   setStatus(int sts)
   { setStatus( sts, null, null );
   }

   public void
   setStatus(int sts, Throwable e)
   { setStatus( sts, e, null );
   }

   public void
   setStatus(int sts, Throwable e, String m)
   { status = sts;
     excep = e;
     emsg = m;
   }
}
