package ibase.scheduler.utility.interfaces;

import java.util.HashMap;

/**
 * Stand-in for the ERP scheduler's job interface.
 */
public interface Schedule {

	String schedule(HashMap hash) throws Exception;

	String schedule(String dataCom) throws Exception;

	String schedulePriority(String dataCom) throws Exception;
}
