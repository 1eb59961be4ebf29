package stubs;

import ibase.bankIntegration.scheduledSFTP.ScheduledSFTPUploader;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the ERP's scheduler: hands the schedule XML in the file that the argument names
 * (stubs/schedule.xml is a sample) to the uploader job.
 */
public class Scheduler {

	public static void main(String[] args) throws Exception {
		new ScheduledSFTPUploader().schedule(Files.readString(Path.of(args[0])));
	}
}
