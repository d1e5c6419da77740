package result;

/**
 * A file's path, its text and whether the text is empty.
 */
public final class FileContentResult {
    public final String path;
    public final String content;
    public final boolean empty;

    public FileContentResult(String path, String content, boolean empty) {
        this.path = path;
        this.content = content;
        this.empty = empty;
    }
}
