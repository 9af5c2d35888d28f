package com.garvivex.android.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipUtil 
{
	public static void unzipFile(File zipFile, File targetDirectory) 
	{
		unzipFile(zipFile, targetDirectory, true);
	}

	/**
	 * With skipRootFolder, if every entry outside __MACOSX shares one first path segment, that
	 * segment is stripped when extracting. Errors are logged, not thrown. A missing zip or a null
	 * target does nothing.
	 */
	public static void unzipFile(File zippedFile, File targetDirectory, boolean skipRootFolder) 
	{
		if (zippedFile != null && zippedFile.exists() && targetDirectory != null)
		{
			//create the target directory if it doesn't exist
			if(!targetDirectory.exists()) targetDirectory.mkdirs(); 
	
			//Target path as string
			String targetDirectoryPath = targetDirectory.getPath();
	
			// An empty string means there is no common root to strip.
			String rootFolder = "";
			try
			{
				if (skipRootFolder)
				{
					String[] folders;
					ZipFile zipFile = new ZipFile(zippedFile);
					for (Enumeration<? extends ZipEntry> zipList = zipFile.entries(); zipList.hasMoreElements();)
					{
						ZipEntry entry = zipList.nextElement();
						String entryName = entry.getName();
						folders = entryName.split("/");
						if (folders[0].toLowerCase().equals("__macosx"))
						{
							//skip this directory
						} else
						{
							if (rootFolder.equals(""))
							{
								rootFolder = folders[0];
								rootFolder.replace("/", "");
							} else
							{
								if (!rootFolder.equals(folders[0]))
								{
									rootFolder = "";
									break;
								}									
							}
						}						
					}					
					zipFile.close();
				}
				String targetCanonicalPath = new File(targetDirectoryPath).getCanonicalPath();
				FileInputStream zipFileInputStream = new FileInputStream(zippedFile);
				ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(zipFileInputStream));
				boolean skipFile = false;
				for(ZipEntry zipEntry; (zipEntry=zipInputStream.getNextEntry()) != null; )
				{					
					// The leading '/' joins the name to the target path without a separator. Skip
					// patterns match anywhere in the lowercased path, so "docs/a.java.txt" is
					// skipped too.
					String fileName = "/" + zipEntry.getName();
					//patterns to skip
					final String[] FILES_TO_SKIP = {".ds_store","__macosx",".apk",".exe",".java"};    
					for (int i=0; i < FILES_TO_SKIP.length; i++)
					{	
						if (fileName.toLowerCase().indexOf(FILES_TO_SKIP[i]) > -1)
						{
							skipFile = true;	
							break;
						}
					}
					if (!skipFile && !rootFolder.equals(""))
					{
						// Strips the root name but keeps its slash, so "root/a.txt" becomes
						// "/a.txt".
						fileName = zipEntry.getName().substring(rootFolder.length());
					}
					//ignore entries that would end up outside the target directory
					String entryCanonicalPath = new File(targetDirectoryPath + fileName).getCanonicalPath();
					// Appending the separator stops a sibling directory such as "target2" from
					// passing as being inside "target".
					if (!entryCanonicalPath.equals(targetCanonicalPath) && !entryCanonicalPath.startsWith(targetCanonicalPath + File.separator))
					{
						zipInputStream.closeEntry();
						skipFile = false;
						continue;
					}
					if(zipEntry.isDirectory())
					{					
						//check for subdirectories and create them
						File directory = new File(targetDirectoryPath + fileName);
						if(!directory.isDirectory() && !skipFile) directory.mkdirs();
					}
					else
					{
						try
						{
							byte[] buffer = new byte[2048];
							//Create the new file
							FileOutputStream fileOutputStream = new FileOutputStream(targetDirectoryPath + fileName);
							//Output stream to write to the new file
							BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length);
				    		//Extract bytes from zip
							int size;
							while ((size = zipInputStream.read(buffer, 0, buffer.length)) != -1) 
							{
								if (!skipFile) bufferedOutputStream.write(buffer, 0, size);//only write entries that are not skipped
							}        		
							bufferedOutputStream.flush();
							bufferedOutputStream.close();
							fileOutputStream.flush();
							fileOutputStream.close();
						} catch(Exception ex)
						{ 
							// A failure on one file is logged, and extraction carries on with the
							// next entry.
							Log.d("ZIP","Unzipping error 1: " + ex.getMessage());
						}
						zipInputStream.closeEntry();
					}
					// Reset for each entry so that one match does not carry over to the next
					// entry.
					skipFile = false;
				}
				zipInputStream.close();
			} catch (Exception ex)
			{
				Log.d("ZIP","Unzipping error 2: " + ex.getMessage());
			}
		}
	}
}
