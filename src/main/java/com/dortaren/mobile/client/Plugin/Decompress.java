/*
 * Extracts a zip archive from one path into a target folder and overwrites files that are already
 * there. The constructor creates the target folder, and unzip then walks the entries in order. For
 * each entry, _entryFile resolves the name against the folder and refuses any name that would land
 * outside it. Entry names are appended to the location as plain strings, so the location is
 * expected to end with a separator.
 */
package com.dortaren.mobile.client.Plugin;

import android.util.Log;

import com.dortaren.mobile.client.StaticCommon.StaticCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	private String _zipFile;
	private String _location;

	public Decompress(String zipFile, String location) {
		_zipFile = zipFile;
		_location = location;

		_dirChecker("");
	}

	/**
	 * Extracts the zip file into the location, replacing existing files.
	 * @return true if the whole archive was extracted, false on error
	 */
	public boolean unzip() {
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		try {
			Log.v("Decompress", "Unzipping start ");

			FileInputStream fin = new FileInputStream(_zipFile);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;

			byte[] buffer = new byte[1024];
			
			while ((ze = zin.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + ze.getName());

				if(ze.isDirectory()) {
					_entryFile(ze.getName());
					_dirChecker(ze.getName());
				} else {
					File tmpFile = _entryFile(ze.getName());
					if(tmpFile.exists()) {
						Log.v("Decompress", "delete " + _location+ze.getName());
						tmpFile.delete();
					}
					
					// an archive need not list the folders of its files
					tmpFile.getParentFile().mkdirs();
					fout = new FileOutputStream(tmpFile);

					int len = 0;
					while ((len = zin.read(buffer)) != -1) {
						fout.write(buffer, 0, len);
					}

					zin.closeEntry();
					fout.close();
				}
				
			}
			zin.close();

			Log.v("Decompress", "Unzipping stop ");
		} catch(Exception e) {
			Log.e("Decompress", "unzip", e);
			return false;
		} finally {
			StaticCommon.closeStreams(zin, fout);
		}
		
		return true;
	}

	private File _entryFile(String name) throws IOException {
		// An empty location stands for the current directory.
		String basePath = new File(_location.length() == 0 ? "." : _location).getCanonicalPath();
		File f = new File(_location + name);
		String path = f.getCanonicalPath();
		// Example: with location "/sd/app/", the entry "../x.txt" resolves to "/sd/x.txt". That
		// path neither equals "/sd/app" nor starts with "/sd/app/", so the entry is refused and
		// unzip returns false, while entries extracted before it stay on disk.
		if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
			throw new IOException("Entry outside of target directory: " + name);
		}
		return f;
	}

	private void _dirChecker(String dir) {
		File f = new File(_location + dir);

		if(!f.isDirectory()) {
			f.mkdirs();
		}
	}
}
