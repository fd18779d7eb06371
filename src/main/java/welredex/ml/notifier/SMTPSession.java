/*
 * Wraps a native SMTP client library: the constructor loads the library once per JVM and opens a
 * native session handle, send passes each message through that handle, and finalize frees it. A
 * failure reported by the native send becomes a Java exception chosen by the session's last error
 * code. Loading first tries bitness-specific directories under the asa.location property, then the
 * standard library path. After that it parses the link error text to retry from the other bitness
 * directory, and finally walks each java.library.path entry. main sends five test messages.
 */
package welredex.ml.notifier;

public class SMTPSession
{
    public SMTPSession
        ( String server, String user, String pwd, String sender)
    throws Exception
    {
        // The flag is static, so only the first session loads the library; a failed load throws
        // UnsatisfiedLinkError from the constructor, leaves the flag false, and the next
        // construction tries again.
        if (!_nativeLibLoaded)
            loadNativeLib();

        // The returned handle is the only link to the native session; a 0 handle is reported by
        // throwExceptionIfFailed as an initialization error.
        _nativeSession = newNativeSession( server, user, pwd, sender);
    }

    public void send
        ( String subject, String content, String recipient)
    throws Exception
    {
        // Only a non-zero result consults the error code; if that code is 0 or not in the list,
        // send returns without an exception.
        if (nativeSend( _nativeSession, subject, content, recipient) != 0)
            throwExceptionIfFailed();
    }

    public void finalize()
    {
        // A zero handle means no session exists, so nothing is freed.
        if (_nativeSession != 0)
            freeNativeSession( _nativeSession);
    }

    //------------------------------------------------------------------private
    //------------------------------------------------------------------private
    //------------------------------------------------------------------private

    public void throwExceptionIfFailed() throws Exception
    {
        // A zero handle gets its own message before any native call is made with it.
        if (_nativeSession == 0)
            throw new Exception( "Native session initialization error");

        switch (nativeGetLastError( _nativeSession))
        {
            case -1://                ERR_NOT_INITIALIZED     = -1,
                throw new Exception( "Unknown error");
            case 1: //MLSMTP.h:enum {ERR_INVALID_PARAM = 1,
                throw new Exception( "Invalid parameter");
            case 2: //                ERR_OUT_OF_MEMORY,
                throw new Exception( "Out of memory");
            case 3: //                ERR_BAD_HOSTNAME,
                throw new Exception( "Bad host name");
            case 4: //                ERR_CONNECT_ERROR,
                throw new Exception( "Connect error");
            case 0: //                ERR_NONE                = 0,
            default:
                break;
        }
    }

    //------------------------------------------------------------------loading
    //------------------------------------------------------------------loading
    //------------------------------------------------------------------loading

    private transient long _nativeSession = 0;
    private static boolean _nativeLibLoaded = false;
    private static final String dll = "mlsmtp17";

    private static void loadNativeLib() throws UnsatisfiedLinkError
    {
        UnsatisfiedLinkError lastError = null;
        // The property is joined directly with bin32\ or bin64\ and the file name, so it must end
        // with a separator; for example, C:\root\ gives C:\root\bin64\mlsmtp17.dll.
        String location = System.getProperty( "asa.location", null);

        if (location != null)
        {
            // Bitness is judged by java.vm.name containing 64-Bit, and the lower-case directory is
            // tried before the capitalised one.
            if (System.getProperty( "java.vm.name").indexOf( "64-Bit") != -1)
            {
                //64 bit env, check bin64 first
                lastError = try_load( dll, dll, location, "bin64\\");
                if (lastError != null)
                {
                    //then check Bin64
                    lastError = try_load( dll, dll, location, "Bin64\\");
                }
            }
            else
            {
                lastError = try_load( dll, dll, location, "bin32\\");
                if (lastError != null)
                    lastError = try_load( dll, dll, location, "Bin32\\");
            }

            // Clearing location sends the next step to System.loadLibrary, so a failure under the
            // install root does not end the search.
            if (lastError != null) //if still not eventually successful
                location = null;    //try with standard stuff
        }

        if (location == null)
            lastError = try_load( dll, dll, null, null);

        // Only the error from the last step is thrown; failures under the install root are
        // dropped.
        if (lastError != null)
            throw lastError;

        // Set only after a successful load.
        _nativeLibLoaded = true;
    }

    //returns null if success
    private static UnsatisfiedLinkError try_load( String dll, String alternateDll, String location, String bits)
    {
        UnsatisfiedLinkError error = null;
        UnsatisfiedLinkError thrownError = null;

        try
        {
            // Without a location, the JVM resolves the name on its library path; with one, an
            // absolute .dll path is built.
            if (location == null)
                System.loadLibrary( dll);
            else
                System.load( location + bits + dll + ".dll");
        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
            // The first error is kept because every later fallback that fails reports it instead
            // of its own error.
            error = e;

            //previous load failed, try again with alternate name
            try
            {
                if (location == null)
                    System.loadLibrary( alternateDll);
                else
                    System.load( location + bits + alternateDll + ".dll");
            }
            catch (java.lang.UnsatisfiedLinkError x)
            {
                // do-while(false) runs once and lets each dead end leave with break.
                do
                {

                // 3rd time's a charm

                // previous attempts from specific path failed, no point trying again
                if (location != null)
                {
                    // An explicit directory already failed twice, so the error text is not parsed.
                    thrownError = error;
                    break;
                }

                String mismatched64bit = null;
                String matched64bit = null;
                String separator = null;
                String errMessage = error.toString();
                // mapLibraryName gives the platform file name, so each search looks for a bitness
                // directory directly followed by the library file inside the error text.
                String matchTerm = "lib64/" + System.mapLibraryName( dll);
                int matchingIndex = errMessage.indexOf( matchTerm);

                // The patterns are tried in order and the first match wins; each one records the
                // directory that failed, its counterpart of the other bitness, and the separator
                // style used to locate the path.
                if (matchingIndex != -1)
                {
                    mismatched64bit = "lib64/";
                    matched64bit = "lib32/";
                    separator = "/";
                }

                if (matchingIndex == -1)
                {
                    matchTerm = "lib32/" + System.mapLibraryName( dll);
                    matchingIndex = errMessage.indexOf( matchTerm);
                    if (matchingIndex != -1)
                    {
                        mismatched64bit = "lib32/";
                        matched64bit = "lib64/";
                        separator = "/";
                    }
                }

                if (matchingIndex == -1)
                {
                    matchTerm = "bin32\\" + System.mapLibraryName( dll);
                    matchingIndex = errMessage.indexOf( matchTerm);
                    if (matchingIndex != -1)
                    {
                        mismatched64bit = "bin32\\";
                        matched64bit = "bin64\\";
                        separator = "\\";
                    }
                }

                if (matchingIndex == -1)
                {
                    matchTerm = "Bin32\\" + System.mapLibraryName( dll);
                    matchingIndex = errMessage.indexOf( matchTerm);
                    if (matchingIndex != -1)
                    {
                        mismatched64bit = "Bin32\\";
                        matched64bit = "Bin64\\";
                        separator = "\\";
                    }
                }

                if (matchingIndex == -1)
                {
                    matchTerm = "bin64\\" + System.mapLibraryName( dll);
                    matchingIndex = errMessage.indexOf( matchTerm);
                    if (matchingIndex != -1)
                    {
                        mismatched64bit = "bin64\\";
                        matched64bit = "bin32\\";
                        separator = "\\";
                    }
                }

                if (matchingIndex == -1)
                {
                    matchTerm = "Bin64\\" + System.mapLibraryName( dll);
                    matchingIndex = errMessage.indexOf( matchTerm);
                    if (matchingIndex != -1)
                    {
                        mismatched64bit = "Bin64\\";
                        matched64bit = "Bin32\\";
                        separator = "\\";
                    }
                }

                // No bitness directory appears in the message, so each java.library.path entry is
                // tried; the first error is returned only if that also fails.
                if (matchingIndex == -1)
                {
                    if (!loadFromPath( dll))
                        thrownError = error;
                    break;
                }

                //
                // we have identified that the previous load mismatched on 64-bit/32-bit
                //

                String thrownMessageFromIndex = null;
                String thrownMessage = errMessage;
                // Example: for "Can't load library: C:\j\bin32\x.dll: ...", the first backslash is
                // inside the path, the last space before it ends "library:", and the text from C:
                // onward is kept.
                int separatorIndex = thrownMessage.indexOf( separator);
                int columnIndex;

                //
                // search back from the bitness of library that is not available, far enough to see the drive letter
                //

                if (separatorIndex == -1)
                    columnIndex = thrownMessage.lastIndexOf( " ", matchingIndex);
                else
                    columnIndex = thrownMessage.lastIndexOf( " ", separatorIndex);

                if (columnIndex == -1)
                {
                    if (!loadFromPath( dll))
                        thrownError = error;
                    break;
                }
                // If no space comes before the separator, the path start cannot be found and the
                // scan of java.library.path takes over.
                thrownMessageFromIndex = thrownMessage.substring( columnIndex + 1);

                //
                // search forward until we hit the next ":" after the drive letter
                //

                columnIndex = thrownMessageFromIndex.indexOf( ':', 2);

                // Searching for ':' from index 2 skips a drive-letter colon at index 1 and finds
                // the colon that ends the path, giving C:\j\bin32\x.dll in the example.
                if (columnIndex == -1)
                {
                    // bad or no drive letter
                    if (!loadFromPath( dll))
                        thrownError = error;
                    break;
                }

                String jvmPath = thrownMessageFromIndex.substring( 0, columnIndex);
                int binIndex = jvmPath.indexOf( mismatched64bit + System.mapLibraryName( dll));

                // The failed directory must appear in the extracted path, not just somewhere in
                // the message, before a replacement path is built.
                if (binIndex == -1)
                {
                    // bad or no 32-bit/64-bit directories in java.library.path
                     if (!loadFromPath( dll))
                        thrownError = error;
                    break;
                }

                // Example: C:\j\ + bin64\ + x.dll gives C:\j\bin64\x.dll.
                String binToLoad = jvmPath.substring( 0, binIndex) + matched64bit + System.mapLibraryName( dll);
                try
                {
                    System.load( binToLoad);
                }
                catch (java.lang.UnsatisfiedLinkError loadError)
                {
                    // nothing we can do, back to the original error
                    if (!loadFromPath( dll))
                        thrownError = error;
                    break;
                }

                } while( false); // no repeat
            }
        }

        // if successful, no error is left
        return thrownError;
    }

    //a fallback
    //if the bitness-aware loading didn't succeed, do a regular load
    //      from each entry of java.library.path
    private static boolean loadFromPath( String lib)
    {
        // Used when the other strategies fail; the java.library.path entries are tried in order
        // and the first that loads wins.
        String path = System.getProperty( "java.library.path");
        String pathSep = System.getProperty( "path.separator");
        String fileSep = System.getProperty( "file.separator");
        path += pathSep; // so that the last entry is tried too
        lib = System.mapLibraryName( lib);
        int currIdx = 0, sepIdx = path.indexOf( pathSep, currIdx);
        String candidateLib;
        boolean result = false;

        while( sepIdx != -1)
        {
            // Example: path /a:/b becomes /a:/b: and yields /a/libX.so, then /b/libX.so, with
            // libX.so standing for the mapped library name.
            candidateLib = path.substring( currIdx, sepIdx) + fileSep + lib;
            try
            {
                System.load( candidateLib);
                result = true;  //if reached this far, no exception thrown
            }
            catch (java.lang.UnsatisfiedLinkError e)
            {
                //ignore
            }

            if (result)
                break;

            // Moving past the separator advances to the next entry; the loop ends when no
            // separator follows.
            currIdx = sepIdx + 1;
            sepIdx = path.indexOf( pathSep, currIdx);
        }

        return result;
    }

    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------

    //returns the native session handle
    private static native long newNativeSession
        ( String serverAddr, String sUser, String sPwd, String sender)
    throws Exception;

    //returns 0 if sent, non-zero on failure
    private static native int nativeSend
        ( long session, String subject, String content, String recipient)
    throws Exception;

    //deinit, clean up. return none
    private static native void freeNativeSession( long session);

    //-1: unknown, or not initialized
    //0: last call succeeded
    //currently error can be of
        //ERR_INVALID_PARAM
        //ERR_OUT_OF_MEMORY
        //ERR_BAD_HOSTNAME
        //ERR_CONNECT_ERROR
    private static native int nativeGetLastError( long Session);

    //------------------------------------------------------------------main
    //------------------------------------------------------------------main
    //------------------------------------------------------------------main

    public static void main( String[] args)
    {
        // Exactly five arguments are required; any other count only prints the usage text.
        if (args.length != 5)
        {
            System.out.println( "\r\n" +
"Usage: java welredex.ml.notifier.SMTPSession <host> <user> <pwd> <sender> <recipient>\r\n" +
"\r\n" +
"A dash may be used for <user>, <pwd> or <sender> if they are not applicable.\r\n");
            return;
        }

        String host = args [0];
        String user = args [1];
        String password = args [2];
        String sender = args [3];
        String recipient = args [4];
        int i;

        // A dash turns user, password or sender into null before they reach the native session.
        if (user.equals( "-"))
            user = null;
        if (password.equals( "-"))
            password = null;
        if (sender.equals( "-"))
            sender = null;

        try
        {
            SMTPSession session = new SMTPSession(host, user, password, sender);
            // One session sends five messages numbered 0 to 4, so a failure partway still leaves
            // the earlier ones sent; every Throwable, link errors included, is only printed.
            for(i=0; i<5; i++)
            {
                session.send( "SMTPSession test subject " + i
                            , "SMTPSession test content " + i, recipient);
            }
        }
        catch (Throwable t) { t.printStackTrace(); }
    }
}
