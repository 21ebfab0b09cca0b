/*
 * Collects information from a storage server over HTTP for one queued job and reports the outcome
 * on that job's ticket. processTicket reads the host, credentials, path and server name from the
 * ticket's request vector and decrypts the password. It then runs three network steps in order.
 * First it reads meta tags from a splash page to confirm the server answers with a serial number.
 * Next it asks a session-control URL for a session identifier, falling back to a default. Last it
 * posts a serialized request carrying that session to the given path and reads back a status
 * header and a response object. The fields strProtocol, messageWriter and iSessionID are rewritten
 * on each call, and most outcomes end with an OK, retry or no-retry status on the ticket.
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
 * Worker that handles one ticket per processTicket call; results go back only through the ticket's
 * status and response, with progress written to the ticket's message writer and to standard error.
 */
public class VSXPManagerThreadS extends WorkThread implements Serializable {

        /**
         * Copied from the ticket at the start of each processTicket call; every user message,
         * trace and formatted exception text in that call goes through it, so it must be set
         * before anything else is reported.
         */
        private MessageWriter messageWriter;

        static final boolean pDebug = true;

        /**
         * Overwritten at the start of every processTicket call and used as the URL scheme for all
         * three requests: the splash page, the session request and the request to the caller's
         * path.
         */
        String strProtocol = "";

        /**
         * Path on the storage host that answers with one line holding the session identifier; it
         * is requested in the second step with Basic authorization.
         */
        static final String strSessionPath = "/cgi/rsSsctrl/ExNew";

        /**
         * Passed as the third constructor argument of every rsRequest built here.
         */
        static final String strSecurityToken = "notused";

        /**
         * Request identifier given to each rsRequest sent to the caller's path.
         */
        static final int iRequestId = 2051;

        /**
         * Used twice with the same value: as the transaction id set on the rsRequest, and as the
         * second int of the header written ahead of the request object.
         */
        static final int iCurrTransaction = 1;

        // Browser type written into the request header sent to GWAPI
        static final int iBrwsrType = 0;

        /**
         * Set in the session step, either from the trailing digits of the reply line or from
         * default_iSessionID. It is then written as the first header int and set on the request
         * object, so the two always match.
         */
        int iSessionID;  /* Session identifier assigned by session control */

        /**
         * Used only when the session reply body is empty, that is, when its first readLine returns
         * null.
         */
        int default_iSessionID = 262145;

        /**
         * Reply-header status that counts as not failed but has no response object after it; with
         * this status nothing more is read and no ticket status is set.
         */
        static final int warningNullResponse = 2;

        public static final String copyright = "(c) Copyright Example Systems Ltd 1999, 2000";

        /**
         * Page read in the first step; its meta tags must include a non-empty SerialNumber for the
         * job to go on.
         */
        private static final String SPLASH_PATH = "/cgi/rsSsinit/3";

        /**
         * This method executes Expert's tasks.
         *
         * @param objTicket The ticket input.
         */
        public void processTicket(Ticket objTicket) {
                // the vsx.protocol property names the protocol, https when it is not set
                if (StorWatchServlet.getProperty("vsx.protocol") == null)
                        strProtocol = "https";
                else
                        strProtocol = StorWatchServlet.getProperty("vsx.protocol");

                // The cast sits outside every try, so a ticket of another type throws
                // ClassCastException straight out of this method.
                VSXPManagerTicketS pTicket = (VSXPManagerTicketS) objTicket;
                // Expected layout: 0 host, 1 user name, 2 password in encoded and encrypted form,
                // 3 request path, 4 an Integer port, 5 the target server name. The entries are
                // trimmed outside any try, so a short vector or a null entry ends the call with an
                // exception instead of a ticket status.
                Vector vReturnBlock = (Vector) pTicket.getRequest();
                // Must come before traceEntry, because the writer is per ticket and is not set up
                // until here.
                messageWriter = pTicket._mw;
                messageWriter.traceEntry(this.getClass().getName() + ".processTicket");


                /* Load the request entries into local strings, trimming surrounding whitespace.
                 */
                String host = ((String) vReturnBlock.elementAt(0)).trim();
                String username = ((String) vReturnBlock.elementAt(1)).trim();
                String password = ((String) vReturnBlock.elementAt(2)).trim();
                String path = ((String) vReturnBlock.elementAt(3)).trim();
                // the port entry is read but not used
                ((Integer) vReturnBlock.elementAt(4)).intValue();
                String targetServer = ((String) vReturnBlock.elementAt(5)).trim();
                // Retry flag of the ticket. On the first attempt the messages say the job will be
                // retried. On a retry they say it is discontinued, and most transient exceptions
                // are only logged then.
                boolean bIsRetry = pTicket.getRetry();

                // Password handling is two steps, base64 decoding and then decryption. A failure
                // in either sets ERNORTRY and returns before any network call is made.
                String tmppwd = null;
                try {
                        EncryptionAPI api = (EncryptionAPI) APIFactory.getAPI("EncryptionAPI");
                        // we get the encrypted password, the following lines do base64 decode and decrypt
                        tmppwd = api.base64Decode(password);
                        password = api.decrypt(tmppwd);

                } catch (EncryptionException ee) {
                        // A password that cannot be decoded will not decode on a retry either, so
                        // the job is not retried.
                        pTicket.setStatus(Ticket.ERNORTRY, ee);
                        return;
                }

                try {
                        messageWriter.writeMsg("VSExpert.collecting", new Object[]{targetServer, host});
                        messageWriter.writeMsg("VSExpert.1of2.actions", new Object[]{targetServer});

                        /*
                         * Construct data (user name and password) that makes up the
                         * HTTP based authentication.  Then convert the binary authentication
                         * data into base64 encoding so it can be sent by HTTP to the server.
                         */

                        String credentials = username + ":" + password;
                        // Builds the Basic credential from "user:password". For example, user "a"
                        // and password "b" give "a:b", which encodes to "YTpi" and is sent as
                        // "Basic YTpi". The splash page is fetched without it; the session request
                        // and the final request both carry it.
                        Base64.Encoder base64Encoder = Base64.getEncoder();
                        credentials = base64Encoder.encodeToString(credentials.getBytes());

                        /*
                         * Open an input stream for the splash page and read its meta tags.
                         * This checks that the storage server can be reached and that it
                         * reports its machine information.
                         */
                        HTMLMetaTags htmltags;

                        try {
                                messageWriter.trace("VSExpert.probe");
                                // Can throw MalformedURLException, for example for a vsx.protocol
                                // value with no stream handler. That is caught at the end of this
                                // inner try and ends with ERNORTRY.
                                URL u = new URL(strProtocol, host, SPLASH_PATH);
                                // Declared outside the inner try so the finally block can close
                                // whatever stream was opened.
                                InputStream in = null;

                                try {
                                        in = u.openStream();
                                        InputStreamReader r = new InputStreamReader(in);
                                        BufferedReader br = new BufferedReader(r);
                                        // The meta tags are parsed from the whole page before the
                                        // reader is closed; later only getContent("SerialNumber")
                                        // is used.
                                        htmltags = new HTMLMetaTags(br);  // gets meta tags from a given machine
                                        br.close();
                                } /* end try to open URL*/ catch (NoRouteToHostException noRouteEx) {
                                        System.err.println("No network route was found to storage server");
                                        // Unlike the connection-refused case, here the status is
                                        // set before the messages and actions.failed is written
                                        // only on a retry.
                                        pTicket.setStatus(Ticket.RETRY2, noRouteEx);
                                        String strRetryMore;
                                        // Picks the trailing text of the message: "retried" on a
                                        // first attempt, "discontinued" on a retry. Only a retry
                                        // also logs the exception.
                                        if (!bIsRetry) {
                                                strRetryMore = messageWriter.format("VSExpert.retried");
                                        } else {
                                                strRetryMore = messageWriter.format("VSExpert.discontinued");
                                                VSXUtil.logException(noRouteEx, messageWriter);
                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                        }
                                        messageWriter.writeMsg("VSExpert.noRouteToHost", new Object[]{targetServer, host, strRetryMore});
                                        return;
                                } catch (ConnectException ceex) {
                                        String strRetryMore;
                                        if (!bIsRetry) {
                                                strRetryMore = messageWriter.format("VSExpert.retried");
                                        } else {
                                                strRetryMore = messageWriter.format("VSExpert.discontinued");
                                                VSXUtil.logException(ceex, messageWriter);
                                        }
                                        System.err.println("PThreadS: connection exception");
                                        messageWriter.writeMsg("VSExpert.connectionRefused",
                                                               new Object[]{targetServer, host, strRetryMore});
                                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                        pTicket.setStatus(Ticket.RETRY2, ceex);
                                        return;
                                } catch (IOException ioexception) {
                                        System.err.println("PThreadS: IO exception");
                                        if (bIsRetry)
                                        { VSXUtil.logException(ioexception, messageWriter); }
                                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                        pTicket.setStatus(Ticket.RETRY1, ioexception);
                                        return;
                                } finally {
                                        if (in != null) {
                                                in.close();
                                        }
                                }
                        } catch (MalformedURLException malurl) {
                                System.err.println("PThreadS: MalformedURLException exception");
                                VSXUtil.logException(malurl, messageWriter);
                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                pTicket.setStatus(Ticket.ERNORTRY, malurl);
                                return;
                        }

                        /* Check that the web server returned the machine information.
                         */
                        if (htmltags == null) {
                                // A missing tag set means the web server did not give usable page
                                // content; this counts as temporary and gets RETRY2.
                                messageWriter.writeMsg("VSExpert.probe.websrv");
                                System.err.println("Error retrieving machine info. WebServer is unavailable");
                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                pTicket.setStatus(Ticket.RETRY2, new Exception(
                                        messageWriter.format("VSExpert.probe.websrv")));
                                return;
                        } /* end if (htmltags==null) */
                        // An absent or empty SerialNumber means the page was served but the
                        // machine information was missing. That is also treated as temporary, so
                        // it gets RETRY2 with a different message.
                        String strCheck = htmltags.getContent("SerialNumber");
                        if (strCheck == null || strCheck.length() <= 0)
                        {
                                messageWriter.writeMsg("VSExpert.probe.infsrv");
                                System.err.println("Error, missing machine information. WebServer is available, but info server possibly down.");
                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                pTicket.setStatus(Ticket.RETRY2, new Exception(
                                        messageWriter.format("VSExpert.probe.infsrv")));
                                return;
                        } /* end if (strCheck==null) */ else {
                                messageWriter.writeMsg("VSExpert.probe.successful", new Object[]{targetServer});
                        }

                        /* Get session ID */
                        /* See if Storage Server responded with session ID; if none, use the default and go on */
                        try {

                                messageWriter.trace("VSExpert.getsessid");
                                System.err.println("Get dynamic session identifier ...");
                                // Any exception in this session step, including a malformed URL,
                                // is handled by the two catches after it and sets RETRY1.
                                URL uu = new URL(strProtocol, host, strSessionPath);
                                HttpURLConnection uconnect = (HttpURLConnection) uu.openConnection();
                                //set authorization property
                                uconnect.setRequestProperty("Authorization", "Basic " + credentials);
                                // Forces the request to go out so the response code below is
                                // already known.
                                uconnect.getHeaderField(0);
                                int iResponseCode = uconnect.getResponseCode();
                                // A 401 means the user name or password was rejected, which a
                                // retry cannot change, so it gets ERNORTRY. Any other non-200 code
                                // gets RETRY2 with the code in the message.
                                if (iResponseCode != HttpURLConnection.HTTP_OK) {
                                        if (iResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                System.err.println("PThreadS: HTTP_UNAUTHORIZED. bad pw");
                                                messageWriter.writeMsg("VSExpert.auth.badUIDPWD",
                                                                       new Object[]{username, targetServer, host});
                                                System.err.println("VSXPManagerThreadS.processTicket: returned HTTP_UNAUTHORIZED");
                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                pTicket.setStatus(Ticket.ERNORTRY, new Exception(
                                                        messageWriter.format(
                                                        "VSExpert.auth.badUIDPWD",
                                                        new Object[]{username, targetServer, host})));
                                                return;
                                        } else {

                                                // Same retry wording as in the splash step, but on
                                                // this path the exception is not logged.
                                                String strRetryMore;
                                                if (!bIsRetry) {
                                                        strRetryMore = messageWriter.format("VSExpert.retried");
                                                } else {
                                                        strRetryMore = messageWriter.format("VSExpert.discontinued");
                                                }
                                                messageWriter.writeMsg("VSExpert.bad.HTTPresponse",
                                                                       new Object[]{(new Integer(iResponseCode)).toString(),
                                                targetServer, host, strRetryMore});
                                                System.err.println("VSXPManagerThreadS.processTicket: returned HTTP response: " + iResponseCode);
                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                pTicket.setStatus(Ticket.RETRY2, new Exception(
                                                        messageWriter.format(
                                                        "VSExpert.bad.HTTPresponse",
                                                        new Object[]{(new Integer(iResponseCode)).toString(),
                                                        targetServer, host, strRetryMore})));
                                                return;
                                        }
                                } else {
                                        // The first line should contain the returned session ID.
                                        System.err.println("VSXPManagerThreadS.processTicket: returned HTTP_OK");  //Success
                                        InputStream prismInStream = uconnect.getInputStream();
                                        BufferedReader prismReader = new BufferedReader(new InputStreamReader(prismInStream));
                                        // Only the first line of the body is read; the stream is
                                        // closed right after it.
                                        String line = prismReader.readLine();
                                        prismReader.close();
                                        if (line != null) {
                                                // The line must contain "ExSession" or "Error", and
                                                // its value is the run of digits at the end. For
                                                // "ExSession=123" the scan stops on '=' at index 9,
                                                // so substring(10) is "123". A line with no trailing
                                                // digits gives "", and parseInt then throws
                                                // NumberFormatException. A run too long for an int
                                                // does the same. Both end in the general catch below
                                                // with RETRY1.
                                                if (line.indexOf("ExSession") != -1 || line.indexOf("Error") != -1) {
                                                        // the session ID (or error code) is the trailing number of the line
                                                        int iPos = line.length() - 1;
                                                        while (iPos >= 0 && Character.isDigit(line.charAt(iPos))) {
                                                                --iPos;
                                                        }
                                                        String strsessid = line.substring(iPos + 1);
                                                        iSessionID = Integer.parseInt(strsessid);
                                                        // With "Error" in the line, the trailing number is
                                                        // an error code; it is stored in iSessionID only so
                                                        // it can be reported, and the job ends with
                                                        // ERNORTRY.
                                                        if (line.indexOf("Error") != -1) {
                                                                messageWriter.writeMsg("VSExpert.nosessid", new Object[]{
                                                                        (new Integer(iSessionID))});
                                                                System.err.println("Error retrieving session identifier. Error code is " +
                                                                        iSessionID);
                                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                                pTicket.setStatus(Ticket.ERNORTRY, new Exception(
                                                                        messageWriter.format("VSExpert.nosessid")));
                                                                return;
                                                        }
                                                } else {
                                                        // A first line with neither keyword is an unknown
                                                        // reply; it gets RETRY1.
                                                        messageWriter.writeMsg("VSExpert.unknown.sessid");
                                                        System.err.println("Error, unknown response returned from Web Server retrieving session identifier.");
                                                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                        pTicket.setStatus(Ticket.RETRY1, new Exception(
                                                                messageWriter.format("VSExpert.unknown.sessid")));
                                                        return;
                                                }
                                        } else {
                                                // An empty body is not an error; the default
                                                // identifier is used and the job goes on.
                                                iSessionID = default_iSessionID;
                                                messageWriter.writeMsg("VSExpert.dftsessid", new Object[]{(new Integer(iSessionID))});
                                                System.err.println("Default Session Identifier assigned: " + iSessionID);
                                        }
                                }
                        } /* end try (get server info using the session control interface)*/ catch (FileNotFoundException fnfe) {
                                // Caught before the general catch so it can write its own
                                // fileioexception message; it still ends with RETRY1.
                                System.err.println("PThreadS: FileNotFoundException");
                                if (bIsRetry)
                                { VSXUtil.logException(fnfe, messageWriter); }
                                messageWriter.writeMsg("VSExpert.auth.fileioexception");
                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                pTicket.setStatus(Ticket.RETRY1, fnfe);
                                return;
                        } /* end catch (fileIO exception)*/ catch (Exception exp)
                        {
                                // Covers every other failure of the session step, parse errors
                                // included, always with RETRY1.
                                if (bIsRetry)
                                { VSXUtil.logException(exp, messageWriter); }
                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                pTicket.setStatus(Ticket.RETRY1, exp);
                                return;
                        } //end catch general exception
                        messageWriter.writeMsg("VSExpert.sessid.successful", new Object[]{targetServer});
                        //Setup the connection with the new URL
                        HttpURLConnection conn = (HttpURLConnection) new URL(strProtocol, host, path).openConnection();
                        // Allowing output makes HttpURLConnection send the body below as a POST.
                        conn.setDoOutput(true);

                        //set authorization property
                        conn.setRequestProperty("Authorization", "Basic " + credentials);

                        //Create an rsRequest object
                        rsRequest rsPrismRequest = new rsRequest(iRequestId, username, strSecurityToken);
                        messageWriter.trace("VSExpert.sessid", new Object[]{(new Integer(iSessionID))});
                        System.err.println(
                                "*** INFO MESSAGE: *** SESSION ID : " + iSessionID + " *** ***");
                        rsPrismRequest.setSessionID(iSessionID);
                        rsPrismRequest.setTransID(iCurrTransaction);

                        /*
                         * Send request to get Seascape.
                         *
                         */
                        /*
                         * Setup outputstreams to go to hex for GWAPI
                         */
                        OutputStream o = conn.getOutputStream();
                        OutputStreamWriter osw = new OutputStreamWriter(o);
                        rsOutputStreamPrintableHex outhex = new rsOutputStreamPrintableHex(osw);
                        ObjectOutputStream out = new ObjectOutputStream(outhex);

                        /*
                         * Connect to GWAPI.
                         */
                        out.writeInt(iSessionID); //Write out the session ID
                        out.writeInt(iCurrTransaction); //Current transaction type
                        out.writeInt(iBrwsrType);
                        out.writeObject(rsPrismRequest); //Write the request object
                        // Flushes go from the innermost layer outward so that no layer keeps
                        // buffered bytes. The newline ends the body, and closing o completes the
                        // request before the response code is read.
                        out.flush(); //Flush the object stream into the hex stream
                        outhex.flush(); //Flush all of the buffers
                        osw.write("\n");
                        osw.flush();
                        o.close();

                        /*
                         * See if GWAPI return a successful HTTP transaction.
                         */
                        conn.getHeaderField(0);
                        int iResponseCode = conn.getResponseCode();
                        if (iResponseCode != HttpURLConnection.HTTP_OK) {
                                // A 401 here comes after the same credentials passed the session
                                // step, so the user is reported as not allowed for this request
                                // and the job gets ERNORTRY.
                                if (iResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        messageWriter.writeMsg("VSExpert.auth.notConfigurer",
                                                               new Object[]{username, targetServer, host});
                                        System.err.println("VSXPManagerThreadS.processTicket: returned HTTP_UNAUTHORIZED");
                                        messageWriter.writeMsg("VSExpert.actions.failed",
                                                               new Object[]{targetServer, host});
                                        pTicket.setStatus(Ticket.ERNORTRY, new Exception(
                                                messageWriter.format(
                                                "VSExpert.auth.notConfigurer",
                                                new Object[]{username, targetServer, host})));

                                        return;
                                } else {

                                        // Any non-200, non-401 code gets RETRY2, with retry
                                        // wording chosen as in the earlier steps.
                                        String strRetryMore;
                                        if (!bIsRetry) {
                                                strRetryMore = messageWriter.format("VSExpert.retried");
                                        } else {
                                                strRetryMore = messageWriter.format("VSExpert.discontinued");
                                        }
                                        messageWriter.writeMsg("VSExpert.bad.HTTPresponse",
                                                               new Object[]{(new Integer(iResponseCode)).toString(),
                                        targetServer, host, strRetryMore});
                                        System.err.println("VSXPManagerThreadS.processTicket: returned HTTP response code: " + iResponseCode);
                                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                        pTicket.setStatus(Ticket.RETRY2, new Exception(
                                                messageWriter.format(
                                                "VSExpert.bad.HTTPresponse",
                                                new Object[]{(new Integer(iResponseCode)).toString(),
                                                targetServer, host, strRetryMore})));

                                        return;
                                }
                        } /* end if (check return code) */ else {
                                System.err.println("VSXPManagerThreadS.processTicket: returned HTTP_OK");
                        }

                        /*
                         * Read the reply from the servlet.
                         */
                        messageWriter.trace("VSExpert.getseascape");
                        System.err.println("Debug: Sending request to get rsSeascape ....");

                        // Used only for tracing; HttpURLConnection returns -1 when the length is
                        // not known.
                        int iContentLen = conn.getContentLength();
                        messageWriter.trace("VSExpert.GWAPI.info", new Object[]{(new Integer(iContentLen))});

                        InputStream inStream = conn.getInputStream();
                        // The constructor reads the serialization stream header, so a body that is
                        // not object data throws StreamCorruptedException here, which the outer
                        // catch turns into RETRY1.
                        ObjectInputStream input = new ObjectInputStream(inStream);
                        // Every object read from this stream is checked against
                        // VSXUtil.REPLY_FILTER; a rejected class raises InvalidClassException
                        // inside readObject, which leads to ERNORTRY.
                        input.setObjectInputFilter(VSXUtil.REPLY_FILTER);
                        System.err.println("Debug: Returned from GWAPI:  iContentLen=" + conn.getContentLength());

                        /*
                         * Read in the reply header; the third value is the status.
                         */
                        input.readInt();
                        input.readInt();
                        int iStatus = input.readInt();
                        messageWriter.trace("VSExpert.GWAPI.status",
                                            new Object[]{(new Integer(iStatus))});

                        /*
                         * See if any errors occurred.
                         */
                        if (iStatus != 0
                            && iStatus != warningNullResponse) {
                                System.err.println("Error: Returned from GWAPI, status=" + iStatus);
                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                pTicket.setStatus(Ticket.RETRY2, new Exception(
                                        messageWriter.format(
                                        "VSExpert.GWAPI.status", new Object[]{(new Integer(iStatus))})));

                        } /* end if (iStatus is 0 or warning) */ else {

                                if (iStatus != warningNullResponse) {
                                        /*
                                         * Get the response object; none follows when the
                                         * status is warningNullResponse.
                                         */
                                        try {
                                                // A reply object that is not an rsResponse throws
                                                // ClassCastException, caught below with ERNORTRY.
                                                rsResponse rsPrismResponse = (rsResponse) input.readObject();
                                                // Codes 0, 8 and 999 all count as success: the
                                                // response info is stored on the ticket and the
                                                // status is OK. Any other code gets RETRY2.
                                                switch (rsPrismResponse.responseCode()) {
                                                case 0:
                                                case 8:
                                                case 999:
                                                        /* Success */
                                                        pTicket.setResponse(rsPrismResponse.info());
                                                        pTicket.setStatus(Ticket.OK);
                                                        messageWriter.writeMsg("VSExpert.transmit.successful",
                                                                               new Object[]{targetServer});
                                                        messageWriter.writeMsg("VSExpert.collected",
                                                                               new Object[]{targetServer, host});
                                                        break;

                                                default:
                                                        System.err.println(
                                                                "Error: Response code is " +
                                                                rsPrismResponse.responseCode());
                                                        messageWriter.writeMsg("VSExpert.badrespcode",
                                                                               new Object[]{(new Integer(rsPrismResponse.responseCode()))});
                                                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                        pTicket.setStatus(Ticket.RETRY2, new Exception(
                                                                messageWriter.format(
                                                                "VSExpert.badrespcode",
                                                                new Object[]{(new Integer(rsPrismResponse.responseCode()))})));
                                                        break;
                                                }
                                        } catch (ClassNotFoundException cnfex) {
                                                System.err.println("Class " + cnfex.getMessage() + " could not be found");
                                                messageWriter.writeMsg("VSExpert.incompatibleServer",
                                                                       new Object[]{targetServer});
                                                VSXUtil.logException(cnfex, messageWriter);
                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                pTicket.setStatus(Ticket.ERNORTRY, cnfex);
                                        } catch (EOFException eof) {
                                                System.err.println("End of file detected before the response object could be read");
                                                if (bIsRetry)
                                                { VSXUtil.logException(eof, messageWriter); }
                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                pTicket.setStatus(Ticket.RETRY1, eof);
                                        } catch (InvalidClassException ice) {
                                                System.err.println(
                                                        "Response object could not be restored. Constructor is not accessible or the class cannot be " +
                                                        "instantiated.");
                                                messageWriter.writeMsg("VSExpert.incompatibleServer",
                                                                       new Object[]{targetServer});
                                                VSXUtil.logException(ice, messageWriter);
                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                pTicket.setStatus(Ticket.ERNORTRY, ice);
                                        } catch (OptionalDataException ode) {
                                                System.err.println("Primitive data detected in the input stream instead of the expected response object.");
                                                if (bIsRetry)
                                                { VSXUtil.logException(ode, messageWriter); }
                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                pTicket.setStatus(Ticket.RETRY1, ode);
                                        } catch (StreamCorruptedException sce) {
                                                System.err.println("Handle to previously serializable object cannot be deserialized.");
                                                if (bIsRetry)
                                                { VSXUtil.logException(sce, messageWriter); }
                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                pTicket.setStatus(Ticket.RETRY1, sce);
                                        } catch (ClassCastException cce)
                                        {
                                                System.err.println("Error: ClassCastException: " + cce.getMessage());
                                                VSXUtil.logException(cce, messageWriter);
                                                messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                                                pTicket.setStatus(Ticket.ERNORTRY, cce);
                                        }
                                } /* end if (iStatus is warnings) */
                        } /* end else (iStatus is 0 or warning) */
                        // Reached only when nothing was thrown above; a throw skips this close.
                        input.close();
                } catch (MalformedURLException malurl) {

                        // Only the URL for the caller's path can reach this catch. The splash URL
                        // and the session URL each have their own handler, and this one sets
                        // RETRY1.
                        System.err.println(
                                "Construction of URL instance failed. Protocol identifier is unspecified or a stream handler could not be found.");
                        if (bIsRetry)
                        { VSXUtil.logException(malurl, messageWriter); }
                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                        pTicket.setStatus(Ticket.RETRY1, malurl);
                } catch (InvalidClassException ice) {
                        // Raised while writing the request object, or by the reply filter or a
                        // class check while reading. A version mismatch between the two sides does
                        // not go away on a retry, so it gets ERNORTRY.
                        System.err.println(
                                "The request object class fields do not match those of the object being serialized.");
                        messageWriter.writeMsg("VSExpert.incompatibleServer",
                                               new Object[]{targetServer});
                        VSXUtil.logException(ice, messageWriter);
                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                        pTicket.setStatus(Ticket.ERNORTRY, ice);
                } catch (NotSerializableException nse) {
                        // Raised by writeObject when the request graph holds an object that cannot
                        // be serialized; the same request would fail again, so it gets ERNORTRY.
                        System.err.println(
                                "The request object or one of the objects that it references do not implement the serializable interface.");
                        VSXUtil.logException(nse, messageWriter);
                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                        pTicket.setStatus(Ticket.ERNORTRY, nse);
                } catch (UnknownServiceException use) {
                        // Raised when the connection cannot give an output or input stream for
                        // this protocol; it gets ERNORTRY.
                        System.err.println(
                                "Creating an input or output stream for reading or writing failed. The protocol does not support input or output.");
                        VSXUtil.logException(use, messageWriter);
                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                        pTicket.setStatus(Ticket.ERNORTRY, use);
                } catch (StreamCorruptedException sce) {
                        // Caught before the general IOException handler. Corrupt serialized data
                        // in the reply header or stream setup is treated as temporary and gets
                        // RETRY1.
                        System.err.println("Input stream does not contain a compatible version of serializable data format that can be read by the object input stream.");
                        if (bIsRetry)
                        {  VSXUtil.logException(sce, messageWriter); }
                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                        pTicket.setStatus(Ticket.RETRY1, sce);
                } catch (IOException ioe)
                {
                        // Catches every other I/O failure of the request or reply, including a
                        // close that throws in the splash step; all of them get RETRY1.
                        System.err.println("An IO Exception was detected.");
                        if (bIsRetry) {
                                VSXUtil.logException(ioe, messageWriter);
                        }
                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                        pTicket.setStatus(Ticket.RETRY1, ioe);
                } catch (Exception exp)
                {
                        // Last catch for anything not handled above, including runtime exceptions;
                        // these get RETRY2.
                        System.err.println("Exception for machine " + targetServer + " in PManagerThread");
                        if (bIsRetry)
                        {  VSXUtil.logException(exp, messageWriter); }
                        messageWriter.writeMsg("VSExpert.actions.failed", new Object[]{targetServer});
                        pTicket.setStatus(Ticket.RETRY2, exp);
                }

                // Reached only when the main sequence runs to its end or one of the outer catches
                // handles an exception; the returns above leave before these exit traces.
                System.err.println("Exit VSXPManagerThreadS.ProcessTicket");
                messageWriter.traceExit(this.getClass().getName() + ".processTicket");
        }

}
