package ibase.webitm.ejb;

import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;

/**
 * Stand-in for the ERP platform's base of screen actions: the action handler that a screen's
 * action calls with the transaction id and the extra parameters.
 */
public abstract class ActionHandlerEJB {

	public abstract String actionHandler(String tranID, String xtraParams, Connection conn)
			throws RemoteException, ITMException;
}
