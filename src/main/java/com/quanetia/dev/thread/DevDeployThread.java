/*
 * Applies an update package to the local installation in the background: it downloads <id>.zip
 * from the configured dev server into the working directory, unzips it there, stops the server,
 * copies the unpacked tree over the install root found by climbing up from the working directory,
 * and starts the server again. Each replaced file is first moved or copied into a timestamped
 * back_ folder, and each change is recorded in the Project log as add or update. If a step throws,
 * rollback replays that log against the backup and restarts the server. The log is saved as
 * opLog.xml only after a successful update.
 */
package com.quanetia.dev.thread;

import com.quanetia.dev.util.DateUtil;
import com.quanetia.dev.util.ExecUtil;
import com.quanetia.dev.util.FileUtil;
import com.quanetia.dev.util.HttpUtils;
import com.quanetia.dev.util.SpringContextUtil;
import com.quanetia.dev.util.ZipUtils;
import com.quanetia.dev.xml.Item;
import com.quanetia.dev.xml.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DevDeployThread extends Thread {

	private static Logger logger = Logger.getLogger(DevDeployThread.class);

	/**
	 * Package id from the notice; it names the downloaded zip and the unpacked folder, and
	 * getRelativePath searches for it to cut paths.
	 */
	private String packid;

	/**
	 * Name of the backup folder under the install root, set in doUpdate before any file is
	 * touched, so every logged entry has its old copy there.
	 */
	private String backup;

	/**
	 * Operation log of changed relative paths; rebuilt empty at the start of each run and read by
	 * rollback to undo changes.
	 */
	private Project backLog;

	@Override
	public void run() {

		backLog = new Project();

		// 包名用于拼接本地路径，不允许包含路径分隔符或上级目录
		if (packid != null && (packid.contains("..") || packid.contains("/") || packid.contains("\\"))) {
			logger.error("invalid package id");
			return;
		}
		
		// A failure in download, unzip or update reaches the catch, which logs and rolls back; a
		// missing zip instead makes unzipPackage return false and the run ends before the server
		// was ever stopped.
		try
		{
			logger.info("step 1: download package ");
			// The zip is saved in the working directory as <packid>.zip, which is where
			// unzipPackage looks for it.
			downloadPackage(SpringContextUtil.getProperty("system.devServer"), packid + ".zip");

			logger.info("step 2: unzip package ");
			if (!unzipPackage()) {
				return;
			}

			logger.info("step 3: do update");
			doUpdate();
		}
		catch(Exception e)
		{
			logger.error(e);
			rollback();
		}

	}

	/**
	 * Undoes the logged changes with the server stopped: added files are deleted, deleted files
	 * are copied back from the backup, and updated paths are deleted and then restored from the
	 * backup, before the server is started again.
	 */
	private void rollback() {

		logger.info("run rollback");

		ExecUtil.stopServer();
		// Passing null makes getInstallPath start from the working directory, the same root
		// doUpdate used.
		String root = getInstallPath(null);

		for (Item item : backLog.getItems()) {
			if(item.getMode().equals(Item.MODE_ADD)) 
			{
				logger.info("[rollback]: ADD " + item.getText());
				FileUtil.deleteFile(FileUtil.path(root, item.getText()));
			}
			else if(item.getMode().equals(Item.MODE_DELETE)) 
			{
				logger.info("[rollback]: DELETE " + item.getText());
				FileUtil.copy(FileUtil.path(root, backup, item.getText()), FileUtil.path(root, item.getText()));
			}
			else if(item.getMode().equals(Item.MODE_UPDATE)) 
			{
				logger.info("[rollback]: UPDATE " + item.getText());
				FileUtil.deleteFile(FileUtil.path(root, item.getText()));
				FileUtil.copy(FileUtil.path(root, backup, item.getText()), FileUtil.path(root, item.getText()));
			}
			
		}

		ExecUtil.startServer();

	}

	/**
	 * A stale local copy is deleted first so an earlier download of the same package is not
	 * reused; the URL is the server base plus /upload/plan/ plus the file name.
	 */
	public static void downloadPackage(String uri, String fileName) {

		String url = uri + "/upload/plan/" + fileName;
		String localFilePath = System.getProperty("user.dir") + "/" + fileName;

		if (FileUtil.exist(localFilePath)) {
			FileUtil.deleteFile(localFilePath);
		}

		logger.info(url);
		HttpUtils.downloadByGet(url, localFilePath);
	}

	/**
	 * Extracts the zip into the working directory; doUpdate then expects the unpacked tree at
	 * <user.dir>/<packid>.
	 */
	private boolean unzipPackage() {

		String out = System.getProperty("user.dir");
		String zipFile = out + "/" + packid + ".zip";

		if (!FileUtil.exist(zipFile)) {
			return false;
		}
		ZipUtils.unzip(zipFile, out);
		return true;
	}

	/**
	 * Order matters: the backup folder must exist and the server be stopped before files are
	 * swapped, and the logs folder is copied to the backup and emptied only after the swap.
	 */
	private void doUpdate() {

		// 获取安装路径，即jre8文件夹的父级路径
		String root = getInstallPath(null);
		logger.info("step 3.1: get root path [" + root + "]");

		// 创建备份文件夹
		backup = "back_" + DateUtil.getDateString(new Date(), "yyyy-MM-dd-HHmmss");
		// makeEmptyDir removes any folder of the same name first, so the backup always starts
		// empty.
		FileUtil.makeEmptyDir(FileUtil.path(root, backup));
		logger.info("step 3.2: create backup path [" + backup + "]");

		// 停止服务
		logger.info("step 3.3: stop server");
		ExecUtil.stopServer();

		// 遍历文件
		logger.info("step 3.4: traversal files");
		traversalFiles(root, System.getProperty("user.dir") + "/" + packid);
		// The current logs are copied into the backup and then replaced by an empty folder, so the
		// restarted server begins with fresh logs.
		FileUtil.copy(FileUtil.path(root, "service", "zkbiosecurity", "logs"),
				FileUtil.path(root, backup, "service", "zkbiosecurity", "logs"));
		FileUtil.makeEmptyDir(FileUtil.path(root, "service", "zkbiosecurity", "logs"));

		// 清理文件
		logger.info("step 3.5: clean files");
		FileUtil.deleteFile(FileUtil.path(System.getProperty("user.dir"), packid + ".zip"));
		FileUtil.deleteFile(FileUtil.path(System.getProperty("user.dir"), packid));

		// 开启服务
		logger.info("step 3.6: start server");
		ExecUtil.startServer();

		// The log is saved only when every step above succeeded; after a rollback no opLog.xml is
		// written.
		backLog.out(FileUtil.path(root, backup, "opLog.xml"));

	}

	/**
	 * Cuts a path after the first occurrence of packid; e.g. packid p1 and /work/p1/service/x.jar
	 * give /service/x.jar, which is then appended to the install root. A path without packid gives
	 * the empty string, which the caller skips.
	 */
	private String getRelativePath(String filePath) {

		String p = FileUtil.path(filePath);
		int index = p.indexOf(packid);
		if (index != -1) {
			return p.substring(index + packid.length());
		}

		return "";
	}

	/**
	 * Walks the unpacked tree depth first and mirrors each file onto the same relative path under
	 * root; a folder named jar in any case is handed whole to updateForJar instead of being
	 * walked.
	 */
	private void traversalFiles(String root, String curFilePath) {

		File curFile = new File(curFilePath);
		if (curFile.isDirectory()) {
			// 对于jar文件夹，替换的时候要考虑是否卸载了模块
			if (curFile.getName().equalsIgnoreCase("jar")) {
				updateForJar(root, curFilePath);
				return;
			}

			File[] files = curFile.listFiles();
			for (File file : files) {
				traversalFiles(root, file.getPath());
			}
		} else if (curFile.isFile()) {
			String rp = getRelativePath(curFilePath);
			if (StringUtils.isNotBlank(rp)) {
				// An existing target is moved into the backup and logged as update; a new one is
				// copied in and logged as add so rollback deletes it.
				if (FileUtil.exist(FileUtil.path(root, rp))) {
					FileUtil.rename(FileUtil.path(root, rp), FileUtil.path(root, backup, rp));
					FileUtil.copy(curFilePath, FileUtil.path(root, rp));
					backLog.update(rp);
				} else {
					FileUtil.copy(curFilePath, FileUtil.path(root, rp));
					backLog.add(rp);
				}
			}
		}

	}

	/**
	 * Replaces a jar folder as a whole: the installed folder is copied to the backup and deleted,
	 * and the package's folder copied in its place, so jars absent from the package disappear;
	 * then jars of uninstalled modules are moved out again.
	 */
	private void updateForJar(String root, String f) {
		logger.info("step 3.4.1: update for jar");
		String rp = getRelativePath(f);

		logger.info("step 3.4.2: back up for jar");
		FileUtil.copy(FileUtil.path(root, rp), FileUtil.path(root, backup, rp));
		backLog.update(rp);
		FileUtil.deleteFile(FileUtil.path(root, rp));

		logger.info("step 3.4.3: copy jar");
		FileUtil.copy(f, FileUtil.path(root, rp));

		// 检测是否有模块卸载
		logger.info("step 3.4.4: remove uninstall module");
		removeUninstallModule(root, rp);
	}

	// 检测是否卸载
	private void removeUninstallModule(String root, String rp) {
		// backFile holds jars of uninstalled modules; unless it is an existing empty folder (a
		// missing one also passes), it is saved to the backup, its module codes are read, and it
		// is emptied before matching jars in the new jar folder are moved back into it.
		String backFile = FileUtil.path(root, "service", "zkbiosecurity", "backFile");

		if (!FileUtil.isEmpty(backFile)) {
			FileUtil.copy(backFile, FileUtil.path(root, backup, "service", "zkbiosecurity", "backFile"));
			backLog.update("/service/zkbiosecurity/backFile");

			List<String> modules = getModules(backFile);
			// allModules comes from the newly copied jar folder, so the cover checks look at the
			// modules the package actually ships.
			List<String> allModules = getModules(FileUtil.path(root, rp));

			System.gc();

			// 删除原来已经卸载的Jar
			FileUtil.deleteFile(backFile);
			FileUtil.makeEmptyDir(backFile);

			for (String module : modules) {
				moveUninstallModule(root, module, allModules);
			}
		}

	}

	/**
	 * Moves each jar in the new lib/jar folder whose name is the shared prefix, then module, then
	 * a dash into backFile, unless the jar belongs to a longer shipped module code that starts
	 * with this one.
	 */
	private void moveUninstallModule(String root, String module, List<String> modules) {
		String backFile = FileUtil.path(root, "service", "zkbiosecurity", "backFile");

		File jars = new File(FileUtil.path(root, "service", "zkbiosecurity", "lib", "jar"));
		File[] files = jars.listFiles();

		for (File jar : files) {
			if (jar.isFile() && jar.getName().startsWith("zkbiosecurity-" + module + "-")
					&& !isCoverModule(jar, module, modules)) {
				FileUtil.rename(jar.getPath(), FileUtil.path(backFile, jar.getName()));
			}
		}

	}

	/**
	 * True when the jar belongs to a module whose code extends this one; e.g. for module att a jar
	 * of att-park matches the att- prefix but is kept when att-park is shipped.
	 */
	private boolean isCoverModule(File jar, String module, List<String> modules) {
		List<String> list = getCoverModule(module, modules);
		if (!list.isEmpty()) {
			for (String m : list) {
				if (!m.equals(module) && jar.getName().startsWith("zkbiosecurity-" + m)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects shipped module codes that start with module but differ from it, such as att-park
	 * for att.
	 */
	private List<String> getCoverModule(String module, List<String> modules) {
		List<String> list = new ArrayList<String>();
		for (String m : modules) {
			if (!m.equals(module) && m.startsWith(module)) {
				list.add(m);
			}
		}
		return list;
	}

	// 获取模块名称
	private List<String> getModules(String backFile) {

		List<String> modules = new ArrayList<String>();

		if (FileUtil.exist(backFile)) {
			File[] files = new File(backFile).listFiles();
			for (File file : files) {

				if (file.getName().matches("zkbiosecurity-(.)+-system-(.)+\\.jar")) {
					logger.info(file.getName());
					String moduleCode = file.getName().substring("zkbiosecurity-".length(),
							file.getName().lastIndexOf("-system-"));
					modules.add(moduleCode);
				}

			}
		}

		return modules;
	}

	/**
	 * Climbs parent folders from root, or from the working directory when root is blank, until one
	 * holds service, tray and jre8; e.g. starting in <install>/service/tool it checks there, then
	 * <install>/service, then <install>.
	 */
	private String getInstallPath(String root) {

		if (StringUtils.isBlank(root)) {
			root = System.getProperty("user.dir");
		}

		if (isRootPath(root)) {
			return FileUtil.path(root);
		}

		return getInstallPath(FileUtil.getParent(root));
	}

	// 判断是否为安装路径
	public boolean isRootPath(String filePath) {

		return FileUtil.exist(filePath + "/service") && FileUtil.exist(filePath + "/tray")
				&& FileUtil.exist(filePath + "/jre8");
	}

	public DevDeployThread() {

	}

	public DevDeployThread(String id) {
		this.packid = id;
	}

	public String getPackid() {
		return packid;
	}

	public void setPackid(String packid) {
		this.packid = packid;
	}

}
