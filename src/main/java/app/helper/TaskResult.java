/*
 * Holds one request's outcome: text, error or saved path, and raw bytes.
 */
package app.helper;

public class TaskResult {
    public String text = "";
    public String error = "";
    public byte[] bytes = null;
}
