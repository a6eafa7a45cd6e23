package beldetia.marvin.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Implements the generation of distant colors.
 * Colors are generated from the set of 24 bit RGB colors.
 * The minimal difference between the generated colors depends on the number of requested colors
 * and on the excluded colors (not a parameter).
 * The algorithm tries to generate the colors in the following order:
 * {@code 1} basic colors: red, green, blue, yellow, magenta, cyan, black, white.
 * {@code 2} additional colors with gradually decreasing distance
 */
public class DistantColorCreator {
    /**
     * No arg constructor.
     */
    public DistantColorCreator() {
    }

    /**
     * Generates colors with maximal difference. (maximal possible minimal distance)
     * The new colors must have a minimal distance from the excluded colors.
     *
     * @param numColors      number of requested colors.
     * @param excludedColors excluded colors collection or null if no excluded colors.
     * @return the list of generated colors (size = numColors).
     * @throws IllegalArgumentException if too many colors are required and excluded, or if less than one color is requested.
     */
    public List<Color> generateColors(int numColors, Collection<Color> excludedColors) {
        this.excludedColors = excludedColors == null ? new HashSet<Color>() : excludedColors;
        // The sum must stay below 2^24, the number of 24 bit RGB colors, so the generator is never
        // asked for more colors than can exist next to the excluded ones.
        if (numColors + this.excludedColors.size() >= 1 << 24) {
            throw new IllegalArgumentException("Too many required and forbidden colors.");
        } else if (numColors < 1) {
            throw new IllegalArgumentException("The number of required colors must be at least one.");
        }
        targetColorCount = numColors;
        boolean generationFinished = false;
        // Start from a distance of 64 and halve it on every failure (64, 32, 16, ...). A distance
        // of 0 accepts every candidate color.
        int colorDistance = 64;
        while (!generationFinished) {
            //the following color generation algorithm does not ensure to keep the previous minimal difference between colors
            //therefore each time the generation starts again with a lower minimal difference before finishing the generation.
            result = new ArrayList<Color>();
            try {
                generateColors(colorDistance);
                generationFinished = true;
            } catch (TooLargeMinimalDifferenceException e) {
                if (colorDistance == 0) {
                    throw new IllegalArgumentException("Too many required and forbidden colors.");
                }
                // Integer halving goes down to 0. At 0 the excluded-color check in addIfPossible
                // can never reject, so a failure at 0 means the grids cannot yield enough colors.
                colorDistance = colorDistance / 2;
            }
        }
        return result;
    }

    /**
     * The target number of colors.
     */
    private int targetColorCount = 0;

    /**
     * Result collection during color generation.
     */
    private List<Color> result = null;

    /**
     * The excluded colors collection.
     */
    private Collection<Color> excludedColors = null;

    /**
     * Exception class for the case when the minimal difference between the colors is too large.
     */
    private class TooLargeMinimalDifferenceException extends Exception {
        private static final long serialVersionUID = 1572582239080206397L;
    }

    /**
     * Checks the need of color generation at the calling point. If is done returns true, otherwise false.
     *
     * @return true if color #targetColorCount is generated
     */
    private boolean isDone() {
        // Uses >= rather than == so repeated calls after the target is reached keep reporting
        // done.
        return result.size() >= targetColorCount;
    }

    /**
     * Adds the color to {@code result} if a given condition is satisfied.
     * The definition of distance between two colors (color1, color2) is
     * distance = abs(color1.red - color2.red) + abs(color1.green - color2.green) + abs(color1.blue - color2.blue).
     * <p>
     * A given color can be added to the result if the minimal distance between it and the excluded colors
     * is not lower than three times a given value.
     * It must keep the set from the contradition with {@code excludedColors} collection.
     *
     * @param r              red value of a color.
     * @param g              green value of a color.
     * @param b              blue value of a color.
     * @param minColDistance minimal difference between the new color and the excluded colors.
     * @return {@code isDone()}.
     */
    private boolean addIfPossible(int r, int g, int b, int minColDistance) {
        // Checked before the distance test so no color is added after the target count is reached.
        if (isDone()) {
            return true;
        }
        for (Color c : excludedColors) {
            // Manhattan distance in RGB space, compared against 3 * minColDistance. For example,
            // with minColDistance 64 a candidate must differ from every excluded color by at least
            // 192 in summed component difference.
            if (Math.abs(r - c.getRed()) + Math.abs(g - c.getGreen()) + Math.abs(b - c.getBlue()) < 3 * minColDistance) {
                return false;
            }
        }
        // Generated colors are only checked against excluded colors, not against each other. The
        // grids never repeat a point, so duplicates cannot occur.
        result.add(new Color(r, g, b));
        return isDone();
    }

    /**
     * Tries to add the requested amount of new colors with the given minimal difference
     * on a grid of inner color values: at stepping index n each component takes the values
     * (256 >> n) + k * (256 >> (n - 1)) for k = 0 .. (1 << (n - 1)) - 1.
     * If that amount of colors were generated, stops the color generation,
     * otherwise continues recursively with the next, finer grid.
     *
     * @param n stepping index of the grid.
     * @param minColDistance minimal difference between the new color and excluded colors.
     * @throws TooLargeMinimalDifferenceException if the minimal difference is too large for successfully adding new colors.
     */
    private void generateInnerColors(int n, int minColDistance) throws TooLargeMinimalDifferenceException {
        // At n = 9 the offset 256 >> 9 is 0 and the step is 1, so the grid would include component
        // value 0 and the spacing could not get any finer. The search gives up here instead.
        if (n >= 9) {
            //too large minimal difference, further color generation is impossible
            throw new TooLargeMinimalDifferenceException();
        }
        // Worked example: n = 1 gives offset 128, step 256, 1 value (128). n = 2 gives offset 64,
        // step 128, values 64 and 192. n = 8 gives offset 1, step 2, 128 odd values. Each grid
        // holds only points that earlier grids did not visit.
        int rOffset = 256 >> n;
        int rStep = 256 >> n - 1;
        // The number of values per component, so each grid has (1 << (n - 1))^3 candidate colors.
        int maxAnotherComponent = 1 << (n - 1);
        int b = rOffset;
        for (int iB = 0; iB < maxAnotherComponent; ++iB) {
            int r = rOffset;
            for (int iR = 0; iR < maxAnotherComponent; ++iR) {
                int g = rOffset;
                for (int iG = 0; iG < maxAnotherComponent; ++iG) {
                    // Returns as soon as the target is reached. A false result only means "not
                    // done yet", whether or not this candidate was added.
                    if (addIfPossible(r, g, b, minColDistance)) {
                        return;
                    }
                    g += rStep;
                }
                r += rStep;
            }
            b += rStep;
        }
        //if no finish during recursion
        generateInnerColors(n + 1, minColDistance);
    }

    /**
     * Tries to generate at least {@code targetColorCount} colors with the given minimal distance by steps:
     * step {@code 1} adds the following hardcoded colors: red, green, blue, yellow, magenta, cyan.
     * step {@code 2} adds the colors with pure components: black, white.
     * step {@code 3} adds the "inner" colors (components are not pure).
     * Each steps finishes the color generation if the required amount of colors were in steps 1..step
     *
     * @param minColDistance the minimal distance between the excluded colors and each generated color.
     * @throws TooLargeMinimalDifferenceException if the minimal difference is too large for successfully adding new colors.
     */
    private void generateColors(int minColDistance) throws TooLargeMinimalDifferenceException {
        //step 1
        if (addIfPossible(0xFF, 0x00, 0x00, minColDistance)) {
            // Each early return stops as soon as enough colors exist, so smaller requests get the
            // basic colors in the listed order.
            return;
        }
        if (addIfPossible(0x00, 0xFF, 0x00, minColDistance)) {
            return;
        }
        if (addIfPossible(0x00, 0x00, 0xFF, minColDistance)) {
            return;
        }
        if (addIfPossible(0xFF, 0xFF, 0x00, minColDistance)) {
            return;
        }
        if (addIfPossible(0xFF, 0x00, 0xFF, minColDistance)) {
            return;
        }
        if (addIfPossible(0x00, 0xFF, 0xFF, minColDistance)) {
            return;
        }
        //step 2
        if (addIfPossible(0x00, 0x00, 0x00, minColDistance)) {
            return;
        }
        if (addIfPossible(0xFF, 0xFF, 0xFF, minColDistance)) {
            return;
        }
        //step 3
        generateInnerColors(1, minColDistance);
    }
}
