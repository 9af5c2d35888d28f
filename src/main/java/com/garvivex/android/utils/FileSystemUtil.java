/*
 * Walks directory trees with java.io.File. It logs a tree listing under the tag FILES, deletes
 * folders recursively, finds the first image-like file in one folder, and searches depth-first for
 * a directory whose name contains a given string.
 */
package com.garvivex.android.utils;

import android.util.Log;

import java.io.File;

public class FileSystemUtil {
	public static void listDirectoryStructure(File rootFile) {
		String toLog = "";
		// The banner is one character longer than the path so that it also covers the trailing
		// '/'.
		for(int i=0;i<rootFile.getAbsolutePath().length()+1;i++) {
			toLog+="=";
		}
		Log.d("FILES", toLog);
		Log.d("FILES", rootFile.getAbsolutePath() + "/");
		listDirectoryStructure(rootFile, rootFile, "|- ");
		Log.d("FILES", toLog);
	}
	
	/**
	 * Logs toList's path relative to rootFile. The recursion passes the current directory as
	 * rootFile, so each line shows only the entry's own name.
	 */
	protected static void listDirectoryStructure(File toList, File rootFile, String prepend) {
		if(!toList.getAbsolutePath().equals(rootFile.getAbsolutePath())) {
			String Line = toList.getAbsolutePath().substring(rootFile.getAbsolutePath().length()+1);
			Log.d("FILES", prepend + "" + Line + ((toList.isDirectory())?"/":""));
			if(toList.isDirectory()) {
				String nPrepend = "";
				// Keeps each '|' and turns every other character into a space before adding "|- ".
				// Example: "|- " becomes "|  |- ", one level deeper.
				for(int i=0;i<prepend.length();i++) {
					nPrepend+=(String.valueOf(prepend.charAt(i)).equals("|"))?"|":" ";
				}
				prepend = nPrepend+"|- ";
			}
		}
		File[] files;
		if(toList.isDirectory()) {
			files = toList.listFiles();
			// listFiles returns null on an I/O error or when access is denied, and that directory
			// is then skipped.
			if(files == null) {
				return;
			}
			for(File f: files) {
				File dir = (toList.isDirectory())?toList:rootFile;
				listDirectoryStructure(f, dir, prepend);
			}
		}
	}
	
	/**
	 * Deletes children before their parent because File.delete removes only empty directories.
	 * Failures from delete are not reported.
	 */
	public static void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            File[] children = folder.listFiles();
            for (File child : (children != null) ? children : new File[0]) {
                deleteFolder(child);
            }
        }
        folder.delete();
	}
	
	public static File findBitmapFile(File startFolder) {
		File ret = null;
		
		if(startFolder != null) {
			File[] folderItems = startFolder.listFiles();
			if(folderItems != null) {
				for(File file: folderItems) {
			
					String fileName = null;
					if(file.getName() != null) {
						fileName = file.getName().toLowerCase();
				
						// Only this folder is checked, not subfolders, and the entry can be a
						// directory. Names containing .jpg, .png or .gif after the first character
						// match, so "a.png.bak" matches but ".png" does not. Among several
						// matches, which one is found depends on listFiles order, which is not
						// specified.
						if(fileName.indexOf(".jpg") > 0 || 
								fileName.indexOf(".png") > 0 || 
								fileName.indexOf(".gif") > 0) {
							ret = file;
							break;
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns rootFile itself if it is a directory whose name contains the string, since its path
	 * then contains it too. Otherwise it searches children depth-first and returns the first
	 * match. It returns null if there is none, and plain files are never returned.
	 */
	public static File findAlbumFolder(File rootFile, String possibleMatchString) {
		File ret = rootFile;
		
		if(!rootFile.isDirectory() || 
				!rootFile.getAbsolutePath().contains(possibleMatchString) ||
				!rootFile.getName().contains(possibleMatchString)) {
			if(rootFile.isDirectory()) {
				ret = null;
				File[] files = rootFile.listFiles();
				for(File file: (files != null) ? files : new File[0]) {
					File found = findAlbumFolder(file, possibleMatchString);
					if(found != null) {
						ret = found;
						break;
					}
				}
			}
			else {
				ret = null;
			}
		}
		
		return ret;
	}
}
