package zalvoza.sga.rest.messages;

/**
 * Metadata for one path in the managed workspace. The daemon converts the size to kbytes with
 * truncation, so 512 bytes becomes 0.
 */
public class PathResponse {
	public String path;
	public String link_path;
	public long size_bytes;
	public boolean is_dir;
	public boolean is_symlink;
	public boolean is_readable;
	public boolean is_writable;
	public boolean is_executable;
}

/* Request: 
   	
	GET /path?name=X
	
	Response (if OK, X exists inside the managed workspace): 
	
	{
	   "path": "/home/user/private/myfolder1/myfolder2",
	   "size_bytes": "512",
	   "is_dir": "True",
	   "is_readable": "True",
	   "is_writable": "True",
	   "is_executable": "False",
	   "is_symlink": ...,
	   "link_path": ...
	}

	Response (if error, path does not exist or can't be read):
	404 (not found)
*/
