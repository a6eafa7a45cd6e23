package beldetia.formats;

/**
 * Marks the import options classes of the formats (annotated with {@link Format} and
 * {@link FormatOption}).
 */
public interface ImportOptions {
}
