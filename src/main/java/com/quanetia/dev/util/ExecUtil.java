/*
 * Runs commands through Runtime.exec, collects their standard output as text, and wraps the
 * scripts that stop and start the managed server.
 */
package com.quanetia.dev.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ExecUtil {

	private static Logger logger = Logger.getLogger(ExecUtil.class);

	/**
	 * Reads standard output to its end before waitFor, appending a newline to each line; any
	 * failure is logged and rethrown unchecked, which in the deploy thread leads to rollback.
	 */
	public static String exec(String cmd) {
		StringBuffer output = new StringBuffer();

		Runtime rt = Runtime.getRuntime();

		BufferedReader br;
		Process ps = null;
		try {
			logger.info(cmd);

			ps = rt.exec(cmd);
			br = new BufferedReader(new InputStreamReader(ps.getInputStream(), "UTF-8"));
			String readLine;
			while ((readLine = br.readLine()) != null) {
				output.append(readLine + "\n");
			}
			if (br != null) {
				br.close();
			}
			ps.waitFor();

		} catch (Exception e) {

			output.append(e.getStackTrace() + "\n");
			logger.error(e);
			throw new RuntimeException(e);

		}

		ps.exitValue();
		ps.destroy();
		ps = null;

		return output.toString();
	}
	
	/**
	 * Both wrappers block until the script exits, so the deploy steps that follow run with the
	 * server really down or up.
	 */
	public static void stopServer() {
		exec("stopserver.bat");
	}
	
	public static void startServer() {
		exec("startserver.bat");
	}
}
