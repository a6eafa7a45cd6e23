package beldetia.marvin.common.swing;

/**
 *  defines constants relating to mdocument's page settings and view scale
 */
public class DocumentSettingsConstants {

    public static final double HORIZONTAL_MARGIN_UNIT = 4.2;
    /**
     * Negative because molecule coordinates have y pointing downwards, as MOL_YPOS does.
     */
    public static final double VERTICAL_MARGIN_UNIT = -4.2;

    /*
     * paper widths and heights, one entry per paper type
     */
    public static final double[] XPOS = new double[]{
        612.0,
        2384.0,
        1684.0,
        1191.0,
        842.0,
        594.0,
        423.0,
        498.0,};

    /**
     * XPOS, YPOS, MOL_XPOS and MOL_YPOS are parallel arrays: index i describes the same paper type
     * in all four. They must keep the same length (8) and order. Each MOL value equals the paper
     * value × 0.05833 (35.7 / 612), with y negated.
     */
    public static final double[] YPOS = new double[]{
        792.0,
        3370.0,
        2384.0,
        1684.0,
        1191.0,
        846.0,
        594.0,
        708.0,};

    // the same paper sizes in molecule coordinates, y pointing downwards
    public static final double[] MOL_XPOS = new double[]{35.7,
        139.06666666666666,
        98.23333333333335,
        69.475,
        49.11666666666667,
        34.65,
        24.675,
        29.05};

    public static final double[] MOL_YPOS = new double[]{-46.2,
        -196.58333333333334,
        -139.06666666666666,
        -98.23333333333333,
        -69.475,
        -49.35,
        -34.65,
        -41.3};
}
