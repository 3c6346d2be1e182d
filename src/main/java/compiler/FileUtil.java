/*
 * Static helpers that split a path at the platform File.separator and at its last '.'. A dot
 * counts only when it comes after the last separator.
 */
package compiler;

import java.io.File;

public class FileUtil
{
	public static String getFileName(String path)
	{
		int index;
		if ((index = path.lastIndexOf(File.separator))==-1)
		{
			return path;
		}
		else if (index == path.length())
		{
			return "";
		}
		else
		{
			return path.substring(index+1);
		}
	}
	
	public static String getExtension(String path)
	{
		int index;
		if ((index = path.lastIndexOf("."))==-1)
		{
			return "";
		}
		
		int separatorIndex;
		// With "/" as the separator, "dir.v1/file" has no extension: getExtension returns "" and
		// removeExtension returns the path unchanged.
		if ((separatorIndex = path.lastIndexOf(File.separator))>index)
		{
			return "";
		}
		else
		{
			return path.substring(index+1);
		}
	}
	
	public static String removeExtension(String path)
	{
		int index;
		if ((index = path.lastIndexOf("."))==-1)
		{
			return path;
		}
		
		int separatorIndex;
		if ((separatorIndex = path.lastIndexOf(File.separator))>index)
		{
			return path;
		}
		else
		{
			return path.substring(0,index);
		}
	}
}
