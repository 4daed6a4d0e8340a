/*
 * Small path and file helpers on java.io.File used by the deploy thread: existence checks,
 * recursive delete, copy and rename that create missing parent folders, and path joining that
 * normalizes separators to forward slashes. rename, deleteFile and copy do nothing when the source
 * is missing, and copy is the one that turns I/O errors into unchecked exceptions.
 */
package com.quanetia.dev.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileUtil {

	private static Logger logger = Logger.getLogger(FileUtil.class);

	public static boolean exist(String filePath) {
		return new File(filePath).exists();
	}

	/**
	 * Deletes whatever exists at dir before creating it with its parents, so the result is an
	 * empty folder.
	 */
	public static void makeEmptyDir(String dir) {

		if (exist(dir)) {
			deleteFile(dir);
		}

		new File(dir).mkdirs();
	}

	/**
	 * Only an existing directory with no entries counts as empty; a missing path or a plain file
	 * gives false.
	 */
	public static boolean isEmpty(String dir) {
		File dirFile = new File(dir);
		if (dirFile.exists() && dirFile.isDirectory()) {
			if (dirFile.list() == null || dirFile.list().length == 0) {
				return true;
			}
		}

		return false;
	}

	public static String getParent(String filePath) {
		return new File(filePath).getParentFile().getPath();
	}

	/**
	 * An existing destination is deleted first; otherwise missing parent folders are created so
	 * renameTo has a folder to move into.
	 */
	public static void rename(String src, String dist) {
		File srcFile = new File(src);
		File distFile = new File(dist);

		if (srcFile.exists()) {
			// 重命名的文件已存在
			if (distFile.exists()) {

				deleteFile(dist);
			}
			// 父级目录不存在，则创建父级目录
			else if (!distFile.getParentFile().exists()) {
				distFile.getParentFile().mkdirs();
			}

			srcFile.renameTo(distFile);
		}
	}

	/**
	 * Deletes depth first, because File.delete removes a folder only when it is already empty.
	 */
	public static void deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {

				deleteFile(f.getPath());
			}
			file.delete();
		}
	}

	/**
	 * Joins parts with / and collapses runs of back or forward slashes into one, e.g. (C:\app\,
	 * service, logs) gives C:/app/service/logs; no arguments give the empty string.
	 */
	public static String path(String... args) {
		if (args != null && args.length > 0) {
			String result = args[0];
			if (args.length > 1) {
				for (int i = 1; i < args.length; i++) {
					result += "/" + args[i];
				}
			}
			return result.replaceAll("[\\\\]+", "/").replaceAll("[/]+", "/");
		}
		return "";
	}

	/**
	 * 复制单个文件
	 * 
	 * @param src String 原文件路径
	 * @param dist String 复制后路径
	 */
	public static void copyFile(String src, String dist) throws IOException {

		File oldFile = new File(src);
		File file = new File(dist);
		// A new target file and its parent folders are created first; an existing one is truncated
		// when the output stream opens it.
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		logger.info("正在拷贝文件：" + src);

		FileInputStream in = new FileInputStream(oldFile);
		FileOutputStream out = new FileOutputStream(file);

		// Copies in 2 MiB chunks, writing only the bytes each read actually returned.
		byte[] buffer = new byte[2097152];

		int readByte = 0;
		while ((readByte = in.read(buffer)) != -1) {
			out.write(buffer, 0, readByte);
		}
		in.close();
		out.close();
	}

	/**
	 * 复制整个文件夹内容
	 * 
	 * @param src String 原文件夹路径
	 * @param dist String 复制后路径
	 */
	public static void copyDirectory(String src, String dist) throws IOException {

		// Recreates the folder tree under dist, copying each subfolder recursively and each file
		// with copyFile.
		File file = new File(src);

		String[] filePath = file.list();

		if (!(new File(dist).exists())) {
			new File(dist).mkdirs();
		}

		for (int i = 0; i < filePath.length; i++) {

			if ((new File(src + File.separator + filePath[i])).isDirectory()) {

				copyDirectory(src + File.separator + filePath[i], dist + File.separator + filePath[i]);
			}

			if (new File(src + File.separator + filePath[i]).isFile()) {

				copyFile(src + File.separator + filePath[i], dist + File.separator + filePath[i]);
			}
		}
	}

	/**
	 * Dispatches on the source type; a missing source is skipped, and an IOException is logged and
	 * rethrown unchecked so callers such as the deploy thread abort.
	 */
	public static void copy(String src, String dist) {

		File srcFile = new File(src);

		if (srcFile.exists()) {
			try {
				if (srcFile.isDirectory()) {
					copyDirectory(src, dist);
				} else if (srcFile.isFile()) {
					copyFile(src, dist);
				}
			} catch (Exception e) {
				logger.error(e);
				throw new RuntimeException(e);
			}
		}
	}
}
