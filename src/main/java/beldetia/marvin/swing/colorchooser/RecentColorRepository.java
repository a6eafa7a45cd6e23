/*
 * Keeps a most-recent-first list of colors in user settings under one property, stored as the text
 * of an array of printed colors. getRecentColors parses that text on every call, and addColor
 * reads the list, prepends, trims to the limit and writes it back, so nothing is cached between
 * calls. Text that fails to parse wipes the stored property and yields an empty list.
 */
package beldetia.marvin.swing.colorchooser;

import beldetia.common.util.ColorParser;
import beldetia.common.util.ColorPrinter;
import beldetia.marvin.common.UserSettings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class RecentColorRepository {
   private final UserSettings userSettings;
   private final int size;
   static final String RECENT_COLORS_PROPERTY_KEY = "sketchRecentColors";
   static final String EMPTY_STRING = "";
   static final String OPEN_BRACKET = "[";
   static final String CLOSE_BRACKET = "]";
   static final String ARRAY_ELEMENT_SEPARATOR = ", ";

   public LinkedList<Color> getRecentColors() {
      String rawColors = this.userSettings.getProperty("sketchRecentColors");
      List<Color> parsedRecentColors = this.parseRecentColors(rawColors);
      return new LinkedList<>(parsedRecentColors);
   }

   public RecentColorRepository(UserSettings userSettings, int defaultSize) {
      this.userSettings = userSettings;
      // A negative limit becomes 0, so addColor then trims every entry away.
      this.size = defaultSize < 0 ? 0 : defaultSize;
   }

   public void addColor(Color color) {
      if (color != null) {
         LinkedList<Color> recentColors = this.getRecentColors();
         recentColors.addFirst(color);
         // Example: with a limit of 3 and three stored colors, the new one makes four, diff is 1,
         // and the oldest is dropped. Nothing checks for duplicates, so a color can appear twice.
         if (recentColors.size() > this.size) {
            int diff = recentColors.size() - this.size;

            for (int i = 0; i < diff; i++) {
               recentColors.removeLast();
            }
         }

         this.storeRecentColors(recentColors);
      }
   }

   private void storeRecentColors(List<Color> recentColors) {
      String[] rawRecentColors = new String[recentColors.size()];

      for (int i = 0; i < recentColors.size(); i++) {
         Color recentColor = recentColors.get(i);
         rawRecentColors[i] = ColorPrinter.toString(recentColor);
      }

      // Arrays.toString gives text such as "[a, b]", which parseColors undoes by stripping the
      // brackets and splitting on ", ".
      this.userSettings.setProperty("sketchRecentColors", Arrays.toString(rawRecentColors), true);
   }

   private final List<Color> parseRecentColors(String string) {
      ArrayList<Color> colors = new ArrayList<>();

      try {
         colors = this.parseColors(string);
      } catch (Exception exception) {
         this.resetRecentColors();
      }

      return colors;
   }

   private ArrayList<Color> parseColors(String string) {
      ArrayList<Color> colors = new ArrayList<>();
      if (string != null && !string.isEmpty()) {
         String[] strings = string.replace("[", "").replace("]", "").split(", ");

         for (int i = 0; i < strings.length; i++) {
            colors.add(ColorParser.parseColor(strings[i]));
         }

         return colors;
      } else {
         return colors;
      }
   }

   private void resetRecentColors() {
      this.userSettings.setProperty("sketchRecentColors", "", true);
   }
}
