package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * The platform's hooks on each connection: the URL to open for an address, and the request before it
 * is sent. This platform needs neither, so both leave things as they are.
 */
public final class HandlerUI
{
    public static String urlFor(String url)
    {
        return url;
    }

    /**
     * Runs before each request is sent; empty, so requests go out exactly as built.
     */
    public static void prepare(HttpConnection connection) {}
}
