/*
 * An enum whose only value is DIALOG.
 */
package flipboard.model;

public enum UserCommsType {
    DIALOG
}
