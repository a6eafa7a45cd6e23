/*
 * Builds a colour chooser panel with a fixed grid of HSB swatches and, above it, a row of recently
 * chosen colours. Clicking any coloured cell, in either grid, goes through choose, which sets the
 * selection model's colour, records it in the repository and rebuilds the recent row. The recent
 * row exists only once buildChooser has run, so updateRecentPanel and choose need that call first.
 * updateChooser does nothing, so colours set on the model from elsewhere never reach the history.
 */
package beldetia.marvin.swing.colorchooser;

import beldetia.marvin.common.UserSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * Colour chooser panel with a grid of swatches and, above it, the colours chosen recently. The
 * recent colours are kept in the user settings through {@link RecentColorRepository}, so they
 * are shared between the dialogs and kept between runs.
 */
public class SwatchChooserPanelWithRecentHistory extends AbstractColorChooserPanel {
    private static final long serialVersionUID = 2893613574722167325L;

    private static final int RECENT_COUNT = 10;
    private static final int SWATCH_COLUMNS = 10;
    private static final int SWATCH_ROWS = 6;
    private static final int CELL = 14;

    private final RecentColorRepository recentColors;
    private JPanel recentPanel;

    public SwatchChooserPanelWithRecentHistory(UserSettings userSettings) {
        // The same count sizes both the repository and the one-row grid of recent cells.
        recentColors = new RecentColorRepository(userSettings, RECENT_COUNT);
    }

    @Override
    protected void buildChooser() {
        setLayout(new BorderLayout(0, 5));
        // Six rows of ten columns give sixty swatches, each coloured by swatchColor from its row
        // and column.
        JPanel swatches = new JPanel(new GridLayout(SWATCH_ROWS, SWATCH_COLUMNS, 1, 1));
        for (int r = 0; r < SWATCH_ROWS; r++) {
            for (int c = 0; c < SWATCH_COLUMNS; c++) {
                swatches.add(createCell(swatchColor(r, c)));
            }
        }
        recentPanel = new JPanel(new GridLayout(1, RECENT_COUNT, 1, 1));
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel(UIManager.getString("ColorChooser.swatchesRecentText", getLocale())),
                BorderLayout.NORTH);
        top.add(recentPanel, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
        add(swatches, BorderLayout.CENTER);
        // Filling the recent row right away shows colours stored before this panel was built.
        updateRecentPanel();
    }

    /**
     * Hues along the columns (the first column is grey), from light to dark down the rows.
     */
    private static Color swatchColor(int row, int col) {
        // With six rows, row 2 gives b = 1 - 2/6 = 0.667, so column 0 is a grey of that
        // brightness, and the last row's grey is forced to black. Column 3 then gets hue 2/9 =
        // 0.222, full saturation and brightness 0.667 + 1/6 - 0.05 = 0.783; row 0 is pale
        // (saturation 0.3, brightness 1).
        float b = 1f - row / (float) SWATCH_ROWS;
        if (col == 0) {
            return Color.getHSBColor(0f, 0f, row == SWATCH_ROWS - 1 ? 0f : b);
        }
        float h = (col - 1) / (float) (SWATCH_COLUMNS - 1);
        float s = row == 0 ? 0.3f : 1f;
        return Color.getHSBColor(h, s, row == 0 ? 1f : b + 1f / SWATCH_ROWS - 0.05f);
    }

    private JComponent createCell(final Color color) {
        JPanel cell = new JPanel();
        cell.setPreferredSize(new Dimension(CELL, CELL));
        cell.setBorder(BorderFactory.createLineBorder(Color.gray));
        // A null colour makes a blank, disabled cell with no click handler, used for recent slots
        // not yet filled.
        if (color != null) {
            cell.setBackground(color);
            cell.setToolTipText(color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
            cell.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    choose(color);
                }
            });
        } else {
            cell.setEnabled(false);
        }
        return cell;
    }

    private void choose(Color color) {
        // The model is updated before the history, and the recent row is rebuilt last so it shows
        // the colour just added.
        getColorSelectionModel().setSelectedColor(color);
        recentColors.addColor(color);
        updateRecentPanel();
    }

    private void updateRecentPanel() {
        recentPanel.removeAll();
        List<Color> recent = recentColors.getRecentColors();
        // Exactly RECENT_COUNT cells are always added, blank ones past the end of the list, so the
        // grid keeps its width; with three recent colours the row shows three coloured cells and
        // seven blank ones.
        for (int i = 0; i < RECENT_COUNT; i++) {
            recentPanel.add(createCell(i < recent.size() ? recent.get(i) : null));
        }
        // The children are replaced after the panel may already be on screen, so layout and
        // painting must be redone by hand.
        recentPanel.revalidate();
        recentPanel.repaint();
    }

    @Override
    public void updateChooser() {
    }

    @Override
    public String getDisplayName() {
        return UIManager.getString("ColorChooser.swatchesNameText", getLocale());
    }

    @Override
    public Icon getSmallDisplayIcon() {
        return null;
    }

    @Override
    public Icon getLargeDisplayIcon() {
        return null;
    }
}
