/*
 * Extracts a ZIP archive with Ant's Expand task, which needs a Project set before execute; entry
 * names are decoded as GBK, files newer than their archive entries are not overwritten, and any
 * failure is rethrown unchecked.
 */
package com.quanetia.dev.util;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Expand;

public class ZipUtils {

	public static void unzip(String zipPath, String out) {

		try {
			Project p = new Project();

			Expand e = new Expand();

			e.setProject(p);
			e.setSrc(new File(zipPath));
			e.setOverwrite(false);
			e.setDest(new File(out));
			e.setEncoding("gbk");
			e.execute();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
}
