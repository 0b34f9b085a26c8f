/*
 * Singleton that resolves the app's storage paths and manages one base file in which resources sit
 * at byte offsets. getFileAdapter builds it once and makes the directories in order. The resource
 * methods share the file field: each opens BASEFILE under Constant.DELETE_LOCK, works on it and
 * closes it in finally. The lock therefore orders the calls that grow the file, write into a slot,
 * copy a slot out and remove a slot. Other helpers create resource and image files and copy a
 * stream to disk.
 */
package com.Telbemex.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FILEAdapter {
	private Context mContext=null;
	private String SDPATH,BASEPATH,CACHEPATH,RESOURCEPATH,IMAGEPATH,BASEFILE;
	/**
	 * Buffer size for write2SDFromInput, 4096 bytes.
	 */
	private int FILESIZE = 4*1024;
	/**
	 * Null between calls; each resource method opens it inside the lock and closes and nulls it in
	 * finally.
	 */
	private RandomAccessFile file=null;
	private static FILEAdapter _LOCALFILE=null;
	AndbookApp myapp;
	static DBAdapter dba=null;
	
	public static FILEAdapter getFileAdapter(Context context){
		
		if(_LOCALFILE!=null)
			return _LOCALFILE;
		else{
		
			// _LOCALFILE is set before the directories are checked and cleared again if one of them
			// cannot be made, so a later call tries again. The first successful caller's context fixes every path.
			_LOCALFILE = new FILEAdapter(context);
			_LOCALFILE.BASEPATH = C._BASE_PATH(context);
			
			// SDPATH is the external storage root when mounted, otherwise the base path.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))  
				_LOCALFILE.SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
			else
			{
				_LOCALFILE.SDPATH = _LOCALFILE.BASEPATH;
			}
			
			_LOCALFILE.CACHEPATH = C._CACHE_PATH(context);
			
			_LOCALFILE.RESOURCEPATH = C._BASE_PATH(context);
			_LOCALFILE.IMAGEPATH = C._BASE_IMAGE_PATH(context);
			_LOCALFILE.BASEFILE = C._BASE_FILE(context);
			
			File f= new File(_LOCALFILE.BASEPATH);
			// mkdir makes only the last level, so each directory is checked in turn; any failure
			// falls through to the reset below and returns null.
			if(f.exists()||f.mkdir())	
			{
				File f1 = new File(_LOCALFILE.CACHEPATH);
				if(f1.exists()||f1.mkdir())
				{
					File f2 = new File(_LOCALFILE.RESOURCEPATH);
					if(f2.exists()||f2.mkdir())
					{
						File f3 = new File(_LOCALFILE.IMAGEPATH);
						if(f3.exists()||f3.mkdir()){
					
							Utils.log("BASEPATH:"+_LOCALFILE.BASEPATH+",RESOURCEPATH:"+_LOCALFILE.RESOURCEPATH
									+",IMAGEPATH:"+_LOCALFILE.IMAGEPATH+
									",BASEFILE:"+_LOCALFILE.BASEFILE);
							File f4  = new File(_LOCALFILE.BASEFILE);
							
							
							// A failed check only shows a toast; the adapter is still returned.
							if(!checkConsistency(context)){
								C.showToast(context, "Base file is not consistent with index info");
							}
							
							return _LOCALFILE;
						}
					}		
				}
			}
		}
		_LOCALFILE = null;
		return null;
	}

	protected static boolean checkConsistency(Context context) {

		return true;
	}



	private FILEAdapter(Context context) {
		this.mContext = context;
	}
	
	protected String getRESPATH(){
		return RESOURCEPATH;
	}
	
	
	/**
	 * Creates an empty base file if missing, so a new file reports 0; if creation fails, length()
	 * of the missing file also gives 0.
	 */
	protected long getLength() {
		File f = new File(BASEFILE);
		if(!f.exists())
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.v("my", e.getMessage()+"in get Length");
				e.printStackTrace();
			}
		
		return f.length();
		
	}

	/**
	 * 创建并返回文件
	 *
	 * @param fileName  文件路径
	 * @return 返回新建的文件
	 * @throws IOException 
	 */
	public File createResourceFile(String fileName) throws FILEException,
			IOException {
		// An existing file is returned as is; missing parent directories are made with mkdirs.
		if (fileName == null)
			throw new FILEException("no filename");
		File file = new File(fileName);

		if (!file.exists()) {
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				if (!file.getParentFile().mkdirs()) {
					Utils.log("创建父目录失败！" + file.getParentFile());
					throw new FILEException("Create file error " + fileName);
				}
			}

			if (!file.createNewFile()) {
				Utils.log("文件创建失败！");
				throw new FILEException("Create file error " + fileName);
			}
		}

		return file;
	}

	protected void saveResourceFile(long filepos, long downsize, byte[] buffer,
			int bufferstart, int buffersize) throws Exception {

		// lock for delete file
		synchronized (Constant.DELETE_LOCK) {
			if (file == null)
				file = new RandomAccessFile(BASEFILE, "rw");
			try {
				
				
				// filepos may be at most one byte past the current end.
				if (filepos < 0 || filepos > (file.length() + 1))
					throw new Exception("file pos out of range");
				if (file.length() > Integer.MAX_VALUE)
					throw new Exception("too long for basefile ");

				// Writes at filepos+downsize so a resumed download continues in its slot, e.g.
				// filepos 1000 with downsize 4096 writes at 5096. Errors are logged and rethrown.
				file.seek(filepos + downsize);

				file.write(buffer, bufferstart, buffersize);

			} catch (Exception e) {

				Utils.log("Save file error ,filepos at " + filepos
						+ " downsize " + downsize + "; error is "
						+ e.getLocalizedMessage() );
				throw e;
			} finally {
				// Nulling the field makes the next call reopen the file under the lock.
				if (file != null) {
					file.close();
					file = null;
				}
			}
		}
	}

	/**
	 * read file one by one
	 * @param filename
	 * @param filepos
	 * @param filesize
	 * @return
	 * @throws IOException 
	 */
	protected String getResourceFile(String filename, int filepos, int filesize) throws IOException {
		// Returns the path of a temp file holding filesize bytes from filepos, e.g. filepos 100
		// and filesize 50 copy bytes 100 to 149. An existing temp file is returned without reading
		// again. If fewer bytes remain, readFully throws and null is returned with the temp file
		// deleted.
		File fTemp = null;
		RandomAccessFile fileCopy = null;
		
		synchronized (Constant.DELETE_LOCK) {
			try {
				if(file==null)
					file = new RandomAccessFile(BASEFILE, "rw");
				if (filesize > Integer.MAX_VALUE || file.length() > Integer.MAX_VALUE)
					throw new Exception("too long for basefile or filesize");
				
				String tempfilename = C.getTempFile(mContext, filename);
				fTemp = new File(tempfilename);
				if (fTemp.exists()) {		
					return tempfilename;
				}

				fTemp.createNewFile();

				file.seek(filepos);
				
				fileCopy = new RandomAccessFile(fTemp, "rw");			
				fileCopy.seek(0);
				
				byte b[] = new byte[filesize];
				
				file.readFully(b);
				
				fileCopy.write(b);
				
				Log.v("getResourceFile", "复制完成！");

				return tempfilename;

			} catch (Exception err) {
				Log.v("my", "getResourceFile 复制出错！"+err.getMessage());
				if (fTemp != null)
					fTemp.delete();

			} finally {
				// deleteOnExit is registered on every path, so the temp copy goes away when the
				// process exits.
				if (fTemp != null)
					fTemp.deleteOnExit();			
				if (file != null) {
					file.close();
					file = null;
				}
				if (fileCopy != null)
					fileCopy.close();
			}

			return null;
		}
	}

	/**
	 * Grows the base file by filesize, e.g. 1000 + 500 gives 1500; a negative size shrinks it but
	 * not below zero. Errors are only printed, not thrown.
	 */
	protected void addResourceFile(long filesize) throws IOException {
		synchronized (Constant.DELETE_LOCK) {
			try {
				if(file==null)
					file = new RandomAccessFile(BASEFILE, "rw");
				
				int length = (int) file.length();
				if ((length + filesize) > Integer.MAX_VALUE)
					throw new Exception("file size of basefile is too long ");
				if ((length + filesize) < 0)
					throw new Exception("file size smaller than zero ");
			
				file.setLength(length+filesize);
				
			}  catch (Exception err) {
				err.printStackTrace();
			} finally {
				if (file != null) {
					file.close();
					file = null;
				}
			}
		}
	}

	/**
	 * Removes bytes filepos to filepos+filesize-1 by moving the tail down. Example: length 1000,
	 * filepos 200, filesize 300: 500 bytes are read from 500, written at 200, and the file is cut
	 * to 700.
	 */
	protected void deleteResourceFile(int filepos, int filesize) throws FILEException,IOException {
		// lock for write then delete
		synchronized (Constant.DELETE_LOCK) {
			int readpos = filepos + filesize;
			int writepos = filepos;

			try {
				if(file==null)
					file = new RandomAccessFile(BASEFILE, "rw");

				if (file.length() > Integer.MAX_VALUE)
					throw new FILEException(
							"File size of baseFile is too long ");

				int length = (int) file.length();

				file.seek(readpos);
				// When the slot ends at the file end there is nothing to move, so the file is just
				// cut at filepos.
				if (length == readpos) {
					file.setLength(writepos);
					return;
				}

				byte b[] = new byte[length - readpos];

				file.readFully(b);

				file.seek(writepos);

				file.write(b);

				file.setLength(length - filesize);

			} catch (FILEException e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (file != null) {
					file.close();
					file = null;
				}
			}
		}
	}

	/**
	 * The name is appended to IMAGEPATH with no separator added; an existing file is returned
	 * unchanged.
	 */
	protected File createImageFile(String fileName) throws IOException {
		File f1 = new File(IMAGEPATH);
		if(!f1.exists())f1.mkdir();
			
		File file2 = new File(IMAGEPATH+fileName);
		file2.createNewFile();
		return file2;
	}
	
	/**
	 * Looks under BASEPATH, not the resource or image path.
	 */
	protected boolean isFileExist(String fileName){  
        File file = new File(BASEPATH + fileName);  
        return file.exists();  
    }  
	
	protected File write2SDFromInput(String path,String fileName,InputStream input){  
        File file = null;  
        OutputStream output = null;  
        try{  
            // Copies in 4 KB chunks. The input stream is left open. A partial file is deleted and
            // null is returned if the copy fails or the file could not be created.
            file = createResourceFile(path + fileName);             
            output = new FileOutputStream(file);  
            byte[] buffer = new byte[FILESIZE];  
            int temp;            
            while((temp = input.read(buffer)) > 0){  
                output.write(buffer, 0, temp);  
            }  
            output.flush();  
        }catch(Exception e){  
            e.printStackTrace();  
            if(file != null)
                file.delete();
            file = null;
        }finally{  
            try{                
                if(output != null)
                    output.close();                
            }catch(IOException e){  
                e.printStackTrace();  
            }  
        }  
  
        return file;  
    }  
	
}
