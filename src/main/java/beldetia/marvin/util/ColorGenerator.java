package beldetia.marvin.util;

import com.beldetia.common.annotations.PublicAPI;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Static entry point; each call builds a fresh DistantColorCreator, so calls share no state.
 */
@PublicAPI
public final class ColorGenerator {
	
	/**
	 * Creates a list with numberOfColors elements of colors, that are as far as possible from each other and from every color given by avoidColors. 
	 * The returned list can be shuffled if desired.
	 * 
	 * @param numberOfColors int
	 * @param avoidColors collection of colors
	 * @return list of color objects
	 */
	public static final List<Color> generateColors(final int numberOfColors, final Collection<Color> avoidColors) {
		DistantColorCreator generator = new DistantColorCreator();
		return generator.generateColors(numberOfColors, avoidColors);
	}
	
	/**
	 * Equivalent to generateColors(numberOfColors, null).
	 * 
	 * @param numberOfColors int
	 * @return list of new colors
	 * @see #generateColors(int, Collection)
	 */
	public static final List<Color> generateColors(final int numberOfColors) {
		// A null avoid collection is passed straight through to DistantColorCreator, which decides
		// how null is handled.
		return generateColors(numberOfColors, null);
	}

	/**
	 * Creates a list of avoid colors to generate new those as far as possible:
	 * 8 saturated colored vertices of the RGB color gamut cube.
	 * 
	 * @return avoid color collection
	 * @see #generateColors(int, Collection)
	 */
	public static final Collection<Color> gatherBaseColors() {
		// A HashSet is returned so callers can merge further avoid sets into it; Color equality is
		// by value, so duplicates collapse.
		Collection<Color> baseColors = new HashSet<Color>();
		baseColors.add(Color.BLACK);
		baseColors.add(Color.WHITE);
		baseColors.add(Color.RED);
		baseColors.add(Color.GREEN);
		baseColors.add(Color.BLUE);
		baseColors.add(Color.CYAN);
		baseColors.add(Color.MAGENTA);
		baseColors.add(Color.YELLOW);
		return baseColors;
	}
	
	/**
	 * Creates a list of basic molecule colors into the avoid colors.
     * OnLightBackground: dark colors, white and black.
     * OnDarkBackground: bright colors, white and black. 
     * 
     * @param onLightBackground boolean
     * @return avoid color collection
     * @see #generateColors(int, Collection)
     */
	public static final Collection<Color> gatherBaseMoleculeColors(boolean onLightBackground) {
		// The two branches give different sets: 10 colors for a light background and 11 for a dark
		// one. White and black appear in both.
		Collection<Color> baseColors = new HashSet<Color>();
		if (onLightBackground) {
		    baseColors.add(new Color(51, 51, 51)); //dark gray
		    baseColors.add(new Color(51, 51, 153)); //dkBlue
		    baseColors.add(Color.RED); //red
		    baseColors.add(new Color(153, 102, 0));//brown
		    baseColors.add(new Color(102, 102, 0));//olive
		    baseColors.add(new Color(0, 153, 0));//green
		    baseColors.add(new Color(102, 51, 51));//dkBrown
		    baseColors.add(new Color(102, 0, 153));//dkMagenta
		    baseColors.add(Color.WHITE); //white
		    baseColors.add(Color.BLACK); //black
		} else {
		    baseColors.add(Color.WHITE);//white
		    baseColors.add(Color.BLACK);//black
		    baseColors.add(new Color(204,204,204));//lgGray
		    baseColors.add(new Color(153,153,255));//blue
		    baseColors.add(Color.RED);//red
		    baseColors.add(new Color(255,153,51));//orange
		    baseColors.add(new Color(255,170,0));//gold
		    baseColors.add(new Color(255,204,51));//yellow
		    baseColors.add(Color.GREEN);
		    baseColors.add(new Color(153,51,51));//brown
		    baseColors.add(new Color(204,51,255));//Magenta
		}
		return baseColors;
	}
	
	/**
	 * Creates a list of the base colors and the basic molecule colors        
	 * into the avoid colors. {@link #gatherBaseMoleculeColors(boolean)}.
	 * 
	 * @param onLightBackground boolean
	 * @return avoid color collection
	 * @see #generateColors(int, Collection)
	 */
	public static final Collection<Color> gatherBaseColorsAndBaseMoleculeColors(boolean onLightBackground) {
		// Reuses the mutable set from gatherBaseColors; colors present in both, such as RED and
		// WHITE, are kept only once.
		Collection<Color> colors = gatherBaseColors();
		colors.addAll(gatherBaseMoleculeColors(onLightBackground));
		return colors;
	}
	
	/**
	 * Creates a list of black and white colors to generate new colors as far as possible from those.
	 * 
	 * @return avoid color collection
	 * @see #generateColors(int, Collection)
	 */
	public static final Collection<Color> gatherBlackAndWhite() {
		Collection<Color> colors = new HashSet<Color>();
		colors.add(Color.BLACK);
		colors.add(Color.WHITE);
		return colors;
	}
}
