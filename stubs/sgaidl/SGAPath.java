/* Stand-in for the broker's IDL type sgaidl.SGAPath: only what this project calls. */
package sgaidl;

public class SGAPath {
	public String path;
	public int sizeKB;
	public boolean isDir;
	public boolean isSymlink;
	public String linkPath;
	public boolean readable;
	public boolean writable;
	public boolean executable;
	public boolean exists;

	public SGAPath(String path, int sizeKB, boolean isDir, boolean isSymlink, String linkPath,
			boolean readable, boolean writable, boolean executable, boolean exists) {
		this.path = path;
		this.sizeKB = sizeKB;
		this.isDir = isDir;
		this.isSymlink = isSymlink;
		this.linkPath = linkPath;
		this.readable = readable;
		this.writable = writable;
		this.executable = executable;
		this.exists = exists;
	}
}
