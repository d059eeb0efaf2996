/*
 * Writes timestamped, level-tagged lines to standard output; the error overloads that take an
 * exception also print its stack trace as a second ERROR entry.
 */
package calvevel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public class Log {

	private void log(String strLevel, String strMessage) {
		// Uses the default locale's date-and-time format, so the timestamp text depends on the
		// machine's locale.
		String strTimeStamp = DateFormat.getDateTimeInstance().format(new Date());
		String strLog = "[" + strTimeStamp + "] " + strLevel + " - " + strMessage;
		System.out.println(strLog);
	}

    	private static String getStackTrace(Exception exception) {
        	StringWriter stringWriter = new StringWriter();
        	PrintWriter printWriter = new PrintWriter(stringWriter);
        	// Capturing into a StringWriter turns the whole stack trace into one string for a
        	// single log call.
        	exception.printStackTrace(printWriter);
        	printWriter.flush();
        	printWriter.close();
        	return stringWriter.toString();
    	}

	public void debug(String strMessage) {
		log("DEBUG", strMessage);
	}

	public void info(String strMessage) {
		log("INFO", strMessage);	
	}

	public void warn(String strMessage) {
		log("WARN", strMessage);
	}

	public void error(String strMessage) {
		log("ERROR", strMessage);
	}

	public void error(String strMessage, Exception exception) {
		log("ERROR", strMessage);
		String strStackTrace = "Exception ocurred at: \n" + getStackTrace(exception);
		log("ERROR", strStackTrace);
	}

	public void error(Exception exception) {
		// A null exception message prints as the text null.
		error(exception.getMessage(), exception);
	}
}
