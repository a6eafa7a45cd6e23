package beldetia.jchem.db;

/**
 * Contains the names of Database Management Systems (the exact names of the target DBMS are defined by the names obtained
 * from JDBC metadata for better identification), defined in the array below.
 */
public class JdbcDbNameConstants {

    /**
     * Database Management Systems' names; the index of a name (0 to 10) identifies the DBMS.
     */
    public static final String[] DBMSNAMES = new String[]{
            "UNKNOWN", "ORACLE", "MICROSOFT SQL SERVER", "MYSQL", "ACCESS", "INTERBASE", "DB2", "POSTGRESQL", "HSQL", "APACHE DERBY", "COMPOSITE"
    };

}
