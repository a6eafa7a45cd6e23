/*
 * Writes calculator log entries as rows of a JDBC database table, creating the table when the
 * logger is built if it does not exist. While no connection is open, or when an insert fails,
 * writeEntry hands the entry to the parent logger, which was built on standard error with the
 * smiles format. close shuts the parent first, then the connection.
 */
package beldetia.calculator;

import beldetia.struc.Molecule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Logs the entries of the Calculator command into a database table (CALCULATOR_LOG), given by a
 * JDBC URL. If the database cannot be reached, the entries go to standard error.
 */
public class DBLogger extends CalculatorLogger {

    private static final String TABLE = "CALCULATOR_LOG";
    private Connection connection = null;

    public DBLogger(String url, String user, String password) {
        super(System.err, "smiles");
        try {
            connection = DriverManager.getConnection(url, user, password);
            try (Statement st = connection.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE + " (LOGTIME TIMESTAMP, LOGLEVEL VARCHAR(16), "
                        + "CALCULATION VARCHAR(255), MESSAGE VARCHAR(4000), MOLECULE VARCHAR(4000), ARGS VARCHAR(4000))");
            }
        } catch (SQLException e) {
            System.err.println("Could not open the log database: " + e.getMessage());
            // A null connection is the fallback mode: every later entry goes to the parent logger.
            connection = null;
        }
    }

    /**
     * Synchronized, so calls use the one shared connection one at a time.
     */
    protected synchronized void writeEntry(String level, Molecule mol, String name, String message) {
        if (connection == null) {
            super.writeEntry(level, mol, name, message);
            return;
        }
        String sql = "INSERT INTO " + TABLE + " (LOGTIME, LOGLEVEL, CALCULATION, MESSAGE, MOLECULE, ARGS) VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // The command line parameters are stored space-joined in one column, or null if there
            // are none.
            String[] args = getCommandLineParameters();
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setString(2, level);
            ps.setString(3, name);
            ps.setString(4, message);
            // The molecule is stored as SMILES text, or null if the entry has no molecule.
            ps.setString(5, (mol != null) ? mol.toFormat("smiles") : null);
            ps.setString(6, (args != null) ? String.join(" ", args) : null);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed insert does not lose the entry; the parent logger writes it instead.
            super.writeEntry(level, mol, name, message);
        }
    }

    public void close() {
        super.close();
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // nothing left to log into
            }
        }
    }
}
