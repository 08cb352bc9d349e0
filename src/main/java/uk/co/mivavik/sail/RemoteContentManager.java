package uk.co.mivavik.sail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Singleton class that implements functions to load and reload remote data from an external server.
 */
public class RemoteContentManager {

    /**
     * Static and rewritten by every selfcheck(), so it holds the result of the last check, not the
     * live link state. readBinaryFromURL trusts it without checking again.
     */
    public static boolean connected = false;
    public static boolean ready = false;

    /**
     * Created eagerly. getInstance runs init only while ready is false, so the context passed on
     * the first call is the one kept.
     */
    private static RemoteContentManager instance = new RemoteContentManager();
    private final String TAG = "RemoteContentManager";

    private Context contextPointer;


    private RemoteContentManager() {
        this.ready = false;
    }

    private void init(Context context)
    {
        contextPointer = context;
        // selfcheck() reads contextPointer through isNetworkAvailable(), so the context must be
        // stored first.
        this.connected = this.selfcheck();

        this.ready = true;
    }

    public static RemoteContentManager getInstance(Context context)
    {
        if(!instance.ready)
            instance.init(context);

        return instance;
    }


    /**
     * returns true of false depending on whether an Internet connection could be obtained
     * @return
     */
    public boolean selfcheck()
    {
        // After this call the return value and the static connected flag always agree.
        boolean available = false;

            if(isNetworkAvailable()) {
                available = true;
                connected = true;
            }
            else
            {
                available = false;
                connected = false;
            }
        return available;
    }

    /**
     * Returns true if a network connection is established.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)contextPointer.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when there is no default network, so the null test
        // is needed before isConnected().
        return activeNetwork != null && activeNetwork.isConnected();
    }


    private InputStream getRemoteInputStream(String url) {

        InputStream is = null;
        try {

            // A blank or whitespace-only URL only shows a toast and yields null. url itself must
            // be non-null, because trim() is called on it.
            if (url.trim().equalsIgnoreCase("")) {
                Toast.makeText(contextPointer, "URL String empty.", Toast.LENGTH_LONG).show();
            }
            else {
                if (isNetworkAvailable()) {

                    URL u = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    // HttpURLConnection throws here for HTTP error statuses. That case is only
                    // logged, and null is returned like any other failure.
                    try {
                        is = connection.getInputStream();
                    } catch (IOException io) {
                        // input stream could not be created!
                        if(MainActivity.LOGGING)
                            Log.d(TAG, "no inputstream could be created: "+io.getMessage());
                    }


                } else {
                    Toast.makeText(contextPointer, "No Internet Connection.", Toast.LENGTH_LONG).show();
                }
            }

        } catch (IllegalArgumentException e) {
            // argument is not a valid URL
            if(MainActivity.LOGGING)
                Log.d(TAG, "illegal argument: "+e.getMessage());
        } catch (IOException ioe) {
            // I/O exception while opening connection
            if(MainActivity.LOGGING)
                Log.d(TAG, "i/o error while opening connection: "+ioe.getMessage());
        } catch (UnsupportedOperationException uoe) {
            // protocol handler does not support opening connections through proxies
            if(MainActivity.LOGGING)
                Log.d(TAG, "protocol handler does not support opening connections through proxies: "+uoe.getMessage());
        }

        // Null covers every failure: blank URL, no network, malformed URL or I/O error. Callers
        // must test for it.
        return is;
    }


    /**
     * reads an inputstream for a certain remote url and returns the content as string
     * @param url
     * @return
     */
    public String readStringFromURL(String url) {
        // convert stream to string if possible
        InputStream is = getRemoteInputStream(url);
        if(is==null)
            return null;

        return convertStreamToString(is);

    }

    public byte[] readBinaryFromURL(String url) {

        // When the last selfcheck found no network, this returns null without any network access.
        if( connected ) {
            try {
                // read the whole stream into a byte array if possible
                InputStream is = getRemoteInputStream(url);

                byte[] content = null;
                if (is != null)
                    content = readBytesAndClose(is);

                // if file could be loaded return it
                if (content != null) {
                    return content;
                }

            }
            catch( IOException e )
            {
                if(MainActivity.LOGGING)
                    Log.d(TAG, "reading bytestream from url "+url+" failed: "+e.getMessage());
            }
        }

        return null;
    }

    /**
     * Reads until read() returns -1. The stream is closed in finally even when a read throws. The
     * buffer starts at 4096 bytes and grows as needed.
     */
    public static byte[] readBytesAndClose(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff, 0, buff.length)) >= 0) {
                out.write(buff, 0, len);
            }

            return out.toByteArray();
        } finally {
            in.close();
        }
    }



    /**
     * converts a single inputstream object to string type
     * @param is
     * @return
     */
    public String convertStreamToString(InputStream is) {
        String s = null;

        try (Scanner scan = new Scanner(is))
        {
            // "\\A" matches the beginning of input, so the whole stream is one token
            // An empty stream makes next() throw NoSuchElementException, so empty content yields
            // null rather than "".
            s = scan.useDelimiter("\\A").next();
        }
        catch (NoSuchElementException e)
        {
            // could not find element in stream!
            if(MainActivity.LOGGING)
                Log.d(TAG, "could not find element in stream: "+e.getMessage());

            s = null;
        }

        return s;
    }


}
