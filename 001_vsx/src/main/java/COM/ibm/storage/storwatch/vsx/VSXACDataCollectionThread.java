/*
 * Runs one data-collection request against a storage server for a ticket given to this worker
 * thread. processTicket reads the server address, user ID, encrypted password, request path and
 * machine name from the ticket's request vector. It decrypts the password and sends it as HTTP
 * basic authentication on each request. It then checks the server's splash page for a SerialNumber
 * meta tag, asks for a session ID, and posts a serialized rsRequest carrying that ID as printable
 * hex to the request path. The info of the deserialized rsResponse becomes the ticket's response;
 * a failure instead sets a ticket status with the exception and writes messages through the
 * ticket's MessageWriter.
 */
package COM.ibm.storage.storwatch.vsx;

import COM.ibm.storage.net.HTMLMetaTags;
import COM.ibm.storage.storwatch.core.APIFactory;
import COM.ibm.storage.storwatch.core.EncryptionAPI;
import COM.ibm.storage.storwatch.core.EncryptionException;
import COM.ibm.storage.storwatch.core.MessageWriter;
import COM.ibm.storage.storwatch.coreimpl.StorWatchServlet;
import COM.ibm.storage.util.tickettaker.Ticket;
import COM.ibm.storage.util.tickettaker.WorkThread;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.Base64;
import java.util.Vector;

import seascape.server.rsOutputStreamPrintableHex;
import seascape.server.rsRequest;
import seascape.server.rsResponse;

/**
 * Agent Collection Thread
 */

public class VSXACDataCollectionThread extends WorkThread implements Serializable
{
	/**
	 * Set again at the start of every processTicket call from the vsx.protocol property, so its
	 * value lasts for one ticket only; it is the scheme of all three URLs built below.
	 */
	String strProtocol = "";

	final static String strSessionPath = "/cgi/rsSsctrl/ExNew";
	final static boolean pDebug = true;
	final static String strSecurityToken = "notused";
	/**
	 * Used both as the last segment of the splash path and as the ID passed to the gateway
	 * rsRequest.
	 */
	final static int iRequestId = 3;
	/**
	 * Written into the request header and set as the rsRequest transaction ID; the reply's
	 * matching int is read but never compared with it.
	 */
	final static int iCurrTransaction = 1;
	final static int iBrwsrType = 0;
	/**
	 * Gateway status meaning the reply carries no rsResponse object; together with 0 it is the
	 * only status that is not treated as an error.
	 */
	final static int warningNullResponse = 2;
	/**
	 * Instance state that outlives one call: set from the session reply, or from the default, and
	 * read later in the same call when the gateway request is built, so it must be set before the
	 * POST.
	 */
	int iSessionID;
	/**
	 * Used only when the session reply body has no first line, that is when readLine returns null.
	 */
	int default_iSessionID = 0x40001;
	private MessageWriter mw;


	public final static String copyright = "(c) Copyright IBM Corporation 1999, 2000";

	/**
	 * Built once from iRequestId, so with the current value it is "/cgi/rsSsinit/3".
	 */
	private static final String SPLASH_PATH = "/cgi/rsSsinit/" + iRequestId;

	/**
	 * The main routine. The routine first establishes a connection to the 
	 * remote server and then retrieves
	 * information from it. The retrieved information is reconstituted into 
	 * an rsResponse object whose info is
	 * set as the response of the ticket.
	 */
	public void processTicket(Ticket t) 
	{
		Vector vecRequest = null;
		String strMachine = "";
		String strIPAddress = "";
		String strUserID = "";
		String strEPWord = "";
		String strPWord = "";
		String strReqTemplate = "";
		boolean pRetry = false;

		String sessionReply = "";
		rsResponse response = null;
		HttpURLConnection urlConnection;
		OutputStream os=null;

		// Falls back to https when the property is absent; otherwise the property is looked up a
		// second time to take its value.
		if (StorWatchServlet.getProperty("vsx.protocol") == null )
		{
			strProtocol = "https";
		} 
		else
		{
			strProtocol = StorWatchServlet.getProperty("vsx.protocol");
		}
	
		int i = 0;
		// This cast sits outside every try, so a ticket of another type makes processTicket throw
		// ClassCastException to its caller.
		VSXACDataCollectionTicket vd_t = (VSXACDataCollectionTicket)t;
		vecRequest = (Vector)vd_t.getRequest();

		mw = vd_t.messageWriter;

		mw.traceEntry(this.getClass().getName() + ".processTicket");


		//Read server IP address, userid, encrypted passwd, a reqTemplate and the machine name from the request
		// (element 4 is not used)
		strIPAddress = ((String)vecRequest.elementAt(i++)).trim();
		// Indexes 0 to 3 come from the running counter and the machine name from fixed index 5, so
		// the vector needs at least six elements or elementAt throws; every element read must be a
		// String.
		strUserID = ((String)vecRequest.elementAt(i++)).trim();
		strEPWord = ((String)vecRequest.elementAt(i++)).trim();
		strReqTemplate = ((String)vecRequest.elementAt(i++)).trim();
		strMachine = ((String)vecRequest.elementAt(5)).trim();
		// The retry flag changes only logging and wording: when true, exceptions are logged and
		// messages say discontinued; when false, they say retried.
		pRetry = vd_t.getRetry();

		try
		{
			EncryptionAPI encryptionAPI = (EncryptionAPI) APIFactory.getAPI("EncryptionAPI");
	
			// The stored password is Base64 text that is decoded and then decrypted; a failure
			// here ends the ticket with ERNORTRY before any network call.
			strPWord = encryptionAPI.decrypt(encryptionAPI.base64Decode(strEPWord));
		}
		catch (EncryptionException eX)
		{
			VSXUtil.logException(eX, mw);
			vd_t.setStatus(Ticket.ERNORTRY, eX);
			return;
		}

		try
		{   
			Base64.Encoder encoder = null;
			
			mw.writeMsg("VSExpert.collecting",new Object[]{strMachine,strIPAddress});
			mw.writeMsg("VSExpert.actions",new Object[]{strMachine});

			String userPassWord=strUserID+":"+strPWord;      		

			encoder = Base64.getEncoder();

			// Uses the platform default charset; for example user "a" and password "b" give "a:b",
			// which encodes to "YTpi".
			String authStringEnc = encoder.encodeToString(userPassWord.getBytes());
		
			HTMLMetaTags splashreply = null;
			URL splashUrl;

			try
			{
				// No port is given, so the protocol's default port is used; a protocol with no
				// stream handler ends the ticket with ERNORTRY.
				splashUrl = new URL(strProtocol ,strIPAddress ,SPLASH_PATH);
			}
			catch ( MalformedURLException muEx )
			{
				VSXUtil.logException(muEx, mw);
				mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
				vd_t.setStatus(Ticket.ERNORTRY, muEx);
				return;
			}

			try (InputStream in = splashUrl.openStream())
			{
				// read the splash page of the storage server,
				// its meta tags carry the serial number
				InputStreamReader sup = new InputStreamReader(in);
				BufferedReader supb = new BufferedReader(sup);
				// The meta tags are parsed here while the stream is still open.
				splashreply = new HTMLMetaTags(supb);
				supb.close();
			}
			catch (NoRouteToHostException nrthEx)
			{ 
				// NoRouteToHostException and ConnectException are subclasses of IOException, so
				// they must be caught before the general IOException below; both end with RETRY2,
				// while other I/O failures give RETRY1.
				System.err.println("No network route was found to storage server");

				String szAction = null;

				if (!pRetry)
				{
					szAction = mw.format("VSExpert.retried");
				}
				else
				{
					szAction = mw.format("VSExpert.discontinued");
					VSXUtil.logException(nrthEx, mw);
					mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
				}
				mw.writeMsg("VSExpert.noRouteToHost",
					new Object[]{strMachine,strIPAddress, szAction});
				vd_t.setStatus(Ticket.RETRY2, nrthEx); 
				return;
			}
			catch (ConnectException cfEx)
			{
				String szAction = null;

				if (!pRetry)
				{
					szAction = mw.format("VSExpert.retried");
				}
				else
				{
					szAction = mw.format("VSExpert.discontinued");
					VSXUtil.logException(cfEx, mw);
				}
				mw.writeMsg("VSExpert.connectionRefused",
					new Object[]{strMachine , strIPAddress, szAction});
				mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
				vd_t.setStatus(Ticket.RETRY2, cfEx);
				return;
			}
			catch (IOException ioEx)
			{
				if (pRetry)
					VSXUtil.logException(ioEx, mw);
				mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
				vd_t.setStatus(Ticket.RETRY1, ioEx);
				return;
			}


			if(splashreply == null)
			{
				mw.writeMsg("VSExpert.probe.websrv");
				System.err.println("Error retrieving machine info. WebServer is unavailable");
				mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
				vd_t.setStatus(Ticket.RETRY2, new Exception (mw.format("VSExpert.probe.websrv") ) );
				return;
			}

			// The serial number is only checked for presence; an absent or empty tag means the web
			// server answered but gave no machine data, and the ticket ends with RETRY2.
			String serialNumber = splashreply.getContent("SerialNumber");


			if(serialNumber==null || serialNumber.length() <= 0)
			{
				mw.writeMsg("VSExpert.probe.infsrv");
				System.err.println("Error, missing machine information. WebServer is available, but info server possibly down.");
				mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
				vd_t.setStatus(Ticket.RETRY2, 
					new Exception (mw.format("VSExpert.probe.infsrv") ) );
				return;
			}
			mw.writeMsg("VSExpert.probe.successful",new Object[]{strMachine});


			// Request a session identifier from the server
			try
			{

				// The session request is a GET with the same basic authentication; any exception
				// in this block, including a NumberFormatException from parsing the reply, reaches
				// the catch blocks below and ends with RETRY1.
				URL sessionUrl = new URL(strProtocol ,strIPAddress ,strSessionPath );

				urlConnection = (HttpURLConnection) sessionUrl.openConnection();
		
				// Base64 encoded basic authentication
				urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

				// Only the side effect is used: asking for the status line makes the connection
				// send the request and read the response headers before the code is checked.
				urlConnection.getHeaderField(0);
				int responseCode = urlConnection.getResponseCode();


				if (responseCode == HttpURLConnection.HTTP_OK) 
				{

					if ( pDebug ) System.err.println("VSXACDataCollectionThread.processTicket: returned HTTP_OK");


					InputStream is = urlConnection.getInputStream();

					BufferedReader br = new BufferedReader(new InputStreamReader(is));

					// Only the first line of the reply is read; it must mention ExSession or
					// Error, otherwise the ticket ends with RETRY1.
					sessionReply = br.readLine();
					br.close();
					if ( sessionReply != null )
					{
						// Strip off those last digits from sessionReply response, convert to SessionID
						//  Watch out for errors!
						if( ( sessionReply.indexOf("ExSession") == -1 ) && ( sessionReply.indexOf("Error") == -1 ) )
						{
							mw.writeMsg("VSExpert.unknown.sessid");
							System.err.println("Error, unknown response returned from Web Server retrieving session identifier.");
							mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
							vd_t.setStatus(Ticket.RETRY1, new Exception (mw.format("VSExpert.unknown.sessid") ) );
							return;
						}
				
						// Scans back from the end past the trailing digits, so substring(i + 1)
						// keeps only them; for example "ExSession 12345" stops at the space and
						// gives 12345. A reply with no trailing digits leaves an empty string and
						// parseInt throws, as it does for a number too large for int.
						for( i = sessionReply.length() - 1; i >= 0; i-- )
							if ( !Character.isDigit( sessionReply.charAt( i ) ) )
								break;
						iSessionID = Integer.parseInt( sessionReply.substring( i + 1 ) );

						// Checked after parsing so that the trailing number is reported as the
						// error code; the ticket ends with ERNORTRY even when ExSession also
						// appears in the line.
						if ( sessionReply.indexOf("Error") != -1 )
						{
							mw.writeMsg("VSExpert.nosessid",new Object[]{new Integer(iSessionID)});
							System.err.println("Error retrieving session identifier. Error code is " + iSessionID);
							mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
							vd_t.setStatus(Ticket.ERNORTRY, new Exception(mw.format("VSExpert.nosessid")));
							return;
						}
					}
					else
					{
						// An empty body is not treated as an error: the fixed default session ID
						// is used and collection continues.
						iSessionID = default_iSessionID;
						mw.writeMsg("VSExpert.dftsessid",new Object[]{new Integer(iSessionID)});
						System.err.println("Default Session Identifier assigned: " + iSessionID);
					}
				}
				else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) 
				{
					// A 401 ends the ticket with ERNORTRY; any other code that is not 200 falls to
					// the branch below and ends with RETRY2.
					mw.writeMsg("VSExpert.auth.badUIDPWD",new Object[]{strUserID, strMachine,strIPAddress});
					System.err.println("VSXACDataCollectionThread.processTicket: returned HTTP_UNAUTHORIZED");
					mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
					vd_t.setStatus( Ticket.ERNORTRY, new Exception(mw.format("VSExpert.auth.badUIDPWD",new Object[]{strUserID, strMachine,strIPAddress})));
					return;
				}
				else 
				{
					String szAction = null;

					if (!pRetry)
					{
						szAction = mw.format("VSExpert.retried");
					}
					else
					{
						szAction = mw.format("VSExpert.discontinued");
					}
					mw.writeMsg("VSExpert.bad.HTTPresponse",new Object[]{new Integer(responseCode).toString(),strMachine,strIPAddress,szAction});
					System.err.println("VSXACDataCollectionThread.processTicket: returned HTTP response: " + responseCode);
					mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
					vd_t.setStatus(Ticket.RETRY2, new Exception(mw.format("VSExpert.bad.HTTPresponse",new Object[]{new Integer(responseCode).toString(),strMachine,strIPAddress,szAction})));
					return;
				}
			} 
			catch (FileNotFoundException fnfEx)
			{
				// FileNotFoundException is an IOException subclass and must be caught before the
				// general Exception; it also gives RETRY1, but with the file I/O message.
				if (pRetry)
				{
					VSXUtil.logException(fnfEx, mw);
				}
				mw.writeMsg("VSExpert.auth.fileioexception");
				mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
				vd_t.setStatus( Ticket.RETRY1, fnfEx);
				return;
			}
			catch (Exception e)
			{
				if (pRetry)
				{
					VSXUtil.logException(e, mw);
				}
				mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
				vd_t.setStatus( Ticket.RETRY1, e);
				return;
			}

			mw.writeMsg("VSExpert.sessid.successful",new Object[]{strMachine});

			// Send the request to the gateway API as printable hex in an HTTP POST

			URL gwUrl = new URL(strProtocol ,strIPAddress ,strReqTemplate);
			// The request template from the ticket is the path of the POST; setDoOutput makes the
			// connection send a request body.
			urlConnection = (HttpURLConnection) gwUrl.openConnection();
			urlConnection.setDoOutput(true);

			// Base64 encoded basic authentication
			urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);

			rsRequest gwReq = new rsRequest(iRequestId, strUserID, strSecurityToken);

			System.out.println("*** *** SESSION ID : " + iSessionID + " *** ***");

			gwReq.setSessionID(iSessionID);
			gwReq.setTransID(iCurrTransaction);

			// Getting the output stream opens the request. The body passes through three layers:
			// ObjectOutputStream writes serialization bytes to rsOutputStreamPrintableHex, which
			// writes them to the character writer over os.
			os = urlConnection.getOutputStream();

			OutputStreamWriter owr = new OutputStreamWriter(os);	    
			rsOutputStreamPrintableHex objOuts = new rsOutputStreamPrintableHex(owr);
			ObjectOutputStream objects = new ObjectOutputStream(objOuts);

			// header: session id, transaction id and browser type, followed by the request
			objects.writeInt(iSessionID);
			// Order matters: the three header ints come first, then the serialized request, all in
			// one object stream.
			objects.writeInt(iCurrTransaction);
			objects.writeInt(iBrwsrType);
			objects.writeObject(gwReq);

			// Flushed from the innermost layer outward so all serialized bytes reach owr before
			// the newline is added; closing os completes the body before the response code is
			// read.
			objects.flush();
			objOuts.flush();

			owr.write("\n");	// the request is terminated by a newline
			owr.flush();
			os.close();


			// Use HTTP to get and process return code, then read from the urlConnection.getInputStream()

			urlConnection.getHeaderField(0);
			// Same check as for the session request: 200 reads the reply, 401 ends with ERNORTRY,
			// and any other code ends with RETRY2.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) 
			{
		 	
				if ( pDebug ) System.err.println("VSXACDataCollectionThread.processTicket: returned HTTP_OK");
		 	
				System.err.println("Debug: Sending request to get rsSeascape ....");
       
				System.out.println("URL connection content length = " + urlConnection.getContentLength());
				System.out.println(" ");

				System.out.println("URL connection content type = " + urlConnection.getContentType());
				System.out.println(" ");

				mw.trace("VSExpert.GWAPI.info",new Object[]{new Integer(urlConnection.getContentLength())});

				// Execute the query and retrieve the response
				InputStream in = urlConnection.getInputStream();
		
				// The filter from VSXUtil is set before anything is read; a class it rejects makes
				// readObject throw InvalidClassException, which is handled below as an
				// incompatible server.
				ObjectInputStream ois = new ObjectInputStream(in);
				ois.setObjectInputFilter(VSXUtil.REPLY_FILTER);

				// session and transaction ids of the reply are not checked
				ois.readInt();		
				// Reply header: session ID, transaction ID, then status, read as ints in that
				// order; the first two are discarded.
				ois.readInt();
				int iStatus = ois.readInt();
	
				// Status 0 goes on to read an rsResponse, status 2 reads no object, and any other
				// value ends the ticket with RETRY2.
				if (iStatus != 0 && iStatus != warningNullResponse)
				{
					System.out.println("Error: Returned from GWAPI, status=" + iStatus);
					mw.writeMsg("VSExpert.GWAPI.status",new Object[]{new Integer(iStatus)});
					mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
					vd_t.setStatus(Ticket.RETRY2, new Exception(mw.format("VSExpert.GWAPI.status",new Object[]{new Integer(iStatus)})));
				}		
				else // got something back, check for error
				{ 
	
					if ( iStatus != warningNullResponse )
					{
						try
						{
							response = (rsResponse) ois.readObject();
			
							// Response codes 0, 8 and 999 all count as success: the info object
							// becomes the ticket's response and the status is OK; any other code,
							// for example 4, ends with RETRY2.
							switch ( response.responseCode() )
							{	
								case 0:
								case 8:
								case 999:
				
									vd_t.setResponse(response.info());
			
									vd_t.setStatus(Ticket.OK);
									mw.writeMsg("VSExpert.transmit.successful",new Object[]{strMachine});
									mw.writeMsg("VSExpert.collected",new Object[]{strMachine ,strIPAddress});
									break;
				
								default:
									System.err.println("Error: Response code is " + response.responseCode() );
									mw.writeMsg("VSExpert.badrespcode",new Object[]{new Integer(response.responseCode())});
									mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
									vd_t.setStatus(Ticket.RETRY2, new Exception(mw.format("VSExpert.badrespcode",new Object[]{new Integer(response.responseCode())})));
									break;

							}
						}
						catch (ClassNotFoundException cnfEx)
						{
							// Mismatches of class or content in the reply end with ERNORTRY: an
							// unknown class, an InvalidClassException including a filter
							// rejection, or a wrong cast. A truncated or malformed stream ends
							// with RETRY1.
							System.out.println("Class " + cnfEx.getMessage() + " could not be found");
							mw.writeMsg("VSExpert.incompatibleServer",new Object[]{strMachine});
							VSXUtil.logException(cnfEx, mw);
							mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
							vd_t.setStatus(Ticket.ERNORTRY, cnfEx);
						}
						catch (EOFException eofEx)
						{
							System.out.println("End of file detected before the response object could be read");
							if (pRetry)
							{
								VSXUtil.logException(eofEx, mw);
							}
							mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
							vd_t.setStatus( Ticket.RETRY1, eofEx);
						}
						catch (InvalidClassException ivcEx)
						{
							System.out.println("Response object could not be restored. Constructor is not accessible or the class cannot be instantiated.");
							mw.writeMsg("VSExpert.incompatibleServer",new Object[]{strMachine});
							VSXUtil.logException(ivcEx, mw);
							mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
							vd_t.setStatus(Ticket.ERNORTRY, ivcEx);
						}
						catch (OptionalDataException odEx)
						{
							System.out.println("Primitive data detected in the input stream instead of the expected response object.");
							if (pRetry)
							{
								VSXUtil.logException(odEx, mw);
							}
							mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
							vd_t.setStatus( Ticket.RETRY1, odEx);
						}
						catch (StreamCorruptedException scEx)
						{
							System.out.println("Handle to previously serializable object cannot be deserialized.");
							if (pRetry)
							{
								VSXUtil.logException(scEx, mw);
							}
							mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
							vd_t.setStatus( Ticket.RETRY1, scEx);
						}

						catch (ClassCastException ccEx)
						{
							// Thrown when the object read from the reply is not an rsResponse.
							System.out.println("Error: ClassCastException: " + ccEx.getMessage());
							VSXUtil.logException( ccEx, mw);
							mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
							mw.traceException(ccEx);
							vd_t.setStatus(Ticket.ERNORTRY, ccEx);
						}

					}
				}
				// Also reached after each inner catch block, since none of them returns.
				ois.close();
			}
			else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) 
			{
				mw.writeMsg("VSExpert.auth.badUIDPWD",new Object[]{strUserID, strMachine,strIPAddress});
				System.err.println("VSXACDataCollectionThread.processTicket: returned HTTP_UNAUTHORIZED");
				mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine,strIPAddress});
				vd_t.setStatus( Ticket.ERNORTRY, new Exception(mw.format("VSExpert.auth.badUIDPWD",new Object[]{strUserID, strMachine,strIPAddress})));
				return;
			}
			else 
			{
			
				String szAction = null;

				if (!pRetry)
				{
					szAction = mw.format("VSExpert.retried");
				}
				else
				{
					szAction = mw.format("VSExpert.discontinued");
				}
				mw.writeMsg("VSExpert.bad.HTTPresponse",new Object[]{new Integer(responseCode).toString(),strMachine,strIPAddress,szAction});
				System.err.println("VSXACDataCollectionThread.processTicket: returned HTTP response code: " + responseCode);
				mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
				vd_t.setStatus(Ticket.RETRY2, new Exception(mw.format("VSExpert.bad.HTTPresponse",new Object[]{new Integer(responseCode).toString(),strMachine,strIPAddress,szAction})));
				return;
			}
		}
		catch (MalformedURLException murlEx)
		{
			// Catch order matters: MalformedURLException, InvalidClassException,
			// NotSerializableException, UnknownServiceException and StreamCorruptedException all
			// extend IOException, so they must come before its catch. They cover building the
			// gateway URL, sending the request and reading the reply header.
			System.out.println("Construction of URL instance failed. Protocol identifier is unspecified or a stream handler could not be found.");
			if (pRetry)
			{
				VSXUtil.logException(murlEx, mw);
			}
			mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
			vd_t.setStatus( Ticket.RETRY1, murlEx);
		}
		catch (InvalidClassException icEx)
		{
			// Serialization failures of the request are not retried; they end with ERNORTRY, as do
			// NotSerializableException and UnknownServiceException below.
			System.out.println("The request object class fields do not match those of the object being serialized.");
			mw.writeMsg("VSExpert.incompatibleServer",new Object[]{strMachine});
			VSXUtil.logException(icEx, mw);
			mw.traceException(icEx);
			mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
			vd_t.setStatus( Ticket.ERNORTRY, icEx);
		}
		catch (NotSerializableException nsEx)
		{
			System.out.println("The request object or one of the objects that it references do not implement the serializable interface.");
			VSXUtil.logException(nsEx, mw);
			mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
			vd_t.setStatus(Ticket.ERNORTRY, nsEx);
		}
		catch (UnknownServiceException usEx)
		{
			System.out.println("Creating an input or output stream for reading or writing failed. The protocol does not support input or output.");
			VSXUtil.logException(usEx, mw);
			mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
			vd_t.setStatus(Ticket.ERNORTRY, usEx);
		}
		catch (StreamCorruptedException scEx)
		{
			System.out.println("Input stream does not contain a compatible version of serializable data format that can be read by the object input stream.");
		
			if (pRetry)
			{
				VSXUtil.logException(scEx, mw);
			}
			mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
			vd_t.setStatus( Ticket.RETRY1, scEx);
		}
		catch (IOException ioEx)
		{
			System.out.println("An IO Exception was detected.");
		
			if (pRetry)
			{
				VSXUtil.logException(ioEx, mw);
			}
			mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
			vd_t.setStatus( Ticket.RETRY1, ioEx);
		}
		catch (Exception gwEx)
		{
			// Any other exception, such as a runtime error while building the request or reading
			// its reply, ends with RETRY2, unlike the IOException case, which gives RETRY1.
			System.err.println("Exception for machine " + strMachine + " in ACDataCollectionThread");
		
			if (pRetry)
			{
				VSXUtil.logException(gwEx, mw);
			}
			mw.writeMsg("VSExpert.actions.failed",new Object[]{strMachine});
			vd_t.setStatus( Ticket.RETRY2, gwEx);
		}
		// Reached only by paths that do not return early: the path that reads the gateway reply
		// and the outer catch blocks.
		mw.traceExit(this.getClass().getName() + ".processTicket");
	} //processTicket()
}
