package ibase.webitm.ejb;

/**
 * Stand-in for the ERP platform's database access bean; the bank integration only creates it.
 */
public class ITMDBAccessEJB {
}
