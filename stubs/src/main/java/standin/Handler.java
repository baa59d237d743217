package standin;

import java.util.Map;

/**
 * Part of the stand-in server (see StandInServer): answers some of the commands that the
 * component sends. The server asks each handler in turn until one takes the request.
 */
public interface Handler {
    /**
     * @param command the request's "command" value
     * @param request every key and value of the request, as UTF-8 text
     * @param id the request's id (0 = no reply wanted; a listen request's id is reused for every
     *        later message on that channel)
     * @return true when this handler took the command
     */
    boolean handle(String command, Map<String, String> request, int id, Channel channel)
        throws Exception;

    /** Called once when a connection closes. */
    default void closed(Channel channel) {
    }
}
