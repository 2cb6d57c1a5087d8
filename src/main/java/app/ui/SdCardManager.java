/*
 * Gives the app read, edit and delete access to files on secondary storage volumes that refuse
 * direct writes. Volume roots come from the app's per-volume external folders minus the primary
 * one, and a file under such a root is reached through a persisted tree grant taken by
 * persistTreeUri. Edits go in order: getWritableFile copies an unwritable file into the cache, the
 * caller changes the copy, and writeOriginalFile streams it back through the grant and deletes the
 * copy. Most failures are logged and turned into null or false.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SdCardManager {

	/**
	 * Lazily created by getInstance; no other state is held, so volumes and grants are re-read on
	 * each call.
	 */
	private static SdCardManager instance;


	public SdCardManager() {
		AppLogger.debug("SdCardManager", "SDCardManager created");
		
	}
	
	public static SdCardManager getInstance() {
		if (instance == null) {
			instance = new SdCardManager();
		}
		return instance;
	}

	/**
	 * Persisting the grant keeps it in getPersistedUriPermissions, where hasPermission and
	 * getDocumentFile look for it; failures are only logged.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void persistTreeUri(Context context, Uri treeUri) {
		if (context != null && treeUri != null && ViewUtils.isKitKatOrLater()) {
			try {
				context.getContentResolver().takePersistableUriPermission(treeUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} catch (Exception e) {
				AppLogger.errorWithThrowable("SdCardManager", "addTreeUri", e);
			}
		}
	}

	public boolean isOnSdCard(Context context, File fileToTest) {
		return !TextUtils.isEmpty(getStorageRoot(context, fileToTest));
	}

	/**
	 * Opening for append keeps existing content; a missing file in a writable folder is created by
	 * this probe.
	 */
	public boolean isWritable(File path) {
		try {
			new FileOutputStream(path, true).close();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns true when the file is on a secondary storage, is not directly writable and
	 * no persisted tree permission covers it.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean hasPermission(Context context, String url) {
		if (ViewUtils.isKitKatOrLater()) {
			try {
				File fileToTest = new File(url);
				boolean result = false;
				String pathRoot = getStorageRoot(context, fileToTest);
				if (!TextUtils.isEmpty(pathRoot)) {
					if (!isWritable(fileToTest)) {
						result = true;
						ContentResolver resolver = context.getContentResolver();
						List<UriPermission> permissions = resolver.getPersistedUriPermissions();
						if (permissions.size() > 0) {
							String storageId = getVolumeUuid(context, pathRoot);
							if (!TextUtils.isEmpty(storageId)) {
								// Document id form: root /storage/ABCD-1234, file
								// /storage/ABCD-1234/DCIM/a.jpg and id ABCD-1234 give
								// ABCD-1234:DCIM/a.jpg. A file equal to the root makes substring
								// throw, and the outer catch returns false.
								String path = String.format("%s:%s", storageId, fileToTest.getAbsolutePath().substring(pathRoot.length() + 1));
								if (!TextUtils.isEmpty(path)) {
									for (UriPermission permission : permissions) {
										try {
											String permissionPath = permission.getUri().getLastPathSegment();
											// A grant covers the path when equal or a folder
											// prefix: ABCD-1234:DCIM is tested as ABCD-1234:DCIM/,
											// so DCIM2 does not match, while a whole-volume grant
											// ABCD-1234: already ends in the colon and is used as
											// is.
											if (path.equals(permissionPath) || path.startsWith(permissionPath.endsWith(":") ? permissionPath : permissionPath + "/")) {
												result = false;
												break;
											}
										} catch (Exception e) {
											AppLogger.errorWithThrowable("SdCardManager", "hasPermission", e);
										}
									}
								}
							}
						}
					}
				}
				return result;
			}
			catch (Exception e) {
				AppLogger.errorWithThrowable("SdCardManager", "hasPermission", e);
			}
		}
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private ArrayList<String> getExternalRoots(Context context) {
		ArrayList<String> roots = new ArrayList<String>();
		if (context != null && ViewUtils.isKitKatOrLater()) {
			File externalFilesDir = context.getExternalFilesDir(null);
			File[] files = context.getExternalFilesDirs(null);
			for (File file : files) {
				if (file == null) continue;
				try {
					// getExternalFilesDirs also lists the primary volume's folder; skipping the
					// one equal to getExternalFilesDir(null) leaves secondary volumes only.
					if (!file.equals(externalFilesDir)) {
						String path = file.getAbsolutePath();
						// /storage/ABCD-1234/Android/data/pkg/files becomes /storage/ABCD-1234; a
						// path lacking /Android/data makes substring throw and that entry is
						// skipped.
						roots.add(path.substring(0, path.indexOf("/Android/data")));
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return roots;
	}
	
	/**
	 * First secondary root that prefixes the absolute path, or null when none does or an argument
	 * is null.
	 */
	public String getStorageRoot(Context context, File path) {
		if (context != null && path != null) {
			ArrayList<String> roots = getExternalRoots(context);
			for (String root : roots) {
				if (path.getAbsolutePath().startsWith(root)) return root;
			}
		}
		return null;
	}
	
	/**
	 * Reads the filesystem UUID of the volume mounted exactly at path via hidden platform classes
	 * reached by reflection; any missing class or method is caught and logged, giving null, which
	 * leaves hasPermission reporting that a grant is needed.
	 */
	private String getVolumeUuid(Context context, String path) {
		String uuid = null;
		try {
			StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			// Marshmallow and later return a VolumeInfo collection whose getPath gives a File;
			// earlier releases return a StorageVolume array whose getPath gives a String, hence
			// the two branches.
			if (ViewUtils.isMarshmallowOrLater()) {
				Class<?> volumeClass = Class.forName("android.os.storage.VolumeInfo");
				Method getId = volumeClass.getMethod("getFsUuid");
				Method getPath = volumeClass.getMethod("getPath");
				Method m = manager.getClass().getMethod("getVolumes");
				ArrayList<?> volumes = new ArrayList<Object>((Collection<?>)m.invoke(manager));
				for (Object volume : volumes) {
					File volumePath = (File) getPath.invoke(volume);
					String storagePath = (volumePath != null) ? volumePath.getAbsolutePath() : null;
					if (TextUtils.equals(path, storagePath)) {
						uuid = (String) getId.invoke(volume);
						break;
					}
				}
			}
			else if (ViewUtils.isKitKatOrLater()) {
				Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
				Method getId = volumeClass.getMethod("getUuid");
				Method getPath = volumeClass.getMethod("getPath");
				Method method = manager.getClass().getMethod("getVolumeList");
				Object volumes = method.invoke(manager);
				int c = Array.getLength(volumes);
				for (int i = 0; i < c; i++) {
					Object volume = Array.get(volumes, i);
					String volumePath = (String) getPath.invoke(volume);
			        if (TextUtils.equals(path, volumePath)) {
			        	uuid = (String) getId.invoke(volume);
			        	break;
			        }
				}
			}
		}
		catch (Exception e) {
			AppLogger.errorWithThrowable("SdCardManager", "getVolumeUUID", e);
		}
		return uuid;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public DocumentFile getDocumentFile(Context context, File file) {
		DocumentFile result = null;
		// DocumentFile.fromTreeUri needs Lollipop, so earlier releases always get null.
		if (ViewUtils.isLollipopOrLater()) {
			if (context != null && file != null) {
				String pathRoot = getStorageRoot(context, file);
				if (!TextUtils.isEmpty(pathRoot)) {
					try {
						String pathToCheck = file.getAbsolutePath().substring(pathRoot.length() + 1);
						String[] pathParts = pathToCheck.split("/");
						if (pathParts.length > 0) {
							ContentResolver resolver = context.getContentResolver();
							List<UriPermission> permissions = resolver.getPersistedUriPermissions();
							for (UriPermission permission : permissions) {
								DocumentFile treeFile = DocumentFile.fromTreeUri(context, permission.getUri());
								DocumentFile tempFile = null;
								// Only grants whose folder contains the file are walked, starting
								// below the granted folder. A grant is accepted only when every
								// segment was found.
								String permissionPath = permission.getUri().getLastPathSegment();
								// ABCD-1234:DCIM gives DCIM; a whole-volume grant ABCD-1234: gives
								// an empty folder, which skips the folder check and walks the full
								// relative path.
								String grantPath = permissionPath.substring(permissionPath.indexOf(':') + 1);
								if (!grantPath.isEmpty() && !pathToCheck.startsWith(grantPath + "/")) continue;
								// DCIM/a.jpg under grant DCIM leaves only a.jpg to find in the
								// granted folder.
								String[] relParts = grantPath.isEmpty() ? pathParts : pathToCheck.substring(grantPath.length() + 1).split("/");
								for (String pathPart : relParts) {
									tempFile = treeFile.findFile(pathPart);
									if (tempFile == null) break;
									treeFile = tempFile;
								}
								if (tempFile != null) {
									result = treeFile;
									break;
								}
							}
						}
					}
					catch (Exception e) {
						AppLogger.errorWithThrowable("SdCardManager", "getDocumentFile", e);
					}
				}
			}
		}
		return result;
	}
	
	private void copyStream(InputStream in, OutputStream out) throws IOException {
	    // Copies in 1 KB chunks until read returns no more bytes; callers close both streams.
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) > 0){
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * On Lollipop and later an unwritable file on a secondary volume is copied, under its own
	 * name, into the external cache or the internal cache when that is absent, and the copy is
	 * returned. Otherwise, or if copying fails, the original comes back; a null url gives null.
	 */
	public File getWritableFile(Context context, String originalUrl) {
		File originalFile = null;
		try {
			originalFile = new File(originalUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (originalFile != null && ViewUtils.isLollipopOrLater() && isOnSdCard(context, originalFile) && !isWritable(originalFile)) {
			InputStream in = null;
			OutputStream out = null;
			try {
				File cacheDir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
				File outFile = new File(cacheDir, originalFile.getName());
				in = new FileInputStream(originalFile);
				out = new FileOutputStream(outFile);
				copyStream(in, out);
				// Switched only after a full copy, so a failed copy still returns the original.
				originalFile = outFile;
			}
			catch (Exception e) {
				AppLogger.errorWithThrowable("SdCardManager", "getWritableFile", e);
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					in = null;
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					out = null;
				}
			}
		}
		return originalFile;
	}
	
	/**
	 * A path differing from url marks a cache copy from getWritableFile: it is streamed into the
	 * DocumentFile for url and deleted whether or not that worked. Equal paths mean the original
	 * was edited directly, so true is returned at once.
	 */
	public boolean writeOriginalFile(Context context, File originalFile, String url) {
		if (!TextUtils.equals(originalFile.getPath(), url)) {
			InputStream in = null;
			OutputStream out = null;
			try {
				File originalFileOnSdCard = new File(url);
				DocumentFile documentFile = getDocumentFile(context, originalFileOnSdCard);
				// Without a covering grant the throw leads to false, and finally still deletes the
				// copy.
				if (documentFile == null) throw new Exception("Invalid document file");
				in = new FileInputStream(originalFile);
				out = context.getContentResolver().openOutputStream(documentFile.getUri());
				copyStream(in, out);
				return true;
			}
			catch (Exception e) {
				AppLogger.errorWithThrowable("SdCardManager", "writeOriginalFile", e);
			}
			finally {
				try {
					originalFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					in = null;
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					out = null;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Goes through the tree grant only for an unwritable file on a secondary volume; if no grant
	 * covers it the null DocumentFile throws and false is returned.
	 */
	public boolean deleteFile(Context context, String url) {
		boolean result = false;
		try {
			File fileToDelete = new File(url);
			if (ViewUtils.isLollipopOrLater() && isOnSdCard(context, fileToDelete) && !isWritable(fileToDelete)) {
				DocumentFile documentFile = getDocumentFile(context, fileToDelete);
				result = documentFile.delete();
			}
			else {
				result = fileToDelete.delete();
			}
		}
		catch (Exception e) {
			AppLogger.errorWithThrowable("SdCardManager", "deleteFile", e);
		}
		return result;
	}
	
}
