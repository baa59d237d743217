package standin;

/**
 * Part of the stand-in server (see StandInServer): one client connection's outgoing side.
 * Thread-safe.
 */
public interface Channel {
    /** Sends one reply frame: this id, then the body (UTF-8 XML; may be empty, never null). */
    void send(int id, String body);

    /** The user name that logged in on this connection, or null before a login. */
    String getUser();

    void setUser(String user);

    /** False once the connection has closed; long-running streams stop then. */
    boolean isOpen();
}
