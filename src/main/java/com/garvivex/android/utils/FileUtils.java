/*
 * Static helpers for the app's private storage and for plain path strings: finding the files
 * directory, listing, creating, copying and deleting files and folders, and reading or writing
 * whole files. Most methods take path strings and return a boolean, null or an empty result
 * instead of throwing. listFiles feeds copyFolder, which copies each listed file by joining its
 * relative path onto the source and destination roots, and copy calls createFolder before it
 * streams. After creating or deleting, the code re-checks with folderExists or fileExists, so
 * results come from the disk state rather than from the File return values.
 */
package com.garvivex.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.UUID;

public class FileUtils
{
	private FileUtils() {
	}
	
	/**
	 * Returns null when context is null; getRootFolderPath checks for that case.
	 */
	public static File getRootFolder(Context context) {
		if (context == null) {
			return null;			
		}		
		return context.getFilesDir();		
	}
	
	public static File getTempFolder(Context context) {
		// mkdir creates only this last level, and its result is not checked.
		File temp = new File(getRootFolder(context), "temp");
		if (!temp.exists()) {
			temp.mkdir();
		}		
		return temp;		
	}	
	
	public static String getRootFolderPath(Context context) {
		File folder = getRootFolder(context);
		String path = null;
		if (folder != null) {
			path = folder.getAbsolutePath();
		}
		return path;
	}
	
	/**
	 * Appends matching regular files to files and passes the same list down through the recursion,
	 * so all levels share one result; a null list starts a new one. regex must match the whole
	 * path, as String.matches requires, and root is removed from the front, e.g. root "/data/a"
	 * and file "/data/a/b/c.txt" give "/b/c.txt". A missing or unreadable folder leaves the list
	 * unchanged.
	 */
	public static ArrayList<String> listFiles(ArrayList<String> files, String root, String path, String regex, boolean recursive) {
		if (files == null) {
			files = new ArrayList<String>();
		}
		File folder = new File(path);
		String[] list = folder.list();
		if (list == null) {
			return files;
		}
		for(int i = 0; i < list.length; i++) {
			if (folderExists(path + File.separator + list[i])) {
				if (recursive) {
					listFiles(files, root, path + File.separator + list[i],regex,recursive);
				}
			} else {
				String p = path + File.separator + list[i];
				boolean match = true;
				if (regex != null) {
					match = p.matches(regex);
				}
				if (match) {
					if (root != null) {
						p = p.replaceFirst(root, "");
					}
					
					files.add(p);	
				}
			}
		}
		return files;
	}

	/**
	 * Adds only direct subfolders, as full paths; files and deeper levels are skipped.
	 */
	public static ArrayList<String> listFolders(ArrayList<String> folders, String path) {
		if (folders == null) {
			folders = new ArrayList<String>();
		}
		File folder = new File(path);
		String[] list = folder.list();
		if (list == null) {
			return folders;
		}
		for(int i = 0; i < list.length; i++) {
			String p = path + File.separator + list[i];
			if (folderExists(p)) {
				folders.add(p);
			}
		}
		return folders;
	}	
	
	public static String getFileName(String pathToFile) {
		if(pathToFile == null) {
			return null;
		}
		// With no separator, lastIndexOf gives -1, so the whole string is returned.
		int separatorIndex = pathToFile.lastIndexOf(File.separatorChar);
		String filename = pathToFile.substring(separatorIndex + 1);
		return filename;
	}
	
	public static String getFolderPath(String pathToFile) {
		// The path must contain a separator; with none, substring(0, -1) throws.
		int separatorIndex = pathToFile.lastIndexOf(File.separatorChar);
		String folder = pathToFile.substring(0, separatorIndex);
		return folder;
	}
	
	public static boolean folderExists(String pathToFolder) {
		File folder = new File(pathToFolder);
		return folder.isDirectory();
	}
	
	/**
	 * Opening the path for reading means anything that cannot be opened, such as a directory,
	 * reports false.
	 */
	public static boolean fileExists(String pathToFile) {
   		boolean exists = true;
		try{
			RandomAccessFile file = new RandomAccessFile(pathToFile, "r");
			file.close();
		} catch(Exception e){
			exists = false;
		}
		return exists;
	}	

	/**
	 * Uses substring checks, not suffix checks, and later matches win, so "a.css.png" gives
	 * image/png; anything unmatched stays text/html.
	 */
	public static String getMimeType(String pathToFile) {
		String mime = "text/html";
		if(pathToFile.contains(".js")) {
			mime = "application/javascript";
		}
		if(pathToFile.contains(".css")) {
			mime = "text/css";
		}
		if(pathToFile.contains(".png")) {
			mime = "image/png";
		}

		if(pathToFile.contains(".jpg")) {
			mime = "image/jpg";
		}
		
		if(pathToFile.contains(".gif")) {
			mime = "image/gif";
		}		
		
		return mime;
	}

	public static String getEncoding(String pathToFile) {
		String enc = "UTF-8";
		return enc;
	}
	
	public static boolean createFolder(String pathToFolder) {
		boolean created = true;
		// Returns true if the folder already exists; otherwise it checks again after mkdirs, which
		// also creates missing parents.
		if (!folderExists(pathToFolder)) {
			File folder = new File(pathToFolder);
			folder.mkdirs();			
			if (!folderExists(pathToFolder)) {
				created= false;
			}
		}
		return created;
	}	
	
	public static boolean deleteFolder(String pathToFolder) {
		File folder = new File(pathToFolder);
		// Deletes children first, because a directory must be empty before delete succeeds.
		if (folder.isDirectory()) {
			File[] files = folder.listFiles();
			if (files != null) {
				for (File child : files) {
					deleteFolder(child.getAbsolutePath());
				}
			}
		}

		folder.delete();

		boolean deleted = !folderExists(pathToFolder);
		return deleted;
	}	
	
	public static boolean deleteFile(String pathToFile) {
		boolean deleted = true;
		// A path that cannot be opened counts as absent, so true is returned without deleting
		// anything.
		if (fileExists(pathToFile)) {
	        File file = new File(pathToFile);           
	        file.delete();
			if(fileExists(pathToFile)) {
				deleted = false;
			}
		}
		return deleted;
	}
	
	public static boolean copy(String pathToSrcFile, String pathToDstFile) {
		boolean copied = false;
		
		// Creates the destination folder first so that FileOutputStream can open the target.
		String pathToFolder = getFolderPath(pathToDstFile);
		createFolder(pathToFolder);
		
		if (folderExists(pathToFolder)) {
			File fileSrc = new File(pathToSrcFile);
			File fileDst = new File(pathToDstFile);
	
	        try {
	            InputStream strmSrc = new FileInputStream(fileSrc);
	            try {
	            OutputStream strmDst = new FileOutputStream(fileDst);               
	            try {
	            byte[] buf = new byte[1024];
	            int len;
	            while((len = strmSrc.read(buf)) > 0){
	                strmDst.write(buf, 0, len);
	            }
	            strmSrc.close();
	            strmDst.close();		
	            } finally {
	                strmDst.close();
	            }
	            } finally {
	                strmSrc.close();
	            }
	            // Reached only when no stream step threw; any exception gives false.
	            copied = true;
	        } catch(Exception e) {
	        	copied = false;
	        }        
		}
		return copied;
	}
	
	public static boolean copyFolder(String pathToSrcFolder, String pathToDestFolder) {
		boolean success = true;
		// Relative paths from listFiles start with a separator, so "/a" plus "/b/c.txt" rebuilds
		// each path. A failed copy sets false, but the remaining files are still copied.
		ArrayList<String> list = listFiles(null,pathToSrcFolder,pathToSrcFolder,null,true);
		for (int i = 0; i < list.size(); i++) {
			if (!copy(pathToSrcFolder + list.get(i),pathToDestFolder + list.get(i))) {
				success = false;
			}
		}
		return success;
	}
	
	public static String createTempFolder(String root) { 
		// A random UUID names the folder so it won't clash with siblings; null is returned if it
		// cannot be created.
		String uuid = UUID.randomUUID().toString();
		String pathToFolder = root + File.separator + uuid;
		boolean created = createFolder(pathToFolder);
		
		if (!created) {
			pathToFolder = null;
		}
		return pathToFolder;
	}
	
	public static byte[] read(String pathToFile) {
		byte[] bin = null;
		try { 
			
			RandomAccessFile file = new RandomAccessFile(pathToFile, "r");	
			try {
				// Sizes the buffer from the file length cast to int; an empty file gives a
				// zero-length array, not null.
				bin = new byte[(int)file.length()];
				file.readFully(bin);
			} finally {
				file.close();
			}
		} catch(Exception e) {
			bin = null;
		}
		return bin;
	}
	
	public static String readString(String pathToFile) {
		String str = null;
		byte[] bin = read(pathToFile);
		if (bin != null) {
			str = new String(bin);
		}
		return str;
	}
	
	public static boolean write(String pathToFile, byte[] bin) {
		boolean success = false;
		// A null array returns false without opening or creating the file.
		if (bin == null) {
			return success;
		}
		try{	
			RandomAccessFile file = new RandomAccessFile(pathToFile, "rw");
			FileChannel channel = file.getChannel();
			try {
			  // Holds an exclusive lock on the whole file while it is rewritten from the start.
			  FileLock lock = channel.lock(); 
			  
			file.seek(0);
			file.write(bin);
			
			long l = file.getFilePointer();
			// Truncating at the write position drops leftover bytes when the old content was
			// longer than bin.
			channel.truncate(l);

			lock.release();
			channel.force(true);

			channel.close();
			file.close();
			} finally {
				file.close();
			}
			success = true;
		} catch(Exception e) {
			success = false;
		}
		return success;
	}

	public static boolean writeString(String pathToFile, String str) {
		// Always appends a newline; a null str becomes "null\n", which is encoded with the
		// platform default charset.
		str += "\n";
		return write(pathToFile, str.getBytes());
	}

}
