package beldetia.marvin.common.swing.modules.image.io.export;

/**
 * Handler that keeps the width to height ratio of the image: a new width sets the height too,
 * and a new height the width.
 */
public class ImageExportDataProportionalHandler extends ImageExportDataHandler {

    public ImageExportDataProportionalHandler(ImageExportData data) {
        super(data);
    }

    @Override
    protected void setValue(String key, String value) {
        boolean w = ImageExportData.WIDTH.equals(key);
        if (value != null && (w || ImageExportData.HEIGHT.equals(key))) {
            String other = w ? ImageExportData.HEIGHT : ImageExportData.WIDTH;
            try {
                // The ratio comes from the stored values before the change. If either is missing
                // or not a number, the value is stored alone.
                double oldValue = Double.parseDouble(data.getProperty(key));
                double otherValue = Double.parseDouble(data.getProperty(other));
                double newValue = Double.parseDouble(value);
                if (oldValue > 0 && newValue > 0) {
                    // Each write is told to the dialog, which fills its fields without telling
                    // them back, so the two sizes do not bounce.
                    super.setValue(key, value);
                    // For example, width 200 and height 100 with a new width of 300 give height
                    // round(100 × 300 / 200) = 150. The minimum of 1 keeps a tiny ratio from
                    // giving 0.
                    super.setValue(other, Long.toString(Math.max(1, Math.round(otherValue * newValue / oldValue))));
                    return;
                }
            } catch (NumberFormatException | NullPointerException e) {
                // no ratio to keep
            }
        }
        // Other keys, removals, non-positive sizes and text that is not a number are stored as
        // they are.
        super.setValue(key, value);
    }
}
