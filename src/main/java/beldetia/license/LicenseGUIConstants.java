/*
 * Holds the fonts shared by the license screens and two enums: Title maps each screen to its
 * heading text, and Cards gives each screen a distinct string name to look it up by.
 */
package beldetia.license;

import java.awt.Font;

class LicenseGUIConstants {

    /**
     * If the named font is not installed, AWT falls back to a default logical font with the same
     * style and size.
     */
    public static final Font TITLE_FONT = new Font("Tahoma", Font.BOLD, 16);
    public static final Font BASE_FONT = new Font("Tahoma", Font.PLAIN, 12);

    public enum Title {
        MAIN("BeldeTia License Manager"),
        PRODUCT_LICENSE("Product license details"),
        PLUGINS("Calculator Plugins"),
        LICENSE_OVERVIEW("License overview"),
        INSTALL_OVERVIEW("Installation overview"),
        LICENSE_ISTALL("Install license file"),
        LICENSE_SERVER("License server configuration"),
        REPORT("Create report"),
        HELP("Help");
        private String title;

        private Title(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * The names card0 to card6 are all distinct, and getName returns them unchanged, so any lookup
     * must use these exact strings.
     */
    public enum Cards {
        PRODUCT_LICENSE_CARD("card0"),
        LICENSE_INSTALLER_CARD("card1"),
        LICENSE_CARD("card2"),
        LICENSE_OVERVIEW_CARD("card3"),
        LICENSE_SERVER_CARD("card4"),
        REPORT_CARD("card5"),
        HELP_CARD("card6");
        private final String cardName;

        private Cards(String cardName) {
            this.cardName = cardName;
        }

        public String getName() {
            return cardName;
        }
    }
}
