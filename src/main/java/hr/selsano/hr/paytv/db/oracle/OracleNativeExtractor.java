package hr.selsano.hr.paytv.db.oracle;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives the JDBC driver's own connection under a pool or proxy wrapper, for the stored
 * procedure calls.
 */
public class OracleNativeExtractor {

    public Connection getNativeConnection(Connection conn) throws SQLException {
        if (conn.isWrapperFor(Connection.class)) {
            return conn.unwrap(Connection.class);
        }
        return conn;
    }
}
