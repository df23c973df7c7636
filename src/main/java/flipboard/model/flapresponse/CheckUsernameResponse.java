/*
 * Parses a user-name check reply, adding the name and its availability to the base fields.
 */
package flipboard.model.flapresponse;

/** The content server's answer on a user name: the name asked, and whether it is free. */
public class CheckUsernameResponse extends FlipboardBaseResponse {
    public String username;
    public boolean available;
}
