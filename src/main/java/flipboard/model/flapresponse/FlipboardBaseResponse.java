/*
 * The success flag and error text that other replies inherit.
 */
package flipboard.model.flapresponse;

/** The plain answer of the content server: success, or the error it gives. */
public class FlipboardBaseResponse {
    public boolean success;
    public String errormessage;
}
