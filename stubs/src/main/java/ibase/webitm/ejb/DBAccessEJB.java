package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;
import ibase.webitm.utility.ITMException;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stand-in for the ERP platform's database access bean: reads one column of the first row that
 * the where clause selects, "" when there is none. Numbers read as Oracle gives them, without
 * trailing zeros ("0", "1500.5").
 */
public class DBAccessEJB {

	public String getDBColumnValue(String table, String column, String where, String transDB)
			throws RemoteException, ITMException {
		try (Connection connection = new ConnDriver().getConnectDB(transDB);
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery("SELECT " + column + " FROM " + table + " WHERE " + where)) {
			Object value = resultSet.next() ? resultSet.getObject(1) : null;
			if (value instanceof BigDecimal) {
				return ((BigDecimal) value).stripTrailingZeros().toPlainString();
			}
			return value == null ? "" : resultSet.getString(1);
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}
}
